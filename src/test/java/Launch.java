/*
 * Robolectric test that drives a launch from start to finish. It starts the launcher activity,
 * waits for the install button, prints the visible texts and draws the window to a PNG. It can
 * then press Install and do the same for the main activity. waitFor and show advance the main
 * looper by hand, since posted work runs only when the test idles it.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import server.DownloadServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (mvn -q test -Dtest=Launch), with the download server
 * stand-in running and the "downloadsurl" setting pointed at it, on a device with a memory card
 * mounted. Prints the setup screen's texts and
 * saves target/launch-setup.png; with -Dinstall=true it then presses Install, and prints and saves
 * (target/launch-main.png) the main screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The server's files come from stubs/server, relative to the working directory.
        DownloadServer server = new DownloadServer(new File("stubs/server"));
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit rather than apply, so the setting is written before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloadsurl", server.url()).commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity setup = start(intent);
        View install = setup.findViewById(app.getResources().getIdentifier("db_download_InstallButton", "id", app.getPackageName()));
        // Polls, advancing the main looper, until the install button shows or the wait runs out;
        // the screen is printed either way.
        waitFor(() -> install.getVisibility() == View.VISIBLE);
        show(setup, "setup");
        // Boolean.getBoolean reads the system property, so the click happens only with
        // -Dinstall=true and a visible button.
        if (Boolean.getBoolean("install") && install.getVisibility() == View.VISIBLE) {
            install.performClick();
            // Robolectric does not start the next activity itself. The test waits until setup has
            // asked for one or is finishing, then starts MainActivity by name.
            waitFor(() -> shadowOf(setup).getNextStartedActivity() != null || setup.isFinishing());
            show(start(new Intent(app, Class.forName("com.milenex.ref.countries.free.MainActivity"))), "main");
        }
        server.stop();
    }

    private static Activity start(Intent intent) throws Exception {
        // The launch intent names the activity's class; asSubclass throws at once if that class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. On timeout it returns quietly and leaves
        // the caller to check the state.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs the tasks now due on the main looper, where the app's posted callbacks wait.
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // Lets one second of looper time pass, so delayed posts and layout run before the view
        // tree is read.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        System.out.println("--- " + activity.getClass().getSimpleName());
        print(root);
        // Uses the laid-out size of the window; createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Hidden and gone views are skipped along with their children; only TextViews with text
        // are printed, depth first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
