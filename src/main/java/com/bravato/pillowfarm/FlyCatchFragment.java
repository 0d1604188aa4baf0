/*
 * Runs a tap-to-catch mini-game. Pest images wander inside a bounding rectangle, and each tap
 * scores randomized points and sends a currency icon and a floating "+N" text toward the
 * currency's position from the shared CurrencyViewModel. Configuration travels from newInstance's
 * argument bundle into onCreate, and onActivityCreated then picks the icon and base points from
 * the resource type. The first layout pass of the inflated view spawns the pests and, if
 * requested, shows an info dialog with a looping tap hint. When catchCount reaches spawnLimit and
 * every icon flight has ended, an end dialog shows the round score; a rewarded ad adds that score
 * once more and shows a reward dialog after the ad closes.
 */
package com.bravato.pillowfarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

/**
 * Overrides onRewardEarned, onAdClosed and setAdAvailable from RewardedAdBaseFragment and calls
 * its showRewardedAd, which ties the ad flow into the end of a round.
 */
public class FlyCatchFragment extends RewardedAdBaseFragment {
    private String resourceType;
    /**
     * One mover per pest slot, created after that slot's view is laid out, stopped on a catch and
     * started again when the slot respawns.
     */
    private ImageWanderer[] pestMovers;
    /**
     * Pest views share their index with pestMovers; a slot's view is reused for each respawn
     * rather than replaced.
     */
    private ImageView[] pestViews;
    /**
     * Wandering area read from the four-int array param3 as left, top, right, bottom and handed to
     * every ImageWanderer.
     */
    private Rect pestBounds;
    /**
     * Number of pests on screen at once, and the length of all four per-slot arrays.
     */
    private int pestCount;
    /**
     * Selects the info dialog's text and image: 2 picks the jellyfish set and any other value the
     * mosquito set; it is also passed to each ImageWanderer.
     */
    private int pestType = 0;
    private TextView[] valueTexts;
    private int spawnLimit = 0; //how many pests to spawn till completion
    /**
     * Counts every spawn, both the initial pestCount ones and each respawn; onPestCaught respawns
     * only while this differs from spawnLimit.
     */
    private int spawnedCount = 0;
    /**
     * Converted to pixels per millisecond before it is handed to each mover.
     */
    private int speedPxPerSecond;
    /**
     * leftDrawable and rightDrawable are drawable ids passed to ImageWanderer; rightDrawable is
     * also each pest's initial background.
     */
    private int leftDrawable;
    private int rightDrawable;
    /**
     * Raised on every tap that catches a pest; the round ends once it equals spawnLimit.
     */
    private int catchCount = 0;
    /**
     * Sum of all randomized catch points this round; it is shown in the end dialog and added to
     * the currency again in onRewardEarned.
     */
    private int score;
    /**
     * Drawable id of the flying currency icon, looked up by name in onActivityCreated; it stays 0
     * for any resource type other than coin or desire.
     */
    private int iconResId;
    /**
     * Base points before randomizedPoints multiplies them: 80 for coin, 60 for desire, otherwise
     * 0.
     */
    private int pointsPerCatch;

    /**
     * Set when the ad grants a reward and cleared once onAdClosed has shown the reward dialog.
     */
    private Boolean rewardPending;
    /**
     * When true, the first layout pass adds the info dialog; that dialog's ok button sets it back
     * to false.
     */
    private boolean showInfoDialog = false;
    private Button rewardButton;

    /**
     * Number of icon flights that have ended; it is compared with catchCount so the end dialog
     * waits for the last flight.
     */
    private int finishedAnimations;
    /**
     * True from the moment onStop stops the movers until onStart restarts them.
     */
    private boolean paused;

    /**
     * Host activity, set in onAttach and cleared in onDetach; notifyListener skips the call while
     * it is null.
     */
    private OnFlyCatchListener listener;
    private CurrencyViewModel viewModel;
    /**
     * Root layout found inside the inflated view. Pests, value texts, flying icons and the info
     * dialog are added to it, and the end and reward dialogs are looked up in it.
     */
    private ViewGroup container;
    /**
     * Wrappers around valueTexts that apply valueOutlineSpan when a catch sets its "+N" text.
     */
    private SpannedTextView[] valueSpannedTexts;

