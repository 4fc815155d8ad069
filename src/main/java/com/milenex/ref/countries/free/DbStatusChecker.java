package com.milenex.ref.countries.free;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches the database info (dbinfo.txt, java.util.Properties lines) from the download server at
 * the "downloadsurl" setting. check() blocks, so it runs off the UI thread.
 */
public class DbStatusChecker {
    public static final String DEFAULT_DOWNLOADS_URL = "https://www.downloads.example/";

    private final MyApplication app;
    public long dictDbSize;
    public long dictDbZipSize;
    public long imagesSize;
    public String dbVersion = "";

    public DbStatusChecker(MyApplication app) {
        this.app = app;
    }

    /** Returns false, with the sizes at 0, when the info can't be fetched or read. */
    public boolean check() {
        String url = app.preferences.getString("downloadsurl", DEFAULT_DOWNLOADS_URL)
                + app.getString(R.string.appfolder) + '/' + app.getString(R.string.appid) + "/dbinfo.txt";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            Properties info = new Properties();
            try (InputStream in = connection.getInputStream()) {
                info.load(in);
            } finally {
                connection.disconnect();
            }
            // A missing version leaves dbVersion null; a missing imagessize counts as 0, but a
            // missing or non-numeric dictdbzipsize or dictdbsize throws, so check returns false.
            dbVersion = info.getProperty("version");
            imagesSize = Long.parseLong(info.getProperty("imagessize", "0"));
            dictDbZipSize = Long.parseLong(info.getProperty("dictdbzipsize"));
            dictDbSize = Long.parseLong(info.getProperty("dictdbsize"));
            return true;
        } catch (Exception e) {
            // dbVersion is not reset and may hold the version just read.
            dictDbSize = dictDbZipSize = imagesSize = 0;
            return false;
        }
    }
}
