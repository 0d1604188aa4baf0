/*
 * Loads every file under audio/sounds in the app's assets into a SoundPool and plays them by name.
 * The constructor builds the pool and loads the files. playSound looks up a sound's pool id by its
 * AssetFile name, and pause and resume act on all streams. release frees the pool until initPool
 * builds a new one and reloads the files.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.bravato.pillowfarm.data.AssetFile;

import java.io.IOException;
import java.util.HashMap;

public class SoundManager {

    private AssetManager assets;
    private SoundPool soundPool = null;
    private HashMap<String, AssetFile> sounds;

    public SoundManager(Context context){
        assets = context.getAssets();
        initPool();
    }

    private void loadSound(AssetFile track) throws IOException {
        AssetFileDescriptor descriptor = assets.openFd(track.getPath());
        // Loaded at priority 1; the id the pool returns is kept on the AssetFile for playSound.
        track.setSoundId(soundPool.load(descriptor, 1));
        descriptor.close();
    }

    private void loadSoundFiles(){
        String[] list;
        try {
            list = assets.list("audio/sounds");
            sounds = new HashMap<>();
        } catch (IOException ex) {
            sounds = null;
            return;
        }
        if(list != null){
            for(String track : list){
                try{
                    AssetFile file = new AssetFile("audio/sounds/" + track);
                    loadSound(file);
                    // Only files that opened and loaded are added, keyed by AssetFile name.
                    sounds.put(file.getName(), file);
                }
                catch(IOException ex){} //Unusable file; ignore
            }
        }
    }

    public void release(){
        if(soundPool != null){
            soundPool.release();
            soundPool = null;
        }
        sounds = null;
    }

    public void resume(){
        soundPool.autoResume();
    }

    public void initPool(){
        // At most eight streams play at once on the music stream.
        this.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        loadSoundFiles();
    }

    /**
     * loops is passed to SoundPool.play, where 0 plays once and -1 repeats until stopped; volume,
     * priority and rate are fixed.
     */
    public void playSound(String name, int loops){
        AssetFile file = sounds.get(name);
        if(file == null) return;
        Integer id = file.getSoundId();
        if(id == null) return;
        if(soundPool != null)
            soundPool.play(id, 1, 1, 1, loops, 1f);
    }

    public void pause(){
        soundPool.autoPause();
    }
}
