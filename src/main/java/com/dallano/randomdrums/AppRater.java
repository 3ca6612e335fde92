/*
 * Counts app launches in private shared preferences. Once enough launches and days have passed
 * since the first recorded launch, it shows a three-button dialog asking the user to rate the app.
 * checkAndShowRateDialog updates the counters and passes its preferences editor to showRateDialog.
 * The rate and no buttons then use that editor to set a flag that stops all later prompts.
 */
package com.dallano.randomdrums;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * This class is an Android application rater dialog box!
 */
public class AppRater {
    /**
     * Both thresholds must be met together; DAYS is a long, so the millisecond product below is
     * computed in long arithmetic.
     */
    private static final long DAYS_UNTIL_PROMPT = 2;
    private static final long LAUNCHES_UNTIL_PROMPT = 3;

    public static void checkAndShowRateDialog(Context mContext) {
        // get shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        // get the preferences editor
        SharedPreferences.Editor editor = prefs.edit();

        // get and update the launch count
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // get date of the first launch
        long date_on_first_launch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is stored yet, so the current time starts the waiting period.
        if (date_on_first_launch == 0) {
            date_on_first_launch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_on_first_launch);
        }

        // show the dialog?
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Two days is 2 * 86,400,000 = 172,800,000 ms; a third launch one day after the first
            // shows nothing, but any qualifying launch after day two does.
            if (System.currentTimeMillis() >= date_on_first_launch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // Saves the counters asynchronously; this runs as soon as show() returns, before any
        // button is pressed.
        editor.apply();
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // we need a final variable in order to refer to it from
        // the click listeners
        alertDialog.setTitle(context.getString(R.string.appRateButtonTitle, context.getString(R.string.app_name)));
        // set dialog message
        alertDialog.setMessage(context.getString(R.string.appRateText, context.getString(R.string.app_name)));
        // "rate now" button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.appRateButtonRate, context.getString(R.string.app_name)), (dialog, which) -> {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dallano.randomdrums")));
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
            alertDialog.dismiss();
        });
        // "no" button
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.appRateButtonNo), (dialog, which) -> {
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
            alertDialog.dismiss();
        });
        // "later" button
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.appRateButtonLater), (dialog, which) -> alertDialog.dismiss());

        // Button lambdas run later on the UI thread; because "later" leaves the flag unset and the
        // count only grows, every later launch shows the dialog again.
        alertDialog.show();
    }
}
