/*
 * Overrides the step logic to click on step 0 (darbuka) and on steps 4, 8 and 12 (darbuka2) while
 * enabled, and to flip the metronome menu icon every four steps whether or not sound is enabled.
 */
package com.dallano.randomdrums;

import android.view.MenuItem;

public class MetronomeThread extends BeatThread {

    private MainActivity activity;
    private boolean metronomeEnabled = false;
    private boolean iconOnRight = true;

    public MetronomeThread(MainActivity activity) {
        // run is overridden, so BeatThread.run never uses the null semaphore or track 5.
        super(null, 5, activity);
        this.activity = activity;
    }

    public boolean isMetronomeEnabled() {
        return metronomeEnabled;
    }

    public void setMetronomeEnabled(boolean enabled) {
        this.metronomeEnabled = enabled;
    }

    @Override
    public void run() {
        if (metronomeEnabled) {
            if (beat == 0) {
                player.play(SoundPlayer.darbuka, beat);
            } else if (beat % 4 == 0) {
                player.play(SoundPlayer.darbuka2, beat);
            }
        }
        if (beat % 4 == 0) {
            // Menu changes are posted to the UI thread, and iconOnRight is only touched there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before the menu exists, the flip is skipped and iconOnRight stays as it is.
                    if (activity.getMenu() != null) {
                        MenuItem item = activity.getMenu().findItem(R.id.metronome);
                        if (iconOnRight) {
                            item.setIcon(R.drawable.ic_metronome_right);
                        }
                        else {
                            item.setIcon(R.drawable.ic_metronome_left);
                        }
                        iconOnRight = !iconOnRight;
                    }
                }
            });
        }
        beat = (beat < 15) ? beat + 1 : 0;
    }
}
