/*
 * Robolectric tests of the rate prompt, driven through the "apprater" preferences that AppRater
 * reads. Setup launches the activity, which counts one launch. It then moves the stored first
 * launch two days back and counts a second launch that must show nothing, so each test starts one
 * launch short of the prompt. Tests then count more launches with AppRater.checkAndShowRateDialog
 * and inspect the latest dialog and the next started activity.
 */
package com.dallano.randomdrums;

import static com.dallano.randomdrums.Host.idle;
import static com.dallano.randomdrums.Host.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private MainActivity activity;

    @Before
    public void firstLaunches() throws Exception {
        activity = launch().get();
        // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, or two days, which is small enough for int
        // arithmetic before it widens to long.
        firstLaunchEarlierBy(2 * 24 * 60 * 60 * 1000);
        // Two days have passed, but the second launch is too early to ask.
        assertNull(launchAgain());
    }

    private void firstLaunchEarlierBy(long millis) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        // Shifts the stored time rather than setting it, so calls add up, and a negative argument
        // moves the first launch later. commit writes synchronously, so the next check reads the
        // new value.
        prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - millis).commit();
    }

    /** Counts a launch as MainActivity.onCreate does, and returns the rate prompt if one shows. */
    private AlertDialog launchAgain() {
        AppRater.checkAndShowRateDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is still reported after it is dismissed, so a prompt that is no longer
        // showing counts as none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the posted main-thread work so the dismissal has happened before it is asserted.
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateOpensTheStorePageAndNeverAsksAgain() {
        AlertDialog prompt = launchAgain();
        assertEquals("Rate", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dallano.randomdrums", store.getDataString());
        assertNull(launchAgain());
    }

    @Test
    public void laterAsksAgainNextLaunchAndNoNeverAgain() {
        // Later keeps asking, so the next launch prompts again. No then ends prompting and opens
        // no store page.
        press(launchAgain(), DialogInterface.BUTTON_NEUTRAL);
        press(launchAgain(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(launchAgain());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void waitsTwoDaysFromTheFirstLaunch() {
        // Moving the first launch a minute later leaves it just under two days back, which is too
        // early. Moving it back a minute reaches two days, and the prompt shows.
        firstLaunchEarlierBy(-60 * 1000);
        assertNull(launchAgain());
        firstLaunchEarlierBy(60 * 1000);
        assertNotNull(launchAgain());
    }
}
