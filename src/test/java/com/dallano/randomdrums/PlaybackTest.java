/*
 * Robolectric tests of how steps turn into sounds, running BeatThreads by hand (one step per call)
 * and calling SoundPlayer's play and stop directly. Results are read from the sound pool's shadow
 * and from SoundPlayer's private table of streams per step. That table shows that only the two
 * newest hits of a sound keep sounding.
 */
package com.dallano.randomdrums;

import static com.dallano.randomdrums.Host.get;
import static com.dallano.randomdrums.Host.launch;
import static com.dallano.randomdrums.Host.pool;
import static com.dallano.randomdrums.Host.step;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioManager;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Which of the 16 steps still hold a sounding stream of this sound. */
    @SuppressWarnings("unchecked")
    private static boolean[] sounding(MainActivity activity, int sound) throws Exception {
        SoundPlayer player = SoundPlayer.getInstance(activity);
        // playingStreams maps a sound to 16 stream ids, one per step, with -1 where nothing
        // sounds. The sound must already have an entry.
        Integer[] streams = ((SparseArray<Integer[]>) get(player, SoundPlayer.class, "playingStreams")).get(sound);
        boolean[] sounding = new boolean[16];
        for (int i = 0; i < 16; i++) {
            sounding[i] = streams[i] != -1;
        }
        return sounding;
    }

    @Test
    public void stepsPlayTheirDrumAtMusicVolumeAndOnlyTwoHitsKeepSounding() throws Exception {
        MainActivity activity = launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Volume 6 of the music stream's maximum, so each hit should play at 6 / max on both
        // sides.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        for (int i = 1; i <= 3; i++) {
            step(activity, "crash", i).performClick();
        }
        // Three rounds over every track, one step per run, so crash steps 1 to 3 each play once.
        Thread[] tracks = (Thread[]) get(null, MainActivity.class, "soundThreads");
        for (int i = 0; i < 3; i++) {
            for (Thread track : tracks) {
                track.run();
            }
        }

        List<ShadowSoundPool.Playback> hits = pool(activity).getResourcePlaybacks(R.raw.crash6);
        assertEquals(3, hits.size());
        float volume = 6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(volume, hits.get(2).leftVolume, 0.001f);
        assertEquals(volume, hits.get(2).rightVolume, 0.001f);
        // No ride step is on, so ride8 never plays.
        assertFalse(pool(activity).wasResourcePlayed(R.raw.ride8));
        // Only steps 2 and 3 still sound, because step 1's stream was released.
        assertArrayEquals(new boolean[] { false, true, true, false, false, false, false, false, false, false,
                false, false, false, false, false, false }, sounding(activity, SoundPlayer.crash));
    }

    @Test
    public void theTwoHitsKeptAreTheNewestAcrossTheLoop() throws Exception {
        MainActivity activity = launch().get();
        SoundPlayer player = SoundPlayer.getInstance(activity);
        // Play and stop on steps 13, 14, 15 and 0. Step 0 after 15 counts as the newest, so 15 and
        // 0 stay sounding while 13 and 14 are released.
        for (int beat : new int[] { 13, 14, 15, 0 }) {
            player.play(SoundPlayer.hihat, beat);
            player.stop(SoundPlayer.hihat, beat);
        }
        assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, true }, sounding(activity, SoundPlayer.hihat));
    }

    @Test
    public void beatThreadPlaysOnlyItsTrackAndWrapsAfterSixteenSteps() throws Exception {
        MainActivity activity = launch().get();
        step(activity, "snare", 1).performClick();
        step(activity, "snare", 16).performClick();
        for (int i = 1; i <= 16; i++) {
            step(activity, "kick", i).performClick();
        }
        // Track index 1 is the snare track, and the semaphore has one permit.
        BeatThread snare = new BeatThread(new Semaphore(1), 1, activity);
        // 17 runs cover steps 1 to 16 and then step 1 again. Snare plays at runs 1, 16 and 17,
        // three times in all, and beat ends at 1 after wrapping.
        for (int i = 0; i < 17; i++) {
            snare.run();
        }
        assertEquals(3, pool(activity).getResourcePlaybacks(R.raw.snare8).size());
        // Every kick step is on, yet this thread never plays kick.
        assertFalse(pool(activity).wasResourcePlayed(R.raw.kick_dry));
        assertEquals(1, (int) snare.beat);
    }
}
