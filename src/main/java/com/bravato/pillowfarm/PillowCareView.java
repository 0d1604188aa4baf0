/*
 * Drives one pillow animal on screen. After a delay it shows either a bouncing coin or a bouncing
 * food desire above the pillow, and it turns a tap, a dropped food item or an automatic timer into
 * a coin payout or a feeding. Two numbers gate collection and feeding: currentState (0 nothing
 * showing, 1 showing) and targetState (0 coin, 1 desire). setState reports every change of these
 * to the PillowStateListener. scheduleCoinDrop and scheduleDesire post delayed tasks that raise
 * the state, while onCoinCollected, onFed, the idle timeout and pause lower it again. animateValue
 * flies an icon and a "+amount" label before crediting the currency model.
 */
package com.bravato.pillowfarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.lang.ref.WeakReference;

/**
 * Holds its views, models and sound source through weak references and reads each into a local
 * before use. A cleared reference makes the calling method return early instead of acting on a
 * gone object.
 */
public class PillowCareView {

    private WeakReference<Fragment> fragmentRef;
    private WeakReference<ImageView> pillowViewRef;
    private WeakReference<ImageView> desireView;
    private WeakReference<CurrencyViewModel> currencyModelRef;
    private WeakReference<SoundManager> soundManagerRef;
    private WeakReference<LiveData<Boolean>> soundEnabledData;
    private WeakReference<LiveData<Animal>> statusData;
    WeakReference<InventoryViewModel> repository;
    private WeakReference<GathererViewModel> gameData;
    private WeakReference<String> pillowNameRef;
    private WeakReference<Resources> resourcesRef;
    /**
     * Pending coin drop, posted on the desire view, which is also the view release removes it
     * from.
     */
    private Runnable coinTask;
    /**
     * Pending desire task, posted on the pillow view by scheduleDesire.
     */
    private KeyedRunnable toastTask;
    private OutlineSpan outlineSpan;
    private ClickHandler clickHandler;
    /**
     * Last two characters of the pillow view's resource entry name. Appended to "desire", "coin"
     * and "value", it finds this pillow's companion views.
     */
    private String packageName, idSuffix;
    /**
     * Latest value from the LiveData given to observeValue. At 0 a dropped coin collects itself
     * after one second, at 1 an offered desire is fed automatically when stock exists, and at -1
     * the observer is re-armed.
     */
    int currentValue;
    /**
     * currentState is 1 while a coin or desire is showing. targetState says which one it is: 0 for
     * a coin, 1 for a desire.
     */
    private int currentState = 0, pressResId, targetState;
    /**
     * Set only for "nessie" and "pegasus". For them the press resource is shown as an animated
     * background rather than as a plain image.
     */
    private boolean useAnimationDrawable = false;
    /**
     * The pillow's image as found in init, restored when a touch ends.
     */
    private Drawable normalDrawable;
    BounceAnimator bounceAnimator = new BounceAnimator();
    /**
     * Read by the coin and desire tasks when they fire. While it is set, those tasks only record
     * an idle state and show nothing.
     */
    boolean paused = false;
    private WeakReference<LiveData<Integer>> valueData;
    private PillowStateListener stateListener;
    /**
     * Mirrors the LiveData passed to setSoundManager; playSound checks it before each sound.
     */
    private Boolean soundEnabled = true;
    /**
     * Holds the most recently started timer, whichever path made it. The observer's cancel and
     * release act only on this one.
     */
    CountDownTimer countDownTimer = null;

    /**
     * Runs idleTask, which hides an unfed desire once the delay chosen in scheduleDesire has
     * passed. release nulls both the handler and the task.
     */
    Handler handler = new Handler();
    Runnable idleTask = new Runnable() {

        @Override
        public void run() {
            resetView();
        }
    };

    /**
     * Looks up a drawable named after the pillow with "_press" appended, e.g. "nessie" gives
     * "nessie_press". getIdentifier returns 0 when no such drawable exists, and this method also
     * returns 0 when the resources or the name are missing.
     */
    private int getPressResId(String pillowName)    {

        int result = 0;
        Resources resources = resourcesRef.get();

        if(resources != null && pillowName != null) {
            //noinspection WrongConstant
            result = resources.getIdentifier(
                    pillowName + "_press",
                    "drawable",
                    packageName);
        }

        return result;
    }

    /**
     * Common base type for the desire task stored in toastTask.
     */
    abstract static class KeyedRunnable implements Runnable    {
        protected KeyedRunnable(String key) {
        }
    }

    /**
     * Makes an image hop vertically. Each cycle starts an animator that moves translationY from 0
     * by desire_bounce_height and back, then reposts itself after 2700 ms.
     */
    static final class BounceAnimator {
        private ObjectAnimator bounceAnimator;
        private Runnable bounceTask;
        private final Handler handler = new Handler();

