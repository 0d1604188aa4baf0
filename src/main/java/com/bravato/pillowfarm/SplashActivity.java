/*
 * Shows a splash fragment, starts the Mobile Ads SDK and reads whether the tutorial was viewed.
 * When the fragment reports stage 0, it opens the main screen or, if the tutorial was not viewed,
 * the help screen, with a fade, and finishes itself.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Splash screen that forwards to the main activity, or to the help activity if the
 * tutorial has not been viewed yet.
 */

public class SplashActivity extends FullscreenActivity
    implements SplashFragment.SplashInteractionListener {

  /**
   * Read from preferences in onCreate, before the fragment can report a stage.
   */
  private boolean tutorialViewed = false;

  @Override
  public void onSplashStage(int stage) {
    // Only stage 0 acts; any other stage is ignored.
    switch (stage) {
      case 0:
        Intent intent = new Intent();
        if (this.tutorialViewed) {
          intent.setClass(this, MainActivity.class);
        } else {
          intent.setClass(this, HelpActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing takes the splash screen off the back stack, so Back cannot return to it.
        finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    // Initialize the mobile ads SDK
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
      }
    });

    // After recreation the fragment manager restores the old fragment, so adding it again would
    // make a duplicate.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      final Fragment newFragment = SplashFragment.newInstance(null, null);
      transaction.add(R.id.fragment_container, newFragment, "splash fragment");
      transaction.commit();
    }
    SharedPreferences appPreferences = getSharedPreferences(
        getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE);
    // Defaults to false, so the first launch goes to the help screen.
    tutorialViewed = appPreferences.getBoolean(
        getString(R.string.tutorial_viewed_key), false);
  }
}
