/*
 * Rewarded-ad fragment that inflates its layout, wires the loading dialog and turns ad outcomes
 * into overlay visibility changes sent to the host. The host context must implement
 * OverlayListener, or onAttach throws. displayRewardedAd starts the base class's show flow, and
 * onRewardEarned sets a flag that onAdClosed reads and clears to pick the visibility.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RewardedAdDisplayFragment extends RewardedAdBaseFragment {

    /**
     * Set on reward and reset on every close, so one reward counts for one close only.
     */
    private boolean rewardEarned = false;
    private OverlayListener listener;

    public interface OverlayListener {
        void onOverlayVisibilityChanged(int visibility);
    }

    public static RewardedAdDisplayFragment newInstance() {
        RewardedAdDisplayFragment fragment = new RewardedAdDisplayFragment();
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With no listener, setOverlayVisibility does nothing after detach.
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initSoundPlayer() runs after the base class has already started loading an ad.
        initSoundPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_display_rewarded_ad, container, false);
        // Runs before the layout is returned, so loadingDialog and outlineSpan exist when
        // onActivityCreated starts the first load.
        setupLoadingDialog(layout);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Availability changes reported by the base class have no effect here.
     */
    @Override
    protected void setAdAvailable(Boolean isAdAvailable) {
    }

    public void setOverlayVisibility(int visibility) {
        if(listener != null) {
            listener.onOverlayVisibilityChanged(visibility);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OverlayListener) {
            listener = (OverlayListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentDisRewAdInteractionListener");
        }
    }

    @Override
    protected void onRewardEarned() {
        rewardEarned = true;
    }

    @Override
    protected void onAdClosed() {
        // Reward then close gives GONE; close without reward gives VISIBLE. The flag is cleared
        // afterwards either way.
        setOverlayVisibility(rewardEarned ? View.GONE : View.VISIBLE);
        rewardEarned = false;
    }

    @Override
    protected void onAdDismissed() {
        // Dialog buttons and dismissals both bring the overlay back as VISIBLE.
        setOverlayVisibility(View.VISIBLE);
    }

    @Override
    protected void onAdShowFailed() {}

    public void displayRewardedAd() {
        showRewardedAd();
    }
}
