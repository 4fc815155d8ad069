package com.milenex.ref.countries.free;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.core.StringDecoder;

/**
 * The countries of dict.db (items: _id, name, article) and the user's favorites, history and
 * scroll positions in fav.db, both under app.dbPath. Its writes reopen them where
 * MyApplication.onLowMemory closed them while a page was shown.
 */
public class DatabaseHelper {

    /** One country of a list: its id and name; the name is what a list shows. */
    public static class Entry {
        public final int id;
        public final String name;

        Entry(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final MyApplication app;
    /**
     * Both are null after close(); isOpen looks only at dict, so the two are always opened and
     * closed together.
     */
    private SQLiteDatabase dict, fav;

    public DatabaseHelper(MyApplication app) {
        this.app = app;
    }

    public void open() {
        dict = SQLiteDatabase.openDatabase(app.dbPath + "/dict.db", null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        fav = SQLiteDatabase.openDatabase(app.dbPath + "/fav.db", null, SQLiteDatabase.OPEN_READWRITE);
    }

    public boolean isOpen() {
        return dict != null && dict.isOpen();
    }

    public void close() {
        if (dict != null) dict.close();
        if (fav != null) fav.close();
        dict = fav = null;
    }

    /** The countries whose name contains text, by name; an empty text gives all of them. */
    public List<Entry> search(String text) {
        // text is a bound parameter, but a % or _ typed in it still acts as a LIKE wildcard;
        // SQLite's LIKE ignores case only for ASCII letters.
        return entries(dict.rawQuery("SELECT _id, name FROM items WHERE name LIKE ? ORDER BY name",
                new String[]{"%" + text + "%"}));
    }

    public String article(int id) {
        try (Cursor c = dict.rawQuery("SELECT article FROM items WHERE _id = ?", new String[]{String.valueOf(id)})) {
            // An unknown id gives an empty article, not an error.
            return c.moveToFirst() ? new StringDecoder().decode(c.getBlob(0)) : "";
        }
    }

    public boolean isFavorite(int id) {
        try (Cursor c = fav.rawQuery("SELECT 1 FROM favorites WHERE _id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst();
        }
    }

    public void setFavorite(int id, String name, boolean favorite) {
        // Writes may come after the databases were closed, so they reopen them first.
        if (!isOpen()) open();
        // Replacing keeps one row per _id, so marking a favorite twice leaves it in once.
        if (favorite) fav.insertWithOnConflict("favorites", null, values("_id", id, name), SQLiteDatabase.CONFLICT_REPLACE);
        else fav.delete("favorites", "_id = ?", new String[]{String.valueOf(id)});
    }

    public List<Entry> favorites() {
        return entries(fav.rawQuery("SELECT _id, name FROM favorites ORDER BY name", null));
    }

    /** Puts the country at the top of the history, once. */
    public void addHistory(int id, String name) {
        if (!isOpen()) open();
        // The old row goes first, so a country is in the history once; the new row takes a newer
        // _id, which history() orders by, newest first.
        fav.delete("history", "itemid = ?", new String[]{String.valueOf(id)});
        fav.insert("history", null, values("itemid", id, name));
    }

    public List<Entry> history() {
        return entries(fav.rawQuery("SELECT itemid, name FROM history ORDER BY _id DESC", null));
    }

    public void saveScrollPosition(int page, int y) {
        if (!isOpen()) open();
        ContentValues v = new ContentValues();
        v.put("page", page);
        v.put("y", y);
        fav.insertWithOnConflict("scroll", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues values(String idColumn, int id, String name) {
        ContentValues v = new ContentValues();
        v.put(idColumn, id);
        v.put("name", name);
        return v;
    }

    /**
     * The cursor is closed even when reading fails; column 0 must be the id and 1 the name, as
     * each query selects them.
     */
    private static List<Entry> entries(Cursor c) {
        List<Entry> list = new ArrayList<>();
        try {
            while (c.moveToNext()) list.add(new Entry(c.getInt(0), c.getString(1)));
        } finally {
            c.close();
        }
        return list;
    }
}
