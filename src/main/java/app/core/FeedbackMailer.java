/*
 * Opens a system chooser with a send intent addressed to a fixed support address, subject
 * "Feedback" and no body. sendFeedback builds the intent, then passes it to startChooser, which
 * returns false instead of throwing when no app can take it.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class FeedbackMailer {
    private final Intent buildEmailIntent(String address, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // Grant URI read and write permissions
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Restrict the chooser to e-mail apps
        Intent selector = new Intent(Intent.ACTION_SENDTO);
        selector.setData(Uri.parse("mailto:"));
        // The send intent carries the extras, while the mailto: selector narrows the matching apps
        // to those that handle mail.
        emailIntent.setSelector(selector);
        return emailIntent;
    }

    private final boolean startChooser(Intent intent, Activity activity, CharSequence title) {
        boolean success = true;
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            success = false;
        }
        return success;
    }

    public final boolean sendFeedback(Activity activity) {
        final Intent intent = buildEmailIntent("feedback@mail.example", "Feedback", null);
        String title = activity.getString(com.milenex.ref.countries.free.R.string.email_support);
        return startChooser(intent, activity, title);
    }
}
