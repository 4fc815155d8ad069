/*
 * Counts app launches in the application's shared preferences and, once enough launches and time
 * have passed, shows a three-button rate dialog. checkRatePrompt increments the counter, records
 * the first-launch time once, and then calls showRatePrompt. The dialog's buttons write through
 * the same preferences editor. Rating or declining sets the dontshowagain flag, which ends every
 * later check early. Remind-later resets the counter to zero, so another 30 counted launches are
 * needed.
 */
package com.milenex.ref.countries.free;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatePrompt {

    /**
     * Each call that gets past the helper gate and the dontshowagain flag counts as one launch.
     */
    public void checkRatePrompt(MainActivity context, MyApplication application) {
        if (context.helper.canShow(context)) {
            // Once either the rate button or the no-thanks button has stored true, nothing below
            // runs, so the counter stops growing.
            boolean dont = application.preferences.getBoolean("dontshowagain", false);
            if (dont)
                return;

            SharedPreferences.Editor editor = application.preferences.edit();

            // The stored count defaults to 0, so the first counted launch writes 1.
            long launch_count = application.preferences.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            long date_firstLaunch = application.preferences.getLong("date_firstlaunch", 0);
            // Zero means the time is unset, so it is written only on the first counted launch and
            // never again, not even by remind-later.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Show only after 30 launches and 3 days since the first launch
            if (launch_count >= 30) {
                // Example: the first launch is at time T. The 30th launch shows the prompt only if
                // it happens at or after T + 72 hours; otherwise the first later launch that meets
                // both conditions shows it.
                if (System.currentTimeMillis() >= date_firstLaunch + (72 * DateUtils.HOUR_IN_MILLIS)) {
                    showRatePrompt(context, editor);
                }
            }

            // Saves the new count and first-launch time without blocking; the dialog's buttons
            // later reuse this editor and save with commit.
            editor.apply();
        }
    }

    public void showRatePrompt(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.ratethisapp);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setPadding(7,7,7,7);
        tv.setText(R.string.rateifyouenjoy);
        ll.addView(tv);

        Button rateButton = new Button(context);
        rateButton.setText(R.string.ratethisapp);
        rateButton.setOnClickListener(v -> rateAndDismiss(context, editor, dialog, v));
        ll.addView(rateButton);

        Button noThanksButton = new Button(context);
        noThanksButton.setText(R.string.nothanks);
        noThanksButton.setOnClickListener(v -> neverShowAgain(editor, dialog, v));
        ll.addView(noThanksButton);

        Button remindLaterButton = new Button(context);
        remindLaterButton.setText(R.string.remindmelater);
        remindLaterButton.setOnClickListener(v -> remindLater(dialog, editor, v));
        ll.addView(remindLaterButton);

        dialog.setContentView(ll);
        dialog.show();
    }

    @SuppressWarnings("ConstantConditions")
    private static void rateAndDismiss(Context context, SharedPreferences.Editor editor, Dialog dialog, View v) {
        // The store page address is built from the runtime package name, so each app variant opens
        // its own listing.
        String url="https://play.google.com/store/apps/details?id="+context.getPackageName();

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }

    private static void neverShowAgain(SharedPreferences.Editor editor, Dialog dialog, View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }

    private static void remindLater(Dialog dialog, SharedPreferences.Editor editor, View v) {
        dialog.dismiss();
        if (editor != null) {
            // Only the counter restarts, and the first-launch time stays, so after 72 hours have
            // passed only the 30-launch condition decides the next showing.
            editor.putLong("launch_count", 0);
            editor.commit();
        }
    }

}
