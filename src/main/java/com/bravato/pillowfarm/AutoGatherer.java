package com.bravato.pillowfarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.text.OutlineSpan;

import java.lang.ref.WeakReference;

/**
 * Drives an on-screen helper that, after a random idle delay, walks in, shows a yes/no prompt and
 * then runs a timed gather; state goes out through two LiveData values, the state code and the
 * gathering variant (-1 when none).
 */
public class AutoGatherer {

    /**
     * State codes published through stateData. Observers compare raw integers, so the values must
     * stay distinct and stable.
     */
    static final int STATE_IDLE_INIT = 10;
    static final int STATE_PROMPTING_AND_WALKING = 11;
    static final int STATE_CHOICE_ACCEPTED = 12;
    static final int STATE_GATHERING_START = 13;
    static final int STATE_GATHERING_INTERRUPTED = 14;
    static final int STATE_CHOICE_ACCEPTED_WITH_VARIANT = 15;

    /**
     * Upper bound in seconds of the random part of a scheduling delay. randomBelow gets this plus
     * one, so 0 to 60 inclusive is possible, adding 0 to 60000 ms to baseDelay.
     */
    static final int MAX_EFFECTIVE_RANDOM_FEED_DELAY = 60;
    /**
     * A roll of randomBelow(20) below this shows the prompt, so 19 out of 20 runs show it; the
     * other run reschedules itself.
     */
    static final int CHANCE_OF_FEED = 19;

    /**
     * Duration of both the walk-in and the walk-out. The animators use no interpolator, which the
     * framework treats as linear motion.
     */
    private static final int GATHER_WALK_DURATION_MS = 3800;

    private WeakReference<Button> noButton;

    private WeakReference<Button> okButton;

    private WeakReference<SoundManager> soundPlayerRef;

    private WeakReference<View> promptViewRef;

    private WeakReference<View> characterView;

    private WeakReference<LiveData<Boolean>> enabledData;

    private ObjectAnimator walkAnimator;

    /**
     * The current state of the gatherer. This is observable and will let observers know
     * when the gatherer state changes.
     */
    private androidx.lifecycle.MutableLiveData<Integer> stateData = new androidx.lifecycle.MutableLiveData<>();

    /**
     * The variant currently gathering, or -1 when no gathering is running.
     */
    private androidx.lifecycle.MutableLiveData<Integer> gatherData = new androidx.lifecycle.MutableLiveData<>();

    private int character = 0;

    /**
     * Keeps track of the Runnable posted to the handler. This is needed so that feeding can be cancelled
     */
    private Runnable pendingRunnable = null;

    private Handler handler = new Handler();

    /**
     * When scheduling occurs, this is the base amount of delay before action.
     * A random delay is added to it to create the full amount of time till next gather occurs.
     */
    private int baseDelay = 0;

    /**
     * The time when the pending runnable was last scheduled.
     */
    private long scheduledAt = 0;

    /**
     * The time left of the pending schedule when it was paused.
     */
    private int remainingFeedMs = 0;

    /**
     * The delay the pending runnable was last posted with.
     */
    private int scheduledDelay = 0;

    /**
     * Information on whether or not the next gather scheduling is currently paused.
     */
    private boolean paused = false;

    /**
     * Number of millisecond of gathering
     */
    private int durationMs = 0;
    /**
     * The variant to show for the current display.
     * 0 is the collecting character, 1 is the feeding character.
     */
    private int variant;

    /**
     * The time the current gather would have started had it run its full {@link #durationMs}
     * without a break: the timer's start less the time already gathered before it.
     */
    private long gatherStartTime = 0;

    /**
     * The time in ms remaining when interrupted,
     * holds the current status of remaining base on {@link #gatherStartTime} and {@link #updateGatherRemaining()}.
     */
    private int gatherRemainingMs = 0;

    /**
     * Indicates whether or not the current gathering process was interrupted
     */
    private boolean interrupted = false;

    /**
     * The countdown timer of the running gather
     */
    private CountDownTimer gatherTimer;

