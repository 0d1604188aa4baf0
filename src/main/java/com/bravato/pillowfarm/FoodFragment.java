package com.bravato.pillowfarm;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link FoodInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FoodFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FoodFragment extends CounterFragment implements FoodAdapter.OnFoodClickListener {

    /**
     * Shop screen listing food items. The list starts with a roulette entry, then the stocked
     * foods, then three set bundles.
     */
    private FoodInteractionListener listener;
    private InventoryViewModel inventoryViewModel;
    private RecyclerView foodRecycler;
    private List<LiveData<FoodItem>> foodItems;

    public FoodFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FoodFragment.
     */
    public static FoodFragment newInstance(int param1) {
        FoodFragment fragment = new FoodFragment();
        Bundle args = new Bundle();
        args.putInt("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_food, container, false);

        root.findViewById(R.id.food_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound("sound_default");
                // The 265 ms timer delays closing so the click sound can be heard; the random
                // close is sent before the main close.
                new CountDownTimer(265, 265) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        notifyFoodAction("food random close");
                        notifyFoodAction("food close");
                    }
                }.start();
            }
        });

        TextView title = root.findViewById(R.id.food_shop_title);
        OutlineSpan strokeSpan = new OutlineSpan(Color.BLACK,
                getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        SpannableString sb = new SpannableString(title.getText());
        sb.setSpan(strokeSpan, 0, sb.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(sb);

        // Fires once after the first layout and then removes itself, so the open notice is sent
        // only one time.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                notifyFoodAction("food random open");
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return root;
    }


    public void notifyFoodAction(String action) {
        if (listener != null) {
            listener.onFoodAction(action);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FoodInteractionListener) {
            listener = (FoodInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFoodFragmentInteractionListener");
        }
    }

    /**
     * The grid index of each item is its position in foodItems, so the order used to build the
     * list must stay the same as the order the click handler reads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FoodAdapter adapter;

        inventoryViewModel = new ViewModelProvider(getActivity()).get(InventoryViewModel.class);

        List<LiveData<FoodItem>> foods = inventoryViewModel.getAllStock(1);
        LiveData<FoodItem> roulette = new MutableLiveData<>();
        FoodItem rouletteItem = new FoodItem("randomitem", 1, 0,0,0);
        ((MutableLiveData<FoodItem>) roulette).postValue(rouletteItem);
        // The list persists across view recreation, so it is emptied before the entries are added
        // again.
        if(foodItems == null){
            foodItems = new ArrayList<>();
        }
        foodItems.clear();
        foodItems.add(roulette);
        foodItems.addAll(foods);

        // The set price sums only items that already hold a value at this point; items still
        // loading count as 0 until they arrive, when the sets are repriced below.
        int fullPrice = loadedPrice(foods);

        //Add Sets
        FoodItem oneSet = new FoodItem("food_set_1", 1, fullPrice, 0, 0);
        LiveData<FoodItem> oneSetData = new MutableLiveData<>();
        ((MutableLiveData<FoodItem>) oneSetData).postValue(oneSet);

        FoodItem fiveSet = new FoodItem("food_set_5", 1, fullPrice*5, 0, 0);
        LiveData<FoodItem> fiveSetData = new MutableLiveData<>();
        ((MutableLiveData<FoodItem>) fiveSetData).postValue(fiveSet);

        // The ten-set is charged at nine times the full price, one set free, while ten of each is
        // still added.
        FoodItem tenSet = new FoodItem("food_set_10", 1, fullPrice*9, 0, 0);
        LiveData<FoodItem> tenSetData = new MutableLiveData<>();
        ((MutableLiveData<FoodItem>) tenSetData).postValue(tenSet);

        foodItems.add(oneSetData);
        foodItems.add(fiveSetData);
        foodItems.add(tenSetData);

        viewModel = new ViewModelProvider(getActivity()).get(CurrencyViewModel.class);
        bindViewModel(viewModel);

        GridLayoutManager glm = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        adapter = new FoodAdapter(foodItems, coinLiveData);
        adapter.setClickListener(this);

        foodRecycler = getView().findViewById(R.id.food_recycler_view);
        foodRecycler.setItemAnimator(null);
        foodRecycler.setAdapter(adapter);
        foodRecycler.setLayoutManager(glm);

        int total = foodItems.size();
        for(int i = 0; i < total; i++){
            final int position = i;
            // Each observer captures its own index so only that row is redrawn when its item
            // changes.
            foodItems.get(i).observe(this.getViewLifecycleOwner(), new Observer<FoodItem>() {
                @Override
                public void onChanged(FoodItem item) {
                    adapter.notifyItemChanged(position);
                }
            });
        }

        // Each food that loads reprices the sets from the foods loaded so far.
        for(LiveData<FoodItem> food : foods){
            food.observe(this.getViewLifecycleOwner(), new Observer<FoodItem>() {
                @Override
                public void onChanged(FoodItem loaded) {
                    int loadedPrice = loadedPrice(foods);
                    oneSet.itemPrice = loadedPrice;
                    fiveSet.itemPrice = loadedPrice*5;
                    tenSet.itemPrice = loadedPrice*9;
                    adapter.notifyItemRangeChanged(foodItems.size() - 3, 3);
                }
            });
        }

        // When the coin count changes, every row is redrawn, so rows the player can no longer
        // afford and rows that have become affordable both show it.
        coinLiveData.observe(this.getViewLifecycleOwner(), new Observer<ScoreEntry>() {
            @Override
            public void onChanged(ScoreEntry scoreEntry) {
                for(int i = 0; i < foodItems.size(); i++){
                    LiveData<FoodItem> food = foodItems.get(i);
                    if(food != null && food.getValue() != null) {
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        });

        initSoundPlayer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        if(foodRecycler != null){
            foodRecycler.setAdapter(null);
            foodRecycler = null;
        }
        super.onDestroyView();
    }

    /**
     * Stock is saved whenever the fragment stops so purchases survive.
     */
    /** Sums the prices of the foods that have loaded; those still loading count as 0. */
    private static int loadedPrice(List<LiveData<FoodItem>> foods){
        int price = 0;
        for(LiveData<FoodItem> item : foods){
            if(item.getValue() != null){
                price += item.getValue().itemPrice;
            }
        }
        return price;
    }

    @Override
    public void onPause(){
        super.onPause();
        if(inventoryViewModel != null)
            inventoryViewModel.saveStock(1);
    }

    /**
     * position is the row position in foodItems; count is the amount passed on for single items.
     */
    @Override
    public void onFoodClick(int position, int count) {
        LiveData<FoodItem> live = foodItems.get(position);
        if(live == null || live.getValue() == null){return;}

        playSound("sound_default");

        int price = live.getValue().itemPrice;

        // Purchases are refused when the score is not loaded or the price is above the coin count;
        // the click sound still plays before this check.
        if(coinLiveData.getValue() == null || price > coinLiveData.getValue().count)
            return;

        String itemName = live.getValue().itemName;
        switch(itemName){
            case "randomitem":
                new CountDownTimer(265, 265) {
                    public void onTick(long millisUntilFinished) {
                        // not used
                    }

                    public void onFinish() {
                        notifyFoodAction("food random clicked");
                    }
                }.start();
                break;
            case "food_set_1":
                inventoryViewModel.addStockToAll(1, 1);
                // The price is deducted as a negative amount after the stock has been added.
                viewModel.addAmount("coin", price * -1);
                break;
            case "food_set_5":
                inventoryViewModel.addStockToAll(1, 5);
                viewModel.addAmount("coin", price * -1);
                break;
            case "food_set_10":
                inventoryViewModel.addStockToAll(1, 10);
                viewModel.addAmount("coin", price * -1);
                break;
            default:
                inventoryViewModel.addStock(1, itemName, count);
                viewModel.addAmount("coin", price * -1);
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface FoodInteractionListener {
        void onFoodAction(String action);
    }
}
