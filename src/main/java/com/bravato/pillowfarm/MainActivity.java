/*
 * Hosts the farm screen: on creation it reads the timer values saved in its activity preferences
 * the last time it left through saveTimersAndOpen, clears them, and adds the farm fragment under
 * tag "1" with them and the pond flag. Callbacks from the farm, menu, fly-catch, rewarded-ad
 * overlay and food fragments arrive as strings or small integer codes. They are dispatched to
 * helpers that add, remove or drive overlay fragments found by tag, and that pause or resume the
 * farm fragment. Leaving for another screen stores the farm's timers first, then starts the next
 * activity and finishes this one. The acquire-character start time is kept in a field and mirrored
 * in the named shared preferences.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravato.pillowfarm.room.GathererDatabase;

public class MainActivity
        extends MenuActivity
        implements FarmFragment.MainFragmentListener,
            AcquireCharacterFragment.AcquireCharInteractionListener,
            FlyCatchFragment.OnFlyCatchListener,
            RewardedAdDisplayFragment.OverlayListener,
            FoodRandomItemFragment.OnFoodRandomItemInteractionListener
{
    /**
     * Named shared preferences opened in onCreate; they hold the pond flag, the ad permission and
     * the saved acquire time.
     */
    private SharedPreferences prefs;
    /**
     * Preferences from getPreferences, private to this activity class; they hold the saved farm
     * timers, the fly-catch first-launch flag and the rating stage.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Start time of a character acquisition, or -1 when none is stored; loaded in onCreate and
     * changed later only by showAcquireCharFragment codes 2 and -1.
     */
    private long acquireCharTime;

    public MainActivity() {
        super();
        // Starts at -1 so no acquisition is assumed before onCreate loads the stored value.
        acquireCharTime = -1;
    }

    /**
     * Closing menu screens tagged "5" through "8" also ends the farm pause; other tags get only
     * the base behaviour.
     */
    @Override
    protected void hideFragment(String tag) {
        super.hideFragment(tag);
        switch (tag) {
            case "5":
            case "6":
            case "7":
            case "8":
                resumeFarm();
                break;
        }
    }

    /**
     * The three food random-item strings become handleFoodRandomItem codes 1, 2 and 3; any other
     * action falls through to the superclass handler.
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
        // The base handler runs first; only "menu_close" then also ends the farm pause.
        super.onMenuItemSelected(fragTag);
        if (fragTag.equals("menu_close")) {
            resumeFarm();
        }
    }

    /**
     * The value is passed on unchanged as a handleRewardAdAction code, so its meaning is that
     * method's code table.
     */
    @Override
    public void onOverlayVisibilityChanged(int visible) {
        handleRewardAdAction(visible);
    }

    @Override
    public void onFlyCatchAction(int action) {
        showFlycatchFragment(action);
    }

    /**
     * Only "second" names an activity to open; the other events open overlays or the menu or do
     * nothing, and unknown strings leave nextActivity null so no navigation happens.
     */
    @Override
    public void onFarmEvent(String arg) {
        Class nextActivity;
        switch (arg) {
            case "menu": {
                nextActivity = null;
                setMenuState(1, 1);
                break;
            }
            case "second": {
                nextActivity = SecondaryActivity.class;
                break;
            }
            case "main fragment ready": {
                // With a stored acquisition, e.g. acquireCharTime 5000, the acquire screen reopens
                // as soon as the farm fragment reports ready; with -1 nothing opens.
                if (acquireCharTime != -1) {
                    showAcquireCharFragment(1);
                }
                nextActivity = null;
                break;
            }
            case "acquire fragment": {
                showAcquireCharFragment(1);
                nextActivity = null;
                break;
            }
            case "flycatch": {
                showFlycatchFragment(1);
                nextActivity = null;
                break;
            }
            case "fragDisplayRewAdLaunch": {
                handleRewardAdAction(1);
                nextActivity = null;
                break;
            }
            case "fragDisplayRewAdRemove": {
                handleRewardAdAction(2);
                nextActivity = null;
                break;
            }
            case "fragDisplayRewAdRun": {
                handleRewardAdAction(3);
                nextActivity = null;
                break;
            }

            default: {
                nextActivity = null;
            }
        }

        if (nextActivity != null) {
            saveTimersAndOpen(nextActivity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //define variables
        androidx.fragment.app.FragmentManager manager;
        androidx.fragment.app.FragmentTransaction transaction;

        setContentView(R.layout.activity_main);

        //build the gatherer database
        androidx.room.Room.databaseBuilder(getApplicationContext(), GathererDatabase.class, "database-gatherer").build();

        //get pond preference info and time info
        prefs = getSharedPreferences(getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE);
        final String pondBoughtKey = getString(R.string.pond_bought_key);

        //get time for saving acquire char time
        acquireCharTime = prefs.getLong(getString(R.string.saved_acquire_char_time_key), -1);

        //get preference for times
        defaultPrefs = getPreferences(MODE_PRIVATE);
        // These values are written by saveTimersAndOpen just before leaving, so they carry the farm
        // timers across screens.
        int flycatchResumeDuration = defaultPrefs.getInt(getString(R.string.flycatch_resume_duration_key), -1);
        int autogathererState = defaultPrefs.getInt(getString(R.string.autogatherer_state_key), -1);
        int autogathererRemainDuration = defaultPrefs.getInt(getString(R.string.autogatherer_remain_duration_key), 0);

        //clear out preference
        SharedPreferences.Editor prefEditor = defaultPrefs.edit();
        // The handoff values are reset to the same defaults used when reading, so a later onCreate
        // without a new save in between gets -1, -1 and 0 rather than stale timers.
        prefEditor.putInt(getString(R.string.flycatch_resume_duration_key), -1);
        prefEditor.putInt(getString(R.string.autogatherer_state_key), -1);
        prefEditor.putInt(getString(R.string.autogatherer_remain_duration_key), 0);
        prefEditor.apply();

        // On a restore the fragment manager brings back the existing farm fragment, so adding it
        // again would duplicate tag "1"; the preferences above are cleared either way.
        if (savedInstanceState == null) {
            manager = getSupportFragmentManager();
            transaction = manager.beginTransaction();

            transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_NONE);
            // Tag "1" is the key the helpers below use to find the farm fragment.
            transaction.add(R.id.fragment_container, FarmFragment.newInstance(prefs.getBoolean(pondBoughtKey, false), flycatchResumeDuration, autogathererState, autogathererRemainDuration), "1");
            transaction.commit();
        }

        initMusic(prefs, "music_default");
    }

    /**
     * The flag is inverted: true disables the menu and secondary-section buttons, as onStepChanged
     * does when it pauses the farm, and false enables them again.
     */
    @Override
    protected void onMenuVisibilityChanged(Boolean enabled) {
        //toggle menu and section buttons
        findViewById(R.id.menu_section_button).setEnabled(!enabled);
        findViewById(R.id.secondary_section_button).setEnabled(!enabled);
    }

    /**
     * Step codes map as follows: 4, 11, 13, 14 and 15 become showAcquireCharFragment codes 4, 2,
     * 3, -1 and 0; 12 and 17 pause the farm and lock navigation; 15 and 18 resume and unlock it;
     * 16 stores the ad permission; other steps are ignored.
     */
    @Override
    public void onStepChanged(int step) {
        switch (step) {
            case 4:
                showAcquireCharFragment(4);
                break;
            case 11:
                showAcquireCharFragment(2);
                break;
            case 12:
                pauseFragments();
                onMenuVisibilityChanged(true);
                break;
            case 13:
                showAcquireCharFragment(3);
                break;
            case 14:
                showAcquireCharFragment(-1);
                break;
            case 15:
                showAcquireCharFragment(0);
                resumeFragments();
                onMenuVisibilityChanged(false);
                break;
            case 16:
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                // showAcquireCharFragment code 1 reads this back as adRewardPermission for the
                // next acquire fragment it creates.
                editor.putBoolean(getString(R.string.acquire_char_ad_permission_key), true);
                editor.apply();
                break;
            case 17:
                pauseFragments();
                onMenuVisibilityChanged(true);
                break;
            case 18:
                resumeFragments();
                onMenuVisibilityChanged(false);
                break;
        }
    }

    /**
     * Runs the rewarded-ad overlay in misc_fragment_container; the ad fragment is looked up by tag
     * on every call, so a repeated code 1 adds nothing and codes 2 and 3 do nothing when it is
     * absent.
     */
    private void handleRewardAdAction(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        RewardedAdDisplayFragment adDisplayFrag;
        FarmFragment fragment;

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
                fragment = (FarmFragment) formulaFragManager.findFragmentByTag("1");
                if (fragment == null) {
                    break;
                }
                fragment.stopAutoGatherer();
                // Unlike code 2, the container stays visible; only its click capture is released.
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
                // Hidden and unclickable after the removal so touches reach the views beneath
                // again.
                frameContainer.setVisibility(View.GONE);
                frameContainer.setClickable(false);
                break;
            }
            case 3: {
                //make sure fragment is returned before showing dialog
                if (adDisplayFrag == null) {
                    break;
                }

                // The container captures clicks while the ad runs; code 0, 2 or 8 releases it.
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
     * Food random item by code: 1 adds it to fragment_random_item_frame if absent, 2 asks an
     * existing one to show its rewarded ad, 3 removes an existing one; a code whose precondition
     * fails, or any other code, does nothing.
     */
    private void handleFoodRandomItem(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        // The lookup below casts to FoodRandomItemFragment but keeps it as RewardedAdBaseFragment,
        // the type through which showRewardedAd is called.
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
     * Navigation requested through the superclass also goes through saveTimersAndOpen, so farm
     * timers are stored before leaving.
     */
    @Override
    protected void openActivity(Class obj) {
        saveTimersAndOpen(obj);
    }

    /**
     * A null class returns at once without saving; timers are saved only while the farm fragment
     * exists, otherwise the next onCreate here reads the cleared defaults.
     */
    private void saveTimersAndOpen(Class obj) {
        if (obj == null) {
            //do nothing
            return;
        }

        Intent intent;

        FarmFragment fragment = (FarmFragment)getSupportFragmentManager().findFragmentByTag("1");
        if (fragment != null) {
            //save fragment timer state before leaving
            SharedPreferences.Editor editor;
            editor = defaultPrefs.edit();
            // These three writes match the three reads in onCreate: remaining time becomes the
            // fly-catch resume duration, gather variant the auto-gatherer state, and timer value
            // the auto-gatherer remaining duration.
            editor.putInt(getString(R.string.flycatch_resume_duration_key), fragment.getRemainingTime());
            editor.putInt(getString(R.string.autogatherer_state_key), fragment.getGatherVariant());
            editor.putInt(getString(R.string.autogatherer_remain_duration_key), fragment.getTimerValue());
            editor.apply();
        }

        intent = new Intent();
        intent.setClass(this, obj);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // overridePendingTransition has to follow startActivity directly to animate this switch;
        // finish then closes the farm screen so it is not kept behind the new one.
        overridePendingTransition(R.anim.window_slide_right_in, R.anim.window_slide_right_out);
        finish();
    }

    /**
     * Writes the field as it is, including -1, so the next onCreate restores exactly this state.
     */
    private void saveAcquireCharTime() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getString(R.string.saved_acquire_char_time_key), acquireCharTime);
        editor.apply();
    }

    /**
     * Ends the farm pause and resumes the auto gatherer, undoing pauseFragments; a missing farm
     * fragment makes it a no-op.
     */
    private void resumeFragments() {
        FarmFragment fragment = (FarmFragment)getSupportFragmentManager().findFragmentByTag("1");
        if (fragment != null) {
            fragment.endPause();
            fragment.resumeAutoGatherer();
        }
    }

    /**
     * Counterpart of resumeFragments, used by steps 12 and 17.
     */
    private void pauseFragments() {
        androidx.fragment.app.FragmentManager formulaFragManager = getSupportFragmentManager();
        FarmFragment fragment = (FarmFragment)formulaFragManager.findFragmentByTag("1");
        if (fragment != null) {
            fragment.startPause();
            fragment.pauseAutoGatherer();
        }
    }

    /**
     * Unlike resumeFragments, this ends only the pause and leaves the auto gatherer as it is; used
     * when menu screens close.
     */
    private void resumeFarm() {
        androidx.fragment.app.FragmentManager formulaFragManager = getSupportFragmentManager();
        //resume farm view
        FarmFragment farmFragment = (FarmFragment)formulaFragManager.findFragmentByTag("1");
        if (farmFragment != null) {
            farmFragment.endPause();
        }
    }

    /**
     * Fly-catch overlay by code: 1 opens it over the bounds from getGrassBounds and switches to
     * pest music, 2 pauses the music, 3 restores the farm, removes the overlay and returns to
     * default music, 4 records that the first launch is over.
     */
    private void showFlycatchFragment(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        FlyCatchFragment flycatchFragment;
        FarmFragment farmFragment;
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
                    farmFragment = (FarmFragment) formulaFragManager.findFragmentByTag("1");
                    if (farmFragment != null) {
                        int[] pestBounds = farmFragment.getGrassBounds();
                        // Both counts are read from indices 0 and 1, so the array needs at least
                        // two entries.
                        int[] pestCounts = farmFragment.getPestCounts();
                        // Defaults to true, so each open passes true until code 4 stores false.
                        boolean firstTime = defaultPrefs.getBoolean(getString(R.string.flycatch_first_launch), true);

                        //launch flycatch fragment
                        formulaFragTransaction.add(frameContainer.getId(), FlyCatchFragment.newInstance(1, "coin", pestBounds, pestCounts[0], pestCounts[1],
                                R.drawable.mosquito_left, R.drawable.mosquito_right, getResources().getDimensionPixelSize(R.dimen.flycatch_mosquito), firstTime), "flycatch");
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
                    break;
                }

                //need access to current fragment
                farmFragment = (FarmFragment) formulaFragManager.findFragmentByTag("1");
                if (farmFragment != null) {
                    // The farm is resumed and reset before the overlay is removed, then the default
                    // music resumes.
                    farmFragment.resumeAll();
                    farmFragment.resetSuspended();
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

    /**
     * Acquire-character screen in fragment_acquire_char_frame: code 1 adds only when the fragment
     * is absent, codes 0, -1 and 2 need it present, 3 needs only the farm fragment, and 4 needs
     * the acquire fragment again.
     */
    private void showAcquireCharFragment(int action) {
        androidx.fragment.app.FragmentManager formulaFragManager;
        androidx.fragment.app.FragmentTransaction formulaFragTransaction;
        ViewGroup view;
        AcquireCharacterFragment fragment;

        view = (ViewGroup)findViewById(R.id.fragment_acquire_char_frame);
        formulaFragManager = getSupportFragmentManager();
        formulaFragTransaction = formulaFragManager.beginTransaction();

        //get reference of current fragment
        fragment = (AcquireCharacterFragment) formulaFragManager.findFragmentByTag("acquire fragment");
        // 1 opens the screen, 0 closes it, -1 clears the saved time, 2 stores the start time, 3
        // resets the farm, 4 saves the rating stage.
        switch (action) {
            case 1: {
                //show a fragment that allows for initiation of acquisition process
                if (fragment == null) {
                    //launch acquire character fragment & get pond and savedTime info
                    final boolean adRewardPermission = prefs.getBoolean(getString(R.string.acquire_char_ad_permission_key), false);
                    final boolean pondEnabled = prefs.getBoolean(getString(R.string.pond_bought_key), false);
                    // The rating stage defaults to 1 when none was saved; with acquireCharTime,
                    // the pond flag and the ad permission it configures the new fragment.
                    final int acquireRequestStage = defaultPrefs.getInt(getString(R.string.rating_request_stage_key), 1);

                    formulaFragTransaction.add(R.id.fragment_acquire_char_frame, AcquireCharacterFragment.newInstance(acquireCharTime, adRewardPermission, pondEnabled, acquireRequestStage), "acquire fragment");
                    formulaFragTransaction.commit();
                    // The frame becomes visible only when a fragment is added here; code 0 hides
                    // it again.
                    view.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 0: {
                if (fragment == null) {
                    break;
                }
                formulaFragTransaction.remove(fragment);
                formulaFragTransaction.commit();
                // Closing also resets the icon to the sprout even if an acquisition time is still
                // stored; code 2 is what sets the clock icon.
                view.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.acquire_image_icon)).setImageResource(R.drawable.acquire_icon_sprout);
                break;
            }
            case -1: {
                if (fragment == null) {
                    break;
                }
                // Clearing both the field and the stored copy stops "main fragment ready" from
                // reopening the screen, including after the next onCreate.
                acquireCharTime = -1;
                saveAcquireCharTime();
                break;
            }
            case 2: {
                if (fragment == null) {
                    break;
                }
                // E.g. a saved start time of 5000 is stored, then read back by the next onCreate,
                // so the screen reopens once the farm fragment is ready.
                acquireCharTime = fragment.getSavedStartTime();
                saveAcquireCharTime();
                ((ImageView)findViewById(R.id.acquire_image_icon)).setImageResource(R.drawable.acquire_icon_clock);
                break;
            }
            case 3: {
                FarmFragment farmFragment = (FarmFragment)formulaFragManager.findFragmentByTag("1");
                if (farmFragment != null) {
                    farmFragment.resetFarm();
                }
                break;
            }
            case 4: {
                AcquireCharacterFragment acquireFragment = (AcquireCharacterFragment) formulaFragManager.findFragmentByTag("acquire fragment");
                if (acquireFragment != null) {
                    int nextDialog = acquireFragment.getRatingState();
                    saveRatingStage(nextDialog);
                }
                break;
            }
        }
    }

    /**
     * Stored in the activity preferences and read back as acquireRequestStage, default 1, when
     * code 1 next creates the acquire fragment.
     */
    private void saveRatingStage(int nextDialog) {
        final SharedPreferences.Editor prefEditor = defaultPrefs.edit();
        prefEditor.putInt(getString(R.string.rating_request_stage_key), nextDialog);
        prefEditor.apply();
    }
}
