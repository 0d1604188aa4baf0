/*
 * Shows a list of farm items in a RecyclerView. Each row has an image, a name, a comfort value, a
 * price and a Buy or Select button, whose state comes from the item's acquired, category and
 * in-use fields and from the player's coin count. Rows read the current value of each item
 * LiveData when bound; the adapter does not observe them, so changes show only on a new bind. The
 * player LiveData and the click listener are static and shared by every adapter and holder: a
 * newly built adapter replaces the player data, and detaching any adapter clears the listener.
 * Clicks report the row position and an action code, 100 for Buy and 200 for Select.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class FacilityAdapter extends RecyclerView.Adapter<FacilityAdapter.FacilityViewHolder> {
    /**
     * Item rows; only each LiveData's current value is read, at bind time.
     */
    private List<LiveData<FarmItem>> items;
    /**
     * Static, so the most recently constructed adapter's player data is what all holders compare
     * prices against.
     */
    private static LiveData<ScoreEntry> playerData;
    /**
     * Static so the static holder class can reach it; onDetachedFromRecyclerView clears it.
     */
    private static FacilityClickListener listener;

    public interface FacilityClickListener {
        /**
         * actionType is 100 for Buy, 200 for Select and 0 for any other view.
         */
        void onFacilityClick(int position, int actionType);
    }

    FacilityAdapter(List<LiveData<FarmItem>> items, LiveData<ScoreEntry> liveData) {
        // get() is called right away, so the field holds the list itself.
        this.items = new WeakReference<>(items).get();
        playerData = new WeakReference<>(liveData).get();
    }

    @Override
    public FacilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup localParent = new WeakReference<>(parent).get();
        View item = new WeakReference<>(LayoutInflater.from(localParent.getContext())
                .inflate(R.layout.facility_view, localParent, false)).get();
        return new FacilityViewHolder(item, localParent.getContext());
    }

    @Override
    public void onBindViewHolder(FacilityViewHolder holder, int position) {
        // If the item's LiveData has no value yet, bind returns early and the recycled row keeps
        // its previous contents.
        holder.bind(items.get(position).getValue(), playerData);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(FacilityClickListener clickListener) {
        listener = clickListener;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        listener = null;
    }

    public static class FacilityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView facilityImage;
        private final SpannedTextView nameLabel;
        private final SpannedTextView valueLabel;
        private final SpannedTextView priceLabel;
        private final ImageView coinIcon;
        private final Button buyButton;
        private final Button selectButton;
        private Context context;

        FacilityViewHolder(View itemView, Context localContext) {
            super(itemView);
            context = new WeakReference<>(localContext).get();
            // One black outline span, with its width from the outline_medium_width dimension, is
            // shared by all four labels of the row.
            final OutlineSpan textStyle = new OutlineSpan(Color.BLACK,
                    context.getResources().getDimensionPixelSize(R.dimen.outline_medium_width));
            View localItemView = new WeakReference<>(itemView).get();
            facilityImage = new WeakReference<>((ImageView) localItemView.findViewById(R.id.facility_image)).get();
            TextView value = new WeakReference<>((TextView) localItemView.findViewById(R.id.facility_value)).get();
            TextView comfort = new WeakReference<>((TextView) localItemView.findViewById(R.id.comfort_points)).get();
            TextView name = new WeakReference<>((TextView) localItemView.findViewById(R.id.facility_name)).get();
            TextView price = new WeakReference<>((TextView) localItemView.findViewById(R.id.facility_price)).get();
            coinIcon = new WeakReference<>((ImageView) localItemView.findViewById(R.id.coin_icon)).get();
            buyButton = new WeakReference<>((Button) localItemView.findViewById(R.id.facility_buy_button)).get();
            selectButton = new WeakReference<>((Button) localItemView.findViewById(R.id.facility_select_button)).get();

            // Use SpannedTextView to format texts in TextViews.
            nameLabel = new SpannedTextView(name, textStyle);
            valueLabel = new SpannedTextView(value, textStyle);
            // The comfort label is not kept in a field; it restyles the layout's own text once.
            SpannedTextView comfortLabel = new SpannedTextView(comfort, textStyle);
            comfortLabel.setSpannedText(comfort.getText());
            priceLabel = new SpannedTextView(price, textStyle);

            // Both buttons route to onClick, which tells them apart by identity.
            buyButton.setOnClickListener(this);
            selectButton.setOnClickListener(this);
        }

        public void bind(FarmItem item, LiveData<ScoreEntry> playerData) {
            FarmItem farm = new WeakReference<>(item).get();
            LiveData<ScoreEntry> store = new WeakReference<>(playerData).get();
            // Returns before touching any view when an input is missing.
            if (farm == null || context == null || store == null)
                return;
            Resources res = new WeakReference<>(context.getResources()).get();

            // Every view is reset to its default first because holders are reused across items;
            // without this, a row would keep the Bought or in-use state of an earlier item.
            selectButton.setVisibility(View.GONE); // The Select button is hidden by default.
            selectButton.setBackgroundResource(R.drawable.select_button_bg);
            selectButton.setText(res.getString(R.string.select));
            selectButton.setEnabled(true); // This is disabled when appropriate.
            buyButton.setVisibility(View.GONE); // The Buy button is hidden by default.
            buyButton.setBackgroundResource(R.drawable.menu_buy_button); // Default background for Buy button.
            buyButton.setAlpha(1f);
            buyButton.setText(res.getString(R.string.buy));
            buyButton.setEnabled(true); // This is disabled when appropriate.
            facilityImage.setImageDrawable(null);
            nameLabel.setSpannedText("");
            valueLabel.setSpannedText("");
            priceLabel.setSpannedText("");
            coinIcon.setVisibility(View.VISIBLE); // All coin icons are shown by default.

            // Since images and strings for farm items are named after them, get them by name.
            String itemName = farm.name;
            // getIdentifier returns 0 when no resource has that name, and getString(0) throws, so
            // each item name needs a matching drawable and string resource.
            int img = res.getIdentifier(itemName, "drawable", context.getPackageName());
            facilityImage.setImageResource(img);
            int name = res.getIdentifier(itemName, "string", context.getPackageName());
            String facilityName = res.getString(name);
            String comfortPts = "+" + farm.value;
            valueLabel.setSpannedText(comfortPts);
            nameLabel.setSpannedText(facilityName);
            String facilityCategory = farm.category;

            // Three outcomes: an owned fence or pond shows Select (In Use and disabled when inUse
            // is 1), any other owned item shows a faded, disabled Bought button, and an unowned
            // item shows Buy with its price.
            if (farm.acquired == 1) { // This indicates that a farm item has been purchased.
                if (facilityCategory.equals("fence") || facilityCategory.equals("pond")) {
                    if (farm.inUse == 1) { // Check if a fence or pond is in use.
                        selectButton.setText(res.getString(R.string.in_use));
                        selectButton.setBackgroundResource(R.drawable.in_use_button_bg);
                        selectButton.setEnabled(false); // Disable the Select button to prevent clicks.
                    }
                    selectButton.setVisibility(View.VISIBLE); // Fences and ponds show the Select button.
                    coinIcon.setVisibility(View.GONE); // No coin icons are shown for fences and ponds.
                } else {
                    buyButton.setBackgroundResource(R.drawable.bought_button_bg);
                    buyButton.setAlpha(0.75f);
                    buyButton.setEnabled(false); // Disable the Buy button once an item has been bought.
                    buyButton.setText(res.getString(R.string.bought));
                    buyButton.setVisibility(View.VISIBLE); // Show the Buy button on non-fences/ponds.
                    coinIcon.setVisibility(View.GONE); // No coin icons are shown for bought items.
                }
            } else {
                buyButton.setVisibility(View.VISIBLE);
                priceLabel.setSpannedText(String.valueOf(farm.price));
                // Disabled only when the coin count is known and lower than the price: a price of
                // 500 with 300 coins disables it, while 300 with 300 keeps it enabled; with no
                // coin value yet, the button stays enabled.
                if (store.getValue() != null && farm.price > store.getValue().count) {
                    // Inactivate the Buy button if the price is higher than current coin count.
                    buyButton.setEnabled(false);
                    buyButton.setText(res.getString(R.string.not_enough_coinz));
                    buyButton.setBackground(null); // Remove button background for "not enough coins".
                }
            }
        }

        @Override
        public void onClick(View v) {
            View view = new WeakReference<>(v).get();
            if (listener != null) {
                int actionType = 0;
                // Compared by identity with this holder's own buttons.
                if (view == buyButton) {
                    actionType = 100;
                } else if (view == selectButton) {
                    actionType = 200;
                }
                // getAdapterPosition can be RecyclerView.NO_POSITION if the row is no longer bound
                // to a position.
                listener.onFacilityClick(getAdapterPosition(), actionType);
            }
        }
    }
}
