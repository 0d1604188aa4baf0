/*
 * Adds background music to FullscreenActivity. initMusic stores the shared preferences and track
 * name, then observes SettingsViewModel's sound and music flags before asking it to load them. The
 * first true music flag creates the MusicPlayer and starts the track, and later changes resume or
 * pause it. Lifecycle callbacks pause, resume and release the player, and onPause writes both
 * flags back to the preferences. The flags are Boolean objects unboxed in changeMusic, onResume
 * and savePreferences, so their observers must have delivered values before those run.
 */
package com.bravato.pillowfarm;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;

public abstract class MusicActivity extends FullscreenActivity {

  private MusicPlayer musicPlayer;
  private Boolean musicEnabled;
  private Boolean soundEnabled;
  private SharedPreferences appPreferences;
  protected String currentMusicName;

  public MusicActivity() {
    this.musicPlayer = null;
  }

  private void savePreferences() {
    if (this.appPreferences != null) {
      SharedPreferences.Editor preferencesEditor = appPreferences.edit();
      preferencesEditor.putBoolean(getString(R.string.settings_sound_key), this.soundEnabled);
      preferencesEditor.putBoolean(getString(R.string.settings_music_key), this.musicEnabled);
      preferencesEditor.apply();
    }
  }

  /**
   * The name is stored even while music is off, so the new track plays once music is turned on.
   */
  protected void changeMusic(String musicName) {
    this.currentMusicName = musicName;
    if (musicEnabled) {
      stopMusic();
      playMusic();
    }
  }

  protected void pauseMusic() {
    if (musicPlayer != null) {
      musicPlayer.pause();
    }
  }

  protected void releaseMusic() {
    if (this.musicPlayer != null) {
      this.musicPlayer.stop();
      this.musicPlayer.release();
      this.musicPlayer = null;
    }
  }

  protected void resumeMusic() {
    if (musicPlayer != null) {
      musicPlayer.resume();
    }
  }

  /**
   * The track is played with looping on; an IOException from play is caught and nothing else
   * happens.
   */
  protected void playMusic() {
    if ((this.musicPlayer != null) && (this.currentMusicName != null) && musicEnabled) {
      try {
        this.musicPlayer.play(this.currentMusicName, true);
      } catch (IOException e) {
        // TODO: Error handler
      }
    }
  }

  protected void stopMusic() {
    if ((this.musicPlayer != null) && this.musicPlayer.isPlaying()) {
      this.musicPlayer.stop();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // super.onDestroy runs first, then the player is stopped, released and set to null.
    this.releaseMusic();
  }

  @Override
  public void onPause() {
    super.onPause();
    pauseMusic();
    savePreferences();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Makes the hardware volume keys control the music stream while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    if (musicEnabled) {
      resumeMusic();
    }
  }

  /**
   * Throws at once on a null name or preferences. Both observers are registered before
   * loadPreferences so that the loaded values reach them.
   */
  protected void initMusic(SharedPreferences sharedPref, String musicName) {
    this.currentMusicName = musicName;
    if (this.currentMusicName == null) {
      throw new RuntimeException(getClass().toString() + " value for "
          + "'currentMusicName' is null");
    }
    this.appPreferences = sharedPref;
    if (this.appPreferences == null) {
      throw new RuntimeException(getClass().toString() + " value for "
          + "'appPreferences' is null");
    }

    SettingsViewModel model =
        new ViewModelProvider(this).get(SettingsViewModel.class);
    model.getSoundEnabled().observe(this, new Observer<Boolean>() {
      @Override
      public void onChanged(Boolean aBoolean) {
        soundEnabled = aBoolean;
      }
    });
    model.getMusicEnabled().observe(this, new Observer<Boolean>() {
      @Override
      public void onChanged(Boolean aBoolean) {
        musicEnabled = aBoolean;
        onMusicEnabledChanged(musicEnabled);
      }
    });
    model.loadPreferences(this.appPreferences);
  }

  /**
   * Only the first enable creates the player and calls playMusic; later enables resume it, and
   * disabling pauses without releasing it.
   */
  private void onMusicEnabledChanged(Boolean musicEnabled) {
    if (musicEnabled) {
      if (musicPlayer != null) {
        resumeMusic();
      } else {
        musicPlayer = new MusicPlayer(this);
        playMusic();
      }
    } else {
      pauseMusic();
    }

  }
}