    /**
     * One black outline span, sized from outline_medium_width, shared by every value text wrapper.
     */
    private OutlineSpan valueOutlineSpan;

    /**
     * All counters start at zero and all flags at false; the real configuration arrives later
     * through the argument bundle read in onCreate.
     */
    public FlyCatchFragment() {
        pestType = 0;
        spawnLimit = 0;
        pestCount = 0;
        spawnedCount = 0;
        catchCount = 0;
        showInfoDialog = false;
        finishedAnimations = 0;
        score = 0;
        rewardPending = false;
        iconResId = 0;
        pointsPerCatch = 0;
        paused = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared, notifyListener does nothing, including when one of the delayed
        // button timers finishes after detach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Currency totals are saved whenever onPause runs and a view model exists.
        if(viewModel != null) {
            viewModel.saveCurrencies();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Movers are restarted only if onStop had stopped them. The flag is cleared only when the mover
        // array exists.
        if(paused) {
            if (pestMovers != null) {
                paused = false;
                for (int i = 0; i < pestMovers.length; ++i) {
                    if (pestMovers[i] != null) {
                        pestMovers[i].start();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the fragment as paused so onStart restarts the movers later.
        if(pestMovers != null) {
            paused = true;
            for(int i = 0; i < pestMovers.length; ++i) {
                if(pestMovers[i] != null) {
                    pestMovers[i].stop();
                }
            }
        }
    }

    /**
     * Called once per icon flight, from its end callback. The end dialog is built and shown only
     * when the catch count has reached spawnLimit and the finished flights have caught up with it.
     * For example, with spawnLimit 5, if the fifth catch happens while earlier flights are still
     * running, the dialog appears on the callback that raises finishedAnimations to 5, not on the
     * fifth catch itself.
     */
    private void onCollectAnimationFinished() {

        ++finishedAnimations;

        if(spawnLimit == catchCount) {

            if(catchCount == finishedAnimations) {

                /*
                    update points view
                 */

                ViewGroup endView = getView().findViewById(R.id.flycatch_end_dialog);
                TextView titleText = endView.findViewById(R.id.flycatch_end_title);
                TextView fillText = endView.findViewById(R.id.flycatch_end_subtitle);
                ImageView scoreIcon = endView.findViewById(R.id.flycatch_score_icon);
                TextView scoreText = endView.findViewById(R.id.flycatch_score);
                ImageView netImage = endView.findViewById(R.id.flycatch_net);

                // Each text is rewrapped in a SpannableString so outlineSpan covers its whole
                // length. The title and subtitle keep their layout text, while the score text
                // becomes the round total.
                SpannableString titleString = new SpannableString(titleText.getText());
                titleString.setSpan(outlineSpan,0,titleString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setText(titleString);

                SpannableString fillString = new SpannableString(fillText.getText());
                fillString.setSpan(outlineSpan,0,fillString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fillText.setText(fillString);

                SpannableString scoreString = new SpannableString(String.valueOf(score));
                scoreString.setSpan(outlineSpan, 0, scoreString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                scoreText.setText(scoreString);

                // Only coin and desire set the icon, the score colour and the net image; other
                // types keep whatever the layout defines.
                switch(resourceType) {
                    case "coin": scoreIcon.setImageResource(R.drawable.coin); scoreText.setTextColor(getActivity().getResources().getColor(R.color.coinGold)); netImage.setImageResource(R.drawable.net_mosquito); break;
                    case "desire": scoreIcon.setImageResource(R.drawable.comfort); scoreText.setTextColor(getActivity().getResources().getColor(R.color.comfortBlue)); netImage.setImageResource(R.drawable.net_jellyfish); break;
                }

                // Action code 2 is sent just before the end dialog's entrance animation starts.
                notifyListener(2);

                // The dialog starts at 68% scale and fully transparent, then grows to full size
                // with an overshoot over 400 ms after a 300 ms delay.
                endView.setScaleX(0.68f);
                endView.setScaleY(0.68f);
                endView.setAlpha(0.0f);
                endView.setVisibility(View.VISIBLE);
                endView.animate()
                        .alpha(1.0f)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(400)
                        .setInterpolator(new OvershootInterpolator())
                        .setStartDelay(300).start();

                playSound("sound_reward");



            }
        }
    }

    /*

        Callback used to notify when an ad has allowed rewards
     */

    @Override
    protected void onRewardEarned() {

        // The whole round score is added and saved here, on top of the per-catch amounts the view
        // model already received as each icon landed. Without a view model, nothing happens and
        // rewardPending stays false.
        if (viewModel == null) {
            return;
        }
        viewModel.addAmount(resourceType, score);
        viewModel.saveCurrencies();

        // The end dialog is hidden now. The reward dialog is only filled in here and stays hidden
        // until onAdClosed.
        container.findViewById(R.id.flycatch_end_dialog).setVisibility(View.GONE);

        ViewGroup rewardDialog = container.findViewById(R.id.flycatch_reward_dialog);
        TextView rewardTitle = rewardDialog.findViewById(R.id.flycatch_reward_title);
        ImageView rewardIcon = rewardDialog.findViewById(R.id.flycatch_reward_icon);
        TextView rewardAmount = rewardDialog.findViewById(R.id.flycatch_reward_amount);


        SpannableString rewardText = new SpannableString(rewardTitle.getText());
        rewardText.setSpan(outlineSpan, 0, rewardText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rewardTitle.setText(rewardText);

        SpannableString amountText = new SpannableString(String.valueOf(score));
        amountText.setSpan(outlineSpan, 0, amountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rewardAmount.setText(amountText);



        // Icon and amount colour follow the resource type; other types keep the layout defaults.
        switch(resourceType) {
            case "coin":
                rewardIcon.setImageResource(R.drawable.coin);
                rewardAmount.setTextColor(getActivity().getResources().getColor(R.color.coinGold));
                break;
            case "desire":
                rewardIcon.setImageResource(R.drawable.comfort);
                rewardAmount.setTextColor(getActivity().getResources().getColor(R.color.comfortBlue));
                break;
        }

        // dialog is shown in onAdClosed
        rewardPending = true;
    }

    @Override
    protected void onAdClosed() {
        // The reward dialog is shown only if onRewardEarned ran before this close. Clearing the
        // flag afterwards keeps a later close from showing the dialog again.
        if (rewardPending) {
            ViewGroup rewardDialog = container.findViewById(R.id.flycatch_reward_dialog);

            // Same entrance as the end dialog, but with a 400 ms start delay.
            rewardDialog.setScaleX(0.68f);
            rewardDialog.setScaleY(0.68f);
            rewardDialog.setAlpha(0.0f);
            rewardDialog.setVisibility(View.VISIBLE);
            rewardDialog.animate()
                    .alpha(1.0f)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(400)
                    .setInterpolator(new OvershootInterpolator())
                    .setStartDelay(400).start();

            playSound("sound_reward");
            rewardPending = false;
        }
    }

    private int randomizedPoints(int points) {
        // Multiplies the base by RandomUtil.randomRange(1,6); for example, 80 coin points with a
        // draw of 3 give 240.
        return points*RandomUtil.randomRange(1,6);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sound setup comes before any handler that calls playSound can run.
        initSoundPlayer();

        // resourceType comes from the arguments read in onCreate; a switch on a null String throws
        // NullPointerException. An unmatched type leaves iconResId and pointsPerCatch at 0, so
        // every catch then scores 0.
        switch(resourceType) {
            case "coin":
                iconResId = getActivity().getResources().getIdentifier("coin", "drawable", getActivity().getApplicationContext().getPackageName());
                pointsPerCatch = 80;
                break;
            case "desire":
                iconResId = getActivity().getResources().getIdentifier("comfort", "drawable", getActivity().getApplicationContext().getPackageName());
                pointsPerCatch = 60;
                break;
        }

        // The view model is taken from the provider of getActivity(), so the currency state is shared with
        // anything else using that same owner.
        viewModel = new ViewModelProvider(getActivity()).get(CurrencyViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the keys written by newInstance. Without arguments, pestCount stays 0 and the
        // per-slot arrays below are empty.
        if (getArguments() != null) {
            pestType = getArguments().getInt("param1");
            resourceType = getArguments().getString("param2");

            // param3 must be non-null and hold at least four ints, read as left, top, right,
            // bottom; a shorter array throws ArrayIndexOutOfBoundsException.
            int[] bounds = getArguments().getIntArray("param3");

            // The Rect is allocated once and then overwritten, so a repeated onCreate on the same
            // instance reuses it.
            if(pestBounds == null) {
                pestBounds = new Rect();
            }

            pestBounds.left = bounds[0];
            pestBounds.top = bounds[1];
            pestBounds.right = bounds[2];
            pestBounds.bottom = bounds[3];

            spawnLimit = getArguments().getInt("param4");
            pestCount = getArguments().getInt("param5");
            leftDrawable = getArguments().getInt("param6");
            rightDrawable = getArguments().getInt("param7");
            speedPxPerSecond = getArguments().getInt("param8");
            showInfoDialog = getArguments().getBoolean("param9");
        }

        // All four per-slot arrays have length pestCount, so one index reaches a pest's view, its
        // mover, its value text and that text's wrapper.
        pestViews = new ImageView[pestCount];
        pestMovers = new ImageWanderer[pestCount];
        valueTexts = new TextView[pestCount];
        valueSpannedTexts = new SpannedTextView[pestCount];

        valueOutlineSpan = new OutlineSpan(Color.BLACK, getActivity().getResources().getDimensionPixelSize(R.dimen.outline_medium_width));

    }

    /**
     * Forwards an action code to the host while one is attached. The codes sent are 2 at round
     * end, 3 from the close and end-dialog ok buttons, and 4 from the info dialog's ok button.
     */
    public void notifyListener(int message) {
        if (listener!=null) {
            listener.onFlyCatchAction(message);
        }
    }

    /**
     * Each argument is stored under the key "paramN" that onCreate reads back. completionCount becomes
     * spawnLimit and spawnCount becomes pestCount.
     */
    public static FlyCatchFragment newInstance(int pestType, String resourceType, int[] pestBounds, int completionCount, int spawnCount, int leftDrawable, int rightDrawable, int speedPxPerSecond, boolean infoDialog) {
        // Arguments are attached before the fragment is returned, and the framework keeps them
        // when it recreates the fragment.
        FlyCatchFragment fragment = new FlyCatchFragment();
        Bundle args = new Bundle();
        args.putInt("param1", pestType);
        args.putString("param2", resourceType);
        args.putIntArray("param3", pestBounds);
        args.putInt("param4", completionCount);
        args.putInt("param5", spawnCount);
        args.putInt("param6", leftDrawable);
        args.putInt("param7", rightDrawable);
        args.putInt("param8", speedPxPerSecond);
        args.putBoolean("param9", infoDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View itemView = inflater.inflate(R.layout.fragment_flycatch, parent, false);

        // container is the layout root inside the inflated view, not the parent argument.
        this.container = itemView.findViewById(R.id.fragment_flycatch);

        // Runs on the first global layout, after the inflated view has been measured, so pests are
        // placed and the info dialog attached only then. The listener removes itself at the end,
        // so this work happens once.
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                spawnPests();
                if(showInfoDialog) {

                    // getView() only supplies layout parameters for the inflation; the dialog is
                    // then attached to container.
                    View view = inflater.inflate(R.layout.flycatch_info_dialog, (ViewGroup) getView(), false);

                    container.addView(view);

                    // After it is added, the dialog is found by id, then hidden and raised above
                    // the pests until its own entrance animation runs.
                    View group = container.findViewById(R.id.flycatch_info_dialog);

                    group.setVisibility(View.INVISIBLE);
                    group.bringToFront();

                    Resources resources = getResources();

                    String titleString;
                    String textString;
                    int imageId;

                    // Type 2 gets the jellyfish text and image; 1 and every other value fall
                    // through to the mosquito set.
                    switch (pestType) {
                        case 1:
                        default:
                            titleString = resources.getString(R.string.oh_no);
                            textString = resources.getString(R.string.mosquito_text);
                            imageId = R.drawable.mosquito_l3;
                            break;
                        case 2:
                            titleString = resources.getString(R.string.ahh);
                            textString = resources.getString(R.string.jellyfish_text);
                            imageId = R.drawable.jellyfish_r4;
                            break;
                    }

                    TextView titleText = group.findViewById(R.id.flycatch_info_title);
                    TextView fillText = group.findViewById(R.id.flycatch_info_text);
                    ImageView pestImage = group.findViewById(R.id.flycatch_pest_image);
                    ImageView handImage = group.findViewById(R.id.flycatch_hand_image);

                    pestImage.setImageResource(imageId);

                    SpannableString titleSpannable = new SpannableString(titleString);
                    titleSpannable.setSpan(outlineSpan, 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleText.setText(titleSpannable);

                    SpannableString textSpannable = new SpannableString(textString);
                    textSpannable.setSpan(outlineSpan, 0, textSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fillText.setText(textSpannable);

                    final Resources tapResources = resources;

                    // The hand starts invisible, enlarged by 12% and offset to the hand_tap_start
                    // position.
                    handImage.setAlpha(0.0f);
                    handImage.setScaleX(1.12f); handImage.setScaleY(1.12f);
                    handImage.setTranslationX(tapResources.getDimension(R.dimen.hand_tap_startX)); handImage.setTranslationY(tapResources.getDimension(R.dimen.hand_tap_startY));

                    // One pass of the hint waits 1500 ms, fades in over 100 ms, waits 300 ms,
                    // moves to the hand_tap_end pose at normal scale over 150 ms, waits 600 ms and
                    // fades out over 100 ms. Each start delay counts inside playSequentially, so a
                    // pass takes about 2750 ms.
                    ObjectAnimator fadeTapIn = ObjectAnimator.ofFloat(handImage, "alpha", 1.0f).setDuration(100);
                    fadeTapIn.setStartDelay(1500);
                    ObjectAnimator fadeTapOut = ObjectAnimator.ofFloat(handImage, "alpha", 0.0f).setDuration(100);
                    fadeTapOut.setStartDelay(600);

                    ObjectAnimator scaleTapDown = ObjectAnimator.ofPropertyValuesHolder(handImage,
                            PropertyValuesHolder.ofFloat("translationX", tapResources.getDimension(R.dimen.hand_tap_endX)),
                            PropertyValuesHolder.ofFloat("translationY",tapResources.getDimension(R.dimen.hand_tap_endY)),
                            PropertyValuesHolder.ofFloat("scaleX",1.0f),
                            PropertyValuesHolder.ofFloat("scaleY",1.0f))
                            .setDuration(150);
                    scaleTapDown.setStartDelay(300);
                    // A null interpolator makes this move linear instead of the default
                    // accelerate-decelerate curve.
                    scaleTapDown.setInterpolator(null);

                    final AnimatorSet sequence = new AnimatorSet();
                    sequence.playSequentially(fadeTapIn,scaleTapDown,fadeTapOut);

                    sequence.start();
                    // On each end, the hand is reset to its start pose and the sequence restarted.
                    // The hint loops until the ok button removes this listener, or until the
                    // fragment's view is gone.
                    final AnimatorListenerAdapter hintLoopListener = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (getView() == null) {
                                return;
                            }

                            // Alpha needs no reset because fadeTapOut has already left it at 0;
                            // only scale and translation return to the start pose.
                            handImage.setScaleX(1.12f); handImage.setScaleY(1.12f);
                            handImage.setTranslationX(tapResources.getDimension(R.dimen.hand_tap_startX)); handImage.setTranslationY(tapResources.getDimension(R.dimen.hand_tap_startY));

                            sequence.start();
                        }
                    };
                    sequence.addListener(hintLoopListener);

                    Button okButton = group.findViewById(R.id.flycatch_info_ok_button);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyListener(4);
                            playSound("sound_default");
                            // Removing the loop listener lets the running pass end without
                            // starting again, so nothing animates the removed dialog afterwards.
                            sequence.removeListener(hintLoopListener);
                            container.removeView(group);
                            showInfoDialog = false;
                        }
                    });

                    // Entrance animation: from 68% scale and fully transparent to full size with
                    // an overshoot, over 400 ms after a 400 ms delay.
                    group.setScaleX(0.68f);
                    group.setScaleY(0.68f);
                    group.setAlpha(0.0f);
                    group.setVisibility(View.VISIBLE);
                    group.animate()
                            .alpha(1.0f)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(400)
                            .setInterpolator(new OvershootInterpolator())
                            .setStartDelay(400).start();

                }
                // Removed after the work, so later layout passes, including those caused by adding
                // pests and dialogs, do not spawn again.
                itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        View closeButton = itemView.findViewById(R.id.flycatch_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // Action code 3 follows the tap sound after 265 ms. The interval equals the
                // length, so onTick has nothing to do.
                new CountDownTimer(265, 265) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        notifyListener(3);
                    }
                }.start();

            }
        });

        // Kept as a field so setAdAvailable can enable or disable it later.
        rewardButton = itemView.findViewById(R.id.flycatch_reward_button);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                new CountDownTimer(265, 265) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Shows the ad through the base class; the reward path continues in
                        // onRewardEarned and onAdClosed.
                        showRewardedAd();
                    }

                }.start();
            }
        });

        setupLoadingDialog(itemView);

        // The end dialog's ok button sends the same action code 3 as the close button, after the
        // same 265 ms delay.
        View okButton = itemView.findViewById(R.id.flycatch_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                new CountDownTimer(265, 265) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        notifyListener(3);
                    }

                }.start();
            }
        });

        return itemView;
    }

    /**
     * Starts two animations for one catch. A new currency icon flies from the pest's position to
     * the view model's point for this resource type over 1200 ms, and the slot's value text shows
     * "+N" while moving by the value_collected offsets over 1000 ms. The catch's points reach the
     * view model only when the icon's flight ends, and that same callback drives the end-of-round
     * check.
     */
    private void animateCollect(CurrencyViewModel viewModel, final int index, Point pestPoint, final int catchPoints) {
        Point point = viewModel.getPoint(resourceType);

        // A fresh icon is made for each catch and removed from container when its flight ends or
        // is cancelled.
        final ImageView image = new ImageView(getContext());
        image.setAlpha(0);
        image.setX(0.f);
        image.setY(0.f);
        container.addView(image);

        image.setImageResource(iconResId);

        // The value text belongs to the pest's slot and is reused on each catch there.
        final TextView text = valueTexts[index];
        if (text == null) {
            return;
        }

        // setX and setY overwrite the translation set just before, so the icon and the text both
        // start at the pest's position.
        image.setTranslationX(pestPoint.x);
        image.setTranslationY(pestPoint.y);
        image.setX(pestPoint.x);
        image.setY(pestPoint.y);
        image.invalidate();
        text.setX(pestPoint.x);
        text.setY(pestPoint.y);
        text.invalidate();

        image.animate().x(point.x).y(point.y).setDuration(1200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                image.setAlpha(1);
                image.invalidate();
            }

            // The catch's points are added whether the flight ends or is cancelled: a cancelled
            // flight ends too, so it pays out and counts toward finishedAnimations once, here.
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                viewModel.addAmount(resourceType, catchPoints);
                image.setAlpha(0);
                container.removeView(image);
                onCollectAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                image.setAlpha(0);
                container.removeView(image);
            }
        });

        // The move is the negated value_collected_posX and posY dimensions, with X flipped for
        // desire, plus the text's current translation. For example, with dimensions of 40 and 60
        // px and a translation of (100, 200), coin text moves to (60, 140) and desire text to
        // (140, 140).
        int collectedDistanceX = getActivity().getResources().getDimensionPixelSize(R.dimen.value_collected_posX);
        int collectedDistanceY = getActivity().getResources().getDimensionPixelSize(R.dimen.value_collected_posY);

        float collectedOffsetX = collectedDistanceX * -1;
        float collectedOffsetY = collectedDistanceY * -1;

        String scoreString = "+" + catchPoints;
        // The wrapper applies the shared outline span; a 240-point catch reads "+240".
        valueSpannedTexts[index].setSpannedText(scoreString);

        switch(resourceType) {
            case "coin":
                text.setTextColor(getActivity().getResources().getColor(R.color.coinGold));
                break;
            case "desire":
                text.setTextColor(getActivity().getResources().getColor(R.color.comfortBlue));
                collectedOffsetX *= -1;
                break;
        }

        collectedOffsetX += text.getTranslationX();
        collectedOffsetY += text.getTranslationY();

        text.animate().translationX(collectedOffsetX).translationY(collectedOffsetY).setDuration(1000).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                text.setAlpha(1);
                text.invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                text.setAlpha(0);
                text.invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                text.setAlpha(0);
                text.invalidate();
            }
        });
    }

    private void onPestCaught(int index, Point point) {
        ++catchCount;

        // pestMovers[index] is null until that slot's view has been laid out, so this dereference
        // relies on the mover having been created.
        pestMovers[index].stop();
        pestViews[index].setVisibility(View.GONE);

        // score keeps the round total; the view model gets these points later, when the icon
        // lands.
        int collectPoints = randomizedPoints(pointsPerCatch);
        score+=collectPoints;
        animateCollect(viewModel, index, point, collectPoints);

        // With pestCount 3 and spawnLimit 10, spawnPests makes the first three spawns and catches
        // one to seven respawn the rest. Catches eight to ten then only hide their pests, and the
        // tenth catch lets the end dialog appear.
        if (spawnLimit != spawnedCount) {
            // The pest was just set GONE; it becomes visible again once its mover has restarted.
            pestViews[index].setVisibility(View.INVISIBLE);
            pestMovers[index].start();
            pestViews[index].setVisibility(View.VISIBLE);

            ++spawnedCount;
        }
    }

    /**
     * Creates pestCount slots, each with a view placed at the container's origin, a mover built
     * after layout, a tap handler and a hidden value text; it is called once, from the first
     * layout pass.
     */
    private void spawnPests() {

        // For example, a speedPxPerSecond of 300 gives 0.3 px/ms for ImageWanderer.
        final float speedPxPerMs = speedPxPerSecond / 1000.0f;


        for (int i = 0; i < pestCount; ++i) {
            // index is captured by the listeners below, so each slot's callbacks use their own
            // array entries.
            final int index = i;

            pestViews[index] = new ImageView(getContext());
            // rightDrawable is used as the pest's background resource.
            pestViews[index].setBackgroundResource(rightDrawable);
            pestViews[index].setAdjustViewBounds(true);
            pestViews[index].setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            container.addView(pestViews[index]);

            pestViews[index].setX(0.f);
            pestViews[index].setY(0.f);

            container.invalidate();

            // Each ImageWanderer is created only after its view has been laid out. Until then
            // pestMovers[index] is null, which is why the loops in onStart and onStop skip null entries.
            pestViews[index].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    pestMovers[index] = new ImageWanderer(pestType, pestViews[index], speedPxPerMs, pestBounds, leftDrawable, rightDrawable);
                    pestViews[index].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            pestViews[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Point point = new Point();
                    // The pest's x and y are truncated to ints to form the start point of the
                    // collect animations.
                    point.x = (int) pestViews[index].getX();
                    point.y = (int) pestViews[index].getY();
                    onPestCaught(index, point);
                    playSound("sound_catch_pest");
                }
            });
            // The initial spawns count toward spawnLimit, so a pestCount equal to spawnLimit
            // leaves nothing to respawn.
            ++spawnedCount;


// Create Value Text //
            valueTexts[index] = new AppCompatTextView(getContext());
            // Starts transparent; animateCollect shows it only while its move runs.
            valueTexts[index].setAlpha(0);
            valueTexts[index].setTextAppearance(getActivity(), R.style.ValueTextViewStyle);
            valueTexts[index].setX(0.f);
            valueTexts[index].setY(0.f);
            container.addView(valueTexts[index]);

            // Each wrapper pairs one value text with the shared valueOutlineSpan.
            valueSpannedTexts[index] = new SpannedTextView(valueTexts[index], valueOutlineSpan);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFlyCatchListener; any other context makes attaching
        // throw a RuntimeException.
        if (context instanceof OnFlyCatchListener) {
            listener = (OnFlyCatchListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentFlyCatchInteractionListener");
        }

    }

    /**
     * Receives the integer action codes that notifyListener forwards.
     */
    public interface OnFlyCatchListener {
        void onFlyCatchAction(int action);
    }

    @Override
    protected void setAdAvailable(Boolean isAvailable) {
        // rewardButton is assigned in onCreateView, so this must not run before the view is created.
        rewardButton.setEnabled(isAvailable);
    }
}
