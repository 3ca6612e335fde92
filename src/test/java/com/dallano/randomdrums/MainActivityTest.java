/*
 * Robolectric tests of MainActivity's screen, menu and playback loop. Each test starts from
 * Host.launch, drives menu items by calling onOptionsItemSelected and clicks step buttons. It
 * checks the result both on the widgets and in MainActivity's static step arrays, which outlive
 * the activity. Playback is checked through the sound pool's shadow, either by polling while the
 * scheduler's threads play or by calling a thread's run directly on the test thread, one step per
 * call.
 */
package com.dallano.randomdrums;

import static com.dallano.randomdrums.Host.STATES;
import static com.dallano.randomdrums.Host.TRACKS;
import static com.dallano.randomdrums.Host.get;
import static com.dallano.randomdrums.Host.idle;
import static com.dallano.randomdrums.Host.launch;
import static com.dallano.randomdrums.Host.pool;
import static com.dallano.randomdrums.Host.step;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Selects the item as a tap would, then drains the main looper so posted UI changes such as a
     * new icon or dialog are in place. It returns the item for icon checks.
     */
    private static MenuItem item(MainActivity activity, int id) {
        MenuItem item = activity.getMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        idle();
        return item;
    }

    /**
     * The drawable resource that the item's current icon was created from, as recorded by
     * Robolectric.
     */
    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static boolean playedWithin(ShadowSoundPool pool, int sound, long millis) throws InterruptedException {
        // Polls every 10 ms until the deadline because plays happen on the scheduler's threads. A
        // play recorded earlier also counts until clearPlayed is called.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (pool.wasResourcePlayed(sound)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of steps switched on in one track.
     */
    private static int count(boolean[] states) {
        int on = 0;
        for (boolean state : states) {
            on += state ? 1 : 0;
        }
        return on;
    }

    @Test
    public void startShowsGridLoadingDialogAdAndCountsLaunch() throws Exception {
        MainActivity activity = launch().get();
        for (String track : TRACKS) {
            for (int i = 1; i <= 16; i++) {
                // Five tracks of 16 steps give 80 buttons, and each must be visible.
                assertTrue(step(activity, track, i).isShown());
            }
        }
        assertTrue(activity.findViewById(R.id.adView).isShown());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());

        // Reporting only snare8 as loaded is enough to close the loading dialog.
        pool(activity).notifyResourceLoaded(R.raw.snare8, true);
        assertFalse(loading.isShowing());
        // launch_count is 1 because setup ran onCreate once.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void stepsToggleTheirTrackAndComeBackOnRecreate() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        for (int i = 1; i <= 16; i++) {
            // Steps 1, 5, 9 and 13 (i % 4 == 1) show a dash, and the rest have no text.
            assertEquals(i % 4 == 1 ? "-" : "", step(activity, "ride", i).getText().toString());
        }
        step(activity, "snare", 3).performClick();
        step(activity, "ride", 16).performClick();
        step(activity, "ride", 16).performClick();
        // Step 3 is index 2. The two clicks on ride 16 cancel out, leaving ride all off.
        assertArrayEquals(new boolean[] { false, false, true, false, false, false, false, false, false, false,
                false, false, false, false, false, false }, MainActivity.snareStates);
        assertEquals(0, count(MainActivity.rideStates));

        // The static arrays survive recreation, so the new activity sets its buttons from them.
        activity = controller.recreate().get();
        assertTrue(step(activity, "snare", 3).isChecked());
        assertFalse(step(activity, "snare", 4).isChecked());
    }

    @Test
    public void playPausesAndResumesFromStepOne() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowSoundPool pool = pool(activity);
        // With kick on step 1 only, each loop plays one kick at step 1.
        step(activity, "kick", 1).performClick();

        MenuItem play = item(activity, R.id.play);
        assertEquals(R.drawable.ic_pause, icon(play));
        assertTrue(playedWithin(pool, R.raw.kick_dry, 1000));
        // Lets the loop move beyond step 1 before pausing.
        Thread.sleep(50);

        // Paused but still partly shown, the screen must stop this scheduler before resuming starts another.
        controller.pause();
        // scheduler is static, hence the null owner.
        assertTrue(((ScheduledExecutorService) get(null, MainActivity.class, "scheduler")).isShutdown());
        controller.stop();
        Thread.sleep(50);
        // Forgets earlier plays so that only a play after resuming counts.
        pool.clearPlayed();
        // Kick is on step 1 only: without going back to step 1 it would wait two seconds for the loop.
        controller.start().resume();
        assertTrue(playedWithin(pool, R.raw.kick_dry, 1000));
        // No snare step is on, so snare8 never plays.
        assertFalse(pool.wasResourcePlayed(R.raw.snare8));

        // Pressing play again stops the loop and restores the play icon.
        item(activity, R.id.play);
        assertEquals(R.drawable.ic_play, icon(play));
        assertTrue(((ScheduledExecutorService) get(null, MainActivity.class, "scheduler")).isShutdown());
    }

    @Test
    public void randomizeFillsOneTrackAndCancelChangesNothing() throws Exception {
        MainActivity activity = launch().get();
        step(activity, "kick", 2).performClick();
        step(activity, "hihat", 16).performClick();

        item(activity, R.id.random);
        // The random item opens a list of the five tracks, and position 2 is Hihat.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Hihat", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);

        int on = count(MainActivity.hihatStates);
        // A random fill switches on between one and eight hihat steps, and the buttons mirror the
        // array.
        assertTrue(on >= 1 && on <= 8);
        for (int i = 1; i <= 16; i++) {
            assertEquals(MainActivity.hihatStates[i - 1], step(activity, "hihat", i).isChecked());
        }
        // Kick step 2 is index 1, so randomizing hihat left kick alone.
        assertTrue(MainActivity.kickStates[1]);
        assertEquals(1, count(MainActivity.kickStates));

        // Copied so the cancel below can be compared against the earlier fill.
        boolean[] before = MainActivity.hihatStates.clone();
        item(activity, R.id.random);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertArrayEquals(before, MainActivity.hihatStates);
        assertEquals(1, count(MainActivity.kickStates));
    }

    @Test
    public void restartTakesEveryTrackBackToStepOne() throws Exception {
        MainActivity activity = launch().get();
        Thread[] tracks = (Thread[]) get(null, MainActivity.class, "soundThreads");
        BeatThread metronome = (BeatThread) get(null, MainActivity.class, "metronome");
        // Calling run directly, three rounds move each track and the metronome three steps on.
        for (int i = 0; i < 3; i++) {
            for (Thread track : tracks) {
                track.run();
            }
            metronome.run();
        }

        item(activity, R.id.restart);
        for (Thread track : tracks) {
            // soundThreads holds BeatThreads, and restart sets each beat back to 0.
            assertEquals(0, (int) ((BeatThread) track).beat);
        }
        assertEquals(0, (int) metronome.beat);
    }

    @Test
    public void clearTurnsAllStepsOff() throws Exception {
        MainActivity activity = launch().get();
        for (String track : TRACKS) {
            // Step 7 goes on in every track, so clear has something in each to undo.
            step(activity, track, 7).performClick();
        }
        item(activity, R.id.clear);
        for (int t = 0; t < TRACKS.length; t++) {
            assertEquals(0, count(STATES[t]));
            for (int i = 1; i <= 16; i++) {
                assertFalse(step(activity, TRACKS[t], i).isChecked());
            }
        }
    }

    @Test
    public void tempoDialogSetsTempoAndMetronome() throws Exception {
        MainActivity activity = launch().get();
        item(activity, R.id.metronome);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker1);
        // The tempo wheel spans 60 to 250 and starts at 90, the tempo Host.launch sets.
        assertEquals(60, picker.getMinValue());
        assertEquals(250, picker.getMaxValue());
        assertEquals(90, picker.getValue());
        CheckBox check = dialog.findViewById(R.id.checkBox);
        assertFalse(check.isChecked());
        check.performClick();
        picker.setValue(140);
        // button1 applies the choice and closes the dialog. Reopening then shows the new tempo and
        // the metronome still checked.
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());

        item(activity, R.id.metronome);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(140, ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).getValue());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void tempoWheelAppliesItsValueOnlyWhenIdle() throws Exception {
        MainActivity activity = launch().get();
        // BpmListener is an inner class, so it is built from the activity.
        MainActivity.BpmListener listener = activity.new BpmListener();
        // While the wheel flings, value changes are held back. The held 200 applies once scrolling
        // goes idle, and with the wheel idle the change to 61 applies at once.
        listener.onScrollStateChange(null, NumberPicker.OnScrollListener.SCROLL_STATE_FLING);
        listener.onValueChange(null, 90, 200);
        assertEquals(90, get(null, MainActivity.class, "bpm"));
        listener.onScrollStateChange(null, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(200, get(null, MainActivity.class, "bpm"));
        listener.onValueChange(null, 200, 61);
        assertEquals(61, get(null, MainActivity.class, "bpm"));
    }

    @Test
    public void metronomeAccentsBeatsWhileEnabledAndFlipsItsIcon() throws Exception {
        MainActivity activity = launch().get();
        ShadowSoundPool pool = pool(activity);
        // A new MetronomeThread is run by hand, one call per step. With the metronome off, a full
        // 16-step loop plays neither darbuka sound.
        MetronomeThread metronome = new MetronomeThread(activity);
        MenuItem icon = activity.getMenu().findItem(R.id.metronome);
        for (int i = 0; i < 16; i++) {
            metronome.run();
        }
        assertFalse(pool.wasResourcePlayed(R.raw.darbuka) || pool.wasResourcePlayed(R.raw.darbuka2));

        metronome.setMetronomeEnabled(true);
        metronome.run();
        // Idling lets the icon change posted to the main thread take effect.
        idle();
        // The first step after a full loop plays the accented darbuka and shows the right icon.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.darbuka).size());
        assertEquals(R.drawable.ic_metronome_right, icon(icon));
        for (int i = 1; i < 16; i++) {
            metronome.run();
        }
        idle();
        // Over the other 15 steps, darbuka stays at one play and darbuka2 plays three times, which
        // fits a click on every fourth step. The icon ends on the left one.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.darbuka).size());
        assertEquals(3, pool.getResourcePlaybacks(R.raw.darbuka2).size());
        assertEquals(R.drawable.ic_metronome_left, icon(icon));
    }

    @Test
    public void infoDialogShowsTitleTextIconAndOk() throws Exception {
        MainActivity activity = launch().get();
        item(activity, R.id.info);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Expects the title, message, icon and an OK neutral button, and OK dismisses the dialog.
        assertEquals("Information", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals(activity.getString(R.string.info_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