    /**
     * Is sound enabled? Based on {@link #enabledData}, updated on receiving changes
     */
    private Boolean soundEnabled = true;

    /**
     * Pauses the running gather or the pending gather schedule.
     */
    public void pause() {
        // While interrupted, gatherRemainingMs already holds the time to resume with; measuring
        // again would overwrite it.
        if (interrupted) {
            return;
        }
        // A second pause would measure remainingFeedMs against a schedule that was already
        // cancelled.
        if (paused) {
            return;
        }
        // A variant other than -1 means a gather timer is running, so that branch cancels the
        // timer instead of the schedule.
        if (gatherData.getValue() != null && gatherData.getValue() != -1) {
            if (this.updateGatherRemaining()) {
                // By this branch startGather has run, so gatherTimer is set. Publishing -1 here
                // makes observers treat the gather as stopped until resume restarts it.
                gatherTimer.cancel();
                this.postNoResult();
                this.cancelWalkAnimator();
                this.stateData.setValue(STATE_GATHERING_INTERRUPTED);
                this.interrupted = true;
            }
        } else if (stateData.getValue() != null && stateData.getValue() != STATE_PROMPTING_AND_WALKING) {
            if (this.updateScheduledRemaining()) {
                this.cancelPendingRun();
                this.paused = true;
            }
            // end() jumps the animator to its final position and fires its end listener before
            // removeAllListeners drops it.
            this.cancelWalkAnimator();
        }
    }

    /**
     * Resumes what {@link #pause()} stopped: the interrupted gather or the gather schedule.
     */
    public void resume() {
        // Resumes the gather with the time measured at pause, for example 30000 ms left of a 45000
        // ms gather after 15000 ms had passed.
        if (interrupted) {
            interrupted = false;
            this.startGatherTimer(gatherRemainingMs);
        } else if (paused) {
            paused = false;
            // A remaining time of 0 means the old delay had already run out, so a fresh random
            // delay is drawn.
            this.scheduleNextGather(remainingFeedMs != 0);
        }
    }

    /**
     * Starts gathering for the full gathering duration.
     */
    public void restart() {
        // Unlike resume, this always uses the full durationMs and sets STATE_GATHERING_START
        // rather than STATE_CHOICE_ACCEPTED_WITH_VARIANT.
        this.stateData.setValue(STATE_GATHERING_START);
        this.startGather(durationMs);
    }

    /**
     * Returns the gather milliseconds left, or 0 when no gather runs. The value is also cached in
     * gatherRemainingMs as a side effect.
     */
    public int getRemainingTime() {
        if (this.updateGatherRemaining()) {
            return gatherRemainingMs;
        }
        return 0;
    }

    /**
     * @return live data of AutoGatherer state
     */
    public LiveData<Integer> getStates() {
        // Gives observers a defined starting state on first access instead of a null value.
        if (stateData.getValue() == null) {
            stateData.setValue(STATE_IDLE_INIT);
        }
        return stateData;
    }

