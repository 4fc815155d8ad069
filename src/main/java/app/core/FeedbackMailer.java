package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class FeedbackMailer {
    public static final Companion Companion = new Companion();

    private final Intent buildEmailIntent(String address, String subject, String body) {
        Intent emailIntent;
        emailIntent = new Intent("android.intent.action.SEND");
        emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{address});
        // A null subject or body adds no extra at all, rather than an empty one.
        if (subject != null) {
            emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        if (body != null) {
            emailIntent.putExtra("android.intent.extra.TEXT", body);
        }
        // Grant URI read and write permissions
        emailIntent.addFlags(1);
        emailIntent.addFlags(2);
        // Restrict the chooser to e-mail apps
        Intent intent;
        intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        // The extras stay on the SEND intent. The SENDTO mailto selector only decides which apps
        // may handle it.
        emailIntent.setSelector(intent);
        return emailIntent;
    }

    /**
     * Returns false only when startActivity throws ActivityNotFoundException. Any other exception
     * propagates.
     */
    private final boolean startChooser(Intent intent, Activity activity, CharSequence title) {
        boolean success;
        success = true;
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            success = false;
        }
        return success;
    }

    public final boolean sendFeedback(Activity activity) {
        // No body is passed, so the mail opens without text. The chooser title comes from
        // email_support.
        final Intent intent = buildEmailIntent("feedback@mail.example", "Feedback", null);
        String cs;
        cs = activity.getString(com.milenex.ref.countries.free.R.string.email_support);
        return startChooser(intent, activity, cs);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
