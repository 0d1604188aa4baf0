/*
 * Runs a one-hour wait and then picks a random animal weighted by rarity, records it as newly
 * owned or levels it up, and shows a result panel, sometimes followed by a rating request dialog.
 * On start, scheduleCountdown either resumes the countdown from the saved start time or picks at
 * once if the hour has passed. startCountdown's timer then calls pickAcquiredCharacter and
 * showAcquiredCharacter. Tapping the countdown can skip the wait through a rewarded ad: the
 * countdown is cancelled, onRewardEarned picks the animal, and onAdClosed shows it or restarts the
 * countdown. Numbered step events go to the attached context through sendEvent.
 */
package com.bravato.pillowfarm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AcquireCharacterFragment extends RewardedAdBaseFragment {

    /**
     * Implemented by the context this fragment attaches to; onAttach rejects any other context.
     */
    public interface AcquireCharInteractionListener {
        void onStepChanged(int step);
    }

    private AcquireCharInteractionListener listener;

    /**
     * When false, water animals are left out of the pick, as long as some other animal remains.
     */
    private Boolean pondBought = false;
    /**
     * -1 means no countdown is running, so the next scheduleCountdown waits a full hour. Any other
     * value is the wall-clock start in milliseconds, and the remaining time is measured from it.
     */
    private long savedStartTime = -1;
    /**
     * When false, a tap on the countdown first shows the watch-ad dialog instead of going straight
     * to the ad.
     */
    private Boolean adPermission = false;
    /**
     * Set once a result panel has been shown, so a later onStart does not start another countdown.
     */
    private Boolean acquiredDisplayed = false;
    /**
     * Holds the pick between onRewardEarned and onAdClosed; it is cleared after display and in
     * onDestroy.
     */
    private AcquireResult acquireResult;
    /**
     * 1 or 2 means a rating request is still pending, 0 means never ask. The Later button moves it
     * from 1 to 2 to 0.
     */
    int ratingState;
    /**
     * Set when an ad reward is earned; onAdClosed then shows the stored pick instead of restarting
     * the countdown.
     */
    private Boolean initialized = false;

    private ViewGroup countdownView;
    private boolean showRatingRequest = false;
    /**
     * The single running countdown; startCountdown cancels any earlier one before replacing it.
     */
    private CountDownTimer countdownTimer;

    /**
     * Pairs the picked animal with whether it was unowned before the pick. The animal is null when
     * the candidate list is empty or every weight is zero.
     */
    private class AcquireResult {
        private Animal entity;
        private boolean newFlag = false;

        public AcquireResult(Animal animal, boolean isNew) {
            entity = animal;
            newFlag = isNew;
        }

        public Animal getEntity() {
            return entity;
        }
        public boolean isNew() {
            return newFlag;
        }
    }
    
    /**
     * Narrows the animals unlocked at the current desire through up to three filters, then draws
     * one by rarity weight and updates ownership and the gatherer level. Each filter is applied
     * only if it drops something and still leaves at least one candidate.
     */
    private AcquireResult pickAcquiredCharacter() {

        // Resetting here means the next countdown after any pick starts a fresh hour.
        savedStartTime = -1;
        this.sendEvent(14);

        GathererViewModel gathererViewModel = new ViewModelProvider(getActivity()).get(GathererViewModel.class);
        // Iff we have no data for desire, assume it's 0
        LiveData<ScoreEntry> desireData = new ViewModelProvider(getActivity()).get(CurrencyViewModel.class).getCurrency("desire");
        int desire = (desireData != null && desireData.getValue() != null)? desireData.getValue().count : 0;

        List<Animal> animalList = gathererViewModel.getItemsAtLevel(desire);
        List<Animal> animalFiltered = new ArrayList<>();

        // If the Pond is not purchased, filter out water animals.
        if (!pondBought) {
            for(Animal animal : animalList){
                if(!animal.type.equals("water")) {
                    animalFiltered.add(animal);
                }
            }
            // Both checks are needed: an all-water list stays as it is, and an unchanged list is
            // not copied.
            if (!animalFiltered.isEmpty() && animalFiltered.size() != animalList.size()) {
                animalList = new ArrayList<>(animalFiltered);
            }
            animalFiltered.clear();
        }

        int charLevel = gathererViewModel.getLevel();
        // Once the level reaches 4, the pick is usually restricted to animals not owned yet
        if(charLevel >= 4 && RandomUtil.randomBelow(10) > 1) {
            for (Animal animal : animalList) {
                if (animal.acquired == 0) {
                    animalFiltered.add(animal);
                }
            }
            // The gatherer level drops to 0 only when the unowned-only list was actually used,
            // both locally and in the view model.
            if (!animalFiltered.isEmpty() && animalFiltered.size() != animalList.size()) {
                animalList = new ArrayList<>(animalFiltered);
                charLevel = 0;
                gathererViewModel.setLevel(0);
            }
            animalFiltered.clear();
        }

        // Never include animals at level 12
        for (Animal animal : animalList) {
            if (animal.level != 12) {
                animalFiltered.add(animal);
            }
        }
        // Level 12 is dropped only if something else remains. A list made only of level-12 animals
        // is kept as is, so level 12 can still be picked in that case.
        if (!animalFiltered.isEmpty() && animalFiltered.size() != animalList.size()) {
            animalList = new ArrayList<>(animalFiltered);
        }
        animalFiltered.clear();

        float totalProbability = 0;
        for(Animal animal : animalList){
            totalProbability += animal.rarityWeight;
        }

        // Picker algorithm: Generate a random value that sits within [0, totalProbability]
        // Starting from the first item in the list, add the entity's probability to the accumulator
        // keep going until the accumulator is larger than the generated value.
        float rand = (float) (Math.random() * totalProbability);
        float dist = 0;
        Animal acquired = null;
        // Example: weights 5, 3 and 2 give a total of 10. A rand of 6.5 passes the first animal
        // (dist 5), and the second brings dist to 8, which is above 6.5, so the second animal is
        // picked. Since Math.random is below 1, rand stays below the total, so a non-empty list
        // with positive weights always yields an animal.
        for (Animal animal : animalList) {
            dist += animal.rarityWeight;
            if (dist > rand) {
                acquired = animal;
                break;
            }
        }
        boolean isNewCharacter = false;
        // If the user acquired a new character, set the flag
        if (acquired != null) {
            // If the item is new, add it, if the item is not new, add a count, if the item is at level 12, skip the counter
            if (acquired.acquired == 0) {
                gathererViewModel.setOwned(acquired.name, 1);
                isNewCharacter = true;
                // A new character resets the level
                charLevel = 0;
                // The user has acquired an animal of habitat land, notify the listener
                if(acquired.type.equals("land")) {
                    sendEvent(13);
                }
                updateRatingRequest(desire);
            } else {
                // +1 level per duplicate
                charLevel++;
                // An animal already at level 12 gets no further level, but the gatherer level
                // still counts the duplicate.
                if(acquired.level != 12) {
                    gathererViewModel.addLevel(acquired.name, 1);
                }
            }
            // In any case, have charLevel set
            gathererViewModel.setLevel(charLevel);
        }

        // The animal is held strongly, so it is still there when showAcquiredCharacter reads it
        // back after the ad closes.
        return new AcquireResult(acquired, isNewCharacter);
    }

    // Rating states: 1 asks after the red panda, 2 after the koi, 0 never again
    private void updateRatingRequest(int desire) {
        // Reached only when the pick is a new animal. The flag is set when the named animal's
        // comfort requirement is within the current desire. Any state other than 0, 1 or 2 leaves
        // the flag unchanged.
        switch(ratingState) {
            case 1:
                if(meetsRequirement("redpanda", desire)) {
                    showRatingRequest = true;
                }
                break;
            case 2:
                if(meetsRequirement("koi", desire)) {
                    showRatingRequest = true;
                }
                break;
            case 0:
                showRatingRequest = false;
                break;
        }
    }

    public AcquireCharacterFragment() {
        // Required empty public constructor
    }

    /**
     * The argument keys must match those written by newInstance. Without arguments, every field
     * keeps its default, including savedStartTime at -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            savedStartTime = getArguments().getLong("saved start time");
            adPermission = getArguments().getBoolean("ad permission");
            pondBought = getArguments().getBoolean("pond bought");
            ratingState = getArguments().getInt("rating request");
        }
    }

    /**
     * Events are dropped while no listener is attached. This fragment sends 11 when a countdown
     * starts, 12 when it ends, 14 on each pick, 13 for a new land animal, 16 and 17 around the ad,
     * 18 when an ad ends without a reward, 4 on a rating answer and 15 when the flow is done.
     */
    public void sendEvent(int eventId) {
        if(listener != null) {
            listener.onStepChanged(eventId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sound playback is prepared here; the click handlers set up in onCreateView call
        // playSound.
        initSoundPlayer();
    }


    /**
     * A startTime of -1 makes the first countdown a full hour; any other value resumes from that
     * moment.
     */
    public static AcquireCharacterFragment newInstance(Long startTime, Boolean isWatchAdEnabled, Boolean isPondBought, int ratingRequestState) {
        AcquireCharacterFragment fragment = new AcquireCharacterFragment();
        Bundle args = new Bundle();
        args.putLong("saved start time", startTime);
        args.putBoolean("ad permission", isWatchAdEnabled);
        args.putBoolean("pond bought", isPondBought);
        args.putInt("rating request", ratingRequestState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_acquire_character, container, false);

        countdownView = root.findViewById(R.id.acquire_char_countdown);
        setupLoadingDialog(root);
        // Each tap re-registers the OK and Cancel listeners, which replaces the earlier ones.
        countdownView.setOnClickListener(v -> {
            playSound("sound_default");
            if(!adPermission) {
                // Bring out the ad permission dialog
                final ViewGroup intro = root.findViewById(R.id.acquire_char_intro);
                TextView text;
                text = root.findViewById(R.id.acquire_char_watch_ad_text);
                SpannableString textSpannable = new SpannableString(text.getText());
                textSpannable.setSpan(outlineSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setText(textSpannable);

                intro.setVisibility(View.VISIBLE);

                root.findViewById(R.id.acquire_char_ok_button).setOnClickListener(v1 -> {
                    playSound("sound_default");
                    // Watch ad if clicked 'okay'
                    new CountDownTimer(265L, 265L) {

                        public void onTick(long millisUntilFinished) { }

                        public void onFinish() {
                            sendEvent(16);
                            intro.setVisibility(View.GONE);
                            // Cancelling the countdown before the ad stops its onFinish from
                            // picking a second animal while the ad is up.
                            hideCountdown();

                            sendEvent(17);
                            showRewardedAd();
                        }
                    }.start();

                });

                root.findViewById(R.id.acquire_char_cancel_button).setOnClickListener(v1 -> {
                    playSound("sound_default");
                    // Cancel closes the ad permission dialog without watching the ad
                    intro.setVisibility(View.GONE);
                });
            }
            else {
                new CountDownTimer(265L, 265L) {

                    public void onTick(long millisUntilFinished) { }

                    public void onFinish() {
                        hideCountdown();
                        sendEvent(17);
                        showRewardedAd();
                    }
                }.start();
            }
        });

        // Closes the 'is new character acquired' panel on click of end
        TextView endButton = root.findViewById(R.id.acquire_char_end_button);
        SpannableString textSpannable = new SpannableString(endButton.getText());
        textSpannable.setSpan(outlineSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        endButton.setText(textSpannable);
        // After the 265 ms delay, either the rating request replaces the result panel or step 15
        // ends the flow.
        endButton.setOnClickListener(v1 -> {
            playSound("sound_default");
            new CountDownTimer(265L, 265L) {

                public void onTick(long millisUntilFinished) { }

                public void onFinish() {
                    // If a rating request should be shown, show that dialog
                    if(showRatingRequest) {
                        View acquiredDialog = getView().findViewById(R.id.acquire_char_end);
                        if (acquiredDialog == null) {
                            throw new NullPointerException("acquiredDialog");
                        }
                        acquiredDialog.setVisibility(View.GONE);
                        showRatingRequestDialog();
                    }
                    else {
                        sendEvent(15);
                    }
                }
            }.start();
        });
        return root;
    }

    /**
     * Places the countdown beside the activity's acquire button and ticks once per second until
     * durationMs runs out, then picks and shows an animal. If that button is missing, it returns
     * early and starts no timer.
     */
    private void startCountdown(long durationMs) {
        TextView countdownText = getView().findViewById(R.id.acquire_char_countdown_text);
        OutlineSpan mainOutlineSpan = new OutlineSpan(Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        final SpannedTextView countdownTextSpanned = new SpannedTextView(countdownText, mainOutlineSpan);
        final WeakReference<ViewGroup> animalButton = new WeakReference<>(getActivity().findViewById(R.id.acquire_char_button));
        ViewGroup ab = animalButton.get();
        if(ab == null) {
            return;
        }
        float animalButtonX = ab.getX() + ab.getWidth() + (float)(getResources().getDimensionPixelSize(R.dimen.acquire_countdown_offsetX));
        float animalButtonY = ab.getY() + (float)(getResources().getDimensionPixelSize(R.dimen.acquire_countdown_offsetY));
        // The view stays invisible while it is moved and becomes visible only once the timer has
        // started.
        countdownView.setVisibility(View.INVISIBLE);
        countdownView.setX(animalButtonX);
        countdownView.setY(animalButtonY);

        // show the countdown timer here
        if(savedStartTime == -1) {
            // Time has been reset
            savedStartTime = System.currentTimeMillis();
        }

        // A countdown already running (onStart while the connection dialog was up) is replaced,
        // so only one timer picks a character.
        if(countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new CountDownTimer(durationMs, 1000) {
            String text;

            public void onTick(long millisUntilFinished) {
                // Example: 2,705,000 ms left gives 2705000 / 60000 = 45 minutes and 2705 % 60 = 5
                // seconds, shown as 45, the min string, 05, then the sec string. Only the seconds
                // are zero-padded.
                text = millisUntilFinished / 60000 + getString(R.string.min) + String.format(Locale.getDefault(), "%02d", millisUntilFinished / 1000 % 60) + getString(R.string.sec);
                countdownTextSpanned.setSpannedText(text);
            }

            public void onFinish() {
                sendEvent(12);
                countdownTextSpanned.setSpannedText("");
                countdownView.setVisibility(View.GONE);
                // Pick and show the acquired character
                acquireResult = pickAcquiredCharacter();
                showAcquiredCharacter(acquireResult);
            }
        }.start();
        countdownView.setVisibility(View.VISIBLE);
        sendEvent(11);
    }

    /**
     * Requires a string resource and a drawable resource named exactly as the animal's name,
     * because both are looked up by that name through getIdentifier.
     */
    private void showAcquiredCharacter(AcquireResult acquired) {

        Animal character = acquired.getEntity();
        boolean isNewCharacter = acquired.isNew();

        Resources resources = getActivity().getResources();
        String pkgName = getActivity().getApplicationContext().getPackageName();

        TextView nameText = getView().findViewById(R.id.acquire_char_name_text);
        nameText.setText(resources.getIdentifier(character.name, "string", pkgName));

        SpannableString nameTextSpannable = new SpannableString(nameText.getText());
        nameTextSpannable.setSpan(outlineSpan, 0, nameTextSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameText.setText(nameTextSpannable);

        ImageView charImage = getView().findViewById(R.id.acquire_char_image);
        charImage.setImageResource(resources.getIdentifier(character.name, "drawable", pkgName));
        TextView title = getView().findViewById(R.id.acquire_char_end_title);

        // A new animal gets the new-animal texts and the acquired_bg background; a duplicate gets
        // the plain texts and the reward panel background.
        String titleText = isNewCharacter ? getString(R.string.acquired_char_byline_new) : getString(R.string.acquired_char_byline);
        SpannableString titleSpannable = new SpannableString(titleText);
        titleSpannable.setSpan(outlineSpan, 0, titleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(titleSpannable);

        TextView titleByLine = getView().findViewById(R.id.acquire_char_end_subbyline);
        String titleBylineText = isNewCharacter ? getString(R.string.acquired_char_subbyline_new) : getString(R.string.acquired_char_subbyline);
        SpannableString titleBylineSpannable = new SpannableString(titleBylineText);
        titleBylineSpannable.setSpan(outlineSpan, 0, titleBylineSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleByLine.setText(titleBylineSpannable);

        ViewGroup acquiredDialog = getView().findViewById(R.id.acquire_char_end);
        if(isNewCharacter) {
            acquiredDialog.setBackgroundResource(R.drawable.acquired_bg);
        }
        else {
            acquiredDialog.setBackgroundResource(R.drawable.reward_item_panel);
        }

        // The panel starts at 68% scale and fully transparent, then grows with an overshoot over
        // 400 ms after a 600 ms delay.
        acquiredDialog.setScaleX(0.68f);
        acquiredDialog.setScaleY(0.68f);
        acquiredDialog.setAlpha(0f);
        acquiredDialog.setVisibility(View.VISIBLE);

        acquiredDialog
            .animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(400L)
            .setInterpolator(new OvershootInterpolator())
            .setStartDelay(600L)
            .start();

        playSound("sound_new_pillow");
        // From here on onStart will not reschedule, and the stored pick is released.
        acquiredDisplayed = true;
        acquireResult = null;
    }


    /**
     * Returns false when no data is loaded for the name. Otherwise it compares desire with the
     * animal's comfort requirement; for example, a requirement of 20 is met by a desire of 25.
     */
    private boolean meetsRequirement(String name, int desire) {
        LiveData<Animal> animalData = new ViewModelProvider(getActivity()).get(GathererViewModel.class).getItem(name);
        return animalData != null && animalData.getValue() != null && desire >= animalData.getValue().comfortRequired;
    }

    private void showRatingRequestDialog() {
        // Cleared first so the dialog is shown only once for each trigger in updateRatingRequest.
        showRatingRequest = false;

        ViewGroup fragmentView = (ViewGroup) getView();
        if(fragmentView == null) {
            throw new NullPointerException("fragmentLayout");
        }

        LayoutInflater inflater = getLayoutInflater();
        // The dialog layout is inflated into the fragment's root view and then looked up by id, so
        // it is raised above the result panel.
        fragmentView.addView(inflater.inflate(R.layout.rating_request_dialog, fragmentView, false));
        View dialog = fragmentView.findViewById(R.id.rating_request_dialog);
        dialog.setVisibility(View.INVISIBLE);
        dialog.bringToFront();

        TextView text1 = fragmentView.findViewById(R.id.rating_req_text1);
        TextView text2 = fragmentView.findViewById(R.id.rating_req_text2);

        SpannableString spannable1 = new SpannableString(text1.getText());
        spannable1.setSpan(outlineSpan, 0, spannable1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text1.setText(spannable1);
        SpannableString spannable2 = new SpannableString(text2.getText());
        spannable2.setSpan(outlineSpan, 0, spannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(spannable2);

        Button noBtn = fragmentView.findViewById(R.id.rating_req_no_button);
        Button laterBtn = fragmentView.findViewById(R.id.rating_req_later_button);
        Button nowBtn = fragmentView.findViewById(R.id.rating_req_now_button);

        // No
        noBtn.setOnClickListener(v -> {
            // Declining turns off every future rating request.
            ratingState = 0;
            sendEvent(4);
            dismissDialog(dialog);
        });
        // Later
        laterBtn.setOnClickListener(v -> {
            // Later postpones the request once, from after the red panda to after the koi. A
            // second Later turns it off.
            if(ratingState == 1) {
                ratingState = 2;
            }
            else if(ratingState == 2) {
                ratingState = 0;
            }
            sendEvent(4);
            dismissDialog(dialog);
        });

        // Now
        nowBtn.setOnClickListener(v -> {
            // Rate now also turns off future requests. The dialog stays open, showing the thanks
            // text, until its close button runs dismissDialog.
            ratingState = 0;
            sendEvent(4);

            // send to playstore
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.app_playstore_link)));
            intent.setPackage("com.android.vending");
            // If the Play Store app can't open the link, let any app open it
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                intent.setPackage(null);
                startActivity(intent);
            }
            TextView thanksText = fragmentView.findViewById(R.id.rating_req_thanks);

            SpannableString textSpannable = new SpannableString(thanksText.getText());
            textSpannable.setSpan(outlineSpan, 0, textSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            thanksText.setText(textSpannable);
            Button closeBtn = fragmentView.findViewById(R.id.rating_req_close_button);
            closeBtn.setOnClickListener(view -> dismissDialog(dialog));

            text2.setVisibility(View.GONE);
            noBtn.setVisibility(View.GONE);
            laterBtn.setVisibility(View.GONE);
            nowBtn.setVisibility(View.GONE);

            thanksText.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
        });

        dialog.setScaleX(0.68f);
        dialog.setScaleY(0.68f);
        dialog.setAlpha(0f);
        dialog.setVisibility(View.VISIBLE);

        dialog.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400L)
                .setInterpolator(new OvershootInterpolator())
                .setStartDelay(400L)
                .start();

        playSound("sound_default");
    }

    /**
     * Every rating answer ends here, so step 15 is sent 265 ms after the dialog is closed, the
     * same as the end button when no rating is due.
     */
    private void dismissDialog(View dialog) {
        playSound("sound_default");

        new CountDownTimer(265L, 265L) {
            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                dialog.setVisibility(View.INVISIBLE);
                sendEvent(15);
            }
        }.start();

    }

    private void hideCountdown() {
        // Does nothing before a countdown has been created.
        if (countdownView != null && countdownTimer != null) {
            countdownView.setVisibility(View.GONE);
            countdownTimer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping cancels the timer but keeps savedStartTime, so onStart resumes with the time
        // that is left instead of a fresh hour.
        if(countdownTimer != null)
            countdownTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        acquireResult = null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement the listener stops the attach with a
        // RuntimeException.
        if (context instanceof AcquireCharInteractionListener) {
            listener = (AcquireCharInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentAcquireCharInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, sendEvent becomes a no-op.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // No countdown is needed once an ad reward has been earned or a result has already been
        // shown.
        if (!initialized && !acquiredDisplayed) {
            scheduleCountdown();
        }
    }

    @Override
    protected void onRewardEarned() {
        // The animal is picked as soon as the reward arrives, but it is shown only after the ad
        // closes, in onAdClosed.
        initialized = true;
        acquireResult = pickAcquiredCharacter();
    }

    @Override
    protected void setAdAvailable(Boolean available) {
        // The countdown accepts taps only while a rewarded ad is available.
        countdownView.setEnabled(available);
    }

    @Override
    protected void onAdClosed() {
        if(initialized) {
            showAcquiredCharacter(acquireResult);
        }
        else {
            // Without a reward, the countdown that hideCountdown cancelled is restarted.
            // savedStartTime was not reset, so only the remaining time is counted.
            sendEvent(18);
            scheduleCountdown();
        }
    }

    @Override
    protected void onAdDismissed() {
        // Takes the same restart path as an ad closed without a reward.
        sendEvent(18);
        scheduleCountdown();
    }

    // Waits one hour from the saved start time before picking a character
    private void scheduleCountdown() {
        if(savedStartTime == -1) {
            startCountdown(3600000L);
        }
        else {
            // Example: a start 40 minutes ago gives totalWaited = 2,400,000 ms, so 1,200,000 ms
            // are left. The check is strict, so exactly one hour starts a zero-length countdown
            // instead of picking directly.
            long totalWaited = (System.currentTimeMillis() - savedStartTime);
            if (3600000L < totalWaited ) {
                // display acquired character
                acquireResult = pickAcquiredCharacter();
                showAcquiredCharacter(acquireResult);
            }
            else {
                startCountdown(3600000L - totalWaited);
            }
        }
    }

    /**
     * Reports the state after any Later, No or Now answer, in the same form newInstance takes.
     */
    public int getRatingState() { return ratingState; }

    /**
     * Returns -1 after a pick, or the start of the countdown in progress.
     */
    public long getSavedStartTime() { return savedStartTime; }
}
