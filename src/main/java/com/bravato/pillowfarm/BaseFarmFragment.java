/*
 * Places a stage's owned characters into image slots, runs a background thread that drives their
 * states, and animates the coin, desire and item counters for the farm screens. Characters are
 * split by habitat side, given random slot numbers by shuffleIndices, and each filled slot becomes
 * a PillowCareView stored in spriteMap under the character's name. Sprite state changes go to the
 * animation thread through forwardSpriteEvent, and the thread posts messages back to the
 * main-thread handler, which schedules coin drops and desires on the sprite with the matching
 * name. The models are saved on pause and reloaded on resume. When the hosting activity finishes,
 * the handler, thread, sprites and models are all dropped. scheduleAnimations reads gathererModel
 * and hands mainHandler to the thread, so both must be set first; onCreateView here creates the
 * handler.
 */
package com.bravato.pillowfarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.data.Critter;
import com.bravato.pillowfarm.data.HabitatIndexes;
import com.bravato.pillowfarm.data.HabitatMap;
import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base fragment for the farm screens.
 *
 * The basic framework is set up to deal with animation and drag-drop interaction:
 * it places the characters into their slots, runs their animations, animates the
 * coin and desire counters and refreshes the item slots.
 */
public abstract class BaseFarmFragment extends SoundFragment {
    // Inventory management
    protected ConcurrentMap<String, PillowCareView> spriteMap = new ConcurrentHashMap<>();
    /**
     * Its stock is saved and reloaded for currentStage on pause and resume, and it is bound to
     * each sprite created in setSlotImage; it is null until a subclass sets it and again after
     * releaseResources.
     */
    protected InventoryViewModel inventoryModel;
    /**
     * Set by bindCounters; supplies the coin and desire values and receives the screen centers of
     * their labels.
     */
    protected CurrencyViewModel counterModel;
    /**
     * Supplies the owned character names of a stage to scheduleAnimations.
     */
    protected GathererViewModel gathererModel;
    protected GathererViewModel2 farmItemModel;
    /**
     * Reset to 0 by releaseResources; scheduleAnimations passes its own parameter of the same name
     * to the thread, not this field.
     */
    protected int foodKindCount;
    /**
     * The stage whose stock onPause saves and onResume reloads.
     */
    protected int currentStage;

    // Animation
    protected GathererThread animationThread = null;
    /**
     * Main-looper handler created in onCreateView; the animation thread posts sprite actions to
     * it, and releaseResources drops its pending messages and nulls it.
     */
    protected Handler mainHandler;

    // Panel state
    protected Boolean panelExpanded = true;

    /**
     * Returns {@code length} distinct values from 1 to {@code base} in random order.
     */
    protected static int[] shuffleIndices(int base, int length) {
        // Precondition: length must not exceed base, because each result is a different value from
        // the pool 1..base; a length of 0 returns an empty array.
        int[] intArray = new int[length];
        if(base == length) {
            for(int k=0;k<base;k++) {
                intArray[k] = k+1;
            }
            // Shuffle the array itself since the actual result doesn't need to be in numeric order
            for(int k=base-1;k>=0;k--) {
                // randomBelow(k+1) picks a position from 0 to k, and working from the end swaps it
                // with position k, so any ordering of 1..base can come out.
                int index = RandomUtil.randomBelow(k+1);
                int temp = intArray[index];
                intArray[index] = intArray[k];
                intArray[k] = temp;
            }
        }
        else {
            // Partial draw: each picked value is removed from the pool and base is decremented to
            // track the pool's size, so no value repeats. Example: base 5, length 2, pool
            // [1,2,3,4,5]; k=1 with index 3 takes 4 and leaves [1,2,3,5]; k=0 with index 0 takes
            // 1, giving [1,4].
            List<Integer> pool = new LinkedList<>();
            for(int k=0;k<base;k++) {
                pool.add(k+1);
            }
            for(int k=length-1;k>=0;k--) {
                int index = RandomUtil.randomBelow(base);
                intArray[k] = pool.get(index);
                pool.remove(index);
                base--;
            }
        }
        return intArray;
    }

