/*
 * Shows the help screen by adding the help fragment with a flag telling whether the tutorial was
 * seen before, and then stores the tutorial as seen. When the fragment reports step 0, it opens
 * the main screen with a fade and closes itself.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class HelpActivity
        extends MusicActivity
        implements HelpFragment.OnHelpStepListener
{
    public HelpActivity() {
        super();
    }

    private void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The fade must follow startActivity directly to apply to this switch, and finish then
        // removes the help screen so back does not return to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onHelpStep(int arg) {
        // Only step 0 is acted on; other step values are ignored.
        switch (arg) {
            case 0:
                openMainActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //define variables
        androidx.fragment.app.FragmentManager manager;
        androidx.fragment.app.FragmentTransaction transaction;

        //get preference
        SharedPreferences appPrefs = getSharedPreferences(getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE);
        // Read before the flag is written below, so on a first launch the fragment gets false even
        // though the stored value becomes true in this same call.
        boolean tutorialViewed = appPrefs.getBoolean(getString(R.string.tutorial_viewed_key), false);

        //set activity screen to display
        setContentView(R.layout.activity_help);

        // After a restore the fragment manager re-adds the existing fragment, so adding only on a
        // fresh start avoids two fragments under the same tag.
        if (savedInstanceState == null) {
            manager = getSupportFragmentManager();
            transaction = manager.beginTransaction();

            transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_NONE);
            transaction.add(R.id.fragment_container, HelpFragment.newInstance(tutorialViewed), "Help Fragment");
            transaction.commit();
        }

        if (!tutorialViewed) {
            //mark tutorial as viewed
            SharedPreferences.Editor editor;
            editor = appPrefs.edit();
            editor.putBoolean(getString(R.string.tutorial_viewed_key), true);
            editor.apply();
        }

        initMusic(appPrefs, "music_default");
    }
}