        public BounceAnimator() {
        }

        public void startBounce(ImageView img, Resources resources) {

            // Without an image or resources no loop is started, so stopBounce later finds nothing
            // to stop.
            if (img == null || resources == null) return;

            // In each cycle the 800 ms start delay plus two 500 ms plays (repeat count 1) take
            // 1800 ms. With a 2700 ms period, the image therefore rests about 900 ms between hops.
            long delay = 2700;

            // Every call replaces the stored animator and task, so stopBounce acts on those from
            // the latest call.
            bounceAnimator = ObjectAnimator.ofFloat(
                    img,
                    "translationY",
                    0f,
                    resources.getDimensionPixelSize(R.dimen.desire_bounce_height),
                    0f
            );

            bounceAnimator.setDuration(500);
            bounceAnimator.setStartDelay(800);
            bounceAnimator.setRepeatCount(1);

            bounceTask = new Runnable() {
                public void run() {

                    // do desire animation
                    bounceAnimator.start();
                    // Reposting keeps the loop alive until stopBounce removes the task.
                    handler.postDelayed(this, delay);
                }
            };

            // post runs the first cycle on a later pass of the main looper, not inside this call.
            handler.post(bounceTask);
        }

        public void stopBounce() {

            if(bounceAnimator != null) {
                // end() jumps the animator to its final value of 0, so the image stops back in its
                // resting place.
                bounceAnimator.end();
                handler.removeCallbacks(bounceTask);
            }
        }
    }

    /**
     * Receives the pillow name together with each new state pair from setState.
     */
    public interface PillowStateListener {
        void onStateChanged(String resourceName, int state, int targetState);
    }

    /**
     * Set on the pillow only while a coin waits for a tap; a click collects that coin.
     */
    private class ClickHandler implements View.OnClickListener  {

        @Override
        public void onClick(View view) {
            onCoinCollected();
        }
    }

    /**
     * Plays a sound only when a manager was set, it is still reachable and sound is enabled.
     * Before setSoundManager, or after release, the field is null and the call does nothing.
     */
    private void playSound(String resourceName)    {

        WeakReference<SoundManager> sm = soundManagerRef;

        if(sm == null) return;

        SoundManager soundManager = sm.get();

        if(soundManager != null  && soundEnabled)   {
            soundManager.playSound(resourceName, 0);
        }
    }

    /**
     * The view is cast to ImageView at once, so it must be one. If the fragment has no activity
     * yet, the constructor returns before init, and no listeners are attached.
     */
    public PillowCareView(Fragment fragment, View view, String pillowName)   {

        fragmentRef = new WeakReference<>(fragment);
        pillowViewRef = new WeakReference<>((ImageView)view);
        pillowNameRef = new WeakReference<>(pillowName);

        if(fragmentRef.get() != null)   {

            Fragment ctx = fragmentRef.get();

            if(ctx == null || ctx.getActivity() == null) {

                return;
            }

            resourcesRef = new WeakReference<>(ctx.getResources());

            if(resourcesRef.get() != null)  {

                // Black outline sized by outline_medium_width, drawn around the "+amount" label in
                // animateValue.
                outlineSpan = new OutlineSpan(
                        Color.BLACK,
                        resourcesRef.get().
                                getDimensionPixelSize(
                                        R.dimen.outline_medium_width
                                )
                );
            }

            // Every getIdentifier lookup in this class searches this package.
            packageName = ctx.getActivity().
                    getApplicationContext().getPackageName();
        }

        init();
    }

    /**
     * Shows the pressed artwork on touch down and restores normalDrawable on release or cancel.
     */
    private class PillowTouchListener implements View.OnTouchListener  {

        /**
         * Set on ACTION_DOWN so each release is matched to a press.
         */
        boolean pressed = false;
        /**
         * Cached from the first press and reused for every later one.
         */
        ImageView pressedView = null;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            WeakReference<View> vRef = new WeakReference<>(view);
            WeakReference<MotionEvent> eRef = new WeakReference<>(motionEvent);