    /**
     * Shows the gathering animation for the current character and variant. Any other combination
     * sets background 0 and a width of 0.
     */
    private void playGatherAnimation() {
        int charBackground = 0;
        final ImageView characterImage = (ImageView) characterView.get();
        Resources res = characterImage.getResources();
        final float characterWidth;
        // The drawable width is needed only when the view is GONE, because then it has to be
        // positioned after the next layout.
        final boolean isVisible = characterImage.getVisibility() != View.GONE;

        if (character == 1) {
            if (variant == 0) {
                charBackground = R.drawable.daniel_gathering;
                characterWidth = (isVisible) ? 0 : res.getDrawable(R.drawable.daniel_gather_middle).getIntrinsicWidth();
            } else if (variant == 1) {
                charBackground = R.drawable.danielle_gathering;
                characterWidth = (isVisible) ? 0 : res.getDrawable(R.drawable.danielle_gather_middle).getIntrinsicWidth();
            } else {
                characterWidth = 0;
            }
        } else if (character == 2) {
            if (variant == 0) {
                charBackground = R.drawable.yumi_gathering;
                characterWidth = (isVisible) ? 0 : res.getDrawable(R.drawable.yumi_gather_middle).getIntrinsicWidth();
            } else if (variant == 1) {
                charBackground = R.drawable.miyu_gathering;
                characterWidth = (isVisible) ? 0 : res.getDrawable(R.drawable.miyu_gather_middle).getIntrinsicWidth();
            } else {
                characterWidth = 0;
            }
        } else {
            characterWidth = 0;
        }

        characterImage.setBackgroundResource(charBackground);

        // The cast assumes every gathering drawable is an AnimationDrawable; a background of 0
        // would fail here.
        if (isVisible) {
            ((AnimationDrawable)characterImage.getBackground()).start();
        } else {
            characterImage.setVisibility(View.INVISIBLE);  //avoid distraction, while settings dimension (when invisible)
            characterImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final float pillowSize = ((View)characterImage.getParent()).getWidth();
                    final float currentPosition = characterImage.getX();
                    // The view is re-centred only when its x lies outside the parent, so a
                    // position set by the walk-in is kept; it is shown either way.
                    if (currentPosition <=0 || currentPosition >= pillowSize) {
                        characterImage.setX(centerOffset(characterWidth, pillowSize));
                    }
                    characterImage.setVisibility(View.VISIBLE);
                    ((AnimationDrawable)characterImage.getBackground()).start();
                    // The listener removes itself so that it runs for one layout pass only.
                    characterImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    private void postNoResult() {
        gatherData.setValue(-1);
    }

    /**
     * Fills in the prompt text, then walks the character to the centre and reveals the prompt when
     * the walk ends. Nothing happens if the prompt view has been collected.
     */
    private void showPromptAndWalk() {
        final View root = promptViewRef.get();

        if (root == null) {
            return;
        }
        stateData.setValue(STATE_PROMPTING_AND_WALKING);

        Resources res = root.getResources();
        // Whole seconds for the prompt text, for example 45500 ms shows as 45.
        final int time = durationMs / 1000;
        final float characterWidth;

        String characterName = null;
        String text = null;
        if (character == 1) {
            if (variant == 0) {
                characterName = res.getString(R.string.auto_collect_char_1);
                text = res.getString(R.string.auto_collect_text, time);
            } else if (variant == 1) {
                characterName = res.getString(R.string.auto_feed_char_1);
                text = res.getString(R.string.auto_feed_text, time);
            }
        } else if (character == 2) {
            if (variant == 0) {
                characterName = res.getString(R.string.auto_collect_char_2);
                text = res.getString(R.string.auto_collect_text, time);
            } else if (variant == 1) {
                characterName = res.getString(R.string.auto_feed_char_2);
                text = res.getString(R.string.auto_feed_text, time);
            }
        }

        // Character values other than 1 or 2, or variants other than 0 or 1, leave these null, so
        // nothing is shown and the state stays PROMPTING_AND_WALKING.
        if (characterName != null && text != null) {
            TextView textView = root.findViewById(R.id.autogatherer_text);
            TextView characterTextView = root.findViewById(R.id.autogatherer_char_name);

            OutlineSpan span = new OutlineSpan(Color.BLACK, res.getDimensionPixelSize(R.dimen.outline_large_width));
            characterTextView.setText(characterName);
            SpannableString ss = new SpannableString(characterTextView.getText());
            // The same span object is set on both texts. Each span covers the whole string.
            ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            characterTextView.setText(ss);

            textView.setText(text);

            ss = new SpannableString(textView.getText());
            ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);

            // When true, the character walks in from the left edge; otherwise it walks in from the
            // right edge.
            boolean enterFromLeft = false;
            int charBackground = 0;
            int charGather = 0;
            final ImageView characterImage = (ImageView) characterView.get();
            if (character == 1) {
                if (variant == 0) {
                    charBackground = R.drawable.daniel_walk_left;
                    characterWidth = res.getDrawable(R.drawable.daniel_walk_l1).getIntrinsicWidth();
                    charGather = R.drawable.daniel_gather_wait;
                } else if (variant == 1) {
                    charBackground = R.drawable.danielle_walk_right;
                    characterWidth = res.getDrawable(R.drawable.danielle_walk_l1).getIntrinsicWidth();
                    enterFromLeft = true;
                    charGather = R.drawable.danielle_gather_wait;
                } else {
                    characterWidth = 0;
                    enterFromLeft = true;
                }
            } else if (character == 2) {
                if (variant == 0) {
                    charBackground = R.drawable.yumi_walk_left;
                    characterWidth = res.getDrawable(R.drawable.yumi_walk_l1).getIntrinsicWidth();
                    charGather = R.drawable.yumi_gather_wait;
                } else if (variant == 1) {
                    charBackground = R.drawable.miyu_walk_right;
                    characterWidth = res.getDrawable(R.drawable.miyu_walk_l1).getIntrinsicWidth();
                    enterFromLeft = true;
                    charGather = R.drawable.miyu_gather_wait;
                } else {
                    characterWidth = 0;
                    enterFromLeft = true;
                }
            } else {
                characterWidth = 0;
                enterFromLeft = true;
            }
            characterImage.setBackgroundResource(charBackground);

            // The parent's width is read now. If layout has not happened yet it is 0 and the start
            // and end positions collapse toward 0.
            final float pillowSize = ((View)characterImage.getParent()).getWidth();

            // characters walking right start off the left edge, the others off the right edge
            float startPosition, endPosition;
            if (enterFromLeft) {
                // Example: for a parent 1000 px wide and a sprite 200 px wide, the end is 400, and
                // the start is -200 from the left or 1000 from the right.
                endPosition = centerOffset(characterWidth, pillowSize);
                startPosition = -1 * characterWidth;
            } else {
                endPosition = centerOffset(characterWidth, pillowSize);
                startPosition = pillowSize;
            }

            final int gatherDrawable = charGather;
            final AnimationDrawable walkFrames = (AnimationDrawable)characterImage.getBackground();

            walkAnimator = ObjectAnimator.ofFloat(characterImage, "X", startPosition, endPosition);
            walkAnimator.setDuration(GATHER_WALK_DURATION_MS);
            walkAnimator.setInterpolator(null);
            final AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    characterImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The prompt is placed just below the character's bottom edge, then scales
                    // from 0.68 and fades in after a 400 ms delay.
                    final float finalHeight = characterImage.getY() + characterImage.getHeight();
                    root.setScaleX(0.68f);
                    root.setScaleY(0.68f);
                    root.setY(finalHeight);
                    root.setAlpha(0);
                    root.setVisibility(View.VISIBLE);
                    root.animate()
                            .alpha(1)
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(400)
                            .setInterpolator(new OvershootInterpolator())
                            .setStartDelay(400)
                            .start();
                    // Remove immediately for the next animation displays
                    walkAnimator.removeListener(this);
                    // Stops the walk frames and switches to the static waiting image while the
                    // prompt is answered.
                    walkFrames.stop();
                    characterImage.setBackgroundResource(gatherDrawable);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }
            };

            walkAnimator.addListener(adapter);
            // A GONE view has no size yet, so the walk starts only after the next layout pass.
            if (characterImage.getVisibility() == View.GONE) {
                characterImage.setVisibility(View.INVISIBLE);  //avoid distraction, while settings dimension (when invisible)
                characterImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        characterImage.invalidate();
                        walkFrames.start();
                        walkAnimator.start();
                        characterImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else {
                walkFrames.start();
                walkAnimator.start();
            }

        }
    }

