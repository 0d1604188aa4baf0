/*
 * Holds the sound and music flags as observable values for the activity's screens. loadPreferences
 * fills them from SharedPreferences, and the setters change them in memory only.
 */
package com.bravato.pillowfarm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Provides information about the state of the settings.
 */

public class SettingsViewModel extends AndroidViewModel {

    private MutableLiveData<Boolean> soundEnabled = new MutableLiveData<>();
    private MutableLiveData<Boolean> musicEnabled = new MutableLiveData<>();

    public SettingsViewModel(Application application) {
        super(application);
    }

    /**
     * Stash the settings from the shared preferences object.
     *
     * @param appPrefs
     */
    public void loadPreferences(SharedPreferences appPrefs) {
        Resources appRes = getApplication().getResources();
        boolean bFlag;

        // A missing key reads as true, so both settings start enabled. Both setValue calls need
        // the main thread.
        bFlag = appPrefs.getBoolean(appRes.getString(R.string.settings_sound_key), true);
        soundEnabled.setValue(bFlag);

        bFlag = appPrefs.getBoolean(appRes.getString(R.string.settings_music_key), true);
        musicEnabled.setValue(bFlag);
    }

    /**
     * Updates only the in-memory value and notifies observers, and it likewise has to be called on
     * the main thread.
     */
    public void setSoundEnabled(Boolean bFlag) {
        soundEnabled.setValue(bFlag);
    }

    public LiveData<Boolean> getMusicEnabled() {
        return musicEnabled;
    }

    public LiveData<Boolean> getSoundEnabled() {
        return soundEnabled;
    }

    public void setMusicEnabled(Boolean bFlag) {
        musicEnabled.setValue(bFlag);
    }

}
