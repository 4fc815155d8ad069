/*
 * Sets up process-wide state when the app starts. It configures the Loader with two 30-second
 * timeouts, creates the shared DatabaseHelper and default SharedPreferences, reads the isreference
 * and isfree string resources into flags, copies the code2000.ttf font into private storage once,
 * and reads the stored database path. MainActivity registers itself in mainActivity and reopens
 * the database that onLowMemory or onTerminate may close.
 */
package com.milenex.ref.countries.free;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.InputStream;

import loader.Loader;
import loader.LoaderConfig;

public class MyApplication extends Application {

    public SharedPreferences preferences;
    /**
     * Set by MainActivity.onCreate; null until that activity has been created.
     */
    public MainActivity mainActivity;
    public DatabaseHelper database;
    public String dbPath;
    public Boolean isReference;
    public Boolean isFree;


    /**
     * Copies assets/fonts/<source> into private app storage under the same name, 1 KB at a time;
     * any exception ends the copy silently and removes the partial file.
     */
    private void copyAsset(Context context, String source) {
        try (FileOutputStream out = context.openFileOutput(source,
                    Context.MODE_PRIVATE);
             InputStream in = context.getAssets().open("fonts/" + source)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the loop stops on any non-positive count.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            // A partial file would pass the exists check on every later start.
            context.deleteFile(source);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both timeouts are set to 30 * 1000 = 30000.
        LoaderConfig config = LoaderConfig.builder()
                .enabled(true)
                .connectTimeout(30 * 1000)
                .readTimeout(30 * 1000)
                .build();

        Loader.init(getApplicationContext(), config);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new DatabaseHelper(this);
        isReference = false;
        // Each flag is true only when its string resource lowercases to "true", so "TRUE" counts
        // while "yes" leaves it false.
        if(getString(R.string.isreference).toLowerCase().equals("true")) isReference = true;
        isFree = false;
        if(getString(R.string.isfree).toLowerCase().equals("true")) isFree = true;

        // The copy runs only when no file of that name exists yet in private storage.
        if (!getFileStreamPath("code2000.ttf").exists()) {
            this.copyAsset(this, "code2000.ttf");
        }

        dbPath = preferences.getString("dbpath", "");
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Closes the database under memory pressure; MainActivity.onResume reopens it when it
        // finds it closed.
        if(database.isOpen()) {
            database.close();
        }
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        if(database.isOpen()) {
            database.close();
        }
    }

}
