/*
 * Manages one rewarded ad for a fragment. It loads the ad when the activity is created, and in
 * onStart if none is held, then shows it on request and forwards its outcomes to hooks that
 * subclasses implement. showRewardedAd shows a ready ad, opens a connection dialog when offline,
 * or opens the loading dialog and starts a load. While that dialog is still visible, the load
 * callback hides it and then retries showing or opens the error dialog. setupLoadingDialog must
 * run before loading and before any dialog is styled, since it sets loadingDialog and creates the
 * shared outlineSpan.
 */
package com.bravato.pillowfarm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravato.pillowfarm.text.OutlineSpan;

import java.lang.ref.WeakReference;

public abstract class RewardedAdBaseFragment extends SoundFragment {

    /**
     * Holds the ad object from the last stored loadRewardedAd call; null before onActivityCreated
     * and after onDestroy.
     */
    protected com.google.android.gms.ads.y.b_2 rewardedAd;
    /**
     * Set only by setupLoadingDialog; each load callback reads it once, when the callback is
     * built.
     */
    protected View loadingDialog;
    /**
     * Created in setupLoadingDialog and attached as the same instance to the texts of all three
     * dialogs, so it must exist before the error or connection dialog is styled.
     */
    protected OutlineSpan outlineSpan;
    /**
     * Activity captured in onActivityCreated; every load uses it, while showing an ad uses the
     * current getActivity().
     */
    private WeakReference<Activity> activityRef;

