/*
 * Covers the way from first start to MainActivity: application start, DbDownloadActivity reading
 * the server's figures, and Install downloading, unzipping and saving the path. It also covers
 * Install's errors and cancel, and later starts that skip setup. startSetup waits until the loader
 * hides, meaning the server check has answered. text returns a TextView's text only when it is
 * visible and null otherwise, so hidden fields can be asserted. Install runs off the main thread,
 * so tests wait with waitUntil for the button to read Install again or for the activity to finish.
 */
package com.milenex.ref.countries.free;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import server.DownloadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, the setup screen, Install and later starts. */
public class SetupTest extends AppTest {

    @Test
    public void appStartReadsBuildFlagsCopiesFontAndRestoresDbPath() {
        // Both flags read true in this build.
        assertTrue(app.isReference);
        assertTrue(app.isFree);
        assertTrue(app.getFileStreamPath("code2000.ttf").length() > 0);
        // Nothing opens the database at application start.
        assertFalse(app.database.isOpen());
        app.preferences.edit().putString("dbpath", "/saved").commit();
        // Running onCreate again shows that it copies the stored dbpath into dbPath.
        app.onCreate();
        assertEquals("/saved", app.dbPath);
    }

    private DbDownloadActivity startSetup() throws Exception {
        DbDownloadActivity activity = Robolectric.buildActivity(DbDownloadActivity.class).setup().get();
        View loader = activity.findViewById(R.id.db_download_progressBarLoader);
        // The loader hides once the check has answered; until then the figures are not filled in.
        waitUntil(() -> loader.getVisibility() == View.GONE);
        return activity;
    }

    private String text(DbDownloadActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void setupScreenShowsServerFiguresAndInstallPlace() throws Exception {
        DbDownloadActivity activity = startSetup();
        // The sample server's figures come out as 0.0 MB.
        assertEquals("Download volume: 0.0 MB", text(activity, R.id.db_download_DownloadVolTextView));
        assertTrue(text(activity, R.id.db_download_MBFreeSdCardTextView).endsWith(" MB free"));
        // With the card mounted by AppTest, setup offers the SD card as the install place and
        // recommends Wi-Fi.
        assertEquals(app.getString(R.string.installtosdcard), text(activity, R.id.db_download_DbInstallToTextView));
        assertEquals(app.getString(R.string.installswitchwifi), text(activity, R.id.db_download_recommendWiFiTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.db_download_InstallButton).getVisibility());
    }

    @Test
    public void failedCheckShowsCopyDbError() throws Exception {
        // An empty folder serves no info file, so Install's check fails.
        File empty = Files.createTempDirectory("empty").toFile();
        DownloadServer down = new DownloadServer(empty);
        app.preferences.edit().putString("downloadsurl", down.url()).commit();
        DbDownloadActivity activity = startSetup();
        Button install = activity.findViewById(R.id.db_download_InstallButton);
        install.performClick();
        // The button reading Install again marks the end of the failed attempt.
        waitUntil(() -> install.getText().toString().equals(app.getString(R.string.install)));
        down.stop();
        assertEquals(app.getString(R.string.copydberror), text(activity, R.id.db_download_DownloadingTextView));
        // After a failed check the volume line is hidden.
        assertNull(text(activity, R.id.db_download_DownloadVolTextView));
    }

    @Test
    public void installDownloadsUnzipsSavesPathAndOpensMain() throws Exception {
        DbDownloadActivity activity = startSetup();
        activity.findViewById(R.id.db_download_InstallButton).performClick();
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String path = app.preferences.getString("dbpath", "");
        // With the card mounted, the files go to the app's external files dir and that path is
        // saved and set.
        assertEquals(activity.getExternalFilesDir(null).getPath(), path);
        assertEquals(path, app.dbPath);
        // 8192 bytes is the sample dictionary's unpacked size.
        assertEquals(8192, new File(path, "dict.db").length());
        assertTrue(new File(path, "fav.db").length() > 0);
    }

    @Test
    public void installAfterTheCardIsRemovedGoesToPhoneMemory() throws Exception {
        DbDownloadActivity activity = startSetup();
        // Unmounting after the screen's check but before the press makes Install choose the
        // databases folder beside the files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.db_download_InstallButton).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(new File(app.getFilesDir().getParentFile(), "databases").getPath(), app.dbPath);
    }

    @Test
    public void downloadErrorShowsCopyDbError() throws Exception {
        File folder = Files.createTempDirectory("nozip").toFile();
        File info = new File(folder, "reference/countries/dbinfo.txt");
        info.getParentFile().mkdirs();
        // The info names a zip the folder does not hold, so the check passes and the download
        // fails.
        Files.write(info.toPath(), "version=9\ndictdbsize=8192\ndictdbzipsize=789\n".getBytes());
        DownloadServer noZip = new DownloadServer(folder);
        app.preferences.edit().putString("downloadsurl", noZip.url()).commit();
        DbDownloadActivity activity = startSetup();
        Button install = activity.findViewById(R.id.db_download_InstallButton);
        install.performClick();
        waitUntil(() -> install.getText().toString().equals(app.getString(R.string.install)));
        noZip.stop();
        assertEquals(app.getString(R.string.copydberror), text(activity, R.id.db_download_DownloadingTextView));
        // A failed download leaves setup open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pressingInstallAgainCancels() throws Exception {
        DbDownloadActivity activity = startSetup();
        Button install = activity.findViewById(R.id.db_download_InstallButton);
        // Install's check waits on this socket for its answer, so that the second press comes while
        // the install runs (the sample download may otherwise end first); the answer is the real one,
        // and the download would go to the sample server, so that only the cancel stops the install.
        try (ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.preferences.edit().putString("downloadsurl", "http://127.0.0.1:" + gate.getLocalPort() + "/").commit();
            install.performClick();
            // While Install runs, the button turns into Cancel.
            assertEquals(app.getString(R.string.cancel), install.getText().toString());
            try (Socket check = gate.accept()) {
                install.performClick();
                // The cancel shows at once, while the check is still waiting for its answer.
                assertEquals(app.getString(R.string.cancelled), text(activity, R.id.db_download_DownloadingTextView));
                assertEquals(app.getString(R.string.install), install.getText().toString());
                app.preferences.edit().putString("downloadsurl", server.url()).commit();
                BufferedReader request = new BufferedReader(new InputStreamReader(check.getInputStream()));
                while (!request.readLine().isEmpty()) ;
                // An HTTP/1.0 answer with no length ends its body when the socket closes at the
                // end of the try block.
                check.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                Files.copy(new File(SAMPLE, "reference/countries/dbinfo.txt").toPath(), check.getOutputStream());
            }
        }
        // Gives the cancelled install a second to go on; neither the finish nor dict.db may
        // appear.
        Thread.sleep(1000);
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(new File(activity.getExternalFilesDir(null), "dict.db").exists());
    }

    @Test
    public void laterStartGoesStraightToMain() throws Exception {
        install();
        DbDownloadActivity activity = Robolectric.buildActivity(DbDownloadActivity.class).setup().get();
        // With the path saved and the files in place, setup finishes at once and starts
        // MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartReplacesATruncatedFavDbFromAssets() throws Exception {
        install();
        File fav = new File(dbDir, "fav.db");
        // A 10-byte fav.db is far shorter than the asset copy.
        Files.write(fav.toPath(), new byte[10]);
        DbDownloadActivity activity = Robolectric.buildActivity(DbDownloadActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // The later start replaced it with the asset's bytes.
        assertEquals(app.getAssets().open("fav.db").available(), fav.length());
    }
}
