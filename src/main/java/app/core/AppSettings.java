/*
 * Keeps the user's display options and the last page and search text in memory, mirrored from
 * app.preferences. The constructor loads them at once, so the field initializers are always
 * overwritten by stored values or the defaults in loadSettings. Callers change the public fields
 * and then call saveSettings, which writes the display options but not currentLevel or
 * searchString; those two are written only by saveLevelAndSearch.
 */
package app.core;

import android.content.SharedPreferences;

import com.milenex.ref.countries.free.MyApplication;

public class AppSettings {
    MyApplication app;
    public Integer themeId = 2;
    public Float fontSize = 18f;
    public Boolean useEmbeddedFont = false;
    public Integer widgetDirection = 0;
    public Integer currentLevel = 1;
    public String searchString = "";
    public Boolean showArticleNearList;

    public AppSettings(MyApplication app) {
        this.app = app;
        loadSettings();
    }

    public void loadSettings() {
        // Font size is stored as a string; a stored value that isn't a number makes Float.valueOf
        // throw.
        fontSize = Float.valueOf(app.preferences.getString("fontsize", "20"));
        themeId = Integer.valueOf(app.preferences.getString("themeid", "2"));
        Boolean defaultUseEmbeddedFont = false;
        // The default comes from a string resource compared with "true" ignoring case; any other
        // text gives false.
        if (app.getString(com.milenex.ref.countries.free.R.string.defaultuseembeddedfont).toLowerCase().equals("true")) defaultUseEmbeddedFont = true;
        useEmbeddedFont = app.preferences.getBoolean("useEmbeddedFont", defaultUseEmbeddedFont);
        widgetDirection = app.preferences.getInt("widgetDirectionInt", 0);
        // With no stored choice, the isTablet resource decides whether the article is shown beside
        // the list.
        Boolean defaultShowArticleNearList = app.getResources().getBoolean(com.milenex.ref.countries.free.R.bool.isTablet);
        showArticleNearList = app.preferences.getBoolean("showArticleNearList", defaultShowArticleNearList);
        // saveLevelAndSearch stores the page and the search text; the next start restores them from
        // here.
        currentLevel = app.preferences.getInt("currentLevel", 1);
        searchString = app.preferences.getString("searchString", "");
    }

    public void saveLevelAndSearch(Integer newLevel, String newSearchString) {
        SharedPreferences.Editor edit = app.preferences.edit();
        edit.putInt("currentLevel", newLevel);
        currentLevel = newLevel;
        edit.putString("searchString", newSearchString);
        searchString = newSearchString;
        // commit writes before returning; its result is ignored.
        edit.commit();
    }

    public void saveSettings() {
        SharedPreferences.Editor edit = app.preferences.edit();
        // Stored as text to match the getString reads, e.g. 18f becomes "18.0", which
        // Float.valueOf reads back.
        edit.putString("fontsize", fontSize.toString());
        edit.putString("themeid", themeId.toString());
        edit.putBoolean("useEmbeddedFont", useEmbeddedFont);
        edit.putBoolean("showArticleNearList", showArticleNearList);
        edit.putInt("widgetDirectionInt", widgetDirection);
        edit.commit();
    }
}