    /**
     * Show the error dialog box when a rewarded ad fails to load
     */
    private void showErrorDialog() {
        // Looked up through getView() at show time, so the error dialog must exist in this
        // fragment's view. A missing view here fails with a null pointer.
        final View errorDialog = new WeakReference<View>(getView().findViewById(R.id.error_ad_dialog)).get();
        // The OK button hides the dialog, reports a dismissal and marks ads available again, the
        // same three steps the other dialogs' buttons take.
        Button okButton = new WeakReference<>((Button) errorDialog.findViewById(R.id.error_ad_ok_button)).get();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                playSound("sound_default");
                errorDialog.setVisibility(View.GONE);
                onAdDismissed();
                setAdAvailable(true);
            }
        });

        TextView errorTitle = new WeakReference<>((TextView) errorDialog.findViewById(R.id.error_ad_title)).get();
        SpannableString errorTitleSpan = new SpannableString(errorTitle.getText());
        // Outlines the whole title, from index 0 to its length, with the shared span; each text
        // below is styled the same way.
        errorTitleSpan.setSpan(outlineSpan, 0, errorTitleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorTitle.setText(errorTitleSpan);

        TextView errorSubtitle = new WeakReference<>((TextView) errorDialog.findViewById(R.id.error_ad_subtitle)).get();
        SpannableString errorSubtitleSpan = new SpannableString(errorSubtitle.getText());
        errorSubtitleSpan.setSpan(outlineSpan, 0, errorSubtitleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorSubtitle.setText(errorSubtitleSpan);

        TextView errorHelp = new WeakReference<>((TextView) errorDialog.findViewById(R.id.error_ad_action_text)).get();
        SpannableString errorHelpSpan = new SpannableString(errorHelp.getText());
        errorHelpSpan.setSpan(outlineSpan, 0, errorHelpSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        errorHelp.setText(errorHelpSpan);

        SpannableString okButtonText = new SpannableString(okButton.getText());
        okButtonText.setSpan(outlineSpan, 0, okButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        okButton.setText(okButtonText);

        // Sound and visibility come after styling, so the dialog appears already outlined.
        playSound("sound_error");
        errorDialog.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the loaded ad in onDestroy(). onStart() then sees null and loads a fresh one.
        rewardedAd = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(rewardedAd == null) {
            // Uses the activity captured in onActivityCreated(). If that reference has been
            // cleared, null is passed to the ad constructor.
            rewardedAd = loadRewardedAd(activityRef.get());
        }
    }

    protected void showRewardedAd() {
        // Shows at once only when an ad object is held and its a() returns true; otherwise the
        // connection check below decides what happens.
        if(rewardedAd != null && rewardedAd.a()) {
            final WeakReference<com.google.android.gms.ads.y.b_2> rewardedAdWR = new WeakReference<>(rewardedAd);
            // Forwards each callback to a hook: a() starts a new load and calls onAdClosed, b()
            // calls onAdShowFailed, a(a_2) calls onRewardEarned and a(int) calls onAdDismissed.
            com.google.android.gms.ads.y.c_2 shownCallback = new com.google.android.gms.ads.y.c_2() {
                {
                    com.google.android.gms.ads.y.b_2 rewardedAd = rewardedAdWR.get();
                }

                @Override
                public void a() {
                    loadRewardedAd(activityRef.get());
                    RewardedAdBaseFragment.this.onAdClosed();
                }

                @Override
                public void b() {
                    RewardedAdBaseFragment.this.onAdShowFailed();
                }

                @Override
                public void a(com.google.android.gms.ads.y.a_2 rewardItem) {
                    // Handle the reward.
                    RewardedAdBaseFragment.this.onRewardEarned();
                }

                @Override
                public void a(int i) {
                    RewardedAdBaseFragment.this.onAdDismissed();
                }
            };

            WeakReference<Activity> currentActivityRef = new WeakReference<>(getActivity());
            // Shows with the activity the fragment is attached to now, not the one in activityRef,
            // and marks ads available right after the hand-off.
            rewardedAd.a(currentActivityRef.get(), shownCallback);
            setAdAvailable(true);
        }
        else {
            // No ad is loaded yet, so check the connection.
            if(!isNetworkAvailable()) {
                // Offline: ads stay marked unavailable until the user presses OK on the connection
                // dialog, which is styled like the error dialog.
                setAdAvailable(false);
                final View connectionDialog = new WeakReference<View>(getView().findViewById(R.id.connection_ad_dialog)).get();
                Button okButton = new WeakReference<>((Button) connectionDialog.findViewById(R.id.connection_ad_ok_button)).get();
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        playSound("sound_default");
                        connectionDialog.setVisibility(View.GONE);
                        onAdDismissed();
                        setAdAvailable(true);
                    }
                });
                TextView connectionTitle = new WeakReference<>((TextView) connectionDialog.findViewById(R.id.connection_ad_title)).get();
                SpannableString textSpan = new SpannableString(connectionTitle.getText());
                textSpan.setSpan(outlineSpan, 0, textSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                connectionTitle.setText(textSpan);

                TextView connectionHelp = new WeakReference<>((TextView) connectionDialog.findViewById(R.id.connection_ad_action_text)).get();
                SpannableString connectionHelpSpan = new SpannableString(connectionHelp.getText());
                connectionHelpSpan.setSpan(outlineSpan, 0, connectionHelpSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                connectionHelp.setText(connectionHelpSpan);

                SpannableString okButtonText = new SpannableString(okButton.getText());
                okButtonText.setSpan(outlineSpan, 0, okButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                okButton.setText(okButtonText);

                playSound("sound_error");
                connectionDialog.setVisibility(View.VISIBLE);
            }
            else {
                // Online but nothing ready: the loading dialog is shown before the load starts,
                // because the load callback acts only while that dialog is visible. If the user
                // cancels first, the dialog is hidden and the late callback does nothing.
                setAdAvailable(false);
                loadingDialog.setVisibility(View.VISIBLE);
                rewardedAd = loadRewardedAd(activityRef.get());
            }
        }
    }

    protected boolean isNetworkAvailable() {
        boolean result = false;
        // getContext() may be null when the fragment is not attached. In that case the network is
        // reported as unavailable.
        Context context = getContext();
        if(null != context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // True only when an active network exists and reports connected; no active network
            // gives false.
            result = activeNetwork != null && activeNetwork.isConnected();
        }
        return result;
    }

    protected abstract void setAdAvailable(Boolean isAdAvailable);

    /**
     * Must run before the first loadRewardedAd call, since the load callback captures
     * loadingDialog, and before any error or connection dialog is styled, since it creates
     * outlineSpan. RewardedAdDisplayFragment calls it from onCreateView.
     */
    protected void setupLoadingDialog(View rootView) {
        loadingDialog = new WeakReference<View>(rootView.findViewById(R.id.loading_ad_dialog)).get();
        Button cancelButton = new WeakReference<>((Button) loadingDialog.findViewById(R.id.loading_ad_cancel_button)).get();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                playSound("sound_default");
                loadingDialog.setVisibility(View.GONE);
                onAdDismissed();
                setAdAvailable(true);
            }
        });

        TextView loadingText = new WeakReference<>((TextView) loadingDialog.findViewById(R.id.loading_ad_text)).get();
        // Black outline whose width comes from the outline_large_width dimension, in pixels.
        outlineSpan = new OutlineSpan(Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        SpannableString textSpan = new SpannableString(loadingText.getText());
        textSpan.setSpan(outlineSpan, 0, textSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loadingText.setText(textSpan);

        SpannableString cancelButtonText = new SpannableString(cancelButton.getText());
        cancelButtonText.setSpan(outlineSpan, 0, cancelButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelButton.setText(cancelButtonText);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityRef = new WeakReference<>(getActivity());
        // onCreateView has run by now, and each subclass calls setupLoadingDialog there, so this
        // load's callback captures the dialog.
        rewardedAd = loadRewardedAd(activityRef.get());
    }

    /**
     * Builds a new ad object from the given activity and the ad unit id string, attaches the load
     * callback and starts the request. The caller chooses whether to keep the returned object in
     * rewardedAd.
     */
    protected com.google.android.gms.ads.y.b_2 loadRewardedAd(Activity activity) {
        com.google.android.gms.ads.y.b_2 rewardedAd = new com.google.android.gms.ads.y.b_2(activity, getString(R.string.ad_mob_rewarded_unit_id));

        final WeakReference<View> loadingDialogWR = new WeakReference<>(loadingDialog);
        com.google.android.gms.ads.y.d_2 adLoadCallback = new com.google.android.gms.ads.y.d_2() {
            // Captured once, when the callback is created, so it is whatever loadingDialog held
            // when this load began.
            View dialog = loadingDialogWR.get();

            @Override
            public void a() {
                // Acts only if the loading dialog is visible, meaning the user is waiting after
                // showRewardedAd found nothing ready; loads made while it is hidden only prepare
                // the ad.
                if(dialog.getVisibility() == View.VISIBLE) {
                    dialog.setVisibility(View.GONE);
                    // Retries showRewardedAd, which checks the rewardedAd field again rather than
                    // this callback's own object.
                    showRewardedAd();
                }
            }

            @Override
            public void a(int i) {
                if(dialog.getVisibility() == View.VISIBLE) {
                    dialog.setVisibility(View.GONE);
                    // A failed load while the user waits ends in the error dialog; the int
                    // argument is not read.
                    showErrorDialog();
                }
            }
        };

        rewardedAd.a(new com.google.android.gms.ads.d_2.a_2().a(),adLoadCallback);
        return rewardedAd;
    }

    /**
     * onAdClosed and onRewardEarned must be implemented; onAdDismissed and onAdShowFailed default
     * to doing nothing.
     */
    protected abstract void onAdClosed();
    protected abstract void onRewardEarned();
    protected void onAdDismissed() {}
    protected void onAdShowFailed() {}
}
