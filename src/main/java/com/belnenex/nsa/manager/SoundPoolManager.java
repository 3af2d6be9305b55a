package com.belnenex.nsa.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.belnenex.nsa.listener.SoundPoolListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that loads short raw sounds into a SoundPool and plays them by resource id. Create it
 * with CreateInstance, set the sounds, then InitializeSoundPool; the listener hears onLoaded once
 * every sound has loaded. release() frees the pool and drops the instance, so getInstance()
 * returns null until CreateInstance runs again.
 */
public class SoundPoolManager {

    private static SoundPoolManager instance = null;

    private SoundPool soundPool;
    private List<Integer> sounds = new ArrayList<>();
    // raw resource id -> SoundPool sound id
    private final SparseIntArray soundIds = new SparseIntArray();
    private int loadedCount = 0;
    private boolean playSound = false;

    private SoundPoolManager() {
    }

    public static void CreateInstance() {
        if (instance == null) {
            instance = new SoundPoolManager();
        }
    }

    public static SoundPoolManager getInstance() {
        return instance;
    }

    public void setSounds(List<Integer> sounds) {
        this.sounds = sounds;
    }

    /**
     * Builds a new pool for the current sounds, replacing any earlier one, and loads them. A load
     * that fails is counted too, so the listener is still called once all loads have finished.
     */
    public void InitializeSoundPool(Context context, final SoundPoolListener soundPoolListener) {
        if (soundPool != null) {
            soundPool.release();
        }
        soundIds.clear();
        loadedCount = 0;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(Math.max(1, sounds.size()))
                .setAudioAttributes(attributes)
                .build();
        final int total = sounds.size();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                loadedCount++;
                if (loadedCount == total) {
                    soundPoolListener.onLoaded();
                }
            }
        });
        for (Integer resId : sounds) {
            soundIds.put(resId, soundPool.load(context, resId, 1));
        }
        if (total == 0) {
            soundPoolListener.onLoaded();
        }
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    /**
     * Plays a sound given to setSounds, once, at full volume. Nothing plays while playSound is off
     * or when the sound is not in the pool.
     */
    public void playSound(int resId) {
        int soundId = soundIds.get(resId, 0);
        if (playSound && soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        instance = null;
    }
}
