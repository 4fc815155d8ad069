/*
 * Gives every Robolectric test class in this package one shared setup. A single download server is
 * started over the stubs/server folder before a class's tests and stopped after them. Before each
 * test, the application's downloadsurl preference is pointed at that server and external storage
 * is reported mounted. install places the sample dictionary and favorites database in the
 * files-dir db folder and records that path, so mainController and startMain can open MainActivity
 * without the setup screen. Tests then drive posted work with idle, idleFor and waitUntil.
 */
package com.milenex.ref.countries.free;

import android.content.Intent;
import android.os.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.Downloader;
import server.DownloadServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the download server stand-in, the installed sample data, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The server serves this folder, and install reads the sample zip from it directly, so both
     * see the same files.
     */
    static final File SAMPLE = new File("stubs/server");
    static DownloadServer server;
    MyApplication app;
    File dbDir;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DownloadServer(SAMPLE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before any activity of the test reads
        // it.
        app.preferences.edit().putString("downloadsurl", server.url()).commit();
        // Code that checks the card sees it mounted unless a test changes this itself, as
        // SetupTest does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dbDir = new File(app.getFilesDir(), "db");
    }

    /** Puts dict.db and fav.db where Install puts them and saves the path, as Install does. */
    void install() throws Exception {
        new Downloader().unzip(new File(SAMPLE, "reference/countries/1/dict.db.zip"), dbDir.getPath());
        try (InputStream fav = app.getAssets().open("fav.db")) {
            Files.copy(fav, new File(dbDir, "fav.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.preferences.edit().putString("dbpath", dbDir.getPath()).commit();
        // Set on the field as well: application start copies dbpath into dbPath, but that start
        // ran before this preference was written.
        app.dbPath = dbDir.getPath();
    }

    ActivityController<MainActivity> mainController(Intent intent) throws Exception {
        install();
        // setup drives create, start and resume; idle then runs what those steps posted to the
        // main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    MainActivity startMain() throws Exception {
        return mainController(null).get();
    }

    Page page(MainActivity activity, int index) {
        return activity.pageAdapter.pages.get(index);
    }

    /** Opens the country at this place of page 0's list, as a click on it does. */
    Page openCountry(MainActivity activity, int position) {
        Page home = page(activity, 0);
        home.list.performItemClick(null, position, 0);
        idle();
        // Returns the page the adapter now shows, which is page 0 itself when the article opens
        // beside the list.
        return page(activity, activity.pageAdapter.currentPage);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, for background work that posts to it. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is ten seconds, after which the test fails rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // The sleep lets background threads progress; idle then delivers what they posted,
            // which is what done usually depends on.
            Thread.sleep(10);
            idle();
        }
    }
}
