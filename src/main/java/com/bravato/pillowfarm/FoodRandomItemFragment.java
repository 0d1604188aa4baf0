/*
 * Grants a random food item as the reward for a rewarded ad and then shows it in a reveal panel.
 * When the base class reports a reward, onRewardEarned picks one entry from the inventory view
 * model's stock for type 1 and adds a random count to it. It then saves the stock, fills the
 * panel's texts and image, and sets pendingReveal, so that onAdClosed fades and scales the panel
 * in. The OK button hides the panel after a short delay and marks the ad as available again.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bravato.pillowfarm.room.FoodItem;

import java.util.List;

public class FoodRandomItemFragment extends RewardedAdBaseFragment {

    /**
     * Set once a reward has been applied and cleared when onAdClosed starts the reveal, so closing
     * an ad without a reward shows nothing.
     */
    private Boolean pendingReveal = false;
    private InventoryViewModel viewModel;
    private ViewGroup rewardView;
    private ViewGroup fragmentRoot;

    public FoodRandomItemFragment() {}

    public interface OnFoodRandomItemInteractionListener {}

    public static FoodRandomItemFragment newInstance(int param1) {
        FoodRandomItemFragment fragment = new FoodRandomItemFragment();
        Bundle args = new Bundle();
        args.putInt("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_food_random_item, container, false);
        fragmentRoot = root.findViewById(R.id.fragment_food_random_item);

        rewardView = root.findViewById(R.id.random_item_rewarded);

        this.setupLoadingDialog(root);

        // The 265 ms delay lets the click sound play before the panel is hidden and the root stops
        // being clickable.
        root.findViewById(R.id.random_item_button_ok).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSound("sound_default");
                    new CountDownTimer(265L, 265L) {
                        @Override
                        public void onTick(long millisUntilFinished) { }

                        @Override
                        public void onFinish() {
                            root.findViewById(R.id.random_item_rewarded).setVisibility(View.GONE);
                            setAdAvailable(true);
                        }
                    }.start();
                }
            }
        );

        return root;
    }

    @Override
    public  void onActivityCreated(Bundle savedInstanceState) {
        // The view model is scoped to the activity, so the same instance is shared with other
        // fragments of that activity. The sound setup runs here because it observes the view
        // lifecycle, which only exists after onCreateView.
        super.onActivityCreated(savedInstanceState);
        // Initialize ViewModel to update inventory
        viewModel = new ViewModelProvider(getActivity()).get(InventoryViewModel.class);

        // Initialize sound player
        initSoundPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            @SuppressWarnings("unused")
            int param1 = getArguments().getInt("param1");
        }
    }

    @Override
    protected void onRewardEarned() {

        // Update ViewModel
        String name;
        int count;
        List<LiveData<FoodItem>> list = this.viewModel.getAllStock(1);
        // The index is drawn from the list size, so one stock entry is chosen at random.
        int index = RandomUtil.randomBelow(list.size());

        // A draw of 0 gives one item and a draw of 4 gives five.
        count = 1 + RandomUtil.randomBelow(5);
        FoodItem item = list.get(index).getValue();
        // Each entry is a LiveData whose getValue is null while it holds no value; in that case
        // the method returns before any stock is added.
        if (item == null) {
            return;
        }
        name = item.itemName;

        if (viewModel != null) {

            // Stock is added and saved before the panel is filled, so the reward is kept even if a
            // resource lookup below throws.
            viewModel.addStock(1, name, count);
            viewModel.saveStock(1);
        } else {

            return;
        }

        TextView title = rewardView.findViewById(R.id.random_item_reward_title);
        SpannableString str1 = new SpannableString(title.getText());
        // outlineSpan comes from the base class and covers the whole text; each label below gets
        // the same treatment.
        str1.setSpan(outlineSpan, 0, str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(str1);

        Resources r = getActivity().getResources();
        // The item name doubles as a resource name and must match both a drawable and a string in
        // this package. getIdentifier returns 0 when there is no match, and r.getString(0) then
        // throws Resources.NotFoundException.
        int sprite_id = r.getIdentifier(name, "drawable", getActivity().getApplicationContext().getPackageName());
        ImageView pic = rewardView.findViewById(R.id.random_item_image);
        pic.setImageResource(sprite_id);

        TextView actorName = rewardView.findViewById(R.id.random_item_name);

        int str2_id = r.getIdentifier(name, "string"
                , getActivity().getApplicationContext().getPackageName());
        SpannableString str2 = new SpannableString(r.getString(str2_id));
        str2.setSpan(outlineSpan, 0, str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actorName.setText(str2);

        TextView info = rewardView.findViewById(R.id.random_item_info);
        SpannableString str3 = new SpannableString(info.getText());
        str3.setSpan(outlineSpan, 0, str3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setText(str3);

        TextView quantity = rewardView.findViewById(R.id.random_item_count);
        // For example, a count of 3 shows as x3.
        SpannableString str4 = new SpannableString("x" + count);
        str4.setSpan(outlineSpan, 0, str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        quantity.setText(str4);

        // Update UI
        setAdAvailable(false);
        // Flag that item should be animated after dialog has closed
        pendingReveal = true;
    }

    @Override
    protected void onAdClosed() {
        if (pendingReveal) {
            // Reset view
            rewardView.setScaleX(0.68F);
            rewardView.setScaleY(0.68F);
            rewardView.setAlpha(0.0F);
            // Scale and alpha are set before VISIBLE so the panel never appears at full size.
            // After a 400 ms delay it grows from 0.68 to 1.0 and fades in over 400 ms, passing
            // full size briefly before settling because of the overshoot.
            rewardView.setVisibility(View.VISIBLE);

            // Animate item
            rewardView.animate()
                .alpha(1.0F)
                .scaleX(1.0F).scaleY(1.0F)
                .setDuration(400L)
                .setInterpolator(new OvershootInterpolator())
                .setStartDelay(400L)
                .start();
            // Cleared at once so that a second close callback does not replay the reveal or the
            // sound.
            pendingReveal = false;
            playSound("sound_reward");
        }
    }

    @Override
    protected void setAdAvailable(Boolean b) {
        // Inverted: setAdAvailable(false) after a reward makes the root clickable, and
        // setAdAvailable(true) from the OK button makes it not clickable.
        fragmentRoot.setClickable(!b);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other host makes attach
        // throw a RuntimeException.
        if (context instanceof OnFoodRandomItemInteractionListener) {
            OnFoodRandomItemInteractionListener mListener = (OnFoodRandomItemInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFrgFoodRandomItemInteractionListener");
        }
    }

}