    /**
     * Recomputes gatherRemainingMs from the wall clock and clamps it at 0. Returns false, and
     * leaves the field unchanged, when no gather is running.
     */
    private Boolean updateGatherRemaining() {
        if (gatherData.getValue() != null && gatherData.getValue() != -1) {
            // Uses currentTimeMillis, so a change to the device clock shifts the result. The cast
            // to int holds for gaps up to about 24 days.
            final int elapsed = (int)(System.currentTimeMillis() - gatherStartTime);
            if (elapsed < durationMs) {
                gatherRemainingMs = durationMs - elapsed;
            } else {
                gatherRemainingMs = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Updates remainingFeedMs from the time elapsed since scheduledAt.
     * @return always true
     */
    private Boolean updateScheduledRemaining() {
        final int elapsed = (int)(System.currentTimeMillis() - scheduledAt);
        if (elapsed < scheduledDelay) {
            remainingFeedMs = scheduledDelay - elapsed;
        } else {
            remainingFeedMs = 0;
        }
        return true;
    }

    private void cancelWalkAnimator() {
        if (walkAnimator != null) {
            walkAnimator.end();
            walkAnimator.removeAllListeners();
        }
    }

    /**
     * When timer is finished, clear the gather data and start time, then walk the character away.
     */
    private void onTimerFinished() {
        // Publishing -1 before the walk-out tells observers the gather is over.
        gatherData.setValue(-1);
        gatherStartTime = 0;
        startReturnWalk();
    }

    /**
     * Removes the posted runnable from the handler so that it cannot fire after a pause, a release
     * or an accepted prompt.
     */
    private void cancelPendingRun() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);  //remove existing pending postDelayed for next schedule
            pendingRunnable = null;
        }
    }
    /**
     * Starts the walk of the character off the screen.
     */
    private void startReturnWalk() {
        int charBackground = 0;
        final float characterWidth;
        boolean animateLeft = false;

        final ImageView characterImage = (ImageView) characterView.get();
        Resources res = characterImage.getResources();

        if (character == 1) {
            if (variant == 0) {
                charBackground = R.drawable.daniel_walk_right;
                characterWidth = res.getDrawable(R.drawable.daniel_walk_l1).getIntrinsicWidth();
            } else if (variant == 1) {
                charBackground = R.drawable.danielle_walk_left;
                characterWidth = res.getDrawable(R.drawable.danielle_walk_l1).getIntrinsicWidth();
                animateLeft = true;
            } else {
                characterWidth = 0;
                animateLeft = true;
            }
        } else if (character == 2) {
            if (variant == 0) {
                charBackground = R.drawable.yumi_walk_right;
                characterWidth = res.getDrawable(R.drawable.yumi_walk_l1).getIntrinsicWidth();
            } else if (variant == 1) {
                charBackground = R.drawable.miyu_walk_left;
                characterWidth = res.getDrawable(R.drawable.miyu_walk_l1).getIntrinsicWidth();
                animateLeft = true;
            } else {
                characterWidth = 0;
                animateLeft = true;
            }
        } else {
            characterWidth = 0;
            animateLeft = true;
        }
        characterImage.setBackgroundResource(charBackground);
        final float pillowSize = ((View)characterImage.getParent()).getWidth();

        final float endPosition;
        if (animateLeft) {
            endPosition = -1 * characterWidth;
        } else {
            endPosition = pillowSize;
        }

        final AnimationDrawable walkFrames = (AnimationDrawable)characterImage.getBackground();
        walkFrames.start();
        // Only an end value is given, so the animation starts from the view's current x.
        walkAnimator = ObjectAnimator.ofFloat(characterImage, "X", endPosition);
        walkAnimator.setDuration(GATHER_WALK_DURATION_MS);
        walkAnimator.setInterpolator(null);
        final AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                characterImage.setVisibility(View.INVISIBLE);
                // Both the end and the cancel paths return to idle and draw a new random delay.
                stateData.setValue(STATE_IDLE_INIT);
                scheduleNextGather(false);
                walkAnimator.removeListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                characterImage.setVisibility(View.INVISIBLE);
                stateData.setValue(STATE_IDLE_INIT);
                scheduleNextGather(false);
                walkAnimator.removeListener(this);
            }
        };
        walkAnimator.addListener(adapter);
        walkAnimator.start();
    }

    /**
     * Stops the animation, the timer and any pending schedule, and detaches the button listeners.
     * The class keeps no strong references to views.
     */
    public void release() {
        this.cancelWalkAnimator();

        this.gatherData.setValue(-1);
        if (gatherTimer != null) {
            gatherTimer.cancel();
        }

        this.cancelPendingRun();

        final View noButtonView = noButton.get();

        if (noButtonView != null) {
            noButtonView.setOnClickListener(null);
        }

        final View okButtonView = okButton.get();

        if (okButtonView != null) {
            okButtonView.setOnClickListener(null);
        }

        soundPlayerRef = null;
        enabledData = null;
    }

    /**
     * Keeps weak references to the views and wires the prompt buttons. If either button is missing
     * from the layout, no listener is set.
     */
    public void bind(int character, View prompt, View characterView) {

        this.character = character;

        this.promptViewRef = new WeakReference<>(prompt);
        this.characterView = new WeakReference<>(characterView);

        final View promptView = this.promptViewRef.get();
        View characterImage = this.characterView.get();

        // Get references of buttons, and set click listeners
        if (promptView != null && characterImage != null) {
            noButton = new WeakReference<>((Button) promptView.findViewById(R.id.no_button));
            okButton = new WeakReference<>((Button) promptView.findViewById(R.id.ok_button));
            final Button noButtonView = noButton.get();
            final Button okButtonView = okButton.get();

            if (noButtonView != null && okButtonView != null) {
                noButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                /*
                Prompt is declined
                 */
                        playSound("sound_default");
                        promptView.setVisibility(View.GONE);
                        // Declining skips the gather and schedules the next prompt through the
                        // walk-out.
                        startReturnWalk();
                    }
                });
                okButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                /*
                Prompt is accepted
                 */
                        playSound("sound_default");
                        // Delays publishing the accepted state by 265 ms. This timer is not kept,
                        // so release cannot cancel it.
                        new CountDownTimer(265, 265) {
                            @Override
                            public void onTick(long millis) {}

                            @Override
                            public void onFinish() {
                                stateData.setValue(STATE_CHOICE_ACCEPTED);
                            }
                        }.start();
                    }
                });
            }
        }
    }

    /**
     * The observer is tied to the fragment's view lifecycle, so it stops on its own when that view
     * is destroyed. getViewLifecycleOwner throws if the fragment has no view.
     */
    public void attach(SoundManager soundPlayer, LiveData<Boolean> isEnabled, Fragment parent) {
        soundPlayerRef = new WeakReference<>(soundPlayer);
        enabledData = new WeakReference<>(isEnabled);

        Fragment fragment = new WeakReference<>(parent).get();

        LiveData<Boolean> liveData = enabledData.get();
        if (liveData != null && fragment != null) {
            // observed with the fragment's view lifecycle owner
            liveData.observe(fragment.getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isEnabled) {
                    soundEnabled = isEnabled;
                }
            });
        }
    }

    /**
     * Starts the AutoGatherer's idle mode: schedules the next gather prompt.
     * Call {@link #getStates()} in order to know when the prompt is shown and accepted.
     * @param baseDelay The minimum amount of time to wait before trying to show the prompt.
     * @param durationMs The time to gather.
     * @return LiveData of Integer holding the gathering variant, or -1 while not gathering.
     */
    public LiveData<Integer> startIdle(int baseDelay, int durationMs) {
        // These values are used by every later schedule and gather until the next start call.
        this.baseDelay = baseDelay;
        this.durationMs = durationMs;
        this.gatherData.setValue(-1);
        scheduleNextGather(false);
        return gatherData;
    }


    /**
     * Starts scheduling a gather. Depending if getting the remaining or starting it as new.
     * @param isContinuing if true, continues gatering with {@link #remainingFeedMs}
     */
    private void scheduleNextGather(Boolean isContinuing){
        // Nothing is scheduled while paused; resume clears the flag and calls this again.
        if (paused) {
            return;
        }
        final int base = baseDelay;
        // A new random delay is between baseDelay and baseDelay + 60000 ms. Continuing uses the
        // delay left at pause instead.
        int delay = (!isContinuing) ? base + RandomUtil.randomBelow(MAX_EFFECTIVE_RANDOM_FEED_DELAY + 1) * 1000 : remainingFeedMs;
        pendingRunnable = new Runnable() {
            int roll = 0;
            int retryDelay = 0;

            @Override
            public void run() {
                roll = RandomUtil.randomBelow(20);
                if (roll < CHANCE_OF_FEED) {
                    if (RandomUtil.randomBelow(2) > 0) {
                        variant = 0;
                    } else {
                        variant = 1;
                    }
                    showPromptAndWalk();
                    // The runnable has already run, so this only clears the reference and stops it
                    // from being paused as a schedule.
                    cancelPendingRun();
                } else {
                    // After a failed roll the runnable posts itself again with a fresh random
                    // delay.
                    retryDelay = base + (RandomUtil.randomBelow(MAX_EFFECTIVE_RANDOM_FEED_DELAY + 1) * 1000);
                    handler.postDelayed(this, retryDelay);
                }
                // Records timing for pause to measure from. After a prompt, retryDelay here
                // is still 0.
                scheduledAt = System.currentTimeMillis();
                scheduledDelay = retryDelay;
            }
        };
        handler.postDelayed(pendingRunnable, delay);
        scheduledDelay = delay;
        scheduledAt = System.currentTimeMillis();
    }

    /**
     * Starts gather timer based of a countdown timer. Once finished, this will call {@link #onTimerFinished()}
     * @param delay the delay in milliseconds before timer finishes and updates onFinished
     */
    private void startGatherTimer(int delay) {
        // Any pending schedule is cancelled so that a prompt cannot appear during the gather.
        cancelPendingRun();
        stateData.setValue(STATE_CHOICE_ACCEPTED_WITH_VARIANT);
        startGather(delay);
    }

    /**
     * Starts gather timer based of a countdown timer. The timer is generated based on the passed
     * delay parameter.
     * @param baseDelay used to schedule next gather.
     * @param durationMs used to set the timer when gathering
     * @param variant gather character from the delegated set.
     * @param delay passed delay parameter when generating the countdown
     * @return Returns the gatherData to the livedata observer.
     */
    public LiveData<Integer> startGatherWithVariant(int baseDelay, int durationMs, int variant, int delay) {
        this.baseDelay = baseDelay;
        this.durationMs = durationMs;
        this.variant = variant;
        // Publishes -1 before startGather sets the variant, so observers see a change even when
        // the variant is the same.
        this.gatherData.setValue(-1);
        stateData.setValue(STATE_CHOICE_ACCEPTED_WITH_VARIANT);
        startGather(delay);
        return gatherData;
    }

    /**
     * Starts the gather timer. This method also handles the initial changes to scene once start is
     * triggered (prompt visibility, gather data for variant )
     * @param delay The time between start of timer and its onFinished when it ends.
     */
    private void startGather(int delay) {

        // If the view has been collected nothing starts, and the state code has already been
        // changed.
        final View view = promptViewRef.get();

        if (view == null) {
            return;
        }
        // Hides the prompt. A single countdown interval equal to the delay means onTick does not
        // matter and onFinish ends the gather.
        view.setVisibility(View.GONE);
        gatherData.setValue(variant);
        gatherStartTime = System.currentTimeMillis() - (durationMs - delay);  //start it NOW, not after a few ms

        gatherTimer = new CountDownTimer(delay, delay) {
            @Override
            public void onTick(long l) {
                //No state updates is expected here
            }

            @Override
            public void onFinish() {
                onTimerFinished();
            }
        };
        gatherTimer.start();
        playGatherAnimation();
    }

    /**
     * The x that centres the sprite in the parent: half the parent width minus half the sprite
     * width.
     */
    private float centerOffset(float characterWidth, float pillowSize) {
        return (pillowSize/2) - (characterWidth/2);
    }

    /**
     * Plays nothing after release or when sound has been switched off. A null from the LiveData
     * would fail the unboxing here.
     */
    private void playSound(String sound) {
        if (soundPlayerRef == null) {
            return;
        }
        final SoundManager soundPlayer = soundPlayerRef.get();
        if (soundPlayer != null) {
            if (soundEnabled) {
                soundPlayer.playSound(sound, 0);
            }
        }
    }
}
