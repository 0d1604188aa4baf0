/*
 * Main menu screen that outlines its title and button labels in black and turns each button press
 * into an action string for the host activity. A press plays the click sound and, after a short
 * wait, passes the action to the OnMenuInteractionListener that the host must implement. The
 * listener is set in onAttach and cleared in onDetach, and each delayed callback checks it again
 * before use. Sound setup waits until onActivityCreated, because it needs the view lifecycle.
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

import com.bravato.pillowfarm.text.OutlineSpan;

public class MenuFragment extends SoundFragment {

    /**
     * Set on attach and cleared in onDetach, so late timer callbacks see null instead of a stale
     * host.
     */
    private OnMenuInteractionListener listener;

    public MenuFragment() {}

    public interface OnMenuInteractionListener {
        /**
         * Called with one of menu_food, menu_facilities, menu_character, menu_help, menu_settings
         * or menu_close.
         */
        void onMenuItemSelected(String action);
    }

    public static MenuFragment newInstance(int param1) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putInt("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here and not in onCreate because the sound setup observes the view lifecycle, which
        // only exists after onCreateView.
        initSoundPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            @SuppressWarnings("unused")
            int param1 = getArguments().getInt("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View root = inflater.inflate(R.layout.fragment_menu, container, false);

        // The title gets the large outline width; the five buttons below share one span with the
        // medium width.
        OutlineSpan w1s = new OutlineSpan(Color.BLACK
                , getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        TextView title =  root.findViewById(R.id.menu_title);
        // The span covers the whole text, and setText with the SpannableString keeps it.
        SpannableString str0 = new SpannableString(title.getText());
        str0.setSpan(w1s, 0, str0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(str0);

        w1s = new OutlineSpan(Color.BLACK
                , getResources().getDimensionPixelSize(R.dimen.outline_medium_width));

        Button button =  root.findViewById(R.id.menu_food_button);
        SpannableString str1 = new SpannableString(button.getText());
        str1.setSpan(w1s, 0, str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(str1);


        button =  root.findViewById(R.id.menu_facilities_button);
        SpannableString str2 = new SpannableString(button.getText());
        str2.setSpan(w1s, 0, str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(str2);

        button =  root.findViewById(R.id.menu_character_button);
        SpannableString str3 = new SpannableString(button.getText());
        str3.setSpan(w1s, 0, str3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(str3);

        button =  root.findViewById(R.id.menu_settings_button);
        SpannableString str4 = new SpannableString(button.getText());
        str4.setSpan(w1s, 0, str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(str4);

        button =  root.findViewById(R.id.menu_help_button);
        SpannableString str5 = new SpannableString(button.getText());
        str5.setSpan(w1s, 0, str5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(str5);


        // Set listener
        button =  root.findViewById(R.id.menu_food_button);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button passes a fixed action string, and the host tells them apart only
                    // by that string.
                    onMenuButtonClicked("menu_food");
                }
            }
        );

        button = root.findViewById(R.id.menu_facilities_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuButtonClicked("menu_facilities");
                    }
                }
        );

        button = root.findViewById(R.id.menu_character_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuButtonClicked("menu_character");
                    }
                }
        );

        button = root.findViewById(R.id.menu_help_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuButtonClicked("menu_help");
                    }
                }
        );

        button = root.findViewById(R.id.menu_settings_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuButtonClicked("menu_settings");
                    }
                }
        );

        // The close button only gets a listener; its label is not outlined.
        root.findViewById(R.id.menu_close_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuButtonClicked("menu_close");
                    }
                }
        );

        return root;
    }

    // Executes a callback on the activity that hosts the fragment
    private void onMenuButtonClicked(final String action) {
        // Clicks before attach or after onDetach are ignored, with no sound played.
        if (listener != null) {

            // The sound starts at once, while the action waits 265 ms so the sound can play before
            // the host reacts.
            playSound("sound_default");

            // Wait until sound is played until completion
            CountDownTimer timer = new CountDownTimer(265L, 265L) {

                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    // Checked again because the fragment may detach during the 265 ms wait; in
                    // that case the action is dropped.
                    if (listener != null) {
                        listener.onMenuItemSelected(action);
                    }
                }
            }.start();

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host without the interface makes attach throw, so listener is non-null from attach
        // until detach.
        if (context instanceof OnMenuInteractionListener) {
            listener = (OnMenuInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentMenuInteractionListener");
        }
    }
}
