/*
 * Plays one MP3 at a time from the app's assets under audio/music, through a single MediaPlayer
 * that is reused. play stops and resets any current player, points it at the asset's byte range
 * and prepares it asynchronously. onPrepared starts playback only if the prepared player is still
 * the current one. pause, resume and stop keep a paused flag so that resume restarts only after a
 * pause, and release frees the player so the next play creates a new one.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicPlayer implements MediaPlayer.OnPreparedListener {
    private MediaPlayer mediaPlayer = null;
    private AssetManager assets;
    /**
     * True between pause and the next resume or stop.
     */
    private Boolean paused = false;

    public MusicPlayer(Context context) {
        assets = context.getAssets();
    }

    public void play(String resourceName, Boolean isLooping) throws IOException {
        // For example, "theme" maps to audio/music/theme.mp3; openFd throws an IOException when
        // there is no such asset.
        String musicFileName = "audio/music/" + resourceName + ".mp3";

        AssetFileDescriptor assetFileDescriptor = assets.openFd(musicFileName);
        if ( assetFileDescriptor == null ) return;

        if ( mediaPlayer != null ) {
            // The player is stopped only when it is playing or paused, and then reset so that a
            // new source can be set.
            if ( mediaPlayer.isPlaying() || paused ) mediaPlayer.stop();
            mediaPlayer.reset();
        } else mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // The offset and length pick out this file's bytes inside the shared asset descriptor.
            mediaPlayer.setDataSource(
                assetFileDescriptor.getFileDescriptor(),
                assetFileDescriptor.getStartOffset(),
                assetFileDescriptor.getLength()
            );
        } catch (IOException e) {
            return;
        }

        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.setLooping(isLooping);
        mediaPlayer.setOnPreparedListener(this);
        // Returns before playback begins; sound starts when onPrepared runs.
        mediaPlayer.prepareAsync();

        assetFileDescriptor.close();
    }

    public void pause() {
        if ( mediaPlayer != null ) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    public void release() {
        if ( mediaPlayer != null ) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void resume() {
        if ( paused ) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                paused = false;
            }
        }
    }

    public void stop() {
        if ( mediaPlayer != null ) {
            mediaPlayer.stop();
            paused = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A callback from a player that has since been released or replaced is ignored.
        if ( player == mediaPlayer ) mediaPlayer.start();
    }

    public Boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