    /**
     * Saves the currencies and the stock of the current stage.
     */
    @Override
    public void onPause() {
        // Each model may be null before a subclass binds it or after releaseResources, hence the
        // checks before saving.
        super.onPause();
        if(counterModel != null) {
            counterModel.saveCurrencies();
        }
        if(inventoryModel != null) {
            inventoryModel.saveStock(currentStage);
        }
    }

    @Override
    public void onResume() {
        // Both currencies are reloaded by key and the current stage's stock is read again, so the
        // screen shows stored values after every pause.
        super.onResume();
        if(counterModel != null) {
            counterModel.reloadCurrency("coin");
            counterModel.reloadCurrency("desire");
        }
        if(inventoryModel != null) {
            inventoryModel.reloadStock(currentStage);
        }
    }

    /**
     * The thread, handler, sprites and models are freed only when the activity is finishing; a
     * stop for any other reason keeps them so the screen can resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        Activity parent = getActivity();
        if(parent != null && parent.isFinishing()) {
            releaseResources();
        }
    }

    /**
     * Tints the slot with the overlay color, disables it and tags it "empty"; refreshSlot checks
     * that tag to restore the slot once its count rises above zero.
     */
    protected void markSlotEmpty(View imgView) {
        ImageView slot = (ImageView) imgView;
        slot.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.black_overlay));
        slot.setEnabled(false);
        slot.setTag("empty");
    }

    protected abstract int buildScene();

    /**
     * Pending handler messages are removed and the handler nulled before the thread quits.
     * clearSprites runs before spriteMap is nulled, so each sprite's release and clearViews run
     * while the map still holds it.
     */
    protected void releaseResources() {
        if(mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if(animationThread != null) {
            animationThread.quit();
            animationThread = null;
        }

        clearSprites();
        spriteMap = null;

        counterModel = null;
        inventoryModel = null;
        farmItemModel = null;
        gathererModel = null;
        foodKindCount = 0;
    }

    /**
     * Calls release and then clearViews on every sprite and empties the map; nothing happens when
     * the map is null or already empty.
     */
    protected void clearSprites() {
        if(spriteMap != null && !spriteMap.isEmpty()) {
            for(Map.Entry<String, PillowCareView> entry : spriteMap.entrySet()) {
                entry.getValue().release();
                entry.getValue().clearViews();
            }
            spriteMap.clear();
        }
    }

    /**
     * Starts a drag on press and turns a release into a click. The view's tag must be a
     * CharSequence, such as an item name, because it becomes the label of the dragged ClipData.
     */
    protected static class DragStartListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            WeakReference<View> viewRef = new WeakReference<>(v);
            WeakReference<MotionEvent> evRef = new WeakReference<>(e);
            View v2 = viewRef.get();
            MotionEvent e2 = evRef.get();

            switch(e2.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ClipData data = ClipData.newPlainText((CharSequence) v2.getTag(), "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v2);

                    // startDragAndDrop with an opaque shadow exists from API 24; older devices use
                    // the older startDrag call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        v2.startDragAndDrop(data, shadowBuilder, null, View.DRAG_FLAG_OPAQUE);
                    } else {
                        v2.startDrag(data, shadowBuilder, null, 0);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v2.performClick();
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }
    }

    /**
     * Sets up the main-thread handler that receives the sprite actions; the layout is left to the subclasses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is bound to the main looper, so the sprite actions the animation thread
        // posts run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Only messages with this what value carry a Critter. Its id picks the action: 0
                // schedules a coin drop and 1 schedules a desire. The thread may still post one
                // after releaseResources has dropped the sprites; it is ignored then.
                if(m.what == 6 && spriteMap != null) {
                    Critter action = (Critter) m.obj;
                    switch (action.getId()) {
                        case 0:
                            // setSlotImage keys sprites by character name, so the Critter's tag
                            // must be one of the placed names.
                            spriteMap.get(action.getTag()).scheduleCoinDrop();
                            break;
                        case 1:
                            // Schedule the sprite's desire; the Critter's name is the food key.
                            PillowCareView currThumb = spriteMap.get(action.getTag());
                            currThumb.scheduleDesire(action.getName());
                            break;
                    }
                }
            }
        };

        return null;
    }

    /**
     * Places the owned characters of a stage into random left and right slots of the page
     * and starts the animation thread for them.
     */
    protected void scheduleAnimations(int slotCount, String stage, int foodKindCount) {
        // Only slot counts 4, 5, 10, 14, 20 and 28 select index tables; any other count leaves
        // both arrays null, so no slot is filled and no thread starts.
        List<String> workingList = gathererModel.getOwnedNames(stage);
        // Slot numbers, starting from 1.
        int[] first = null, second = null;

        switch(slotCount) {
            case 20:
            case 28:
                first = HabitatIndexes.getFirstIndexes(stage);
                second = HabitatIndexes.getSecondIndexes(stage);
                break;
            case 4:
            case 5:
                first = HabitatIndexes.getFifthIndexes(stage);
                second = HabitatIndexes.getSixthIndexes(stage);
                break;
            case 10:
            case 14:
                first = HabitatIndexes.getThirdIndexes(stage);
                second = HabitatIndexes.getFourthIndexes(stage);
                break;
            default:
                break;
        }

        if(first != null && second != null) {
            // Each owned name is sorted by its habitat side, "l" or "r"; names whose side is any
            // other value are skipped.
            Map<String, CharSequence> habMap = HabitatMap.habitatMap(stage);
            List<String> leftList = new ArrayList<>();
            List<String> rightList = new ArrayList<>();

            for (String item : workingList) {
                CharSequence locTag = habMap.get(item);
                if (locTag != null) {
                    switch (locTag.toString()) {
                        case "l":
                            leftList.add(item);
                            break;
                        case "r":
                            rightList.add(item);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Stop at the first item without a side.
                    break;
                }
            }

            // Clear out the list for repopulation.
            workingList.clear();

            // Calculate the index positions.
            int firstSize = leftList.size();
            // firstSize and secondSize become the number of characters placed on each side, never
            // more than that side's slot count.
            int secondSize = rightList.size();
            int firstRange = first.length;
            int secondRange = second.length;
            // When there are more characters than slots, shuffleIndices(firstSize, firstRange)
            // picks firstRange distinct 1-based list positions, so a random subset exactly fills
            // the slots. Example: with 8 left names and 6 slots, 6 names are kept, drawn from
            // positions 1 to 8.
            if (firstRange < firstSize) {
                int[] indexResult = shuffleIndices(firstSize, firstRange);
                List<String> tempList = new ArrayList<>();
                for (int ref : indexResult) {
                    tempList.add(leftList.get(ref - 1));
                }
                leftList.clear();
                firstSize = firstRange;
                leftList = tempList;
            }
            // The right side is trimmed the same way.
            if (secondRange < secondSize) {
                int[] indexResult = shuffleIndices(secondSize, secondRange);
                List<String> tempList = new ArrayList<>();
                for (int ref : indexResult) {
                    tempList.add(rightList.get(ref - 1));
                }
                rightList.clear();
                secondSize = secondRange;
                rightList = tempList;
            }

            // Picks a distinct 1-based slot number from the side's table for each kept character;
            // when the two counts are equal, this is a full shuffle of all the slots.
            int[] leftPositions = shuffleIndices(firstRange, firstSize);
            int[] rightPositions = shuffleIndices(secondRange, secondSize);

            // Positions are taken from the end of the array as firstSize counts down. Example: 3
            // left names, 6 slots and leftPositions [4, 1, 6] put the first name at first[5], the
            // second at first[0] and the third at first[3].
            for (String item : leftList) {
                --firstSize;
                setSlotImage(first[leftPositions[firstSize] - 1], item);
            }
            for (String item : rightList) {
                --secondSize;
                setSlotImage(second[rightPositions[secondSize] - 1], item);
            }

            // workingList now holds only the placed names, left before right, and is handed to the
            // animation thread.
            workingList.addAll(leftList);
            workingList.addAll(rightList);

            // The thread gets the foodKindCount parameter and posts its sprite actions to
            // mainHandler, which must already exist from onCreateView.
            animationThread = new GathererThread(workingList, foodKindCount, mainHandler);
            animationThread.start();
            // Wait until the thread's looper is ready.
            animationThread.getLooper();
        }
    }

    /**
     * Builds the view id name from the 1-based slot number padded to two digits, so 7 gives
     * "char07" and 12 gives "char12"; the character name itself is used as the drawable name.
     */
    protected void setSlotImage(int location, String item) {
        String ID_TAG = "char";
        if(location<10) {
            ID_TAG += "0";
        }
        ID_TAG += String.valueOf(location);

        // Find the ID of the desired ImageView by converting the name to a resource reference
        // and then get the object using that reference.
        Resources resources = getResources();
        int id = resources.getIdentifier(ID_TAG, "id",
                getActivity().getApplicationContext().getPackageName());
        ImageView imgSlot = (ImageView) getView().findViewById(id);
        int charId = resources.getIdentifier(item, "drawable",
                getActivity().getApplicationContext().getPackageName());

        // Set the character's image.
        imgSlot.setImageResource(charId);
        // Each placed character gets a sprite bound to the three models, and its state changes
        // reach the animation thread through forwardSpriteEvent.
        PillowCareView sprite = new PillowCareView(this, imgSlot, item);
        sprite.bind(counterModel, inventoryModel, gathererModel);
        sprite.setStateListener(new PillowCareView.PillowStateListener() {
            @Override
            public void onStateChanged(String pillowName,int state, int critter) {
                forwardSpriteEvent(pillowName, state, critter);
            }
        });

        // A repeated name replaces the earlier sprite in the map.
        spriteMap.put(item, sprite);
    }

    /**
     * Must run after the view exists, because it looks up the labels and observes through the view
     * lifecycle owner.
     */
    protected void bindCounters(CurrencyViewModel vm) {
        counterModel = vm;
        final View coinLbl = getView().findViewById(R.id.coin_counter_label);
        final View desireLbl = getView().findViewById(R.id.desire_counter_label);
        final OutlineSpan outlineShadow = new OutlineSpan(Color.BLACK, getResources()
                .getDimensionPixelSize(R.dimen.outline_large_width));
        // After the first layout, the coin label gets the outline span and its center is handed to
        // counterModel. The center is getX/getY plus half the label's size: a label at x 40 with
        // width 120 gives center x 100.
        coinLbl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SpannableString spanString = new SpannableString(((TextView) coinLbl).getText());
                spanString.setSpan(outlineShadow, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) coinLbl).setText(spanString);

                // Notify the coin coordinators
                Point center = new Point();
                center.x = (int) coinLbl.getX() + coinLbl.getWidth()/2; // Center X
                center.y = (int) coinLbl.getY() + coinLbl.getHeight()/2; // Center Y
                counterModel.setPoint("coin", center);

                // Remove listening handler since it's only ever needed the first time.
                coinLbl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The desire label gets the same one-time outline and center report.
        desireLbl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SpannableString spanString = new SpannableString(((TextView) desireLbl).getText());
                spanString.setSpan(outlineShadow, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) desireLbl).setText(spanString);

                // Notify the desire coordinators
                Point center = new Point();
                center.x = (int) desireLbl.getX() + desireLbl.getWidth()/2; // Center X
                center.y = (int) desireLbl.getY() + desireLbl.getHeight()/2; // Center Y
                counterModel.setPoint("desire", center);

                // Remove listening handler since it's only ever needed the first time.
                desireLbl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        final TextView coinCounter = getView().findViewById(R.id.coin_counter);
        final TextView desireCounter = getView().findViewById(R.id.desire_counter);
        final SpannedTextView coinCounterSpanned = new SpannedTextView(coinCounter, outlineShadow);
        // Each coin change animates the counter from its shown value; null entries are skipped,
        // and the observer stops with the view lifecycle.
        counterModel.getCurrency("coin").observe(getViewLifecycleOwner(), new Observer<ScoreEntry>() {
            @Override
            public void onChanged(ScoreEntry data) {
                if(data != null) {
                    animateCounter(coinCounter, coinCounterSpanned, data.count);
                }
            }
        });
        final SpannedTextView desireCounterSpanned = new SpannedTextView(desireCounter, outlineShadow);
        // Desire changes animate the desire counter the same way.
        counterModel.getCurrency("desire").observe(getViewLifecycleOwner(), new Observer<ScoreEntry>() {
            @Override
            public void onChanged(ScoreEntry data) {
                if(data != null) {
                    animateCounter(desireCounter, desireCounterSpanned, data.count);
                }
            }
        });
    }

    /**
     * The shown text must parse as an integer once commas are removed. Empty text means there is
     * no value yet, so the new value is set without animation.
     */
    private void animateCounter(final TextView view, final SpannedTextView spanView, int newValue) {
        // Fetch the current value for interpolation, then animate counting.
        final CharSequence val = view.getText();
        if(val != null && !val.equals("")) {
            ValueAnimator counterCount = new ValueAnimator();
            CharSequence checkVal = val;
            // Only text longer than three characters can carry a grouping comma; "1,250" becomes
            // "1250".
            if(checkVal.length() > 3) {
                checkVal = checkVal.toString().replace(",", "");
            }
            // Animates from the shown number to newValue; both ends are Integers, so the custom
            // evaluator below applies.
            counterCount.setObjectValues(Integer.parseInt(checkVal.toString()), newValue);
            counterCount.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int curr = (int) animation.getAnimatedValue();
                    String text;
                    // Values of 1000 and up get US grouping commas, which the comma stripping
                    // above undoes on the next change.
                    if(curr >= 1000) {
                        text = String.format(Locale.US, "%,d", curr);
                    }
                    else {
                        text = String.valueOf(curr);
                    }
                    spanView.setSpannedText(text);
                }
            });
            counterCount.setEvaluator(new TypeEvaluator<Integer>() {
                @Override
                public Integer evaluate(float t, Integer curr, Integer target) {
                    // A linear step rounded to the nearest integer. Example: from 1250 to 1600 at
                    // t = 3/7 gives 1250 + 350 × 3/7 = 1400.
                    int delta = target - curr;
                    return Math.round(curr + delta * t);
                }
            });
            // Count in seven steps.
            counterCount.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float t) {
                    // Truncating t × 7 holds each step for one seventh of the 600 ms. At t = 0.5
                    // this gives 3/7, and only t = 1 reaches the target.
                    return (int) (t*7) / 7f;
                }
            });
            counterCount.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator ani) {
                    // The listeners are dropped on cancel or end, so the finished animator keeps
                    // no callbacks into the counter views.
                    counterCount.removeAllUpdateListeners();
                    ani.removeAllListeners();
                }

                @Override
                public void onAnimationEnd(Animator ani) {
                    counterCount.removeAllUpdateListeners();
                    ani.removeAllListeners();
                }
            });
            counterCount.setDuration(600L);
            counterCount.start();
        }
        else {
            // Set the text directly.
            String replace;
            if(newValue >= 1000) {
                replace = String.format(Locale.US, "%,d", newValue);
            }
            else {
                replace = String.valueOf(newValue);
            }
            spanView.setSpannedText(replace);
        }
    }

    /**
     * Shows the count, then updates the slot. Zero or below greys the slot, disables it, tags it
     * "empty" and turns the count red. A positive count re-enables an "empty" slot, turns the
     * count white and tags the slot with the item name, which DragStartListener uses as the drag
     * label. A positive count on a slot not tagged "empty" changes only the text.
     */
    protected void refreshSlot(String name, int amt, View item, SpannedTextView span, View img) {
        TextView counterLbl = (TextView) item;
        ImageView itemIcon = (ImageView) img;
        span.setSpannedText(String.valueOf(amt));
        if(amt <= 0) {
            markSlotEmpty(itemIcon);
            counterLbl.setTextColor(getResources().getColor(R.color.red_dull));
        }
        else if(itemIcon.getTag().equals("empty")) {
            itemIcon.setColorFilter(null);
            itemIcon.setEnabled(true);
            itemIcon.setTag(name);
            counterLbl.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Manual state forwarder for the thread that cycles the characters.
     */
    protected void forwardSpriteEvent(String name, int state, int critterID) {
        // Events are dropped while no thread exists, before scheduleAnimations or after
        // releaseResources.
        if(animationThread != null) {
            animationThread.enqueue(name, state, critterID);
        }
    }

    /**
     * Slides the desire panel up or back down and swaps the button's background.
     */
    protected void toggleDesirePanel(Button panelButton) {
        // To animate, I need to know the height of the items.
        View mainItems = getView().findViewById(R.id.desire_main_items);
        // yPos stays 0 when expanding, which slides the panel back to its untranslated place.
        float yPos = 0f;
        Drawable newDrawable = getView().getResources().getDrawable(R.drawable.desire_button_down);

        // The height is read on each call, so the shift follows the panel's current layout.
        float height = mainItems.getHeight();

        if(panelExpanded) {
            // Shift the panel up by half its height.
            Resources resData = getResources();
            // Example: a height of 400 px at density 2 gives -200 + (3 + 2) = -195 px, a shift up
            // of slightly less than half.
            float deltaHeight = -1 * (height/2f);
            float heightCorrection = 3 + resData.getDisplayMetrics().density;
            yPos = deltaHeight + heightCorrection;
            panelExpanded = Boolean.FALSE;
            newDrawable = getView().getResources().getDrawable(R.drawable.desire_button_up);
        }
        else {
            panelExpanded = Boolean.TRUE;
        }
        // The translation runs over 280 ms; the button switches at once to the up drawable when
        // collapsing and to the down drawable when expanding.
        mainItems.animate().translationY(yPos).setDuration(280L);
        panelButton.setBackground(newDrawable);
    }

    /**
     * This class handles the text-formatting for the Item Counter.
     */
    protected class ItemCounterObserver implements Observer<FoodItem> {
        /**
         * The observer holds the icon and label only through weak references, and onChanged skips
         * the update once either one is gone.
         */
        private WeakReference<ImageView> iconRef;
        private WeakReference<TextView> labelRef;
        private SpannedTextView counterLabel;

        public ItemCounterObserver(View img, View label) {
            iconRef = new WeakReference<>((ImageView)img);
            labelRef = new WeakReference<>((TextView)label);
            OutlineSpan outlineShadow = new OutlineSpan(Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_medium_width));
            // The counter text is drawn through a SpannedTextView with a medium-width black
            // outline.
            counterLabel = new SpannedTextView(labelRef.get(), outlineShadow);
        }

        @Override
        public void onChanged(FoodItem data) {
            FoodItem inUse = (new WeakReference<>(data)).get();
            if(inUse != null) {
                // The views may already be gone.
                if(labelRef.get() != null && iconRef.get() != null) {
                    // Passes the item's name and count to refreshSlot, which updates the text and
                    // the slot's empty state.
                    refreshSlot(inUse.itemName, inUse.itemCount, labelRef.get(), counterLabel, iconRef.get());
                }
            }
        }
    }
}
