package com.dallano.randomdrums;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton: one SoundPool and one set of loaded sounds is shared by every beat thread.
 */
public class SoundPlayer {

    // Singleton instance.
    private static SoundPlayer instance = null;

    // Android sound pool
    private SoundPool soundPool;

    // relative id of sounds
    public static int kick = 0;
    public static int snare = 1;
    public static int hihat = 2;
    public static int crash = 3;
    public static int ride = 4;
    public static int darbuka = 5;
    public static int darbuka2 = 6;

    // Mute the sound output
    private static boolean muted = false;

    // Describes which sounds are currently playing,
    // first dimension is the sound and the second is the stream id per beat
    private final SparseArray<Integer[]> playingStreams = new SparseArray<>();

    // We need the actual Audio Manager to calculate the true volume of the sound output
    private AudioManager audioManager;

    // Map of sound ids in the sound pool.
    private SparseIntArray soundIds;

    private SoundPlayer(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // At most 32 streams can play at once across all sounds.
        soundPool = new SoundPool(32, AudioManager.STREAM_MUSIC, getOutputSampleRate(context));
        // The context must be a MainActivity. It receives the load-complete callbacks.
        soundPool.setOnLoadCompleteListener((MainActivity)context);

        // Sixteen slots, one per step, with -1 meaning no stream. Each sound gets its own clone,
        // so the per-sound arrays never share storage.
        final Integer list[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        soundIds = new SparseIntArray();
        soundIds.put(kick, soundPool.load(context, R.raw.kick_dry, 1));
        playingStreams.put(kick, list.clone());

        soundIds.put(snare, soundPool.load(context, R.raw.snare8, 1));
        playingStreams.put(snare, list.clone());

        soundIds.put(hihat, soundPool.load(context, R.raw.hh3, 1));
        playingStreams.put(hihat, list.clone());

        soundIds.put(crash, soundPool.load(context, R.raw.crash6, 1));
        playingStreams.put(crash, list.clone());

        soundIds.put(ride, soundPool.load(context, R.raw.ride8, 1));
        playingStreams.put(ride, list.clone());

        soundIds.put(darbuka, soundPool.load(context, R.raw.darbuka, 1));
        playingStreams.put(darbuka, list.clone());

        soundIds.put(darbuka2, soundPool.load(context, R.raw.darbuka2, 1));
        playingStreams.put(darbuka2, list.clone());
    }

    /**
     * Walks from currentBeat back to 0, then from 15 down to currentBeat+1, so streams are visited
     * newest first. The first two found are kept and the rest are returned. Example: streams at
     * beats 2, 5 and 7 with currentBeat 7 keep 7 and 5 and return [2].
     */
    private List<Integer> findExcessStreams(int sound, int currentBeat) {
        int count = 0;
        List<Integer> streams = new ArrayList<>();
        for (int i = currentBeat; i >= 0; i--) {
            if (playingStreams.get(sound)[i] != -1) {
                count++;
                if (count > 2) {
                    streams.add(i);
                }
            }
        }
        for (int i = 15; i > currentBeat; i--) {
            if (playingStreams.get(sound)[i] != -1) {
                count++;
                if (count > 2) {
                    streams.add(i);
                }
            }
        }
        return streams;
    }

    private int getOutputSampleRate(Context context) {
        int outputSampleRate;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // The property is a decimal string, such as "48000".
            outputSampleRate = (sampleRateString == null) ? 44100 : Integer.parseInt(sampleRateString); // Use a default value if property not found
        }
        else
        {
            // Default sample rate on older devices
            outputSampleRate = 44100;
        }
        return outputSampleRate;
    }

    /**
     * The first context passed wins. Later contexts are ignored once the instance exists.
     */
    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;

    }

    /**
     * Plays selected a sound
     * @param sound The sound id
     */
    public void play(int sound, int currentBeat) {
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Follows the device's music volume. For example, 7 of 15 gives about 0.47 for both
        // channels.
        float volume = currentVolume / maxVolume;

        if (!SoundPlayer.muted) {
            // SoundPool.play returns 0 when it fails, and that 0 is stored like any other stream
            // id.
            int streamId = soundPool.play(soundIds.get(sound), volume, volume, 1, 0, 1f);
            playingStreams.get(sound)[currentBeat] = streamId;
        }
        else {
            playingStreams.get(sound)[currentBeat] = -1;
        }
    }

    /**
     * Stops all instances but the two most recent ones
     * @param sound The sound id
     */
    public void stop(int sound, int currentBeat) {
        // Only the two most recent streams of this sound keep playing.
        List<Integer> streams = findExcessStreams(sound, currentBeat);
        for (int i : streams) {
            int stream = playingStreams.get(sound)[i];
            if (stream != -1) {
                soundPool.stop(stream);
            }
            playingStreams.get(sound)[i] = -1;
        }
    }


}