            View v = vRef.get();
            MotionEvent evt = eRef.get();
            final int action = evt.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {

                    playSound("sound_pillow_press");

                    // performClick fires the click listener if one is set, so pressing the pillow
                    // collects a waiting coin through ClickHandler. Otherwise the press only plays
                    // the sound and swaps the image.
                    v.performClick();

                    pressed = true;

                    if(pressedView == null) {
                        pressedView = (ImageView) v;
                    }

                    if(useAnimationDrawable)  {

                        // The image is cleared so the animated background can be seen. The cast
                        // below requires the press resource to be an animation list.
                        pressedView.setImageDrawable(null);
                        pressedView.setBackgroundResource(pressResId);
                        AnimationDrawable a = (AnimationDrawable)pressedView.getBackground();
                        a.start();
                    }
                    else {

                        pressedView.setImageResource(pressResId);
                    }

                    switch (currentState)   {
                        case 0:

                        break;

                        case 1:

                        break;

                        case 2:

                        break;
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {

                    // A release or a cancelled touch with no matching press is not handled, so
                    // the restore below only runs after a press has set pressedView.
                    if(!pressed) return false;

                    pressed = false;

                    // Removes the animated background set on press, so only normalDrawable shows
                    // afterwards.
                    if(useAnimationDrawable)    {

                        pressedView.setBackground(null);
                    }

                    pressedView.setImageDrawable(normalDrawable);

                    break;
                }
                default:

                    return false;
            }

            // Returning true for a handled press keeps the rest of the gesture coming to this
            // listener, which is what lets the release arrive.
            return true;
        }
    }

    /**
     * Pays out a waiting coin, only while a coin is showing (state 1, target 0). It stops the
     * bounce, clears the coin image, detaches the tap handler and animates the reward. setState(0,
     * 0) at the end makes any second tap or timer return at the guard.
     */
    private void onCoinCollected()  {

        if(currentState != 1 || targetState != 0) {

            return;
        }


        WeakReference<ImageView> pRef = pillowViewRef;
        WeakReference<ImageView> dRef = desireView;
        WeakReference<CurrencyViewModel> dataRef = currencyModelRef;
        WeakReference<LiveData<Animal>> statusRef = statusData;

        ImageView dv = dRef.get();
        ImageView pv = pRef.get();
        CurrencyViewModel data = dataRef.get();
        // bind must have run: currencyModelRef and statusData are dereferenced here without a null
        // check on the references themselves.
        LiveData<Animal> status = statusRef.get();

        if(dv == null || pv == null|| data == null || status == null || status.getValue() == null)    {

            return;
        }

        playSound("sound_collect_coinz");

        bounceAnimator.stopBounce();
        dv.setImageDrawable(null);
        dv.invalidate();

        // Without the listener, later presses only play the press sound and swap the image.
        pv.setOnClickListener(null);

        // The reward is the Animal's value times its level, e.g. value 5 at level 3 pays 15 coins.
        animateValue(data,
                "coin",
                status.getValue().value *
                        status.getValue().level);

        setState(0, 0);
    }

    /**
     * Accepts food drags aimed at this pillow and feeds it when the food is dropped.
     */
    private class DragEventHandler implements View.OnDragListener    {

        @Override
        public boolean onDrag(View pillowView, DragEvent event) {

            WeakReference<View> vRef = new WeakReference<>(pillowView);
            WeakReference<DragEvent> eRef = new WeakReference<>(event);

            View v = vRef.get();
            DragEvent e = eRef.get();

            final int action = e.getAction();

            switch (action) {

                case DragEvent.ACTION_DRAG_STARTED: {

                    // The pillow only accepts a drag whose clip label equals its tag, so drops for a
                    // different pillow never reach onFed.
                    return e.getClipDescription().
                            getLabel().
                            toString().
                            equals(v.getTag());
                }

                case DragEvent.ACTION_DROP: {

                    // onFed checks the state itself and consumes the item named by the view's tag,
                    // which the desire task set to the wanted food.
                    onFed(v);
                    break;
                }
                default:

                    return false;
            }

            return true;
        }
    }

    // Clears a pending coin or desire when the pillow is paused.
    private void resetState() {

        // When idle nothing is showing, so there is nothing to clear.
        if(currentState == 0) return;

        switch (targetState)    {

            // Same teardown as onCoinCollected, but without the sound or a payout.
            case 0: // animal is in bounce-to-collect state

                WeakReference<ImageView> pRef = pillowViewRef;
                WeakReference<ImageView> dRef = desireView;
                ImageView img = pRef.get();
                ImageView desireImage = dRef.get();

                if(img == null) return;
                if(desireImage == null) return;

                bounceAnimator.stopBounce();
                desireImage.setImageDrawable(null);
                desireImage.invalidate();

                img.setOnClickListener(null);

                setState(0, 0);

                break;

            case 1: // animal is in bounce-to-feed state

                // Removing idleTask first keeps it from running resetView again later.
                if(handler != null) {

                    handler.removeCallbacks(idleTask);
                }

                resetView();

                break;
        }
    }

