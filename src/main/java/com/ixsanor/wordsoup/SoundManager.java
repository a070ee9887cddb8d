/*
 * Lazily builds one shared SoundPool that preloads a fixed set of effect clips, keyed by the SFX_
 * constants, and plays them on request. getInstance creates it on the first call. playSound checks
 * the settings and scales volume to the music stream's current level. unload releases the pool and
 * clears the static fields, so the next getInstance rebuilds and reloads everything.
 */
package com.ixsanor.wordsoup;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager
{
    /**
     * Static, so every caller shares this one pool; it is null after unload until getInstance runs
     * again.
     */
    private static SoundPool soundPool;
    /**
     * Maps each SFX_ constant to the sound ID returned by SoundPool.load, which playSound looks
     * up.
     */
    private static HashMap<Integer, Integer> soundPoolMap;
    private static SoundManager instance = null;

    public static final float BACKGROUND_MUSIC_VOLUME = 0.5f;

    /**
     * Maximum simultaneous streams; when more are requested, SoundPool stops a lower-priority
     * stream to make room.
     */
    public static final int MAX_SOUNDS = 4;
    /**
     * A higher number keeps its stream when the pool is full, so effects at this priority outlast
     * LOW_PRIORITY ones.
     */
    public static final int STANDARD_PRIORITY = 5;
    public static final int LOW_PRIORITY = 1;

    // Sound effects
    public static final int SFX_EXPAND = 2;
    /**
     * These values are only map keys and must stay distinct, since a duplicate key would overwrite
     * an earlier clip's sound ID.
     */
    public static final int SFX_GAME_START = 3;
    public static final int SFX_LETTER_CROSSED = 4;
    public static final int SFX_BUTTON = 5;
    public static final int SFX_SELECT = 6;
    public static final int SFX_SPINNER = 7;
    public static final int SFX_GAME_END = 8;
    public static final int SFX_BAD_MOVE = 9;
    public static final int SFX_POWER_UP_TIME = 10;
    public static final int SFX_POWER_UP_HINT = 11;
    public static final int SFX_POWER_UP_MIRROR = 12;
    public static final int SFX_COIN_POPUP = 13;
    public static final int SFX_COIN_PURCHASED = 14;
    public static final int SFX_POWER_UP_SELECTED = 15;
    public static final int SFX_FOUND1 = 16;
    public static final int SFX_FOUND2 = 17;
    public static final int SFX_FOUND3 = 18;
    public static final int SFX_NOTIFY = 19;

    private SoundManager(Context context)
    {
        // Loading is asynchronous, so a clip played right after construction may not be ready yet.
        soundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new HashMap<Integer, Integer>();

        // Sound effects
        soundPoolMap.put(SFX_EXPAND, soundPool.load(context, R.raw.pop4, 1));
        soundPoolMap.put(SFX_GAME_START, soundPool.load(context, R.raw.gamestart, 1));
        soundPoolMap.put(SFX_LETTER_CROSSED, soundPool.load(context, R.raw.lettercrossed, 1));
        soundPoolMap.put(SFX_BUTTON, soundPool.load(context, R.raw.button, 1));
        soundPoolMap.put(SFX_SELECT, soundPool.load(context, R.raw.select, 1));
        soundPoolMap.put(SFX_SPINNER, soundPool.load(context, R.raw.spinner, 1));
        soundPoolMap.put(SFX_GAME_END, soundPool.load(context, R.raw.gameend, 1));
        soundPoolMap.put(SFX_BAD_MOVE, soundPool.load(context, R.raw.badmove, 1));
        soundPoolMap.put(SFX_POWER_UP_TIME, soundPool.load(context, R.raw.power_up_time, 1));
        soundPoolMap.put(SFX_POWER_UP_HINT, soundPool.load(context, R.raw.power_up_hint, 1));
        soundPoolMap.put(SFX_POWER_UP_MIRROR, soundPool.load(context, R.raw.power_up_mirror, 1));
        soundPoolMap.put(SFX_COIN_POPUP, soundPool.load(context, R.raw.coin_popup, 1));
        soundPoolMap.put(SFX_COIN_PURCHASED, soundPool.load(context, R.raw.coin_purchased, 1));
        soundPoolMap.put(SFX_POWER_UP_SELECTED, soundPool.load(context, R.raw.power_up_selected, 1));
        soundPoolMap.put(SFX_FOUND1, soundPool.load(context, R.raw.find1, 1));
        soundPoolMap.put(SFX_FOUND2, soundPool.load(context, R.raw.find2, 1));
        soundPoolMap.put(SFX_FOUND3, soundPool.load(context, R.raw.find3, 1));
        soundPoolMap.put(SFX_NOTIFY, soundPool.load(context, R.raw.notify, 1));
    }

    /**
     * Synchronized so concurrent first calls cannot build two pools; the context is used only on
     * that first call.
     */
    public static synchronized SoundManager getInstance(Context context)
    {
        if (instance == null)
            instance = new SoundManager(context);
        return instance;
    }

    public void stopMusic(SettingsInfo settings)
    {
    }

    public void startMusic(SettingsInfo settings)
    {
    }

    public void playSound(int id, Context context, SettingsInfo settings)
    {
        // Skip if sound effects are off or the sound engine isn't available.
        if (settings == null || context == null)
            return;
        if (settings.playSfx == false || soundPool == null || soundPoolMap == null)
            return;
        
        // Play the sound effect at the music stream's current relative volume.
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: a music stream at 7 of 15 gives about 0.47, used below for both the left and
        // right channels.
        float streamVolume = (streamVolumeCurrent / streamVolumeMax);

        // The "crossed out letter" sound plays at low priority.
        int effect = STANDARD_PRIORITY;
        if (id == SoundManager.SFX_LETTER_CROSSED)
            effect = LOW_PRIORITY;

        // A loop of 0 plays the clip once, and a rate of 1.0 is normal speed.
        soundPool.play(soundPoolMap.get(id), streamVolume, streamVolume, effect, 0, 1.0f);
    }

    public void unload()
    {
        // Release sound engine resources
        if (soundPool != null)
            soundPool.release();
        soundPool = null;
        if (soundPoolMap != null)
            soundPoolMap.clear();
        soundPoolMap = null;
        // Clearing the singleton makes the next getInstance create a fresh pool and reload every
        // clip, while playSound returns early until then.
        instance = null;
    }

}
