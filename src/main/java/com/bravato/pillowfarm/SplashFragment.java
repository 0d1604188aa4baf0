/*
 * Plays the splash sequence: two hug images alternate on CountDownTimers while the outlined title
 * grows in four overshooting steps, then the host activity is told through onSplashStage(0).
 * onCreateView shrinks and hides the title and starts the chain with showSecondHugFrame. That
 * method advances hugStage and animates the title, then hands off to showFirstHugFrame, which
 * either swaps back to the first image and repeats or, at stage 4, notifies the listener. The
 * whole run lasts 1260 + 3 × (950 + 1000) + 1700 = 8810 ms.
 */
package com.bravato.pillowfarm;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravato.pillowfarm.text.OutlineSpan;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link SplashInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SplashFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SplashFragment extends Fragment {

    private SplashInteractionListener listener;
    private ImageView hugImage;
    private TextView titleView;
    /**
     * Counts how many times the second image has been shown, from 0 to 4; it sets each title scale
     * and ends the chain at 4.
     */
    private int hugStage = 0;
    /**
     * Scale step per stage; the title reaches scale × 4 = 1.0 at the last stage.
     */
    private float scale;

    public SplashFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment SplashFragment.
     */
    public static SplashFragment newInstance(String param1, String param2) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * After onDetach the listener is null, so a timer that finishes then reports nothing.
     */
    public void notifyStage(int stage) {
        if (listener != null) {
            listener.onSplashStage(stage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A dimension resource id, turned into pixels for the outline width below.
        int quickOut = R.dimen.outline_large_width;

        View root = inflater.inflate(R.layout.fragment_splash, container, false);

        OutlineSpan strokeSpan = new OutlineSpan(getResources().getColor(R.color.skyDarkBlue),
                getResources().getDimensionPixelSize(quickOut));

        titleView = root.findViewById(R.id.app_title);
        SpannableString sb = new SpannableString(titleView.getText());
        sb.setSpan(strokeSpan, 0, sb.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(sb);

        hugImage = root.findViewById(R.id.hug_animation);

        scale = 0.25f;

        titleView.setScaleX(scale);
        titleView.setScaleY(scale);
        titleView.setAlpha(0);
        titleView.setVisibility(View.VISIBLE);

        showSecondHugFrame();

        return root;
    }

    private void animateTitle(){
        // hugStage is incremented before this runs, so the targets are 0.25, 0.5, 0.75 and 1.0.
        // The first call keeps the starting scale and only fades the title in.
        float doScale = scale * hugStage;

        // OvershootInterpolator(3.6f) carries each step past its target and back, which gives a
        // bounce.
        titleView.animate().scaleX(doScale).scaleY(doScale).setDuration(350)
                .alpha(1).setInterpolator(new OvershootInterpolator(3.6f))
                .setStartDelay(100)
                .start();

    }

    private void showFirstHugFrame(){
        // The last image is held 1700 ms instead of 950 before the listener is told.
        int delay = (hugStage == 4) ? 1700 : 950;
        // Only onFinish matters, because the interval equals the length and onTick is empty.
        new CountDownTimer(delay, delay) {
            public void onTick(long millisUntilFinished){}
            public void onFinish() {
                if(hugStage != 4){
                    hugImage.setImageResource(R.drawable.splash_hug_1);
                    showSecondHugFrame();
                }
                else
                {
                    notifyStage(0);
                }
            }
        }.start();
    }

    private void showSecondHugFrame(){
        // The first image is held 1260 ms on the opening call and 1000 ms after that.
        int delay = (hugStage == 0) ? 1260 : 1000;
        new CountDownTimer(delay, delay) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                hugImage.setImageResource(R.drawable.splash_hug_2);
                hugStage++;
                animateTitle();
                showFirstHugFrame();
            }
        }.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host lacks the interface, so notifyStage has a listener
        // between attach and detach.
        if (context instanceof SplashInteractionListener) {
            listener = (SplashInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSplashFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface SplashInteractionListener {
        void onSplashStage(int stage);
    }
}
