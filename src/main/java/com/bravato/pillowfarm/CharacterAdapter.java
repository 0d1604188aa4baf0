/*
 * Shows a list of Animal rows as character_view cards in a RecyclerView, and judges each animal
 * that is not yet owned against the count in a shared desire LiveData. The adapter keeps the list
 * and the LiveData it was built with. onCreateViewHolder inflates a card, and the holder finds its
 * child views and wraps the text views in SpannedTextView with one black OutlineSpan.
 * onBindViewHolder passes the row's Animal and the LiveData to bind, which first resets the card
 * to the owned layout and then switches it to a locked or ready layout or fills in value and
 * level. The adapter reads the LiveData only while binding and never observes it, so rows are
 * redrawn only when the owner notifies a data change.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder> {
    /**
     * The row order is the order of this list, and getItemCount is its size; the list is kept as
     * given, so later changes to it appear at the next notify.
     */
    private List<Animal> items;
    /**
     * One LiveData is shared by every row; its current value is read each time a row binds.
     */
    private LiveData<ScoreEntry> desireLiveData;

    /**
     * The desire argument must not be null, because its getValue is called at the end of the
     * constructor.
     */
    CharacterAdapter(List<Animal> animalEntries, LiveData<ScoreEntry> desire) {
        WeakReference<List<Animal>> animalEntriesWeakRef = new WeakReference<>(animalEntries);
        WeakReference<LiveData<ScoreEntry>> desireWeakRef = new WeakReference<>(desire);
        items = animalEntriesWeakRef.get();
        desireLiveData = desireWeakRef.get();
        desireLiveData.getValue();
    }

    @Override
    public void onBindViewHolder(@NonNull final CharacterViewHolder holder, int position) {
        // The position indexes straight into items, so it must be below items.size().
        holder.bind(items.get(position), desireLiveData);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CharacterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        WeakReference<ViewGroup> parentRef = new WeakReference<>(parent);
        ViewGroup parentGroup = parentRef.get();

        // Inflating with the parent supplies layout params, and attachToRoot is false because
        // RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parentGroup.getContext())
                .inflate(R.layout.character_view, parentGroup, false);

        WeakReference<View> viewRef = new WeakReference<>(view);

        // The parent's context goes to the holder, which later uses it for resources, colors and
        // the package name.
        return new CharacterViewHolder(viewRef.get(), parentGroup.getContext());
    }

    public static class CharacterViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;

        private final TextView valueLabel;
        private final TextView valueView;
        private final ImageView coinIcon;
        private final TextView levelView;
        private final TextView explanationView;
        private final ImageView nurseryIcon;
        private final ImageView lockIcon;
        private final SpannedTextView nameText;
        private final SpannedTextView valueLabelText;
        private final SpannedTextView valueText;
        private final SpannedTextView levelText;
        private final SpannedTextView explanationText;

        /**
         * bind reads resources, the package name and colors through this context and returns early
         * if it is null.
         */
        private Context context;

        CharacterViewHolder(@NonNull View view, Context viewContext) {
            super(view);

            WeakReference<Context> contextRef = new WeakReference<>(viewContext);
            context = contextRef.get();

            // One outline span object is shared by all five text wrappers of this holder; its
            // width comes from the outline_large_width dimension.
            final OutlineSpan outlineSpan = new OutlineSpan(
                    Color.BLACK,
                    context.getResources().getDimensionPixelSize(R.dimen.outline_large_width)
            );

            WeakReference<View> viewRef = new WeakReference<>(view);

            WeakReference<ImageView> imageRef =
                    new WeakReference<>((ImageView) viewRef.get().findViewById(R.id.character_image));
            image = imageRef.get();

            WeakReference<TextView> nameViewRef =
                    new WeakReference<>((TextView) viewRef.get().findViewById(R.id.character_name));
            // The name view is kept only inside nameText, since bind changes its text but never
            // its visibility.
            TextView nameView = nameViewRef.get();

            WeakReference<TextView> valueLabelViewRef =
                    new WeakReference<>((TextView) viewRef.get().findViewById(R.id.character_value_label));
            valueLabel = valueLabelViewRef.get();

            WeakReference<TextView> valueViewRef =
                    new WeakReference<>((TextView) viewRef.get().findViewById(R.id.character_value));
            valueView = valueViewRef.get();

            WeakReference<ImageView> coinIconRef = new WeakReference<>(
                    (ImageView) viewRef.get().findViewById(R.id.character_coin_icon)
            );
            coinIcon = coinIconRef.get();

            WeakReference<TextView> levelViewRef =
                    new WeakReference<>((TextView) viewRef.get().findViewById(R.id.character_level));
            levelView = levelViewRef.get();

            WeakReference<TextView> explanationViewRef =
                    new WeakReference<>((TextView) viewRef.get().findViewById(R.id.character_explanation));
            explanationView = explanationViewRef.get();

            WeakReference<ImageView> nurseryIconRef =
                    new WeakReference<>((ImageView) viewRef.get().findViewById(R.id.character_nursery_icon));
            nurseryIcon = nurseryIconRef.get();

            WeakReference<ImageView> lockIconRef =
                    new WeakReference<>((ImageView) viewRef.get().findViewById(R.id.character_lock_icon));
            lockIcon = lockIconRef.get();

            // Each wrapper lets bind write outlined text through setSpannedText.
            nameText = new SpannedTextView(nameView, outlineSpan);
            valueLabelText = new SpannedTextView(valueLabel, outlineSpan);
            valueText = new SpannedTextView(valueView, outlineSpan);
            levelText = new SpannedTextView(levelView, outlineSpan);
            explanationText = new SpannedTextView(explanationView, outlineSpan);
        }

        public void bind(final Animal item, LiveData<ScoreEntry> desireLiveData) {
            WeakReference<Animal> itemRef = new WeakReference<>(item);
            WeakReference<LiveData<ScoreEntry>> desireLiveDataRef = new WeakReference<>(desireLiveData);

            Animal animalItem = itemRef.get();
            LiveData<ScoreEntry> liveData = desireLiveDataRef.get();

            // If there is no item, no context or no desire value yet, no view is touched and the
            // card stays as it was.
            if (animalItem == null || context == null || liveData.getValue() == null) return;

            // Holders are reused, so each bind first restores the owned layout: a locked row may
            // have hidden the value views, shown the lock or nursery icon, or left the gray filter
            // on.
            valueLabel.setVisibility(View.VISIBLE);
            coinIcon.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
            explanationView.setVisibility(View.GONE);
            nurseryIcon.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);

            image.setColorFilter(null);

            // Clearing the value and level text keeps numbers from a reused holder off a locked
            // row.
            valueText.setSpannedText("");
            levelText.setSpannedText("");

            String itemName = animalItem.name;
            int acquired = animalItem.acquired;
            Resources resources = context.getResources();
            // displayName stays empty in the locked case, so a locked animal shows no name.
            String displayName = "";
            // The drawable is found by the animal's name and is used in every state; getIdentifier
            // returns 0 when no drawable has that name.
            int resource = resources.getIdentifier(itemName, "drawable", context.getPackageName());

            // Only acquired == 0 counts as not owned; any other value takes the owned branch.
            if ( acquired == 0 ) {
                final int valueToUnlock = animalItem.comfortRequired;
                image.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.hiddenGray));
                // Locked while the desire count is below comfortRequired; at an equal count the
                // animal counts as ready.
                if ( valueToUnlock > liveData.getValue().count ) {
                    // With comfortRequired 50 the text is collect_at_least, a newline, "50", a
                    // space, then comfort_points directly followed by to_unlock.
                    String explanationString = resources.getString(R.string.collect_at_least) + "\n" +
                            valueToUnlock + " " +
                            resources.getString(R.string.comfort_points) + resources.getString(R.string.to_unlock);
                    explanationText.setSpannedText(explanationString);
                    lockIcon.setVisibility(View.VISIBLE);
                } else {
                    // The animal is ready but not yet owned: the name is the unknown string, the
                    // text is get_new_pillow and the nursery icon is shown.
                    displayName = resources.getString(R.string.unknown);
                    explanationText.setSpannedText(resources.getString(R.string.get_new_pillow));
                    nurseryIcon.setVisibility(View.VISIBLE);
                }

                // Both not-owned cases hide the value, coin and level views and show the
                // explanation instead.
                valueLabel.setVisibility(View.GONE);
                coinIcon.setVisibility(View.GONE);
                valueView.setVisibility(View.GONE);
                levelView.setVisibility(View.GONE);
                explanationView.setVisibility(View.VISIBLE);
            } else {
                // A string resource must exist under the animal's name, because getString throws
                // Resources.NotFoundException for id 0.
                int nameResId = resources.getIdentifier(itemName, "string", context.getPackageName());
                displayName = resources.getString(nameResId);
                // Shown value is value times level, e.g. base 5 at level 3 shows 15.
                int value = animalItem.value * animalItem.level;
                valueText.setSpannedText(String.valueOf(value));
                // The label's own current text is set again so that it gets the outline span.
                valueLabelText.setSpannedText(valueLabel.getText());

                // For level 3 the text is the level string, a space, then "3".
                String levelValue = resources.getString(R.string.level) + " " + animalItem.level;
                levelText.setSpannedText(levelValue);
            }

            // The image is set last in every state, after the gray filter was set or cleared
            // above.
            image.setImageResource(resource);
            nameText.setSpannedText(displayName);
        }
    }
}
