/*
 * Hosts the secondary screen with the same structure as the main one, built around
 * SecondaryFragment under tag "2". On creation it reads the timer values saved in this activity's
 * own preferences, clears them, and adds the fragment with them and the pond flag. Fragment, menu,
 * fly-catch, rewarded-ad and food callbacks go to helpers that manage overlay fragments by tag.
 * Navigation saves the fragment's timers and switches activities with a left-slide animation, and
 * a "pond open" event writes the pond flag to the named shared preferences.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class SecondaryActivity
        extends MenuActivity
        implements SecondaryFragment.OnSecondaryFragmentInteractionListener,
            FlyCatchFragment.OnFlyCatchListener,
            RewardedAdDisplayFragment.OverlayListener,
            FoodRandomItemFragment.OnFoodRandomItemInteractionListener
{
    /**
     * Named shared preferences opened in onCreate; the pond flag is read from and written to them.
     */
    private SharedPreferences prefs;
    /**
     * Preferences from getPreferences, private to this activity class; they hold the saved timers
     * and the fly-catch first-launch flag.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Pond flag cached from prefs in onCreate and set to true by "pond open"; null until onCreate
     * runs.
     */
    private Boolean pondBought;

    public SecondaryActivity() {
        super();
    }

    /**
     * As on the main screen, the three food strings become handleFoodRandomItem codes 1 to 3 and
     * other actions go to the superclass.
     */
    @Override
    public void onFoodAction(String action) {
        switch (action) {
            case "food random open": {
                handleFoodRandomItem(1);
                break;
            }
            case "food random clicked": {
                handleFoodRandomItem(2);
                break;
            }
            case "food random close": {
                handleFoodRandomItem(3);
                break;
            }
            default: {
                super.onFoodAction(action);
            }
        }
    }

    @Override
    public void onMenuItemSelected(String fragTag) {
        // Closing the menu here only ends the secondary fragment's pause; resumeFragments does not
        // touch its auto gatherer.
        super.onMenuItemSelected(fragTag);
        if (fragTag.equals("menu_close")) {
            //resume farm view
            resumeFragments();
        }
    }

    @Override
    protected void hideFragment(String tag) {
        super.hideFragment(tag);
        // Closing menu screens "5" to "8" resumes the secondary view, as on the main screen.
        switch (tag) {
            case "5":
            case "6":
            case "7":
            case "8": {
                resumeFragments();
                break;
            }
        }
    }

    /**
     * Superclass navigation requests also go through saveTimersAndOpen, so the secondary
     * fragment's timers are stored before leaving.
     */
    @Override
    protected void openActivity(Class obj) {
        saveTimersAndOpen(obj);
    }

    /**
     * Nothing happens for a null class; timers are saved only while fragment "2" exists, and then
     * this activity is replaced with a left-slide animation.
     */
    private void saveTimersAndOpen(Class obj) {
        if (obj == null) {
            //do nothing
            return;
        }

        Intent intent;

        SecondaryFragment fragment = (SecondaryFragment)getSupportFragmentManager().findFragmentByTag("2");
        if (fragment != null) {
            //save fragment timer state before leaving
            SharedPreferences.Editor editor;
            editor = defaultPrefs.edit();
            // The three writes match the three reads in onCreate: remaining time, gather variant
            // and timer value.
            editor.putInt(getString(R.string.flycatch_resume_duration_key), fragment.getRemainingTime());
            editor.putInt(getString(R.string.autogatherer_state_key), fragment.getGatherVariant());
            editor.putInt(getString(R.string.autogatherer_remain_duration_key), fragment.getTimerValue());
            editor.apply();
        }

        intent = new Intent();
        intent.setClass(this, obj);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The animation must follow startActivity directly to apply; finish then closes this
        // screen so it is not kept behind the next one.
        overridePendingTransition(R.anim.window_slide_left_in, R.anim.window_slide_left_out);
        finish();
    }

    /**
     * Fly-catch overlay by code, as on the main screen but with variant 2, "desire", jellyfish
     * sprites and the fragment's active area as bounds: 1 opens it, 2 pauses music, 3 restores the
     * fragment and removes the overlay, 4 marks the first launch done.
     */
    private void showFlycatchFragment(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        FlyCatchFragment flycatchFragment;
        SecondaryFragment fragment;
        SharedPreferences.Editor prefEditor;

        formulaFragManager = getSupportFragmentManager();
        formulaFragTransaction = formulaFragManager.beginTransaction();

        //get reference of current fragment
        flycatchFragment = (FlyCatchFragment) formulaFragManager.findFragmentByTag("flycatch");
        switch (action) {
            case 1: {
                if (flycatchFragment == null) {
                    //show frame container and make it catch clicks
                    final View frameContainer = findViewById(R.id.misc_fragment_container);
                    frameContainer.setVisibility(View.VISIBLE);
                    frameContainer.setClickable(true);

                    //need access to current fragment
                    fragment = (SecondaryFragment) formulaFragManager.findFragmentByTag("2");
                    if (fragment != null) {
                        int[] pestBounds = fragment.getActiveArea();
                        // Counts are read from indices 0 and 1, so at least two entries are
                        // needed.
                        int[] pestCounts = fragment.getPestCounts();
                        // Defaults to true until code 4 stores false.
                        boolean firstTime = defaultPrefs.getBoolean(getString(R.string.flycatch_first_launch), true);

                        //launch flycatch fragment
                        formulaFragTransaction.add(frameContainer.getId(), FlyCatchFragment.newInstance(2, "desire", pestBounds, pestCounts[0], pestCounts[1],
                                R.drawable.jellyfish_left, R.drawable.jellyfish_right, getResources().getDimensionPixelSize(R.dimen.flycatch_jellyfish), firstTime), "flycatch");
                        formulaFragTransaction.commit();

                        changeMusic("music_pest");
                    }
                }
                break;
            }
            case 2: {
                pauseMusic();
                break;
            }
            case 3: {
                if (flycatchFragment == null) {
                    //do nothing
                    break;
                }

                //need access to current fragment
                fragment = (SecondaryFragment) formulaFragManager.findFragmentByTag("2");
                if (fragment != null) {
                    // The secondary fragment is resumed and reset before the overlay is removed and
                    // the default music restored.
                    fragment.resumeAll();
                    fragment.resetSuspended();
                    formulaFragTransaction.remove(flycatchFragment);
                    formulaFragTransaction.commit();
                    View miscFragmentContainer = findViewById(R.id.misc_fragment_container);
                    miscFragmentContainer.setClickable(false);
                    miscFragmentContainer.setVisibility(View.GONE);
                    changeMusic("music_default");
                }
                break;
            }
            case 4: {
                prefEditor = defaultPrefs.edit();
                prefEditor.putBoolean(getString(R.string.flycatch_first_launch), false);
                prefEditor.apply();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //define variables
        androidx.fragment.app.FragmentManager manager;
        androidx.fragment.app.FragmentTransaction transaction;

        //set content view
        setContentView(R.layout.activity_secondary);

        //get preference info
        prefs = getSharedPreferences(getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE);
        final String pondBoughtKey = getString(R.string.pond_bought_key);
        // Read once here; later changes come only from "pond open".
        pondBought = prefs.getBoolean(pondBoughtKey, false);

        //get preference for times
        defaultPrefs = getPreferences(MODE_PRIVATE);
        // Values written by saveTimersAndOpen or the main screen before switching are read once, then
        // reset below.
        int flycatchResumeDuration = defaultPrefs.getInt(getString(R.string.flycatch_resume_duration_key), -1);
        int autogathererState = defaultPrefs.getInt(getString(R.string.autogatherer_state_key), -1);
        int autogathererRemainDuration = defaultPrefs.getInt(getString(R.string.autogatherer_remain_duration_key), 0);

        //clear out preference
        SharedPreferences.Editor prefEditor = defaultPrefs.edit();
        // Reset to the read defaults so a later onCreate without a new save gets -1, -1 and 0
        // instead of stale timers.
        prefEditor.putInt(getString(R.string.flycatch_resume_duration_key), -1);
        prefEditor.putInt(getString(R.string.autogatherer_state_key), -1);
        prefEditor.putInt(getString(R.string.autogatherer_remain_duration_key), 0);
        prefEditor.apply();

        // Only a fresh start adds the fragment; after a restore the fragment manager brings back
        // the existing "2" fragment.
        if (savedInstanceState == null) {
            manager = getSupportFragmentManager();
            transaction = manager.beginTransaction();

            transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_NONE);
            // Argument order differs from FarmFragment.newInstance: the fly-catch duration comes
            // before the pond flag here.
            transaction.add(R.id.fragment_container, SecondaryFragment.newInstance(flycatchResumeDuration, pondBought, autogathererState, autogathererRemainDuration), "2");
            transaction.commit();
        }

        initMusic(prefs, "music_default");
    }

    /**
     * true disables the menu and main-section buttons and false enables them; the main screen
     * disables its secondary-section button instead.
     */
    @Override
    protected void onMenuVisibilityChanged(Boolean enabled) {
        //toggle menu and section buttons
        findViewById(R.id.menu_section_button).setEnabled(!enabled);
        findViewById(R.id.main_section_button).setEnabled(!enabled);
    }

    @Override
    public void onFlyCatchAction(int action) {
        showFlycatchFragment(action);
    }

    /**
     * "main" is the only destination that leaves this screen; "pond open" stores the pond flag,
     * the others open overlays or the menu, and unknown strings leave activity2 null.
     */
    @Override
    public void onNavigate(String dest) {
        Class activity2;
        switch (dest) {
            case "main": {
                activity2 = MainActivity.class;
                break;
            }
            case "pond open": {
                //pond bought
                pondBought = true;
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                // Written under pond_bought_key, which the main screen reads in onCreate and when
                // it creates the acquire fragment.
                editor.putBoolean(getString(R.string.pond_bought_key), pondBought);
                editor.apply();
                activity2 = null;
                break;
            }
            case "flycatch": {
                showFlycatchFragment(1);
                activity2 = null;
                break;
            }
            case "menu": {
                activity2 = null;
                setMenuState(1, 2);
                break;
            }
            case "fragDisplayRewAdLaunch": {
                handleRewardAdAction(1);
                activity2 = null;
                break;
            }
            case "fragDisplayRewAdRemove": {
                handleRewardAdAction(2);
                activity2 = null;
                break;
            }
            case "fragDisplayRewAdRun": {
                handleRewardAdAction(3);
                activity2 = null;
                break;
            }

            default: {
                activity2 = null;
            }
        }

        if (activity2 != null) {
            saveTimersAndOpen(activity2);
        }
    }

    /**
     * Ends the secondary fragment's pause only; no auto-gatherer call is made here, unlike the
     * main screen's version.
     */
    private void resumeFragments() {
        androidx.fragment.app.FragmentManager formulaFragManager = getSupportFragmentManager();
        SecondaryFragment fragment = (SecondaryFragment)formulaFragManager.findFragmentByTag("2");
        if (fragment != null) {
            fragment.endPause();
        }
    }

    /**
     * Same code table as the main screen's version, acting on fragment "2"; the ad fragment is
     * looked up by tag on every call, so repeated codes do not add or remove it twice.
     */
    private void handleRewardAdAction(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        RewardedAdDisplayFragment adDisplayFrag;
        SecondaryFragment fragment;

        formulaFragManager = getSupportFragmentManager();
        // A transaction is begun on every call but committed only by codes 1 and 2.
        formulaFragTransaction = formulaFragManager.beginTransaction();

        //get reference of current fragment
        adDisplayFrag = (RewardedAdDisplayFragment) formulaFragManager.findFragmentByTag("FragmentDisRewAd");
        View frameContainer = findViewById(R.id.misc_fragment_container);

        // 1 adds the ad fragment, 2 removes it, 3 shows its rewarded ad, 8 stops the auto
        // gatherer, 0 only releases clicks.
        switch (action) {
            case 1: {
                //show a fragment that initializes rewarded
                if (adDisplayFrag != null) {
                    //fragment is existing, no need to add new one
                    break;
                }

                frameContainer.setVisibility(View.VISIBLE);

                //launch reward fragment
                adDisplayFrag = RewardedAdDisplayFragment.newInstance();
                formulaFragTransaction.add(frameContainer.getId(), adDisplayFrag, "FragmentDisRewAd");
                formulaFragTransaction.commit();
                break;
            }
            case 8: {
                //stop auto gatherer
                fragment = (SecondaryFragment) formulaFragManager.findFragmentByTag("2");
                if (fragment == null) {
                    break;
                }
                fragment.stopAutoGatherer();
                // The container stays visible; only its click capture is released, unlike code 2.
                frameContainer.setClickable(false);
                break;
            }
            case 0: {
                //disable clickable for frame container
                frameContainer.setClickable(false);
                break;
            }
            case 2: {
                //make sure fragment is valid before removing
                if (adDisplayFrag == null) {
                    break;
                }

                //remove fragment from view
                formulaFragTransaction.remove(adDisplayFrag);
                formulaFragTransaction.commit();
                frameContainer.setVisibility(View.GONE);
                // Hidden and unclickable after the removal so touches reach the views beneath.
                frameContainer.setClickable(false);
                break;
            }
            case 3: {
                //make sure fragment is returned before showing dialog
                if (adDisplayFrag == null) {
                    break;
                }

                // Captures clicks while the ad runs; codes 0, 2 or 8 release it.
                frameContainer.setClickable(true);
                adDisplayFrag.displayRewardedAd();
                break;
            }
            default: {
                //do nothing
            }
        }
    }

    /**
     * Same as the main screen: 1 adds the item if absent, 2 shows its rewarded ad, 3 removes it;
     * codes whose precondition fails do nothing.
     */
    private void handleFoodRandomItem(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        RewardedAdBaseFragment foodRandomItemFragment;

        formulaFragManager = getSupportFragmentManager();
        formulaFragTransaction = formulaFragManager.beginTransaction();

        //get reference of current fragment
        foodRandomItemFragment = (FoodRandomItemFragment) formulaFragManager.findFragmentByTag("FrgFoodRandomItem");
        switch (action) {
            case 1: {
                if (foodRandomItemFragment == null) {
                    //launch food random item
                    formulaFragTransaction.add(R.id.fragment_random_item_frame, FoodRandomItemFragment.newInstance(1), "FrgFoodRandomItem");
                    formulaFragTransaction.commit();
                }
                break;
            }
            case 2: {
                if (foodRandomItemFragment != null) {
                    foodRandomItemFragment.showRewardedAd();
                }
                break;
            }
            case 3: {
                if (foodRandomItemFragment != null) {
                    //dismiss food random item
                    formulaFragTransaction.remove(foodRandomItemFragment);
                    formulaFragTransaction.commit();
                }
                break;
            }
        }
    }

    /**
     * The overlay's value is used directly as a handleRewardAdAction code.
     */
    @Override
    public void onOverlayVisibilityChanged(int visible) {
        handleRewardAdAction(visible);
    }
}
