/*
 * Runs an interactive tutorial screen as a chain of help steps. Each step sets the help dialog's
 * text, waits for a one-shot global layout pass to place the dialog next to a real widget, then
 * rewires Back and Next to call the neighbouring steps. Some steps start a demonstration loop (a
 * hand feeding cake and donut, a hand collecting coins, a hand opening the menu). Each link of a
 * loop starts the next from its end listener and stores it in activeAnimatorSet; cancelAnimation
 * sets cancelRequested and ends that set, and the listener then tears the chain down instead. The
 * demo counters share desireAmount, coinAmount and currentItem, and the last step or the skip
 * button reports choice 0 to the host activity.
 */
package com.bravato.pillowfarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HelpFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class HelpFragment extends SoundFragment {

    /**
     * Host activity captured in onAttach and cleared in onDetach; notifyHelpStep does nothing
     * while it is null.
     */
    private OnHelpStepListener stepListener;
    /**
     * Read from the "param1" argument in onCreate; when true, onCreateView outlines, wires and
     * shows the skip button.
     */
    private boolean showSkip;
    /**
     * Black outline spans built once in onCreateView and attached to many labels; largeOutline
     * uses the large width dimension, smallOutline the medium one.
     */
    private OutlineSpan largeOutline;
    private OutlineSpan smallOutline;
    private ViewGroup rootView;
    private TextView coinCounter;
    private TextView desireCounter;
    private TextView helpDialogInfo;
    private Button backButton;
    private Button nextButton;
    /**
     * Centres of the coin and desire counter labels in their parent's coordinates, filled by
     * setupCounterLabels and used by createCounterFly as the landing point of a flying icon.
     */
    private Point coinPoint = new Point();
    private Point desirePoint = new Point();
    private ImageView handIcon;
    private ImageView pointerUp;
    private ImageView pointerDown;
    /**
     * The set currently running in a demo chain. Every chain step stores the set it has just
     * started here, so cancelAnimation can end whichever one is live.
     */
    private AnimatorSet activeAnimatorSet;
    private View helpDialog;
    /**
     * Home position of the help dialog as laid out, captured once. hideDialog moves the dialog
     * back here, and some steps reuse dialogX as their horizontal position.
     */
    private float dialogX;
    private float dialogY;
    /**
     * Intrinsic height of the downward pointer drawable, used by showWelcomeStep to leave room
     * between the character and the dialog.
     */
    private int pointerHeight;
    /**
     * Null until inflateMenu first adds the menu layout; later calls reuse it.
     */
    private View menuView;
    private SpannedTextView desireCycler;
    private SpannedTextView coinCycler;
    private SpannedTextView donutCount;
    private SpannedTextView cakeCount;
    /**
     * Demo values shown in the desire and coin counters. createCounterFly adds to them as soon as
     * a fly animator is built, and the steps reset them (desire 0 or 50, coin 15) so the counters
     * match the step the user moves to.
     */
    private int desireAmount = 0;
    private int coinAmount = 0;
    /**
     * Food item of the feed loop, "cake" or "donut", or null outside it. The counter-fly end
     * listener counts the desire amount while this is non-null and the coin amount while it is
     * null.
     */
    private String currentItem = null;
    /**
     * Bounce animator of the bubble over the character. Each startDesireBounce call rebuilds it,
     * and cancelBounce ends it and sets it to null.
     */
    private ObjectAnimator desireAnimator;
    private Resources resources;
    /**
     * Set by cancelAnimation just before it ends the active set. The end listener of each chain
     * step checks it, tears the chain down instead of starting the next step, and then clears it
     * again.
     */
    private boolean cancelRequested = false;
    /**
     * Created lazily on the first bounce and reused; bounceRunnable holds the latest
     * self-reposting loop so cancelBounce can remove it.
     */
    private Handler bounceHandler = null;
    private Runnable bounceRunnable = null;

    public HelpFragment() {
        // Required empty public constructor
    }

    /**
     * Must run after the first layout pass, because getX and getY only hold the laid-out position
     * then. onActivityCreated calls it from its one-shot layout listener before the first step.
     */
    private void captureDialogPosition() {
        dialogX = helpDialog.getX();
        dialogY = helpDialog.getY();
        pointerHeight = resources.getDrawable(R.drawable.cream_pointer_down).getIntrinsicHeight();
    }

    /**
     * Shows the outlined sample item counts.
     */
    private void setItemCounts() {
        // create outlined label widgets
        TextView toastCount = (TextView)rootView.findViewById(R.id.item_toast_count);
        // Toast, ice cream and cotton candy counts are set once as plain outlined spans. Donut and
        // cake are wrapped in SpannedTextView because the feed demo later switches them between
        // "5" and "4".
        SpannableString text = new SpannableString("5");
        text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toastCount.setText(text);

        TextView icecreamCount = (TextView)rootView.findViewById(R.id.item_icecream_count);
        text = new SpannableString("5");
        text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        icecreamCount.setText(text);

        TextView cottoncandyCount = (TextView)rootView.findViewById(R.id.item_cottoncandy_count);
        text = new SpannableString("5");
        text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cottoncandyCount.setText(text);

        donutCount = new SpannedTextView(rootView.findViewById(R.id.item_donut_count), smallOutline);
        donutCount.setSpannedText("5");

        cakeCount = new SpannedTextView(rootView.findViewById(R.id.item_cake_count), smallOutline);
        cakeCount.setSpannedText("5");
    }

    /**
     * Runs inside the first layout pass, so the label positions and sizes are real. Example: a
     * label at x 20, width 100, y 10, height 40 gives the centre (70, 30).
     */
    private void setupCounterLabels() {
        // create outlined label widgets & record location of coin/desire labels
        TextView label = (TextView)getView().findViewById(R.id.coin_counter_label);
        SpannableString text = new SpannableString(label.getText());
        text.setSpan(largeOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(text);
        coinPoint.x = (int)label.getX()+label.getWidth()/2;
        coinPoint.y = (int)label.getY()+label.getHeight()/2;

        label = (TextView)getView().findViewById(R.id.desire_counter_label);
        text = new SpannableString(label.getText());
        text.setSpan(largeOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(text);
        desirePoint.x = (int)label.getX()+label.getWidth()/2;
        desirePoint.y = (int)label.getY()+label.getHeight()/2;

        // create cycling labels
        coinCounter = (TextView)getView().findViewById(R.id.coin_counter);
        desireCounter = (TextView)getView().findViewById(R.id.desire_counter);
        coinCycler = new SpannedTextView(coinCounter, largeOutline);
        // animateCounter shows the amount at once when the counter text is empty; otherwise it
        // counts from the number already displayed to the current amount.
        animateCounter(coinCounter, coinCycler, coinAmount);
        desireCycler = new SpannedTextView(desireCounter, largeOutline);
        animateCounter(desireCounter, desireCycler, desireAmount);
    }

    /**
     * Reached from Next in the important step or its facilities prompt while the dialog is still
     * visible. It only swaps the text, shows the up pointer and rewires the buttons, with no
     * layout listener or entry animation.
     */
    private void showBuyFacilitiesStep() {
        helpDialogInfo.setText(getString(R.string.buy_facilites));
        pointerUp.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // hideDialog sends the dialog home and clears this listener before
                // showKeepTrackStep repositions the dialog under the character menu button.
                hideDialog(nextButton);
                showKeepTrackStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // Back does not hide the dialog; showFacilitiesPrompt swaps the text back in
                // place.
                showFacilitiesPrompt();
            }
        });
    }

    /**
     * Shows the coin amount left by the taking-care step (15 after its Next) and points the dialog
     * at the acquire button.
     */
    private void showCollectStep() {
        coinCycler.setSpannedText(String.valueOf(coinAmount));
        helpDialogInfo.setText(getString(R.string.collect_different));
        pointerUp.setVisibility(View.VISIBLE);
        // Captured before the layout listener moves the pointer, so both buttons can put the
        // pointer back; the other steps place the dialog but never move the pointer.
        final float pointerStartX = pointerUp.getX();
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View coin = rootView.findViewById(R.id.acquire_char_button);
                // The pointer's x is relative to the dialog, so it lands over the middle of the
                // acquire button only because the dialog's left edge is then aligned with the
                // button's left edge.
                pointerUp.setX(coin.getWidth()/2.0f);
                helpDialog.setY(coin.getY()+coin.getHeight());
                helpDialog.setX(coin.getX());
                animateDialogIn(0);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(nextButton);
                pointerUp.setX(pointerStartX);
                showDontLetStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(backButton);
                pointerUp.setX(pointerStartX);
                showTakingCareStep();
            }
        });
    }

    private void showDontLetStep() {
        helpDialogInfo.setText(getString(R.string.dont_let));
        pointerUp.setVisibility(View.VISIBLE);
        // Waits for the new text to be laid out. inflateMenu then adds the menu the first time and
        // runs the hand-tap demo, whose end shows the dialog, so this step does not call
        // animateDialogIn itself.
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                inflateMenu();
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // Ending the menu demo makes its end listeners hide the hand and skip the dialog
                // entry before this step's dialog is hidden.
                cancelAnimation();
                hideDialog(nextButton);
                showImportantStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                cancelAnimation();
                // Going back hides the menu for the collect step. Next leaves it shown, because
                // the important step anchors the dialog on a menu button.
                menuView.setVisibility(View.INVISIBLE);
                hideDialog(backButton);
                showCollectStep();
            }
        });
    }

    /**
     * Anchors the dialog under the menu facilities button, which exists only after inflateMenu has
     * run in the dont-let step.
     */
    private void showImportantStep() {
        helpDialogInfo.setText(getString(R.string.important));
        pointerUp.setVisibility(View.VISIBLE);
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View menu = rootView.findViewById(R.id.menu_facilities_button);
                positionDialogNear(menu);
                animateDialogIn(0);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // Next keeps the dialog visible: it drops this listener itself instead of calling
                // hideDialog, and the buy-facilities step changes the text in place.
                nextButton.setOnClickListener(null);
                showBuyFacilitiesStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(backButton);
                showDontLetStep();
            }
        });
    }

    /**
     * Same text and Back target as the important step, but without a layout listener or entry
     * animation. It is reached from the buy-facilities step while the dialog is still shown at the
     * facilities button.
     */
    private void showFacilitiesPrompt() {
        helpDialogInfo.setText(getString(R.string.important));
        pointerUp.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                nextButton.setOnClickListener(null);
                showBuyFacilitiesStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(backButton);
                showDontLetStep();
            }
        });
    }

    /**
     * Reached from the buy-facilities step, or by Back from the last step, which had hidden the
     * menu. The menu is shown again because the dialog anchors on its character button.
     */
    private void showKeepTrackStep() {
        helpDialogInfo.setText(getString(R.string.keep_track));
        pointerUp.setVisibility(View.VISIBLE);
        if (menuView.getVisibility() != View.VISIBLE) {
            menuView.setVisibility(View.VISIBLE);
        }
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View character = rootView.findViewById(R.id.menu_character_button);
                positionDialogNear(character);
                animateDialogIn(0);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // The menu is hidden before the last step, which shows the dialog at its home
                // position.
                menuView.setVisibility(View.INVISIBLE);
                hideDialog(nextButton);
                showThatsAllStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(backButton);
                showImportantStep();
            }
        });
    }

    /**
     * Second step: it shows the Back button again (the welcome step hid it) and uses the down
     * pointer, because the dialog sits above the desire panel.
     */
    private void showRaiseStep() {
        helpDialogInfo.setText(getString(R.string.raise));
        backButton.setVisibility(View.VISIBLE);
        pointerDown.setVisibility(View.VISIBLE);
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View desire = rootView.findViewById(R.id.desire_panel);
                // Subtracts the dialog's own measured height so its bottom edge rests on top of
                // the desire panel; this needs the layout pass to have sized the dialog with the
                // new text.
                helpDialog.setY(desire.getY()-helpDialog.getHeight());
                helpDialog.setX(dialogX);
                // Code 1 makes animateDialogIn start the cake and donut feed loop once the dialog
                // has popped in.
                animateDialogIn(1);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // resetFoodSelection ends the feed loop and clears currentItem, so later counter
                // flies update the coin counter.
                resetFoodSelection();
                // 50 is the desire the feed loop reaches after a cake round (25) and a donut round
                // (another 25); the taking-care step displays it.
                desireAmount = 50;
                hideDialog(nextButton);
                showTakingCareStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                resetFoodSelection();
                // Going back to the welcome step restores the desire shown there.
                desireAmount = 0;
                hideDialog(backButton);
                showWelcomeStep();
            }
        });
    }

    /**
     * Shows the state after the feed demo: current amounts, and cake and donut counts each down to
     * 4.
     */
    private void showTakingCareStep() {
        desireCycler.setSpannedText(String.valueOf(desireAmount));
        coinCycler.setSpannedText(String.valueOf(coinAmount));
        cakeCount.setSpannedText("4");
        donutCount.setSpannedText("4");
        helpDialogInfo.setText(getString(R.string.taking_care));
        pointerUp.setVisibility(View.VISIBLE);
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View coin = rootView.findViewById(R.id.coin_counter_label);
                helpDialog.setY(coin.getY()+coin.getHeight());
                helpDialog.setX(coin.getX());
                // Code 2 makes animateDialogIn start the coin-collect loop once the dialog has
                // popped in.
                animateDialogIn(2);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                cancelAnimation();
                // Matches one coin collection of 15, which the collect step displays.
                coinAmount = 15;
                hideDialog(nextButton);
                showCollectStep();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                cancelAnimation();
                hideDialog(backButton);
                showRaiseStep();
            }
        });
    }

    /**
     * No repositioning: the dialog appears at the home position that hideDialog restored.
     */
    private void showThatsAllStep() {
        helpDialogInfo.setText(getString(R.string.thats_all));
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                animateDialogIn(0);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                // Delays the hide and the notification by 265 ms after the click sound starts. The
                // tick interval equals the duration, so onTick has nothing to do.
                CountDownTimer animationTimer =  new CountDownTimer(265, 265) {
                @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        hideDialog(nextButton);
                        // Choice 0 reports that the tutorial is over; the skip button sends the
                        // same value.
                        notifyHelpStep(0);
                    }
                };
                // start transition timer
                animationTimer.start();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(backButton);
                showKeepTrackStep();
            }
        });
    }

    /**
     * First step, shown by onActivityCreated and by Back from the raise step. The Back button is
     * hidden because there is no earlier step; the raise step shows it again.
     */
    private void showWelcomeStep() {
        desireCycler.setSpannedText(String.valueOf(desireAmount));
        coinCycler.setSpannedText(String.valueOf(coinAmount));
        helpDialogInfo.setText(getString(R.string.hello_welcome));
        backButton.setVisibility(View.INVISIBLE);
        helpDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View char01 = rootView.findViewById(R.id.char01);
                helpDialog.setX(dialogX);
                // Example: char01 at y 200 with height 300 and a 24-pixel pointer puts the
                // dialog's top at 524.
                helpDialog.setY(char01.getY() + char01.getHeight() + pointerHeight);
                animateDialogIn(0);
                helpDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                hideDialog(nextButton);
                showRaiseStep();
            }
        });
    }

    /**
     * Pops the dialog in: it starts at 60% scale and fully transparent, then after 400 ms grows to
     * full size and opacity over 400 ms with an overshoot. anim chooses what follows: 1 starts the
     * feed loop, 2 starts the coin loop, and any other value starts nothing. The listener is set
     * on the view's shared ViewPropertyAnimator, so the next call's setListener replaces it.
     */
    private void animateDialogIn(final int anim) {
        helpDialog.setScaleX(0.6f);
        helpDialog.setScaleY(0.6f);
        helpDialog.setAlpha(0.0f);
        helpDialog.setVisibility(View.VISIBLE);
        ViewPropertyAnimator anim1 = helpDialog.animate().alpha(1.0f).scaleX(1f).scaleY(1f);
        anim1.setDuration(400);
        anim1.setInterpolator(new OvershootInterpolator());
        anim1.setStartDelay(400);

        anim1.setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                switch (anim) {
                    case 1:
                        animateCakeFeed();
                        break;
                    case 2:
                        animateCoinCollect();
                        break;
                }
                // Detaches the listener from the underlying animator once the entry has finished.
                animation.removeListener(this);
            }
        });

        anim1.start();
    }

    /**
     * Only the given button's listener is cleared; the other keeps its old listener until the next
     * step sets a new one. Both pointers go GONE so each step turns on only the one it needs.
     */
    private void hideDialog(Button button) {
        helpDialog.setVisibility(View.INVISIBLE);
        button.setOnClickListener(null);
        helpDialogInfo.setText("");
        pointerUp.setVisibility(View.GONE);
        pointerDown.setVisibility(View.GONE);
        helpDialog.setX(dialogX);
        helpDialog.setY(dialogY);
    }

    /**
     * Needs the dialog's measured width, so callers run it inside a layout listener. Example:
     * anchor at x 100 with width 80 and dialog width 200 gives x = 100 + 40 - 100 = 40. Both
     * widths are halved by integer division before they are added.
     */
    private void positionDialogNear(View anchor) {
        // center the dialog horizontally below the anchor
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        helpDialog.setX((float) location[0] + anchor.getWidth()/2 - helpDialog.getWidth()/2);
        helpDialog.setY(location[1] + anchor.getHeight());
    }

    /**
     * Press effect: the view scales from its current scale to 1 over 400 ms with overshoot; 250 ms
     * later the hand fades out over 100 ms; then a zero-length alpha animator with a 700 ms delay
     * acts as a pause. The set totals about 1450 ms. Single-value holders start from whatever the
     * view shows, so callers shrink the view first (the menu goes to 0.68).
     */
    private AnimatorSet createPressScale(View view) {
        // Press Button animation
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f);
        ObjectAnimator pressTap = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        pressTap.setDuration(400);
        pressTap.setInterpolator(new OvershootInterpolator());

        // Hand Drop Animation
        ObjectAnimator handDrop = ObjectAnimator.ofFloat(handIcon, "alpha", 0f);
        handDrop.setDuration(100);
        handDrop.setStartDelay(250);

        ObjectAnimator handReset = ObjectAnimator.ofFloat(handIcon, "alpha", 0f);
        handReset.setStartDelay(700);
        handReset.setDuration(0);

        // Play everything
        AnimatorSet playPress = new AnimatorSet();
        playPress.playSequentially(pressTap, handDrop, handReset);
        return playPress;
    }

    /**
     * Prepares one feed round: chooses the food and bubble drawables for the item, places the
     * hidden food icon on the item and starts the bubble bounce.
     */
    private void setupFoodAnimation(String item, final int[] handStart, ImageView foodIcon) {
        int drawable;
        int drawableDesire;
        switch (item) {
            case "cake":
                // Cake begins each cycle of the loop, so both counters and both item counts return
                // to their values before any feeding.
                desireCycler.setSpannedText("0"); // force desire to zero
                coinCycler.setSpannedText("0"); // force coin to zero
                drawable = R.drawable.cake;
                drawableDesire = R.drawable.desire_cake;
                cakeCount.setSpannedText("5");
                donutCount.setSpannedText("5");
                break;
            // default sits before "donut" and falls into it, so any item other than "cake" is
            // drawn as a donut.
            default:
            case "donut":
                drawable = R.drawable.donut;
                drawableDesire = R.drawable.desire_donut;
                break;
        }
        handIcon.setX(handStart[0]);
        handIcon.setY(handStart[1]);
        foodIcon.setImageResource(drawable);
        foodIcon.setAlpha(0.0f);
        foodIcon.setX(handStart[0]);
        foodIcon.setY(handStart[1]);
        // moveHandTo replaces the hand position just set by adding the tap start offsets, and
        // hides the hand so the tap animation can fade it in.
        moveHandTo(handStart);
        startDesireBounce(drawableDesire);
    }

    /**
     * Shows the drawable in the bubble over the character and bounces it up by
     * desire_bounce_height and back over 500 ms. Each bounce plays twice (repeat count 1) after an
     * 800 ms delay and is restarted every 2700 ms by a runnable that reposts itself until
     * cancelBounce removes it.
     */
    private void startDesireBounce(int drawableDesire) {
        // reset desire bounce
        View desire = rootView.findViewById(R.id.desire01);
        ((ImageView)desire).setImageResource(drawableDesire);
        // create a new animator
        final int bounceTime = 500;
        final int loopTime = 2700;
        desireAnimator = ObjectAnimator.ofFloat(desire, "translationY", 0, resources.getDimensionPixelSize(R.dimen.desire_bounce_height),0f);
        desireAnimator.setDuration(bounceTime);
        desireAnimator.setStartDelay(800);
        desireAnimator.setRepeatCount(1);
        // run animation on a loop, every 2.7 seconds
        if(bounceHandler == null) {
            // Handler() binds to the calling thread's looper, which here is the main thread
            // because only lifecycle and animation callbacks reach this code.
            bounceHandler = new Handler();
        }
        bounceRunnable = new Runnable(){
            public void run() {
                desireAnimator.start();
                bounceHandler.postDelayed(this, loopTime);
            }
        };
        bounceHandler.post(bounceRunnable);

    }

    /**
     * One food run: hand tap on the item, the food is shown instantly, after 200 ms the food and
     * hand travel together to end over 750 ms, then the food fades over 100 ms after a further 100
     * ms. Total about 2820 ms (1670 + 950 + 200).
     */
    private AnimatorSet createFoodMoveAnimation(int[] handStart, ImageView foodIcon, Point end) {
        ObjectAnimator foodShow = ObjectAnimator.ofFloat(foodIcon, "alpha", 1f);
        foodShow.setDuration(0);

        PropertyValuesHolder posX = PropertyValuesHolder.ofFloat("x", (float) end.x);
        PropertyValuesHolder posY = PropertyValuesHolder.ofFloat("y", (float) end.y);

        ObjectAnimator moveFood = ObjectAnimator.ofPropertyValuesHolder(foodIcon, posX, posY);
        moveFood.setDuration(750);

        // The same holders drive both views, so the hand and the food land on the same point.
        ObjectAnimator moveHand = ObjectAnimator.ofPropertyValuesHolder(handIcon, posX, posY);
        moveHand.setDuration(750);

        AnimatorSet moveToCounter = new AnimatorSet();
        moveToCounter.playTogether(moveFood, moveHand);
        moveToCounter.setStartDelay(200);

        ObjectAnimator foodHide = ObjectAnimator.ofFloat(foodIcon, "alpha", 0f);
        foodHide.setDuration(100);
        foodHide.setStartDelay(100);

        AnimatorSet moveDown = createHandTapAnimation(handStart);

        // chain sequentially
        AnimatorSet playFoodMove = new AnimatorSet();
        playFoodMove.playSequentially(moveDown, foodShow, moveToCounter, foodHide);
        return playFoodMove;
    }

    /**
     * Builds the flight of an icon to a counter. It adds value to that amount immediately, not
     * when the icon lands, and treats any kind other than "desire" as coin. The flight takes 1200
     * ms after 10 ms; the listener shows the icon at start and on end counts the counter up, then
     * hides the icon.
     */
    private ObjectAnimator createCounterFly(ImageView icon, String kind, int value) {
        icon.setAlpha(0.0f);
        Point end = new Point();
        TextView countView;
        SpannedTextView spannedTextView;
        switch (kind) {
            case "desire":
                end.x = desirePoint.x;
                end.y = desirePoint.y;
                countView = desireCounter;
                spannedTextView = desireCycler;
                icon.setImageResource(R.drawable.comfort);
                desireAmount += value;
                break;
            default:
            case "coin":
                end.x = coinPoint.x;
                end.y = coinPoint.y;
                countView = coinCounter;
                spannedTextView = coinCycler;
                icon.setImageResource(R.drawable.coin);
                coinAmount += value;
                break;
        }
        final TextView label = countView;
        final SpannedTextView cycler = spannedTextView;
        // x equals left plus translationX, so restoring the translation on end puts the icon back
        // at its start for the next run of the same animator.
        final float startX = icon.getTranslationX();
        final float startY = icon.getTranslationY();

        PropertyValuesHolder posX = PropertyValuesHolder.ofFloat("x", (float) end.x);
        PropertyValuesHolder posY = PropertyValuesHolder.ofFloat("y", (float) end.y);
        ObjectAnimator fly = ObjectAnimator.ofPropertyValuesHolder(icon, posX, posY);
        fly.setStartDelay(10);
        fly.setDuration(1200);
        final ImageView flyView = icon;
        fly.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                flyView.setAlpha(1.0f);
                flyView.invalidate();
            }


            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The amount is read when the icon lands, so changes made after creation count.
                // For example, a donut round has added 25 at desirePlay's start by then, giving 50
                // instead of 25.
                animateCounter(label, cycler, (currentItem != null) ? desireAmount : coinAmount);
                flyView.setAlpha(0.0f);
                flyView.setTranslationX(startX);
                flyView.setTranslationY(startY);
                flyView.invalidate();
            }
        });
        return fly;
    }

    /**
     * A null animator is ignored. cancel() on a running animator still delivers its end callback,
     * so the icon is reset one last time before all listeners are removed.
     */
    private void cancelAndRelease(ObjectAnimator animator) {
        if(animator == null) {
            return;
        } else {
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    /**
     * Same teardown as cancelAndRelease; the feed and coin loops use this one for the floating
     * labels.
     */
    private void cancelAnimator(ObjectAnimator animator) {
        if(animator == null) {
            return;
        } else {
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    /**
     * Shows finalNumber on a counter, with locale digit grouping from 1000 up. When the label
     * already shows a number, it counts there in seven steps over 600 ms rather than jumping.
     */
    private void animateCounter(final TextView label, final SpannedTextView cycler, final int finalNumber) {
        final CharSequence cs = label.getText();

        if (cs == null || cs.equals("")) {
            // display immediately
            String displayText = (finalNumber >= 1000) ? String.format(Locale.getDefault(), "%,d", finalNumber) : String.valueOf(finalNumber);
            cycler.setSpannedText(displayText);
        } else {
            // Grouping commas are removed from texts longer than three characters before parsing,
            // so "1,250" becomes 1250.
            CharSequence displayTextNoCommas = (cs.length() > 3) ? cs.toString().replace(",", "") : cs;
            final int startingNumber = Integer.parseInt(displayTextNoCommas.toString());

            final ValueAnimator animator = new ValueAnimator();
            animator.setObjectValues(startingNumber, finalNumber);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int current = ((Integer) animation.getAnimatedValue()).intValue();
                    String s = (current >= 1000) ? String.format(Locale.getDefault(), "%,d", current) : String.valueOf(current);
                    cycler.setSpannedText(s);
                }
            });
            animator.setEvaluator(new TypeEvaluator<Integer>() {
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    // Rounds the linear value; from 0 to 25 at fraction 1/7 this gives round(3.57)
                    // = 4.
                    return Math.round(startValue + (endValue - startValue) * fraction);
                }
            });
            animator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    // Quantises time into seven equal steps that reach 1 only at the end, so 0 to
                    // 25 displays 0, 4, 7, 11, 14, 18, 21, 25.
                    return ((int) (input * 7)) / 7.0f;
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Listeners are dropped after end or cancel, so the finished animator keeps no
                    // reference to the label.
                    animator.removeAllUpdateListeners();
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animator.removeAllUpdateListeners();
                    animation.removeAllListeners();
                }
            });
            animator.setDuration(600);
            animator.start();
        }
    }

    /**
     * The first call inflates the menu, outlines its texts and waits for its layout before running
     * the hand demo; later calls run the demo at once.
     */
    private void inflateMenu() {
        if (menuView == null) {
            LayoutInflater inflater = (LayoutInflater.from(getActivity()));
            // Inflated with the root's layout params but without attaching, then added as the
            // root's last child so it draws above the existing views. The dialog is brought
            // forward again to stay on top.
            View menu = inflater.inflate(R.layout.fragment_menu, (ViewGroup)getView(), false);
            rootView.addView(menu);
            menuView = rootView.findViewById(R.id.menu_section_layout);
            helpDialog.bringToFront();
            // create outlined widgets
            TextView sectionText = (TextView)rootView.findViewById(R.id.menu_title);
            SpannableString text = new SpannableString(sectionText.getText());
            text.setSpan(largeOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sectionText.setText(text);

            // create outlined widgets
            Button menuFood = (Button)rootView.findViewById(R.id.menu_food_button);
            text = new SpannableString(menuFood.getText());
            text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuFood.setText(text);

            Button menuFacilities = (Button)rootView.findViewById(R.id.menu_facilities_button);
            text = new SpannableString(menuFacilities.getText());
            text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuFacilities.setText(text);

            Button menuCharacter = (Button)rootView.findViewById(R.id.menu_character_button);
            text = new SpannableString(menuCharacter.getText());
            text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuCharacter.setText(text);

            Button menuSettings = (Button)rootView.findViewById(R.id.menu_settings_button);
            text = new SpannableString(menuSettings.getText());
            text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuSettings.setText(text);

            Button menuHelp = (Button)rootView.findViewById(R.id.menu_help_button);
            text = new SpannableString(menuHelp.getText());
            text.setSpan(smallOutline, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuHelp.setText(text);

            // animate once the menu has been laid out
            menuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    animateHandToMenu();
                    menuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            animateHandToMenu();
        }
    }

    /**
     * Menu demo: the hand taps the menu section button, then the menu appears at 0.68 scale and
     * presses up to full size with a click sound, and finally the dialog pops in beside the food
     * button. Each link starts the next only if cancelRequested is false.
     */
    private void animateHandToMenu() {
        final View sectionButton = rootView.findViewById(R.id.menu_section_button);
        int[] menuButtonLocation = new int[2];
        sectionButton.getLocationInWindow(menuButtonLocation);

        final View dialogAnchor = rootView.findViewById(R.id.menu_food_button);
        positionDialogNear(dialogAnchor);

        // animate hand movement, tap
        final AnimatorSet playMenuTap = createHandTapAnimation(menuButtonLocation);
        final AnimatorSet playPressScale = createPressScale(menuView);

        playMenuTap.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // On a normal end the press-scale set becomes the active set, so cancelling during
                // the menu pop still reaches a listener that checks the flag.
                if(!cancelRequested) {
                    // animate scale menu
                    menuView.setScaleX(0.68f);
                    menuView.setScaleY(0.68f);
                    menuView.setVisibility(View.VISIBLE);
                    playPressScale.start();
                    activeAnimatorSet = playPressScale;
                } else {
                    // On cancel the flag is cleared here, because the press-scale set was never
                    // started and its listener will not run.
                    playMenuTap.removeListener(this);
                    cancelRequested = false;
                    handIcon.setVisibility(View.GONE);
                }
            }
        });

        playPressScale.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!cancelRequested) {
                    animateDialogIn(0);
                } else {
                    playPressScale.removeListener(this);
                    cancelRequested = false;
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                playSound("sound_default");
            }
        });

        // hide menu, play animation
        menuView.setVisibility(View.INVISIBLE);
        moveHandTo(menuButtonLocation);
        playMenuTap.start();
        activeAnimatorSet = playMenuTap;
    }

    /**
     * Used when leaving the raise step; clearing currentItem also switches later counter flies to
     * the coin counter.
     */
    private void resetFoodSelection() {
        cancelAnimation();
        currentItem = null;
    }

    private void cancelAnimation() {
        // cancel the active animation
        // A set that has already finished calls no listener on end(), so the flag would stay set
        // and stop the next chain at its first step (the menu tap, the coin loop).
        if(activeAnimatorSet != null && activeAnimatorSet.isStarted()) {
            cancelRequested = true;
            // end() delivers the end callbacks before returning, so the listener sees the flag,
            // tears down and clears it while activeAnimatorSet still names this set.
            activeAnimatorSet.end();
            activeAnimatorSet = null;
        }
    }

    /**
     * Feed loop: the hand carries cake to the character, the desire counter rises, then the hand
     * carries donut, and the cycle repeats until cancelled. The food image is a new view added to
     * the root and removed on cancel. Move-set end listeners start desirePlay, and desirePlay's
     * end listener starts the other move set.
     */
    private void animateCakeFeed() {
        ImageView cakeIcon = new ImageView(getContext());
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cakeIcon.setLayoutParams(params);
        cakeIcon.setAdjustViewBounds(true);

        cakeIcon.setAlpha(0.0f);
        cakeIcon.setVisibility(View.VISIBLE);
        // A generated id gives the added view a unique id in the root, like the hand icon.
        int id = ViewCompat.generateViewId();
        cakeIcon.setId(id);
        rootView.addView(cakeIcon);

        // determine start view location
        int itemLocation[] = new int[2];
        View item = rootView.findViewById(R.id.item_cake);
        item.getLocationInWindow(itemLocation);
        int donutLocation[] = new int[2];
        View donut = rootView.findViewById(R.id.item_donut);
        donut.getLocationInWindow(donutLocation);

        // start with the cake
        currentItem = "cake";
        // setupFoodAnimation for cake resets the counters, so the first round counts desire from
        // 0.
        setupFoodAnimation(currentItem, itemLocation, cakeIcon);

        // create the food moves towards the character
        View anchor = rootView.findViewById(R.id.char01);
        // Centres the hand over the character. Example: character at x 300 with width 200 and a
        // 60-pixel hand gives 300 + 100 - 30 = 370, at the character's top.
        final int width = resources.getDrawable(R.drawable.hand_icon).getIntrinsicWidth();
        final Point characterPoint = new Point();
        characterPoint.x = (int) (anchor.getX() + anchor.getWidth()/2 - width / 2);
        characterPoint.y = (int) anchor.getY();
        final AnimatorSet playCakeMove = createFoodMoveAnimation(itemLocation, cakeIcon, characterPoint);
        // Both runs move the same icon; setupFoodAnimation swaps its drawable to the right food
        // before each run.
        final AnimatorSet playDonutMove = createFoodMoveAnimation(donutLocation, cakeIcon, characterPoint);

        // create reset delay
        ObjectAnimator resetHand = ObjectAnimator.ofFloat(handIcon, "alpha", 0f);
        resetHand.setStartDelay(1700);
        resetHand.setDuration(0);

        // Create desire up animation
        ObjectAnimator handHide = ObjectAnimator.ofFloat(handIcon, "alpha", 0f);
        handHide.setDuration(100);
        handHide.setStartDelay(250);

        // 1. Set flying icon starting props
        final ObjectAnimator flyDesire = createFloatingLabel((TextView)rootView.findViewById(R.id.value01), "desire", 25);
        // Both are built with "desire", so the comfort icon flies to the desire counter. Building
        // it adds 25 to desireAmount once, taking it from 0 to 25 before the first round.
        final ObjectAnimator flyCoin = createCounterFly((ImageView)rootView.findViewById(R.id.coin01), "desire", 25);
        AnimatorSet desireUp = new AnimatorSet();
        desireUp.playTogether(handHide, flyDesire, flyCoin);
        final AnimatorSet  desirePlay = new AnimatorSet();
        // The reward plays (hand hides, "+25" floats, icon flies), then a 1700 ms pause comes
        // before the next food run.
        desirePlay.playSequentially(desireUp, resetHand);
        final AnimatorListenerAdapter restartCakeDonutListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                int[] nextLocation;
                AnimatorSet nextAnimator;
                if(!cancelRequested) {
                    switch (currentItem) {
                        default:
                        case "donut":
                            nextLocation = itemLocation;
                            currentItem = "cake";
                            // Returning to cake sets desire back to 25 and setupFoodAnimation
                            // shows 0, so cake rounds count 0 to 25 and donut rounds count 25 to
                            // 50.
                            desireAmount = 25;
                            nextAnimator = playCakeMove;
                            break;
                        case "cake":
                            nextLocation = donutLocation;
                            currentItem = "donut";
                            nextAnimator = playDonutMove;
                            break;
                    }
                    // update views with new target item
                    setupFoodAnimation(currentItem, nextLocation, cakeIcon);
                    nextAnimator.start();
                    activeAnimatorSet = nextAnimator;
                } else {
                    // Cancelled: this listener is detached so a later start of desirePlay cannot
                    // restart the loop, the flights are stopped and the food view and hand are
                    // removed from sight.
                    desirePlay.removeListener(this);
                    cancelRequested = false;
                    cancelAnimator(flyDesire);
                    cancelAndRelease(flyCoin);
                    rootView.removeView(cakeIcon);
                    handIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Runs as desirePlay begins, before the icon lands, so a donut round's flight
                // counts up to 50.
                if(currentItem.equals("donut")) {
                    desireAmount += 25;
                }
            }
        };
        desirePlay.addListener(restartCakeDonutListener);

        // 2. Play icon fade out while text cycles
        AnimatorListenerAdapter playDesireUp = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs in both branches, so the bubble stops whether the food arrived or the chain
                // is being torn down.
                cancelBounce();
                if(!cancelRequested) {
                    playSound("sound_feed");
                    switch (currentItem) {
                        default:
                        case "donut":
                            donutCount.setSpannedText(String.valueOf(4));
                            break;
                        case "cake":
                            cakeCount.setSpannedText(String.valueOf(4));
                            break;
                    }
                    desirePlay.start();
                    activeAnimatorSet = desirePlay;
                } else {
                    // activeAnimatorSet still names the move set here, because cancelAnimation
                    // nulls it only after end() returns.
                    activeAnimatorSet.removeListener(this);
                    cancelRequested = false;
                    rootView.removeView(cakeIcon);
                    handIcon.setVisibility(View.GONE);
                }
            }
        };
        playCakeMove.addListener(playDesireUp);
        playDonutMove.addListener(playDesireUp);

        // start animation
        playCakeMove.start();
        activeAnimatorSet = playCakeMove;
    }

    /**
     * Shows the hand transparent, slightly enlarged and offset by the tap start dimensions,
     * brought in front of all siblings; createHandTapAnimation then fades it in and shrinks it
     * onto the target.
     */
    private void moveHandTo(int startLocation[]) {
        handIcon.bringToFront();
        handIcon.setAlpha(0.0f);
        handIcon.setVisibility(View.VISIBLE);
        handIcon.setScaleX(1.12f);
        handIcon.setScaleY(1.12f);
        handIcon.setX(startLocation[0] +resources.getDimension(R.dimen.hand_tap_startX));
        handIcon.setY(startLocation[1] +resources.getDimension(R.dimen.hand_tap_startY));
    }

    /**
     * Each coin round restarts from 0 coins and shows a coin in the bubble.
     */
    private void prepareCoinTap(int[] location) {
        coinAmount = 0;
        coinCycler.setSpannedText(String.valueOf(0));
        handIcon.setX(location[0]);
        handIcon.setY(location[1]);
        moveHandTo(location);
        startDesireBounce(R.drawable.coin);
    }

    /**
     * Coin loop: the hand taps the character, a "+15" label and a coin icon fly to the coin
     * counter, then after a pause the tap repeats. The two sets restart each other through their
     * end listeners until cancelRequested stops them.
     */
    private void animateCoinCollect() {
        desireCycler.setSpannedText(String.valueOf(desireAmount));

        // create hand tap
        final int width = resources.getDrawable(R.drawable.hand_icon).getIntrinsicWidth();
        ImageView anchor = (ImageView)rootView.findViewById(R.id.char01);
        final int handStart[] = new int[2];
        handStart[0] = (int) (anchor.getX() + anchor.getWidth()/2 - width / 2);
        handStart[1] = (int) anchor.getY();

        prepareCoinTap(handStart);

        final AnimatorSet playCUp = createHandTapAnimation(handStart);
        // An extra 1000 ms before the tap. The delay stays on the set, so every restart waits it
        // too.
        playCUp.setStartDelay(1000);

        // create reset delay
        ObjectAnimator resetHand = ObjectAnimator.ofFloat(handIcon, "alpha", 0f);
        resetHand.setStartDelay(1700);
        resetHand.setDuration(0);

        // Create coin up animation
        ObjectAnimator handHide = ObjectAnimator.ofFloat(handIcon, "alpha", 0f);
        handHide.setDuration(100);
        handHide.setStartDelay(250);

        // 1. Set flying icon starting props
        final ObjectAnimator flyCoin = createFloatingLabel((TextView)rootView.findViewById(R.id.value01), "coin", 15);
        final ObjectAnimator flyCoinIcon = createCounterFly((ImageView)rootView.findViewById(R.id.coin01), "coin", 15);
        AnimatorSet coinUp = new AnimatorSet();
        coinUp.playTogether(handHide, flyCoin, flyCoinIcon);
        AnimatorSet coinPlay = new AnimatorSet();
        coinPlay.playSequentially(coinUp, resetHand);
        final AnimatorSet  finalPlay = coinPlay;
        finalPlay.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Loops back to the tap; prepareCoinTap zeroes the counter so each round displays
                // 0 to 15.
                if(!cancelRequested) {
                    prepareCoinTap(handStart);
                    playCUp.start();
                    activeAnimatorSet = playCUp;
                } else {
                    finalPlay.removeListener(this);
                    cancelRequested = false;
                    cancelAnimator(flyCoin);
                    cancelAndRelease(flyCoinIcon);
                    handIcon.setVisibility(View.GONE);
                }
            }
        });

        // 2. Play icon fade out while text cycles
        playCUp.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cancelBounce();
                // Restores 15 each round, because prepareCoinTap zeroed it and the coin fly was
                // built only once; the landing then counts 0 to 15.
                coinAmount = 15;
                if(!cancelRequested) {
                    playSound("sound_collect_coinz");
                    finalPlay.start();
                    activeAnimatorSet = finalPlay;
                } else {
                    playCUp.removeListener(this);
                    cancelRequested = false;
                    cancelAnimator(flyCoin);
                    cancelAndRelease(flyCoinIcon);
                    handIcon.setVisibility(View.GONE);
                }
            }
        });

        // call animation
        playCUp.start();
        activeAnimatorSet = playCUp;
    }
    /**
     * Hand tap on a point: the hand fades in over 100 ms after 1100 ms, then after 320 ms moves
     * linearly (null interpolator) over 150 ms to the point plus the tap end offsets while
     * shrinking to scale 1. Total about 1670 ms.
     */
    private AnimatorSet createHandTapAnimation(final int locationToCursor[]) {
        // Create Hand Tap Animation
        ObjectAnimator handFadeIn = ObjectAnimator.ofFloat(handIcon, "alpha", 1f);
        handFadeIn.setDuration(100);
        handFadeIn.setStartDelay(1100);

        PropertyValuesHolder posX = PropertyValuesHolder.ofFloat("x",locationToCursor[0]+resources.getDimension(R.dimen.hand_tap_endX));
        PropertyValuesHolder posY = PropertyValuesHolder.ofFloat("y",locationToCursor[1]+resources.getDimension(R.dimen.hand_tap_endY));
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f);
        ObjectAnimator moveTap = ObjectAnimator.ofPropertyValuesHolder(handIcon, posX, posY, scaleX, scaleY);
        moveTap.setDuration(150);
        moveTap.setStartDelay(320);
        moveTap.setInterpolator(null);

        AnimatorSet handTap = new AnimatorSet();
        handTap.playSequentially(handFadeIn, moveTap);
        return handTap;
    }

    private void cancelBounce() {
        // Does nothing when no bounce is live. Otherwise it stops the bounce, empties the bubble
        // and removes the reposting runnable so the loop stops.
        if(desireAnimator != null) {
            desireAnimator.end();
            ((ImageView)rootView.findViewById(R.id.desire01)).setImageDrawable(null);
            desireAnimator = null;
            if(bounceHandler != null) {
                bounceHandler.removeCallbacks(bounceRunnable);
            }
        }
    }

    /**
     * Builds a floating "+value" label that rises from its place and fades out on landing. The
     * target translation is the negated collected-position dimensions; the desire kind flips the
     * horizontal sign back. Any kind other than these two keeps its colour and moves like a coin.
     */
    private ObjectAnimator createFloatingLabel(TextView label, String kind, int value) {
        label.setAlpha(0.0f);
        final float startX = label.getTranslationX();
        final float startY = label.getTranslationY();
        float figureMoveX;
        float figureMoveY;
        int endX = resources.getDimensionPixelSize(R.dimen.value_collected_posX);
        int endY = resources.getDimensionPixelSize(R.dimen.value_collected_posY);
        figureMoveX = endX*-1;
        figureMoveY = endY*-1;
        String textWithPrefix = "+" + value;
        new SpannedTextView(label, smallOutline).setSpannedText(textWithPrefix);
        switch(kind) {
            case "desire":
                label.setTextColor(resources.getColor(R.color.comfortBlue));
                // Example: with dimensions 40 and 60, a coin label moves to (-40, -60) and a
                // desire label to (40, -60).
                figureMoveX *= -1;
                break;
            case "coin":
                label.setTextColor(resources.getColor(R.color.coinGold));
                break;
        }
        PropertyValuesHolder posX = PropertyValuesHolder.ofFloat("translationX", figureMoveX);
        PropertyValuesHolder posY = PropertyValuesHolder.ofFloat("translationY", figureMoveY);
        ObjectAnimator fly = ObjectAnimator.ofPropertyValuesHolder(label, posX, posY);
        fly.setStartDelay(10);
        fly.setDuration(1000);
        fly.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                label.setAlpha(0.0f);
                label.setTranslationX(startX);
                label.setTranslationY(startY);
                label.invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                label.setAlpha(1.0f);
                label.invalidate();
            }
        });
        return fly;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param skip Whether to show the skip button.
     * @return A new instance of fragment Help.
     */
    public static HelpFragment newInstance(boolean skip) {
        // The skip flag is stored under "param1", the same key onCreate reads.
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putBoolean("param1", skip);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both callers pass 0. Nothing is sent once the fragment is detached.
     */
    public void notifyHelpStep(int choice) {
        if (stepListener != null) {
            stepListener.onHelpStep(choice);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showSkip = getArguments().getBoolean("param1");
        }
    }

    /**
     * The feed and coin loops restart themselves and the bubble's bounce reposts itself, so both
     * are ended with the view.
     */
    @Override
    public void onDestroyView() {
        // Ending the active chain set runs its listeners with cancelRequested set, so the chain is
        // torn down while the views still exist.
        cancelAnimation();
        cancelBounce();
        super.onDestroyView();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a view there is nothing to set up. Otherwise setup waits for the first layout
        // pass so that every position it reads is real.
        if(rootView == null) {
            return;
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Order matters: the counters, item counts and dialog home position must exist
                // before showWelcomeStep uses them, and the hand must be added before any demo
                // moves it.
                setupCounterLabels();
                setItemCounts();
                captureDialogPosition();
                createHandIcon();
                showWelcomeStep();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        initSoundPlayer();
    }

    /**
     * Adds the hand icon to the root, hidden, with a generated id; moveHandTo later brings it in
     * front and shows it.
     */
    private void createHandIcon() {
        if (handIcon == null) {
            handIcon = new ImageView(getContext());
        }
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        handIcon.setLayoutParams(params);
        handIcon.setAdjustViewBounds(true);
        handIcon.setImageResource(R.drawable.hand_icon);
        handIcon.setVisibility(View.GONE);
        int id = ViewCompat.generateViewId();
        handIcon.setId(id);
        rootView.addView(handIcon);
    }

    /**
     * Inflates the layout, caches resources, builds the shared outline spans, outlines the static
     * texts and finds the dialog views. Nothing here depends on layout positions, which
     * onActivityCreated handles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        resources = getResources();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_help, container, false);

        // create reused outlines for text
        largeOutline = new OutlineSpan(Color.BLACK, resources.getDimensionPixelSize(R.dimen.outline_large_width));
        smallOutline = new OutlineSpan(Color.BLACK, resources.getDimensionPixelSize(R.dimen.outline_medium_width));

        // outline the menu section button text
        Button menuButton = (Button) rootView.findViewById(R.id.menu_section_button);
        SpannableString text = new SpannableString(menuButton.getText());
        text.setSpan(largeOutline, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuButton.setText(text);

        TextView acquireButton = (TextView) rootView.findViewById(R.id.acquire_text_label);
        text = new SpannableString(acquireButton.getText());
        text.setSpan(largeOutline, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        acquireButton.setText(text);

        helpDialog = rootView.findViewById(R.id.help_dialog);
        helpDialogInfo = (TextView) rootView.findViewById(R.id.help_dialog_info);
        backButton = (Button) rootView.findViewById(R.id.back_button);
        text = new SpannableString(backButton.getText());
        text.setSpan(smallOutline, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        backButton.setText(text);
        nextButton = (Button) rootView.findViewById(R.id.next_button);
        text = new SpannableString(nextButton.getText());
        text.setSpan(smallOutline, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nextButton.setText(text);
        pointerUp = (ImageView) rootView.findViewById(R.id.help_dialog_pointer_up);
        pointerDown = (ImageView) rootView.findViewById(R.id.help_dialog_pointer_down);

        // show the skip button when requested
        if (showSkip) {
            Button skip = (Button) rootView.findViewById(R.id.skip_button);
            text = new SpannableString(skip.getText());
            text.setSpan(smallOutline, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            skip.setText(text);
            skip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playSound("sound_default");
                    // Waits 265 ms after the click sound starts, then ends any running demo and
                    // reports choice 0.
                    CountDownTimer animationTimer =  new CountDownTimer(265, 265) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            cancelAnimation();
                            notifyHelpStep(0);
                        }
                    };
                    // start transition timer
                    animationTimer.start();
                }
            });
            skip.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnHelpStepListener; attaching to any other context throws a
        // RuntimeException.
        if (context instanceof OnHelpStepListener) {
            stepListener = (OnHelpStepListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHelpFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stepListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnHelpStepListener {
        /**
         * Called with the step choice; every exit in this fragment passes 0.
         */
        void onHelpStep(int choice);
    }
}
