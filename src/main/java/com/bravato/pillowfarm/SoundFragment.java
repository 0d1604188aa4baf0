/*
 * Base fragment that gives subclasses one sound player and follows the sound setting from
 * SettingsViewModel. Subclasses call initSoundPlayer once their view exists and then call
 * playSound. The player follows the fragment's pause, resume and destroy callbacks.
 */
package com.bravato.pillowfarm;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

// A superclass uses SoundManager, to simmiplify class by using one soundPlayer for all
// sound player related methods
public abstract class SoundFragment extends Fragment {

    private SoundManager soundPlayer = null;
    /**
     * Defaults to true until the setting's LiveData delivers a value.
     */
    private Boolean soundEnabled = true;
    private LiveData<Boolean> soundEnabledLiveData;

    @Override
    public void onDestroy() {

        super.onDestroy();
        releaseSound();

    }

    @Override
    public void onPause() {
        super.onPause();
        pauseSound();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeSound();
    }

    protected void playSound(final String eventName) {
        if (soundPlayer != null && soundEnabled) {
            soundPlayer.playSound(eventName, 0);
        }
    }

    protected LiveData<Boolean> getSoundEnabledLiveData() {
        return soundEnabledLiveData;
    }

    protected SoundManager getSoundPlayer() {
        return soundPlayer;}

    protected void pauseSound() {
        if (soundPlayer != null) {
            soundPlayer.pause();
        }
    }

    protected void releaseSound() {
        if (soundPlayer != null) {
            // Set to null after release so that later pause, resume or play calls do nothing.
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    protected void resumeSound() {
        if (soundPlayer != null) {
            soundPlayer.resume();
        }
    }

    protected void initSoundPlayer() {
        SettingsViewModel soundSettings = new ViewModelProvider(getActivity()).get(SettingsViewModel.class);
        soundEnabledLiveData = soundSettings.getSoundEnabled();
        // Observed with getViewLifecycleOwner() as owner, so this is only valid once that owner
        // exists.
        soundEnabledLiveData.observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled)
            {
                soundEnabled = enabled;

            }
        });
        // LiveData only calls the observer once the view lifecycle is started. So when this is
        // called from onActivityCreated, soundEnabled still holds its earlier value, which is true
        // on first use.
        if (soundPlayer == null && soundEnabled) {
            soundPlayer = new SoundManager(getActivity());
        }

    }

}
