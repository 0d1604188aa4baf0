/*
 * Shows a shop list in which each row displays one food item, read from a LiveData at bind time,
 * against the player's coin balance. The adapter inflates a row layout, and each view holder looks
 * up the matching drawable and string resources by the item's name. Three kinds of row are
 * handled: food sets with a buy button and no count, a random-item row with only a random button,
 * and ordinary food that also shows an owned count which pops when it rises. The coin balance and
 * the click listener are static, so every adapter instance and holder reads the same ones. Clicks
 * on either button go to that listener with the row position.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class FoodAdapter extends RecyclerView.Adapter<FoodAdapter.FoodViewHolder> {

    /**
     * One LiveData per row; the row shows whatever value the LiveData holds when the row is bound.
     */
    private List<LiveData<FoodItem>> foodItems;
    /**
     * Static, so constructing any FoodAdapter replaces the balance that every holder compares
     * prices against.
     */
    private static LiveData<ScoreEntry> coins;
    /**
     * Static and shared by every holder; it is cleared when any adapter detaches from its
     * RecyclerView.
     */
    private static OnFoodClickListener clickListener;

    FoodAdapter(List<LiveData<FoodItem>> foodItems, LiveData<ScoreEntry> coins) {
        WeakReference<List<LiveData<FoodItem>>> weakFoodItems = new WeakReference<>(foodItems);
        WeakReference<LiveData<ScoreEntry>> weakCoins = new WeakReference<>(coins);

        this.foodItems = weakFoodItems.get();
        FoodAdapter.coins = weakCoins.get();
    }

    @Override
    public void onBindViewHolder(FoodViewHolder holder, int position) {
        // Position indexes this list directly, which matches getItemCount returning its size.
        LiveData<FoodItem> item = foodItems.get(position);
        holder.bind(item.getValue(), coins);
    }

    @Override
    public int getItemCount() {
        return foodItems.size();
    }

    public void setClickListener(OnFoodClickListener clickListener) {
        FoodAdapter.clickListener = clickListener;
    }

    @Override
    public FoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WeakReference<ViewGroup> weakParent = new WeakReference<>(parent);
        ViewGroup parentView = weakParent.get();

        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.food_item_view, parentView, false);
        WeakReference<View> weakItemView = new WeakReference<>(view);
        return new FoodViewHolder(weakItemView.get(), parentView.getContext());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // After detaching, button clicks are ignored until setClickListener is called again.
        clickListener = null;
    }

    public static class FoodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView image;
        private final TextView countText;
        private final SpannedTextView countLabel;
        private final SpannedTextView nameLabel;
        private final ImageView coinIcon;
        private final SpannedTextView priceLabel;
        private final Button buyButton;
        private final Button randomButton;

        /**
         * Used in bind to turn an item name into drawable and string resource ids.
         */
        private Context context;
        private final int redColor;
        private final int whiteColor;

        FoodViewHolder(View itemView, Context context) {

            super(itemView);

            WeakReference<Context> weakContext = new WeakReference<>(context);
            this.context = weakContext.get();

            // A single black outline span is built here and shared by the name, price and count
            // labels of this row.
            OutlineSpan outline = new OutlineSpan(Color.BLACK, this.context.getResources().getDimensionPixelSize(R.dimen.outline_medium_width));

            WeakReference<View> weakView = new WeakReference<>(itemView);
            View view = weakView.get();

            WeakReference<ImageView> weakImage = new WeakReference<>(view.findViewById(R.id.food_item_image));
            this.image = weakImage.get();
            WeakReference<TextView> weakCountText = new WeakReference<>(view.findViewById(R.id.food_item_count));
            this.countText = weakCountText.get();
            WeakReference<Resources> weakResources = new WeakReference<>(this.countText.getResources());
            Resources resources = weakResources.get();

            this.redColor = resources.getColor(R.color.red_dull);
            this.whiteColor = resources.getColor(R.color.white);

            WeakReference<TextView> weakNameLabel = new WeakReference<>(view.findViewById(R.id.food_item_name));
            TextView temp = weakNameLabel.get();
            this.nameLabel = new SpannedTextView(temp, outline);

            WeakReference<TextView> weakPriceLabel = new WeakReference<>(view.findViewById(R.id.food_item_price));
            temp = weakPriceLabel.get();
            this.priceLabel = new SpannedTextView(temp, outline);

            WeakReference<ImageView> weakCoinIcon = new WeakReference<>(view.findViewById(R.id.coin_icon));
            this.coinIcon = weakCoinIcon.get();

            WeakReference<Button> weakBuyButton = new WeakReference<>(view.findViewById(R.id.food_item_buy_button));
            this.buyButton = weakBuyButton.get();

            WeakReference<Button> weakRandomButton = new WeakReference<>(view.findViewById(R.id.food_item_random_button));
            this.randomButton = weakRandomButton.get();

            // countLabel writes into countText itself, so bind can read the previous count back
            // from countText before overwriting it.
            this.countLabel = new SpannedTextView(this.countText, outline);
            buyButton.setOnClickListener(this);
            randomButton.setOnClickListener(this);
        }

        public void bind(FoodItem item, LiveData<ScoreEntry> coins) {

            WeakReference<FoodItem> weakItem = new WeakReference<>(item);
            WeakReference<LiveData<ScoreEntry>> weakCoins = new WeakReference<>(coins);

            item = weakItem.get();
            coins = weakCoins.get();

            // A LiveData with no value loaded yet gives a null item, and the row is left as it
            // was.
            if(item == null || this.context == null || coins == null) {
                return;
            }

            String name = item.itemName;
            Resources res = this.context.getResources();

            image.setImageResource(res.getIdentifier(name, "drawable", context.getPackageName()));

            // Needs a string resource named exactly like the item; when none exists, getIdentifier
            // returns 0 and getString throws Resources.NotFoundException.
            String itemName = res.getString(res.getIdentifier(name, "string", this.context.getPackageName()));

            int count = item.itemCount;

            // Set rows blank the count, the random row hides price and buy controls, and every
            // other name is treated as countable food.
            switch(name) {
                case "food_set_1":
                case "food_set_5":
                case "food_set_10":
                    updateButtons(item.itemPrice, itemName, coins);
                    countLabel.setSpannedText("");
                    break;
                case "randomitem":
                    countLabel.setSpannedText("");
                    nameLabel.setSpannedText(itemName);
                    coinIcon.setVisibility(View.INVISIBLE);
                    priceLabel.setSpannedText("");
                    buyButton.setVisibility(View.INVISIBLE);
                    randomButton.setVisibility(View.VISIBLE);
                    break;
                default:

                    updateButtons(item.itemPrice, itemName, coins);

                    // A count of 0 or below shows in dull red, for example 0 owned.
                    if (count <= 0) {
                        countText.setTextColor(this.redColor);
                    } else {
                        countText.setTextColor(this.whiteColor);
                    }

                    // This is the text from the previous bind of this holder, or empty when
                    // nothing numeric was shown, which maps to -1 so no pop happens.
                    String currentCount = countText.getText().toString();
                    int currentCountInt = -1;
                    if (!currentCount.equals("")) {
                        currentCountInt = Integer.parseInt(currentCount);
                    }

                    countLabel.setSpannedText(String.valueOf(count));

                    // Pops the count only when it rose, e.g. 3 to 4 scales from 1.28 back to 1.0
                    // over 450 ms; drops and first binds stay still. The tag keeps the food last
                    // shown, so a holder recycled from another row does not pop.
                    boolean sameItem = name.equals(countText.getTag());
                    countText.setTag(name);
                    if (sameItem && currentCountInt >= 0 && count > currentCountInt) {
                        countText.setScaleX(1.28f);
                        countText.setScaleY(1.28f);
                        countText.animate().scaleX(1.0f).scaleY(1.0f)
                                .setDuration(450)
                                .setInterpolator(new OvershootInterpolator())
                                .start();
                    }
            }
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Both the buy and random buttons report the same position with a count of 1.
                // getAdapterPosition can return RecyclerView.NO_POSITION while layout is pending.
                clickListener.onFoodClick(getAdapterPosition(), 1);
            }

        }

        /**
         * Shows the buy controls and enables buying only when the price does not exceed the
         * balance. For example, a price of 50 against 30 coins disables the button and shows the
         * not-enough text, while 50 against 50 enables it.
         */
        private void updateButtons(int price, String itemName, LiveData<ScoreEntry> coins) {
            String buy = this.context.getResources().getString(R.string.buy);
            buyButton.setVisibility(View.VISIBLE);
            randomButton.setVisibility(View.INVISIBLE);
            coinIcon.setVisibility(View.VISIBLE);

            // With no balance loaded, the button keeps whatever text, background and enabled state
            // it had from an earlier bind.
            if (coins.getValue() != null) {
                if (price > coins.getValue().count) {
                    buyButton.setEnabled(false);
                    buyButton.setText(this.context.getResources().getString(R.string.not_enough_coinz));
                    buyButton.setBackground(null);
                } else {
                    buyButton.setText(buy);
                    buyButton.setBackgroundResource(R.drawable.menu_buy_button);
                    buyButton.setEnabled(true);
                }
            }

            nameLabel.setSpannedText(itemName);
            priceLabel.setSpannedText(String.valueOf(price));
        }
    }

    /**
     * The position comes from the holder's adapter position.
     */
    public interface OnFoodClickListener {
        void onFoodClick(int position, int count);
    }

}
