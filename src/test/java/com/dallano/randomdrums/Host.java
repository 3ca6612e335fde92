/*
 * Test helpers shared by the test classes. launch clears SoundPlayer's singleton and
 * MainActivity's static flags, tempo and step arrays by reflection before building the activity.
 * The other helpers reach private fields, the sound pool's shadow and step buttons by name.
 */
package com.dallano.randomdrums;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.widget.ToggleButton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Starts MainActivity as Android does, after putting back the static state that the app keeps for
 * the life of its process, so that each test starts as a fresh launch.
 */
class Host {

    static final String[] TRACKS = { "kick", "snare", "hihat", "ride", "crash" };
    /**
     * Holds the very arrays that MainActivity's static fields point to, in TRACKS order, so
     * STATES[t] belongs to TRACKS[t] and reads here see the app's current steps.
     */
    static final boolean[][] STATES = { MainActivity.kickStates, MainActivity.snareStates,
            MainActivity.hihatStates, MainActivity.rideStates, MainActivity.crashStates };

    static ActivityController<MainActivity> launch() throws Exception {
        set(SoundPlayer.class, "instance", null);
        set(MainActivity.class, "playing", false);
        set(MainActivity.class, "progressShown", false);
        set(MainActivity.class, "bpm", 90);
        for (boolean[] states : STATES) {
            // Cleared in place, since the activity and STATES share these arrays.
            Arrays.fill(states, false);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted to the main looper during setup before the test looks at the screen.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowSoundPool pool(MainActivity activity) throws Exception {
        // Reads the private soundPool field of the current player and returns Robolectric's
        // shadow, which records plays and can report loads as finished.
        return shadowOf((SoundPool) get(SoundPlayer.getInstance(activity), SoundPlayer.class, "soundPool"));
    }

    /** Step button 1 to 16 of a track named as in TRACKS. */
    static ToggleButton step(MainActivity activity, String track, int step) {
        // For "kick" and 16 this looks up the id named kick_button16.
        return activity.findViewById(activity.getResources().getIdentifier(track + "_button" + step, "id",
                activity.getPackageName()));
    }

    static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null owner means only static fields can be set this way.
        field.set(null, value);
    }
}
