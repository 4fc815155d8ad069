/*
 * Hosts the main screen: a ViewPager of pages driven by PagesAdapter, a left drawer side menu, a
 * row of navigation buttons, an optional floating search button and a banner ad row. onCreate
 * binds views, settings, theme and ad helpers, but the pager itself is built in initPager.
 * onResume calls initPager whenever more than resumeTimeoutSeconds have passed since pausedAt, and
 * because pausedAt starts at 0 the first resume always builds it. Several handlers first call
 * flushPages to dismiss open search bars, then move the drawer or hand navigation to pageAdapter.
 * Lifecycle callbacks save the current page, the search text and scroll positions, and reapply
 * changed display settings on resume.
 */
package com.milenex.ref.countries.free;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import app.core.AppSettings;
import core.BannerAd;
import core.Helper;
import app.core.InterstitialAdManager;
import app.core.SpeechPlayer;

public class MainActivity extends FragmentActivity {

    // Shared references
    MyApplication app;
    /**
     * Loaded in onCreate from the bundled code2000.ttf asset and kept public for other classes to
     * use.
     */
    public Typeface font;
    public ThemeApplier theme;
    public PagesAdapter pageAdapter;
    public SideMenu sideMenu;
    /**
     * Reloaded on each onResume; its themeId, fontSize and useEmbeddedFont are compared with the
     * saved snapshots to decide whether pages must be restyled.
     */
    public AppSettings preferences;
    /**
     * Inflated anew on each initPager call and swapped into pagerContainer in place of the
     * previous one.
     */
    public ViewPager pager;

    // -----------------------------------------------------------------------------------
    // >>>>> Layout elements <<<<<<<<
    // -----------------------------------------------------------------------------------
    DrawerLayout drawer;
    ListView sideMenuList, pathMenuList;
    LinearLayout motherLayout, topLayout, pagerContainer;
    RelativeLayout adsLayout;
    /**
     * Back, forward and home begin disabled in onCreate.
     */
    ImageButton favButton, historyButton, backButton, forwardButton, homeButton, menuButton;
    /**
     * Created only when app.isReference is false; it stays null otherwise.
     */
    FloatingButton searchFab;


    // -----------------------------------------------------------------------------------
    // >>>>>>> Data objects <<<<<<<<
    // -----------------------------------------------------------------------------------
    public long debounceMs = 300;
    Helper helper;
    SpeechPlayer speechPlayer;
    BannerAd bannerAd;
    InterstitialAdManager interstitialAdManager;
    RatePrompt ratePrompt;

    // -----------------------------------------------------------------------------------
    // >>>>>>>>> On create Events
    // -----------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the ads SDK before the layout is built; the completion callback does nothing, so
        // no later step waits for it.
        MobileAds.initialize(this, MainActivity::onAdsInitialized);
        app = (MyApplication) getApplicationContext();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Publishes this activity on the application object before the helpers below are
        // constructed.
        app.mainActivity = this;

        // Settings must exist before ThemeApplier, which takes them, and before the saved*
        // snapshots below read them.
        preferences = new AppSettings(app);
        theme = new ThemeApplier(preferences);
        bannerAd = new BannerAd(app.getBaseContext(), app);
        interstitialAdManager = new InterstitialAdManager(this);

        drawer = findViewById(R.id.main_slideHolderLeft);
        sideMenuList = findViewById(R.id.main_SideMenuLeftListView);
        pathMenuList = findViewById(R.id.main_PathMenuRightListView);
        motherLayout = findViewById(R.id.main_motherLayout);
        topLayout = findViewById(R.id.main_topLayout);
        pagerContainer = findViewById(R.id.main_pager_container);
        adsLayout = findViewById(R.id.main_adsLinearLayout);
        favButton = findViewById(R.id.main_FavButton);
        historyButton = findViewById(R.id.main_HistButton);
        backButton = findViewById(R.id.main_backButton);
        backButton.setEnabled(false);
        forwardButton = findViewById(R.id.main_forwardButton);
        forwardButton.setEnabled(false);
        homeButton = findViewById(R.id.main_homeButton);
        homeButton.setEnabled(false);
        menuButton = findViewById(R.id.main_menuButton);

        sideMenu = new SideMenu(this, app, drawer, this.sideMenuList);
        font = Typeface.createFromAsset(getAssets(), "fonts/code2000.ttf");
        // Snapshot of the display settings that onResume compares against after reloading
        // preferences, so pages are restyled only when one of them changed.
        savedThemeId = preferences.themeId;
        savedFontSize = preferences.fontSize;
        savedUseEmbeddedFont = preferences.useEmbeddedFont;

        // Must run after theme is created, because the button color comes from theme.accentColor.
        setupSearchButton();

        helper = new Helper();
        speechPlayer = new SpeechPlayer(app);
        ratePrompt = new RatePrompt();

        // Applied once here and again on every onResume after the settings reload.
        theme.apply(this);

        menuButton.setOnClickListener(this::onMenuButtonClick);
        favButton.setOnClickListener(this::onFavButtonClick);
        historyButton.setOnClickListener(this::onHistoryButtonClick);
        backButton.setOnClickListener(this::onBackButtonClick);
        forwardButton.setOnClickListener(this::onForwardButtonClick);
        homeButton.setOnClickListener(this::onHomeButtonClick);

