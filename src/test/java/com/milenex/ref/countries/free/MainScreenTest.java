/*
 * Exercises MainActivity over the installed six-country sample: search with its debounce, opening
 * articles, the back, forward and home buttons, the back and menu keys, favorites and history
 * pages, a widget launch, pause, stop and memory pressure, saved state and the search button. Each
 * test builds its activity through AppTest, acts on views or the page adapter, runs the main
 * looper, then checks page indexes, list contents, preferences or fav.db. names folds a page's
 * list into one string so a whole list compares in one assert.
 */
package com.milenex.ref.countries.free;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Search and read, navigation, favorites, history, widget launch, saved state and the search button. */
public class MainScreenTest extends AppTest {

    /**
     * Joins the item names with spaces and trims the last one, so an empty list gives "".
     */
    private static String names(Page page) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < page.listAdapter.getCount(); i++) names.append(page.listAdapter.getItem(i).name).append(' ');
        return names.toString().trim();
    }

    @Test
    public void searchFiltersAfterDebounceAndOpensDecodedArticle() throws Exception {
        MainActivity activity = startMain();
        Page home = page(activity, 0);
        // The six sample countries, in the order the unfiltered list shows them.
        assertEquals("Austria Brazil Canada Egypt Japan Kenya", names(home));
        home.searchPanel.searchBar.input.setText("an");
        // Fifty ms short of the debounce, the filter has not run and all six rows remain; the next
        // 100 ms pass it.
        idleFor(activity.debounceMs - 50);
        assertEquals(6, home.listAdapter.getCount());
        idleFor(100);
        // Of the six names only Canada and Japan contain "an", so Japan is position 1 in the
        // filtered list.
        assertEquals("Canada Japan", names(home));
        Page japan = openCountry(activity, 1);
        // Type 3 is the article page in these tests, beside 1 for favorites and 2 for history.
        assertEquals(3, (int) japan.pageType);
        assertTrue(japan.detailView.articleView.getText().toString()
                .startsWith("Japan is an island country in East Asia. Capital: Tokyo."));
        // Opening an article puts it at the head of history.
        assertEquals("Japan", app.database.history().get(0).name);
    }

    @Test
    public void searchRules() throws Exception {
        MainActivity activity = startMain();
        Page home = page(activity, 0);
        // Calling the adapter's search directly still goes through the debounce, hence the
        // idleFor.
        activity.pageAdapter.search("zz");
        idleFor(activity.debounceMs);
        assertEquals(0, home.listAdapter.getCount());
        // An empty query brings back the full list.
        activity.pageAdapter.search("");
        idleFor(activity.debounceMs);
        assertEquals(6, home.listAdapter.getCount());
    }

    @Test
    public void articleBesideTheListStaysOnPageZero() throws Exception {
        // Set before start so the first layout already places the article beside the list; opening
        // then adds no page.
        app.preferences.edit().putBoolean("showArticleNearList", true).commit();
        MainActivity activity = startMain();
        Page home = page(activity, 0);
        openCountry(activity, 0);
        assertEquals(1, activity.pageAdapter.pages.size());
        assertEquals("Austria", home.detailView.titleView.getText().toString());
        assertEquals("Austria", app.database.history().get(0).name);
    }

    @Test
    public void backForwardHomeSwipeAndBackKeyWithItsTwelveHundredMsRule() throws Exception {
        MainActivity activity = startMain();
        // With only page 0 there is nothing to go back to.
        assertFalse(activity.pageAdapter.goBack());
        assertFalse(activity.backButton.isEnabled());
        openCountry(activity, 0);
        assertTrue(activity.backButton.isEnabled());
        assertFalse(activity.forwardButton.isEnabled());
        activity.backButton.performClick();
        assertEquals(0, activity.pageAdapter.currentPage);
        assertTrue(activity.forwardButton.isEnabled());
        activity.forwardButton.performClick();
        assertEquals(1, activity.pageAdapter.currentPage);
        activity.homeButton.performClick();
        assertEquals(0, activity.pageAdapter.currentPage);
        // A swipe to page 1 must move currentPage as the buttons do.
        activity.pager.setCurrentItem(1);
        assertEquals(1, activity.pageAdapter.currentPage);

        activity.onBackPressed();
        assertEquals(0, activity.pageAdapter.currentPage);
        // Runs straight after a step back, so this press falls inside the 1200 ms window.
        activity.onBackPressed();
        assertFalse("a back press within 1200 ms of a step back is swallowed", activity.isFinishing());
        // Zero makes the last press look long past, so the next press is outside the window and
        // finishes.
        activity.lastBackPressTime = 0;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeyTogglesTheDrawer() throws Exception {
        MainActivity activity = startMain();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settleDrawer(activity);
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        // The left panel is the drawer; the right one stays hidden.
        assertEquals("the right panel is no drawer", View.GONE, activity.pathMenuList.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settleDrawer(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
    }

    static void settleDrawer(MainActivity activity) {
        // Sixty 16 ms frames, about a second; computeScroll after each advances the drawer's
        // slide.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            activity.drawer.computeScroll();
        }
    }

    @Test
    public void favoritesMarkListToggleAndUnmark() throws Exception {
        MainActivity activity = startMain();
        // Position 3 of the unfiltered list is Egypt.
        Page egypt = openCountry(activity, 3);
        egypt.detailView.favoriteBox.performClick();
        assertTrue(app.database.isFavorite(egypt.itemId));
        activity.favButton.performClick();
        idle();
        // Pages are then home at 0, Egypt at 1 and favorites at 2.
        Page favorites = page(activity, 2);
        assertEquals(1, (int) favorites.pageType);
        assertEquals("Egypt", names(favorites));
        favorites.list.performItemClick(null, 0, 0);
        idle();
        // Opening from the favorites list adds the article as page 3.
        Page fromFavorites = page(activity, 3);
        assertTrue(fromFavorites.detailView.favoriteBox.isChecked());
        fromFavorites.detailView.favoriteBox.performClick();
        assertFalse(app.database.isFavorite(egypt.itemId));
        activity.favButton.performClick();
        assertEquals("from a country page opened from favorites it goes back", 2, activity.pageAdapter.currentPage);
        activity.favButton.performClick();
        // On the favorites page itself the button returns to the page it was opened from.
        assertEquals(1, activity.pageAdapter.currentPage);
    }

    @Test
    public void shownFavoritesAndHistoryPagesReloadTheirLists() throws Exception {
        MainActivity activity = startMain();
        openCountry(activity, 0);
        activity.backButton.performClick();
        // The first page 1 (Austria) is replaced by Egypt, which is marked as a favorite.
        openCountry(activity, 3).detailView.favoriteBox.performClick();
        activity.favButton.performClick();
        idle();
        Page favorites = page(activity, 2);
        favorites.list.performItemClick(null, 0, 0);
        idle();
        page(activity, 3).detailView.favoriteBox.performClick();
        activity.backButton.performClick();
        // Egypt was unmarked on page 3; going back to the shown favorites page reloads it, so the
        // list is empty.
        assertEquals("", names(favorites));
        activity.historyButton.performClick();
        idle();
        Page history = page(activity, 3);
        // History lists the newest first: Egypt was opened after Austria.
        assertEquals("Egypt Austria", names(history));
        history.list.performItemClick(null, 1, 0);
        idle();
        activity.backButton.performClick();
        // Opening Austria from history made it the newest, and the reloaded list shows that on
        // return.
        assertEquals("Austria Egypt", names(history));
    }

    @Test
    public void historyButtonTogglesTheHistoryPage() throws Exception {
        MainActivity activity = startMain();
        openCountry(activity, 4);
        activity.pageAdapter.goBack();
        // After going back, the new article (Brazil) replaces Japan at page 1, so history opens at
        // page 2.
        openCountry(activity, 1);
        activity.historyButton.performClick();
        idle();
        Page history = page(activity, 2);
        assertEquals(2, (int) history.pageType);
        assertEquals("Brazil Japan", names(history));
        activity.historyButton.performClick();
        assertEquals(1, activity.pageAdapter.currentPage);
    }

    @Test
    public void widgetLaunchOpensTheCountry() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("camefromwidget", true).putExtra("itemid", 6).putExtra("itemname", "Kenya");
        MainActivity activity = mainController(intent).get();
        Page kenya = page(activity, activity.pageAdapter.currentPage);
        assertEquals(3, (int) kenya.pageType);
        assertTrue(kenya.detailView.articleView.getText().toString().startsWith("Kenya is a country in East Africa."));
    }

    @Test
    public void pauseSavesSearchStopSavesScrollLowMemoryReopensAndLongPauseRebuilds() throws Exception {
        ActivityController<MainActivity> controller = mainController(null);
        MainActivity activity = controller.get();
        // The text is set without running the debounce, so the list is still unfiltered when
        // position 0 is opened.
        page(activity, 0).searchPanel.searchBar.input.setText("Ken");
        openCountry(activity, 0);
        controller.pause().stop();
        // Pausing saves the search text and the shown page, here the article at 1.
        assertEquals("Ken", app.preferences.getString("searchString", null));
        assertEquals(1, app.preferences.getInt("currentLevel", -1));
        // Stopping writes one scroll row, for page 1, into fav.db.
        try (Cursor c = SQLiteDatabase.openDatabase(dbDir + "/fav.db", null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("SELECT page FROM scroll", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertFalse(c.moveToNext());
        }
        // Low memory closes the database; resuming reopens it and keeps the same page adapter.
        app.onLowMemory();
        assertFalse(app.database.isOpen());
        PagesAdapter pages = activity.pageAdapter;
        controller.start().resume();
        assertTrue(app.database.isOpen());
        assertEquals(pages, activity.pageAdapter);
        controller.pause();
        // Moving the pause 901 seconds back makes it long enough that resume builds a new page
        // adapter.
        activity.pausedAt -= 901 * 1000L;
        controller.resume();
        assertNotSame(pages, activity.pageAdapter);
        controller.pause();

        MainActivity next = startMain();
        // The rebuilt adapter was on page 0 when last paused, so a fresh start opens there.
        assertEquals("the page the last pause saved", 0, (int) next.preferences.currentLevel);
        idleFor(next.debounceMs);
        assertEquals("Ken", page(next, 0).searchPanel.searchBar.input.getText().toString());
        // The saved "Ken" is restored into the box and, after the debounce, leaves only Kenya.
        assertEquals("Kenya", names(page(next, 0)));
    }

    @Test
    public void favoriteBoxAndStopWorkAfterLowMemoryClosedTheDatabase() throws Exception {
        ActivityController<MainActivity> controller = mainController(null);
        MainActivity activity = controller.get();
        // Position 5 is Kenya.
        Page kenya = openCountry(activity, 5);
        app.onLowMemory();
        // The box still stores the favorite after the database was closed, as the favorites list
        // then shows.
        kenya.detailView.favoriteBox.performClick();
        activity.favButton.performClick();
        idle();
        assertEquals("Kenya", names(page(activity, 2)));
        app.onLowMemory();
        // Stopping after a second close must still complete, scroll save included.
        controller.pause().stop();
    }

    @Test
    public void restoredOrRecreatedActivityShowsFreshPages() throws Exception {
        ActivityController<MainActivity> controller = mainController(null);
        long firstId = page(controller.get(), 0).id;
        openCountry(controller.get(), 4);
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        // A new process numbers pages from 0 again: the two restored pages take the numbers before
        // firstId, so the new page 0 gets the number, and the tag, that the saved page 0 had.
        Field nextId = Page.class.getDeclaredField("nextId");
        nextId.setAccessible(true);
        nextId.setLong(null, firstId - 2);
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        idle();
        // The page restored from the bundle still shows all six rows.
        assertEquals(6, page(controller.get(), 0).listAdapter.getCount());
        openCountry(controller.get(), 2);
        // Recreation after an article opened must again give a full page 0 whose rows open the
        // right country.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertEquals(6, page(activity, 0).listAdapter.getCount());
        assertEquals("Japan", openCountry(activity, 4).detailView.titleView.getText().toString());
    }

    @Test
    public void searchButtonGoesHomeAndRefreshesPageZero() throws Exception {
        // The search button exists only outside the reference build, so the flag is cleared before
        // start.
        app.isReference = false;
        MainActivity activity = startMain();
        Page home = page(activity, 0);
        home.searchPanel.searchBar.input.setText("Bra");
        openCountry(activity, 0);
        // Pressing it from the article goes home, clears the typed "Bra" and shows all six again.
        activity.searchFab.performClick();
        assertEquals(0, activity.pageAdapter.currentPage);
        assertEquals("", home.searchPanel.searchBar.input.getText().toString());
        assertEquals(6, home.listAdapter.getCount());
    }

    @Test
    public void referenceBuildHasNoSearchButton() throws Exception {
        // The default build is the reference one, which creates no search button.
        assertNull(startMain().searchFab);
    }
}