    // Drops an unfed desire and marks the pillow idle.
    private void resetView()    {

        // bounceAnimator is null after release, hence the check.
        BounceAnimator baObj = bounceAnimator;

        if(baObj != null)   {

            baObj.stopBounce();
        }

        WeakReference<ImageView> dRef = desireView;
        WeakReference<ImageView> pRef = pillowViewRef;
        ImageView desireImage = dRef.get();
        ImageView img = pRef.get();

        if(desireImage == null) return;
        if(img == null) return;

        desireImage.setImageDrawable(null);
        desireImage.invalidate();

        // Clearing the tag makes later drags fail the label match and keeps the observer from
        // feeding this item.
        img.setTag("");

        // The target stays at desire, so a feeding timer that fires late finds state 0, and onFed
        // returns.
        setState(0, 1);
    }

    /**
     * Plays the reward for a collection and credits it. The icon for statusName flies to the point
     * the currency model gives for it, and the model is credited with amount when that flight
     * ends. Views are found by name plus idSuffix: with suffix "03", "coin" uses "coin03" and the
     * label "value03". If any lookup fails, nothing moves and nothing is credited.
     */
    private void animateValue(CurrencyViewModel cvm, final String statusName, final int amount)    {

        WeakReference<Resources> tempRes = resourcesRef;
        WeakReference<Fragment> tempF = fragmentRef;
        Resources res = tempRes.get();
        Fragment f = tempF.get();

        if(res == null || f == null || f.getActivity() == null)   {

            return;
        }

        final Point animPoint = cvm.getPoint(statusName);
        int id = res.getIdentifier(statusName + idSuffix,
                "id",
                packageName);

        WeakReference<ImageView> dRef =
                new WeakReference<>(
                        (ImageView)f.getActivity().findViewById(id)
                );

        final ImageView icon = dRef.get();

        if(icon == null)    {
            return;
        }

        id = res.getIdentifier("value" + idSuffix,
                "id",
                packageName);

        WeakReference<TextView> wRef =
                new WeakReference<>(
                        (TextView)f.getActivity().findViewById(id)
                );

        final TextView valView = wRef.get();

        if(valView == null) {
            return;
        }

        // Starting translations are kept so both listeners can put the icon back for the next
        // payout.
        final float selfX, selfY;
        selfX = icon.getTranslationX();
        selfY = icon.getTranslationY();

        // x and y set absolute positions, so the icon ends at animPoint wherever it started.
        icon.animate().
                x(animPoint.x).
                y(animPoint.y).
                setDuration(1200).
                setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        icon.setAlpha(1.0f);
                        icon.invalidate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // An interrupted animation ends too, and the end pays out, so the amount
                        // is added once.
                        icon.setAlpha(0.0f);
                        icon.setTranslationX(selfX);
                        icon.setTranslationY(selfY);
                        icon.invalidate();
                        animation.removeListener(this);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The credit happens here, after the flight, not when the animation
                        // starts.
                        cvm.addAmount(statusName, amount);
                        icon.setAlpha(0.0f);
                        icon.setTranslationX(selfX);
                        icon.setTranslationY(selfY);
                        icon.invalidate();
                        animation.removeListener(this);
                    }
                });

        // The label's starting offsets are kept for the same reset as the icon's.
        final float valX, valY;
        valX = valView.getTranslationX();
        valY = valView.getTranslationY();

        int x = res.getDimensionPixelSize(R.dimen.value_collected_posX);
        int y = res.getDimensionPixelSize(R.dimen.value_collected_posY);

        // Both offsets are negated, so positive dimensions move the label left and up for a coin.
        // The desire case flips X back, moving the label right and up.
        float floatX = x * -1.0f;
        float floatY = y * -1.0f;

        // e.g. an amount of 15 shows "+15".
        String valText = "+" + amount;
        SpannedTextView spannedValue = new SpannedTextView(
                valView,
                outlineSpan
        );

        spannedValue.setSpannedText(valText);

        // Only "coin" and "desire" are passed in; each sets the label colour and direction.
        switch(statusName)   {

            case "coin":

                valView.setTextColor(res.getColor(R.color.coinGold));
                break;

            case "desire":
                floatX *= -1.0f;
                valView.setTextColor(res.getColor(R.color.comfortBlue));
                break;
        }

        ViewPropertyAnimator anim = valView.animate().
                translationX(floatX).
                translationY(floatY);

        anim.setDuration(1000).
                setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        valView.setAlpha(0.0f);
                        valView.setTranslationX(valX);
                        valView.setTranslationY(valY);
                        valView.invalidate();
                        animation.removeListener(this);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        valView.setAlpha(0.0f);
                        valView.setTranslationX(valX);
                        valView.setTranslationY(valY);
                        valView.invalidate();
                        animation.removeListener(this);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        valView.setAlpha(1.0f);
                        valView.invalidate();
                    }
                });
    }

    /**
     * Finds this pillow's desire view in the activity by the id "desire" plus idSuffix. If the
     * resources, the fragment or its activity are gone, desireView stays unset.
     */
    private void findDesireView()   {

        String idString = "desire" + idSuffix;
        WeakReference<Resources> tempRes = resourcesRef;
        WeakReference<Fragment> tempFrag = fragmentRef;
        WeakReference<ImageView> wRef;
        Resources res = tempRes.get();
        Fragment f = tempFrag.get();

        if(res != null && f != null && f.getActivity() != null) {

            //noinspection WrongConstant
            int id = res.getIdentifier(idString,
                    "id",
                    packageName);

            wRef = new WeakReference<>(
                    (ImageView)f.getActivity().findViewById(id)
            );
             desireView = wRef;
        }
    }

    /**
     * Wires up the pillow view once the resources and the view are available. It derives idSuffix,
     * finds the desire view, installs the drag and touch listeners and picks the press artwork.
     */
    private void init()    {

        CharSequence str;

        if ( (str = getViewEntryName()) == null) {
            return;
        }

        int length = str.length();

        // The entry name must have at least two characters; e.g. "pillow_03" yields "03".
        idSuffix = str.subSequence(length - 2,
                length).
                toString();

        findDesireView();

        clickHandler = new ClickHandler();

        WeakReference<ImageView> wRef = pillowViewRef;
        ImageView img = wRef.get();

        if(img == null) return;

        img.setOnDragListener(new DragEventHandler());

        // The pillow name must be non-null here, because a switch on a null String throws.
        switch(pillowNameRef.get())    {

            case "nessie":
            case "pegasus":

                useAnimationDrawable = true;
                break;
        }

        // The current image is kept before any press replaces it, so releases can restore it.
        normalDrawable = img.getDrawable();
        pressResId = getPressResId(pillowNameRef.get());
        img.setOnTouchListener(new PillowTouchListener());
    }

    /**
     * Returns the resource entry name of the pillow view's id, or null when the resources or the
     * view are gone, in which case init does nothing. getResourceEntryName throws if the view's id
     * is not a resource id.
     */
    private CharSequence getViewEntryName() {

        Resources tempRes = resourcesRef.get();
        ImageView tempImg = pillowViewRef.get();

        if(tempRes == null || tempImg == null)   {

            return null;
        }

        return tempRes.getResourceEntryName(tempImg.getId());
    }

    /**
     * Only clears the flag; a new coin or desire appears only after another schedule call.
     */
    public void resume()    {

        paused= false;
    }

    /**
     * Later task runs see the flag and only reset state; resetState clears whatever is showing
     * now.
     */
    public void pause()   {

        paused = true;
        resetState();
    }

    /**
     * Stops everything that can still call back: the idle handler, the pending coin and desire
     * tasks, the current countdown, the value observer and the bounce loop. Afterwards handler and
     * bounceAnimator are null, so scheduling or feeding after release would dereference null.
     */
    public void release() {

        if(handler != null)  {

            handler.removeCallbacks(idleTask);
            handler = null;
            idleTask = null;
        }

        WeakReference<ImageView> wRef = desireView;
        ImageView view = wRef.get();

        if(view != null) {

            // coinTask was posted on the desire view, so it is removed from that view's queue.
            view.removeCallbacks(coinTask);

            coinTask = null;
        }

        if(countDownTimer != null) {

            countDownTimer.cancel();
            countDownTimer = null;
        }

        if(valueData != null && valueData.get() != null) {

            LiveData<Integer> data = valueData.get();

            if(data != null && data.hasObservers())  {

                // valueObserver and valueData are cleared together once the observer is detached.
                if(valueObserver != null) {

                    data.removeObserver(valueObserver);
                    valueObserver = null;
                    valueData = null;
                }
            }
        }

        ImageView img = pillowViewRef.get();

        if(img != null)  {

            // cancel the pending desire
            img.removeCallbacks(toastTask);
            toastTask = null;
        }

        BounceAnimator baObj = bounceAnimator;

        if(baObj != null)  {

            baObj.stopBounce();
            bounceAnimator = null;
        }

        // With these dropped, playSound returns at once.
        soundManagerRef = null;
        soundEnabledData = null;
    }

    /**
     * Shows a coin after a delay drawn by RandomUtil.randomRange(4200, 10200). If the task fires
     * while paused, it only records state (0, 0). Otherwise it shows a bouncing coin and either
     * starts a one-second auto-collect or makes the pillow tappable.
     */
    public void scheduleCoinDrop()    {

        int min = 4200;
        int max = 10200;
        WeakReference<ImageView> pRef = pillowViewRef;
        WeakReference<ImageView> dRef = desireView;
        WeakReference<Resources> resRef = resourcesRef;

        ImageView pv = pRef.get();
        ImageView dv = dRef.get();
        Resources r = resRef.get();

        if(pv == null || dv == null || r == null)   {

            return;
        }

        // Final copies are captured by the task, which runs after this method returns.
        final ImageView desireImage = dv;
        final ImageView pillowImage = pv;
        final Resources res = r;

        final int delay = RandomUtil.randomRange(min, max);

        coinTask = new Runnable() {
            public void run() {

                if (paused) {

                    setState(0, 0);
                } else {

                    setState(1, 0);
                    desireImage.setImageResource(R.drawable.coin);
                    desireImage.setAlpha(1.0f);
                    desireImage.invalidate();

                    bounceAnimator.startBounce(desireImage, res);

                    // A currentValue of 0 at drop time collects the coin automatically. Any other
                    // value waits for a tap, or for the observer's timer once the value changes.
                    if (currentValue == 0) {

                        // The interval equals the length, so onFinish fires once after 1000 ms.
                        countDownTimer = new CountDownTimer(1000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {

                                onCoinCollected();
                            }
                        };

                        countDownTimer.start();
                    } else {

                        pillowImage.setOnClickListener(clickHandler);
                    }
                }
            }
        };

        // Posted on the desire view, the view release removes it from.
        desireImage.postDelayed(coinTask, delay);
    }

    /**
     * Blanks both images and detaches the tap handler. With useAnimationDrawable reset, later
     * presses use setImageResource, and a later release still restores normalDrawable.
     */
    public void clearViews()    {

        WeakReference<ImageView> tempPillow = pillowViewRef;
        WeakReference<ImageView> tempDesire = desireView;
        ImageView pillowObj = tempPillow.get();
        ImageView desireObj = tempDesire.get();

        if(pillowObj != null)    {

            pillowObj.setImageDrawable(null);
            pillowObj.setOnClickListener(null);
        }

        if(desireObj != null)   {

            desireObj.setImageDrawable(null);
        }

        useAnimationDrawable = false;
    }

    /**
     * Kept so release can detach it from the LiveData.
     */
    private Observer<Integer> valueObserver;

    /**
     * Stores the three view models and fetches this pillow's Animal LiveData by name.
     * onCoinCollected and onFed read all of these.
     */
    public void bind(CurrencyViewModel data, InventoryViewModel repo, GathererViewModel gatherer)  {

        currencyModelRef = new WeakReference<>(data);
        repository = new WeakReference<>(repo);
        gameData = new WeakReference<>(gatherer);

        GathererViewModel gameRef = gameData.get();
        String pillowName = pillowNameRef.get();

        if(gameRef != null && pillowName != null) {

            statusData = new WeakReference<>(gameRef.getItem(pillowName));
        }
    }

    /**
     * Replaces any earlier listener; setState calls it on every state change.
     */
    public void setStateListener(PillowStateListener ps)    {

        stateListener = ps;
    }

    public void setSoundManager(SoundManager sm, LiveData<Boolean> sd)    {

        soundManagerRef = new WeakReference<>(sm);
        soundEnabledData = new WeakReference<>(sd);

        Fragment f = fragmentRef.get();
        LiveData<Boolean> data = soundEnabledData.get();

        if(data != null && f != null) {

            // Observing with the fragment's view lifecycle owner requires the fragment view to
            // exist when this runs, since Fragment throws otherwise. The subscription ends with
            // that view.
            data.observe(f.getViewLifecycleOwner(), new Observer<Boolean>() {

                @Override
                public void onChanged(Boolean bool) {

                    soundEnabled = bool;
                }
            });
        }
    }

    /**
     * Lets a LiveData integer drive collection and feeding. A value equal to targetState while
     * something is showing schedules one automatic attempt, and -1 re-arms the observer and
     * cancels a pending attempt. Like setSoundManager, this must run while the fragment view
     * exists.
     */
    public void observeValue(LiveData<Integer> data)  {

        valueData = new WeakReference<>(data);

        LiveData<Integer> uiData = valueData.get();
        Fragment f = fragmentRef.get();

        if(uiData != null && f != null) {

            valueObserver = new Observer<Integer>() {

                // Allows one automatic attempt per arming; only a value of -1 sets it back.
                boolean armed =  true;

                @Override
                public void onChanged(Integer newValue) {

                    currentValue = newValue;

                    // e.g. a coin is showing (state 1, target 0) and the value becomes 0: the
                    // match schedules collection. The same value arriving again does nothing until
                    // -1 re-arms.
                    if(currentValue == targetState && currentState == 1 && armed)  {

                        armed = false;

                        // randomBelow(21) is scaled by 100, so the wait is a whole number of 100
                        // ms steps.
                        long time = RandomUtil.randomBelow(21) * 100;

                        countDownTimer = new CountDownTimer(time, time) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {

                                // currentValue is read again at finish, so a change during the
                                // wait picks the other branch or skips both.
                                if(currentValue == 0)   {

                                    onCoinCollected();
                                }
                                else if(currentValue == 1)   {

                                    WeakReference<ImageView> iRef = pillowViewRef;
                                    WeakReference<InventoryViewModel> irepo = repository;
                                    ImageView image = iRef.get();

                                    if(image != null)   {

                                        // The tag names the food set by the desire task; an empty
                                        // tag means no desire is waiting.
                                        String reference = (String)image.getTag();

                                        if(!reference.equals("")) {

                                            InventoryViewModel repo = irepo.get();
                                            LiveData<FoodItem> foodData = repo.getStock(1, reference);
                                            FoodItem food;

                                            // If the stock LiveData has no value yet, nothing is
                                            // fed, and the observer stays disarmed until -1.
                                            if(foodData.getValue() == null)    {

                                                return;
                                            }
                                            else {

                                                food = foodData.getValue();
                                            }

                                            int quantity = food.itemCount;

                                            // Feeding needs at least one of the item in stock.
                                            if(quantity > 0)    {

                                                onFed(image);
                                            }
                                        }
                                    }
                                }
                            }
                        };

                        countDownTimer.start();

                    }
                    else if(currentValue == -1) {

                        armed = true;

                        // When the coin was dropped with value 0, no tap handler was attached.
                        // Cancelling the timer therefore also attaches one, so the coin can still
                        // be collected by hand.
                        if(currentState == 1 && countDownTimer != null)    {

                            if(targetState == 0 || targetState == 1) {

                                countDownTimer.cancel();

                                if(targetState == 0)    {

                                    ImageView image = pillowViewRef.get();

                                    if(image != null && !image.hasOnClickListeners()) {

                                        image.setOnClickListener(clickHandler);
                                    }
                                }
                            }
                        }
                    }
                }
            };

            uiData.observe(f.getViewLifecycleOwner(), valueObserver);
        }
    }

    /**
     * One-shot timer started by DesireToastTask. When it finishes it calls onFed on the owner,
     * which checks the state again.
     */
    private class ToastCountDown extends CountDownTimer {

        final DesireToastTask desireTask;

        ToastCountDown(DesireToastTask task, long millisInFuture, long countDownInterval)  {

            super(millisInFuture, countDownInterval);
            desireTask = task;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            desireTask.owner.onFed(desireTask.pillowView);
        }
    }

    /**
     * Shows one food desire when it runs. It picks the artwork and item by toastKey, tags the
     * pillow with the item name for drags and feeding, starts the bounce and arms the idle
     * timeout.
     */
    private class DesireToastTask extends KeyedRunnable {

        final PillowCareView owner;
        final ImageView desireView, pillowView;
        final String toastKey;
        final Resources resources;
        final int delay;

        DesireToastTask(final PillowCareView owner,
                        final String key, final ImageView desireView,
                        final String toastKey, final ImageView pillowView,
                        final Resources resources,
                        final int delay)  {

            super(key);

            this.owner = owner;
            this.desireView = desireView;
            this.toastKey = toastKey;
            this.pillowView = pillowView;
            this.resources = resources;
            this.delay = delay;
        }

        public void run() {

            // While paused, it only records an idle desire state and shows nothing.
            if (owner.paused) {

                owner.setState(0, 1);
            }
            else {

                owner.setState(1, 1);
                desireView.setImageDrawable(null);

                String desireName = "toast";
                String itemName;

                // Keys "0" to "9" select a food; e.g. "3" shows desire_donut and tags "donut". Any
                // other key leaves the desire view empty, since it was cleared above, but still
                // tags "toast".
                switch (toastKey) {

                    case "0":

                        desireView.setImageResource(R.drawable.desire_toast);
                        itemName = desireName;
                        break;

                    case "1":

                        desireView.setImageResource(R.drawable.desire_icecream);
                        itemName = desireName = "icecream";
                        break;

                    case "2":

                        desireView.setImageResource(R.drawable.desire_cottoncandy);
                        itemName = desireName = "cottoncandy";
                        break;

                    case "3":

                        desireView.setImageResource(R.drawable.desire_donut);
                        itemName = desireName = "donut";
                        break;

                    case "4":

                        desireView.setImageResource(R.drawable.desire_cake);
                        itemName = desireName = "cake";
                        break;

                    case "5":

                        desireView.setImageResource(R.drawable.desire_softdrink);
                        itemName = desireName = "softdrink";
                        break;

                    case "6":

                        desireView.setImageResource(R.drawable.desire_pizza);
                        itemName = desireName = "pizza";
                        break;

                    case "7":

                        desireView.setImageResource(R.drawable.desire_friedchicken);
                        itemName = desireName = "friedchicken";
                        break;

                    case "8":

                        desireView.setImageResource(R.drawable.desire_hotdog);
                        itemName = desireName = "hotdog";
                        break;

                    case "9":

                        desireView.setImageResource(R.drawable.desire_burger);
                        itemName = desireName = "burger";
                        break;

                    default:

                        itemName = desireName;
                        break;
                }

                // Drag acceptance and auto-feeding compare against this tag.
                pillowView.setTag(desireName);
                desireView.setAlpha(1.0f);
                desireView.invalidate();

                bounceAnimator.startBounce(desireView, resources);

                // Unless onFed or a reset removes it first, idleTask runs resetView once the delay
                // chosen in scheduleDesire has passed.
                handler.postDelayed(idleTask, delay);

                LiveData<FoodItem> foodData = repository.get().
                        getStock(1, itemName);
                FoodItem food;

                // Stock is taken from the LiveData's current value; without one, no automatic
                // feeding is tried.
                if(foodData.getValue() == null)    {

                    return;
                }
                else {

                    food = foodData.getValue();
                }

                int quantity = food.itemCount;

                // Auto-feeding needs currentValue 1 and the item in stock; the one-second
                // ToastCountDown then calls onFed.
                if(currentValue == 1 && quantity > 0) {

                    countDownTimer = new ToastCountDown(this, 1000, 1000);
                    countDownTimer.start();
                }
            }
        }
    }

    /**
     * Posts a DesireToastTask on the pillow view after a delay drawn by randomRange(3800, 8800).
     * The idle delay passed to the task comes from randomRange(15000, 28000). The same key serves
     * as the task key and as the food selector.
     */
    public void scheduleDesire(String key)   {

        int min = 3800;
        int max = 8800;

        final ImageView desireView;
        final ImageView pillowView;

        desireView = this.desireView.get();
        pillowView = pillowViewRef.get();

        Resources resources = resourcesRef.get();

        if (desireView == null || pillowView == null || resources == null) {

            return;
        }

        int showDelay = RandomUtil.randomRange(min, max);
        min = 15000;
        max = 28000;
        final int idleDelay = RandomUtil.randomRange(min, max);

        toastTask = new DesireToastTask(
                this,
                key,
                desireView,
                key,
                pillowView,
                resources,
                idleDelay
        );

        pillowView.postDelayed(toastTask, showDelay);
    }

    /**
     * Consumes one unit of the item named by the pillow's tag and rewards it, only while a desire
     * is showing (state 1, target 1).
     */
    private void onFed(View img) {

        if(currentState != 1 || targetState != 1) return;

        ImageView dv = desireView.get();
        CurrencyViewModel data = currencyModelRef.get();
        InventoryViewModel repo = repository.get();
        GathererViewModel gameRef = gameData.get();
        LiveData<Animal> status = statusData.get();

        if (dv == null || data == null || repo == null ||
                gameRef == null || status == null || status.getValue() == null) {

            return;
        }

        playSound("sound_feed");

        bounceAnimator.stopBounce();

        // Without this, the pending idleTask would later reset the view showing the comfort image.
        handler.removeCallbacks(idleTask);

        dv.setImageResource(R.drawable.comfort);
        dv.invalidate();

        int value;

        // The reward is consumeItem's result times the Animal's level; e.g. a result of 2 at level
        // 3 gives 6.
        value = repo.consumeItem(
                1,
                img.getTag().toString(),
                1
        ) * status.getValue().level;

        int dailyDesire = status.getValue().levelProgress;

        // Each feeding adds one to levelProgress. From 23 it reaches 24, so the animal gains a
        // level and progress is stored as 0, while 5 is simply stored as 6.
        if(++dailyDesire >= 24)   {

            gameRef.addLevel(status.getValue().name, 1);
            gameRef.setLevelProgress(status.getValue().name, 0);
        }
        else {

            gameRef.setLevelProgress(status.getValue().name, dailyDesire);
        }

        // Clearing the tag, together with setState(0, 1) below, stops a second drop or timer from
        // feeding with the same item.
        img.setTag("");
        animateValue(data, "desire", value);

        setState(0, 1);
    }

    // call setStateListener before calling scheduleCoinDrop or scheduleDesire()
    // otherwise this method will not complete!
    private void setState(int state, int targetState)   {

        // The fields change even when the name is gone; only the notification is skipped then.
        currentState = state;
        this.targetState = targetState;

        String resourceName = pillowNameRef.get();

        if(resourceName != null) {

            stateListener.onStateChanged(
                    resourceName,
                    state,
                    this.targetState
            );
        }
    }
}
