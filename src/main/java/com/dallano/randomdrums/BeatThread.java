/*
 * Advances a 16-step drum pattern for a single track by one step per call of run. If the matching
 * MainActivity state array marks the current step, the track's sound is played, and
 * SoundPlayer.stop then trims that sound to its two most recent streams. The shared semaphore is
 * held around the check, play and stop. beat is protected, so subclasses use the same step
 * counter.
 */
package com.dallano.randomdrums;

import android.content.Context;

import java.util.concurrent.Semaphore;

public class BeatThread extends Thread {

    protected SoundPlayer player;

    protected Integer track;
    protected Integer beat = 0;
    private Semaphore semaphore;

    public BeatThread(Semaphore s, Integer t, Context context) {
        semaphore = s;
        track = t;
        player = SoundPlayer.getInstance(context);
    }

    /**
     * Only the kick sound's excess streams are trimmed here, whatever the track, before the step
     * counter rewinds to 0.
     */
    public void reset() {
        player.stop(SoundPlayer.kick, beat);
        beat = 0;
    }

    @Override
    public void run() {
        try {
            // Synthesize current track
            switch(track) {
                case 0:
                    semaphore.acquire();
                    if (MainActivity.kickStates[beat]) {
                        player.play(SoundPlayer.kick, beat);
                        player.stop(SoundPlayer.kick, beat);
                    }
                    semaphore.release();
                    break;
                case 1:
                    semaphore.acquire();
                    if (MainActivity.snareStates[beat]) {
                        player.play(SoundPlayer.snare, beat);
                        player.stop(SoundPlayer.snare, beat);
                    }
                    semaphore.release();
                    break;
                case 2:
                    semaphore.acquire();
                    if (MainActivity.hihatStates[beat]) {
                        player.play(SoundPlayer.hihat, beat);
                        player.stop(SoundPlayer.hihat, beat);
                    }
                    semaphore.release();
                    break;
                case 3:
                    semaphore.acquire();
                    if (MainActivity.rideStates[beat]) {
                        player.play(SoundPlayer.ride, beat);
                        player.stop(SoundPlayer.ride, beat);
                    }
                    semaphore.release();
                    break;
                case 4:
                    semaphore.acquire();
                    if (MainActivity.crashStates[beat]) {
                        player.play(SoundPlayer.crash, beat);
                        player.stop(SoundPlayer.crash, beat);
                    }
                    semaphore.release();
                    break;
                // Track values outside 0..4 play nothing, but the step still advances.
                default:
                    // Something else?? Weird but not error
                    break;
            };

            // Increase beat count within bounds of 16 beats
            beat = (beat < 15) ? beat+1 : 0;
        } catch (InterruptedException e) {
            // If acquire is interrupted, no permit was taken, so nothing is released and the
            // increment is skipped, so the same step repeats on the next call.
            e.printStackTrace();
        }
    }
}