        adsLayout.addView(bannerAd.adView);

        // Only free builds preload an interstitial; showInterstitialIfDue leaves the timing
        // decision to the manager.
        if(app.isFree) interstitialAdManager.loadAd();
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        /* stub kept intentionally empty */
    }

    private void onMenuButtonClick(View v) {
        this.flushPages();
        drawer.openDrawer(GravityCompat.START /* Left */);
    }

    private void onFavButtonClick(View v) {
        this.toggleFavorites();
    }

    private void onHistoryButtonClick(View v) {
        this.toggleHistory();
    }

    private void onBackButtonClick(View v) {
        pageAdapter.goBack();
    }

    private void onForwardButtonClick(View v) {
        pageAdapter.goForward();
    }

    /**
     * Unlike onSearchClick, this also dismisses search bars through flushPages and does not call
     * refreshFirstPage.
     */
    private void onHomeButtonClick(View v) {
        if (drawer.isDrawerOpen(GravityCompat.START /* Left */)) drawer.closeDrawer(GravityCompat.START /* Left */);
        this.flushPages();
        pageAdapter.search("");
        pageAdapter.pages.get(0).showHome();
    }


    /**
     * Runs when the floating search button is tapped. After clearing the search and showing page
     * 0's home view, refreshFirstPage refreshes the search bar only if the pager is already on
     * page 0.
     */
    private void onSearchClick(View v) {

        if (drawer.isDrawerOpen(GravityCompat.START /* Left */)) drawer.closeDrawer(GravityCompat.START /* Left */);
        pageAdapter.search("");
        pageAdapter.pages.get(0).showHome();
        refreshFirstPage();
    }

    // -----------------------------------------------------------------------------------
    // >>>>>>>>> Event Helpers
    // -----------------------------------------------------------------------------------

    public void setupSearchButton() {
        // Reference builds get no floating search button.
        if(!app.isReference) {

            searchFab = new FloatingButton.FloatingButtonBuilder(this)
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_search_white_36dp))
                    .setColor(getResources().getColor(theme.accentColor))
                    .setGravity(Gravity.END | Gravity.BOTTOM)
                    .setMargins(16, 16, 16, 16)
                    .build();

            searchFab.setOnClickListener(this::onSearchClick);

        }
    }

    /**
     * Dismisses the search bar of each page that has a search panel; pages whose searchPanel is
     * null are skipped.
     */
    public void flushPages() {
        for(int i = 0; i< pageAdapter.pages.size(); i++){
            if(pageAdapter.pages.get(i).searchPanel != null) pageAdapter.pages.get(i).searchPanel.searchBar.dismiss();
        }
    }

    /**
     * Shows the ad row only in free builds; GONE also gives up its layout space.
     */
    public void updateAdsVisibility() {
        this.adsLayout.setVisibility(app.isFree ? View.VISIBLE : View.GONE);
    }

    public void showInterstitialIfDue(){
        interstitialAdManager.showIfDue();
    }

    /**
     * Works as a toggle. If the current page, or the page before it when the current page is type
     * 3, is type 1 (the favorites list), it steps back; otherwise it opens a favorites page from
     * the current position. Example: on a type 3 page at index 2 whose index 1 page is type 1,
     * pressing steps back.
     */
    public void toggleFavorites(){
        this.flushPages();
        Integer curPage = pageAdapter.pages.get(pageAdapter.currentPage).pageType;
        if (curPage.equals(3)) curPage = pageAdapter.pages.get(pageAdapter.currentPage-1).pageType;
        if(curPage.equals(1)){
            pageAdapter.goBack();
        } else {
            pageAdapter.openPage(1, 0, getString(R.string.favorites), "", pageAdapter.currentPage, 0);
        }
    }

    /**
     * Same toggle as toggleFavorites, for page type 2, the history list.
     */
    public void toggleHistory(){
        this.flushPages();
        Integer curPage = pageAdapter.pages.get(pageAdapter.currentPage).pageType;
        if (curPage.equals(3)) curPage = pageAdapter.pages.get(pageAdapter.currentPage-1).pageType;
        if(curPage.equals(2)){
            pageAdapter.goBack();
        } else {
            pageAdapter.openPage(2, 0, getString(R.string.history), "", pageAdapter.currentPage, 0);
        }
    }

    /**
     * Keeps pageAdapter.currentPage in step with swipes; the index is stored before the adapter
     * reacts and updates the navigation buttons.
     */
    public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
           pageAdapter.currentPage = position;
           pageAdapter.onPageChanged();
           pageAdapter.updateNavigation();
        }
    }

    /**
     * Rebuilds the pager from scratch with a new PagesAdapter, so earlier pages are dropped. If
     * the activity was started with extras whose camefromwidget flag is true, it opens a type 3
     * page for the passed item id and name. Otherwise, with or without extras, it restores the
     * saved search string. refresh runs in every case.
     */
    public void initPager(){

        pageAdapter = new PagesAdapter(getSupportFragmentManager());
        pager = (ViewPager) LayoutInflater.from(this).inflate(R.layout.layout_pager, pagerContainer, false);
        pager.setAdapter(pageAdapter);
        // Removes the previous pager before adding the new one, so repeated calls leave a single
        // pager in the container.
        pagerContainer.removeAllViews();
        pagerContainer.addView(pager);
        pager.addOnPageChangeListener(new PageChangeListener());
        pageAdapter.setup(app, this);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            if(extras.getBoolean("camefromwidget")){
                int itemId = extras.getInt("itemid");
                String itemName = extras.getString("itemname");
                pageAdapter.openPage(3, itemId, itemName, "", pageAdapter.currentPage, 0);
            } else {
                pageAdapter.search(preferences.searchString);
            }
        } else {
            pageAdapter.search(preferences.searchString);
        }
        pageAdapter.refresh();
    }

    /**
     * Does nothing unless page 0 is the current page.
     */
    public void refreshFirstPage(){
        if(pageAdapter.currentPage == 0) pageAdapter.pages.get(0).searchPanel.searchBar.refresh();
    }

    /**
     * Time of the last back press that stepped back inside the pager; an exit press within 1200 ms
     * of it is ignored.
     */
    long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        this.flushPages();
        if(drawer.isDrawerVisible(GravityCompat.START /* Left */)) {
            drawer.closeDrawer(GravityCompat.START /* Left */);
        } else {
            // The activity may finish only when goBack reports false, and only if more than 1200
            // ms have passed since the last in-pager back step. Example: a back step at 10,000 ms
            // followed by a press at 10,800 gives 11,200 < 10,800, which is false, so the press is
            // ignored; at 11,300 the activity closes.
            if(!pageAdapter.goBack()) {
                if(lastBackPressTime + 1200 < System.currentTimeMillis())
                    super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        pageAdapter.relayout();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes the shared database when the activity ends; onResume reopens it if it finds it
        // closed.
        app.database.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and is consumed by returning true; other keys
        // get the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            this.flushPages();
            if(drawer.isDrawerOpen(GravityCompat.START /* Left */)) {
                drawer.closeDrawer(GravityCompat.START /* Left */);
            } else {
                drawer.openDrawer(GravityCompat.START /* Left */);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts at 0, so the first onResume sees an elapsed time far beyond the timeout and builds
     * the pager.
     */
    Long pausedAt = 0L;
    private Integer savedThemeId;
    private Boolean savedUseEmbeddedFont;
    private Float savedFontSize;
    /**
     * 60 * 15 = 900 seconds, compared in milliseconds as 1000 * 900 = 900,000.
     */
    int resumeTimeoutSeconds = 60 * 15;


    @Override
    public void onPause() {
        super.onPause();
        // Records when the activity left the foreground; onResume measures the time away from this
        // value.
        pausedAt = System.currentTimeMillis();
        // Persists the current page index and the text in page 0's search bar; initPager later
        // restores the search from preferences.searchString.
        preferences.saveLevelAndSearch(pageAdapter.currentPage,pageAdapter.pages.get(0).searchPanel.searchBar.input.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume, or after more than 900,000 ms away, the pager is rebuilt and the
        // timer restarted; otherwise the existing pages are kept.
        if(System.currentTimeMillis() - pausedAt > 1000L * resumeTimeoutSeconds){
            initPager();
            pausedAt = System.currentTimeMillis();
        }
        preferences.loadSettings();
        this.theme.apply(this);
        // Restyles pages, the side menu and navigation only when the theme, embedded-font flag or
        // font size changed. The snapshot is then updated, so the next resume compares against the
        // new values.
        if(!preferences.themeId.equals(savedThemeId)
                || !preferences.useEmbeddedFont.equals(savedUseEmbeddedFont)
                || !preferences.fontSize.equals(savedFontSize)){
            pageAdapter.applySettings();
            sideMenu.adapter.notifyDataSetChanged();
            pageAdapter.updateNavigation();
            savedThemeId = preferences.themeId;
            savedFontSize = preferences.fontSize;
            savedUseEmbeddedFont = preferences.useEmbeddedFont;
            pageAdapter.refresh();
        }
        // Reopens the database if onDestroy or the application's onLowMemory closed it.
        if(!app.database.isOpen()){
            app.database.open();
        }
        if(app.isFree) ratePrompt.checkRatePrompt(this, app);

        updateAdsVisibility();
        Log.i("EVOFIX", "Resetting adapter");
        // Runs on every resume, after the pager may have been rebuilt above.
        pageAdapter.resetAdapter();
        pageAdapter.updateNavigation();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();

        /* Saving the scroll position of every page */
        for(int i = 0; i< pageAdapter.pages.size(); i++){
            // A page without a detail view keeps -1 and is not saved; saved positions are keyed by
            // the page index i.
            int scrollY = -1;
            if(pageAdapter.pages.get(i).detailView != null){
                scrollY = pageAdapter.pages.get(i).detailView.scrollView.getScrollY();
            }
            if(scrollY >= 0 )
                app.database.saveScrollPosition(i, scrollY);
        }

    }

}
