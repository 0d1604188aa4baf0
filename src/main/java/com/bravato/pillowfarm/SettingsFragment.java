/*
 * Shows the music and sound toggles, draws an outline around the title and label texts, and closes
 * by notifying the host activity. Each toggle click plays a click sound, flips the local flag,
 * stores it in the activity-scoped SettingsViewModel and redraws the button. onActivityCreated
 * reads the stored flags back into the buttons, so onCreateView must have set the button fields
 * before that. The close button waits briefly and then sends "settings close" to the listener
 * attached in onAttach.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bravato.pillowfarm.text.OutlineSpan;

/**
 * A fragment for the music and sound settings.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends CounterFragment {

    /**
     * Both flags start true and are replaced from the view model in onActivityCreated when it
     * holds a value.
     */
    private boolean musicOn = true;
    private boolean soundOn = true;

    private AppCompatButton musicButton;
    private AppCompatButton soundsButton;

    private SettingsViewModel settingsViewModel;

    private OnSettingsFragmentInteractionListener listener;

    /**
     * Construct this class with any arguments needed to configure it.
     *
     * @return An instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(int param1) {
        // param1 goes into the arguments bundle, which the framework keeps when it recreates the
        // fragment, unlike a constructor argument.
        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putInt("param1", param1);
        fragment.setArguments(args);

        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View returnView = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView tV1 = (TextView) returnView.findViewById(R.id.settings_title);
        CharSequence title = tV1.getText();
        // One span instance is set on all four texts. Each text gets its own SpannableString copy
        // of its layout text, spanned over its whole length.
        OutlineSpan span1 =
                new OutlineSpan(Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        SpannableString spanTitle = new SpannableString(title);
        spanTitle.setSpan(span1, 0, spanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tV1.setText(spanTitle);

        AppCompatTextView actV2 = (AppCompatTextView) returnView.findViewById(R.id.settings_music_label);
        title = actV2.getText();
        spanTitle = new SpannableString(title);
        spanTitle.setSpan(span1, 0, spanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actV2.setText(spanTitle);

        AppCompatTextView actV3 = (AppCompatTextView) returnView.findViewById(R.id.settings_sounds_label);
        title = actV3.getText();
        spanTitle = new SpannableString(title);
        spanTitle.setSpan(span1, 0, spanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actV3.setText(spanTitle);

        TextView tV5 = (TextView) returnView.findViewById(R.id.credits_title);
        title = tV5.getText();
        spanTitle = new SpannableString(title);
        spanTitle.setSpan(span1, 0, spanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tV5.setText(spanTitle);

        musicButton = (AppCompatButton) returnView.findViewById(R.id.settings_music_button);
        soundsButton = (AppCompatButton) returnView.findViewById(R.id.settings_sounds_button);

        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound("sound_default");
                toggleSetting(1);
            }
        });

        soundsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                playSound("sound_default");
                toggleSetting(2);
            }
        });

        View closeButton = returnView.findViewById(R.id.settings_close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                playSound("sound_default");

                // With the interval equal to the duration, only onFinish matters. It fires about
                // 265 ms after the click, so the notification follows the start of the click sound
                // instead of coming at the same moment.
                long delay = 265;

                CountDownTimer watchTimer = new CountDownTimer(delay, delay) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Not used...
                    }

                    @Override
                    public void onFinish() {
                        // Runs on the main thread that created the timer. If the fragment has been
                        // detached by then, the listener is null and the message is dropped.
                        notifyInteraction("settings close");
                    }
                };

                watchTimer.start();
            }
        });

        return returnView;
    }

    /**
     * Call this to notify the parent fragment of the action taken.
     *
     * @param message
     */
    public void notifyInteraction(String message) {
        if (listener != null) {
            listener.onSettingsInteraction(message);
        }
    }

    private void updateButton(boolean state, Button button) {
        CharSequence faceText;
        int backgroundId;

        // False shows the off text on no_button_bg, and true shows the on text on green_button_bg.
        if (!state) {
            faceText = getString(R.string.off);
            backgroundId = R.drawable.no_button_bg;
        } else {
            faceText = getString(R.string.on);
            backgroundId = R.drawable.green_button_bg;
        }

        // Modify the button display.
        button.setText(faceText);
        button.setBackgroundResource(backgroundId);
    }

    private void toggleSetting(int buttonID) {
        boolean enabled = false;
        AppCompatButton matchingButton = musicButton;

        // ID 2 toggles sound, and every other ID, including 1, toggles music, which is why
        // matchingButton starts as musicButton.
        switch (buttonID) {
            case 2:
                soundOn = !soundOn;
                enabled = soundOn;
                matchingButton = soundsButton;
                // The new value goes only into the view model's observable value; nothing here
                // writes it to SharedPreferences.
                settingsViewModel.setSoundEnabled(enabled);
                break;

            default:
                musicOn = !musicOn;
                enabled = musicOn;
                settingsViewModel.setMusicEnabled(enabled);
                break;
        }

        updateButton(enabled, matchingButton);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host has to implement the listener, and any other host throws here when the fragment
        // is attached.
        if (!(context instanceof OnSettingsFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsFragmentInteractionListener");
        }

        listener = (OnSettingsFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach, so notifyInteraction does nothing afterwards.
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoping to the activity gives the same view model instance that other users in this
        // activity share, so values loaded there with loadPreferences show up here.
        settingsViewModel = new ViewModelProvider(getActivity()).get(SettingsViewModel.class);

        LiveData<Boolean> flagSoundsPref = settingsViewModel.getSoundEnabled();

        // A flag is applied only if it has a value. With no stored value the local default true
        // stays and the button is left as the layout drew it.
        if (flagSoundsPref != null) {
            if (flagSoundsPref.getValue() != null) {
                soundOn = flagSoundsPref.getValue();
                updateButton(soundOn, soundsButton);
            }
        }

        LiveData<Boolean> flagMusicPref = settingsViewModel.getMusicEnabled();

        if (flagMusicPref != null) {
            if (flagMusicPref.getValue() != null) {
                musicOn = flagMusicPref.getValue();
                updateButton(musicOn, musicButton);
            }
        }

        initSoundPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getInt("param1");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSettingsFragmentInteractionListener {
        void onSettingsInteraction(String message);
    }

}
