/*
 * A pager page whose views are built as soon as create runs, before the fragment belongs to any
 * FragmentManager, so onCreateView only hands back root. Data loads through refresh, once in
 * onViewCreated and again on each resume that follows a pause. Search, favorites and history pages
 * share one body row: the list has weight 1, and page 0 may add a DetailView with weight 2. A
 * country page holds only a DetailView. applySettings and relayout restyle and re-lay out the
 * existing views when preferences or the theme change.
 */
package com.milenex.ref.countries.free;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * One page of MainActivity's pager. pageType 0: the search page (page 0, with searchPanel and, while
 * showArticleNearList is on, the article beside the list); 1: favorites; 2: history; 3: one country.
 * Its views are made with the page; the fragment shows them and loads their data once it is shown.
 */
public class Page extends Fragment {
    /**
     * Counter shared by all pages; each page takes its id from it, and PagesAdapter returns that
     * id as the pager item id.
     */
    private static long nextId;

    /**
     * Distinct for each page made in the process, so a new page at a reused position never carries
     * an older page's id.
     */
    final long id = nextId++;
    public Integer pageType;
    int itemId, scrollY;
    /**
     * Set at the first pause, so onResume can tell a return to the page from its first showing.
     */
    private boolean left;
    String title;
    public SearchPanel searchPanel;
    public DetailView detailView;
    MainActivity activity;
    LinearLayout root, body;
    TextView titleView;
    ListView list;
    ArrayAdapter<DatabaseHelper.Entry> listAdapter;

    /**
     * Fills the fields that build reads, then builds the views at once, so a page's views exist
     * before the pager attaches it.
     */
    static Page create(MainActivity activity, int type, int itemId, String title, int scrollY) {
        Page page = new Page();
        page.activity = activity;
        page.pageType = type;
        page.itemId = itemId;
        page.title = title;
        page.scrollY = scrollY;
        page.build();
        return page;
    }

    private void build() {
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // A country page has no list, title or body. Its DetailView gets the id here, and refresh
        // shows it once the view exists.
        if (pageType == 3) {
            detailView = new DetailView();
            detailView.itemId = itemId;
            detailView.name = title;
            root.addView(detailView.layout, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            applySettings();
            return;
        }
        // Page 0 has the search input on top; favorites and history show a bar with the page's
        // title.
        if (pageType == 0) {
            searchPanel = new SearchPanel();
            root.addView(searchPanel.searchBar.input, MATCH_PARENT, WRAP_CONTENT);
        } else {
            titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setPadding(16, 16, 16, 16);
            root.addView(titleView, MATCH_PARENT, WRAP_CONTENT);
        }
        body = new LinearLayout(activity);
        // Height 0 with weight 1: the body takes all the height left under the input or title.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new ListView(activity);
        // Every row passes through style, so the rows follow the font size and font;
        // notifyDataSetChanged in applySettings restyles them.
        listAdapter = new ArrayAdapter<DatabaseHelper.Entry>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return style((TextView) super.getView(position, convertView, parent));
            }
        };
        list.setAdapter(listAdapter);
        list.setOnItemClickListener((parent, view, position, rowId) -> {
            DatabaseHelper.Entry entry = listAdapter.getItem(position);
            // When the article sits beside the list, a tap shows it there. Otherwise it opens a
            // country page after the current one, and openPage drops any pages that followed.
            if (detailView != null) detailView.show(entry.id, entry.name);
            else activity.pageAdapter.openPage(3, entry.id, entry.name, "", activity.pageAdapter.currentPage, 0);
        });
        // Width 0 with weight 1, against weight 2 for a side DetailView: the list gets a third of
        // the width when the article is beside it, and all of it otherwise.
        body.addView(list, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        applySettings();
    }

    /**
     * A page that the system restored (through the no-argument constructor, after a recreate) goes
     * before it makes a view: MainActivity builds its own pages, and the restored one's tag could
     * match a new page's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root was built before any view was requested and may still sit in the container of an
        // earlier onCreateView; a view can have only one parent, so it is detached first.
        if (root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // First data load: refresh needs getView to be non-null, which holds only from here on.
        refresh();
    }

    /**
     * The page that is shown (the only one resumed) reloads its data when it is shown again; the
     * first time, onViewCreated has just loaded it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (left) refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        left = true;
    }

    /** Reloads the page's data, once its view is shown and while the database is open. */
    public void refresh() {
        if (getView() == null || !activity.app.database.isOpen()) return;
        // Page 0 re-runs its search with the current input; favorites and history re-read their
        // tables.
        if (pageType == 0) searchPanel.searchBar.refresh();
        else if (pageType == 1) showList(activity.app.database.favorites());
        else if (pageType == 2) showList(activity.app.database.history());
        // Shows the last country again, so favorite changes are picked up; itemId -1 means nothing
        // has been shown yet. Because recordedId already matches, this does not add a history row.
        if (detailView != null && detailView.itemId >= 0) detailView.show(detailView.itemId, detailView.name);
        // post waits until the article has been laid out, since a scrollTo before layout is
        // clamped to the empty content and stays at 0.
        if (pageType == 3 && scrollY > 0) detailView.scrollView.post(() -> detailView.scrollView.scrollTo(0, scrollY));
    }

    void showList(List<DatabaseHelper.Entry> entries) {
        listAdapter.clear();
        listAdapter.addAll(entries);
    }

    /** Page 0: back to the top of the list. */
    public void showHome() {
        // list is null on a country page.
        if (list != null) list.setSelection(0);
    }

    /** Page 0 shows the article beside the list while showArticleNearList is on. */
    void relayout() {
        // Acts only when the setting and the presence of detailView disagree, so repeated calls
        // change nothing. On other page types only requestLayout runs.
        if (pageType == 0 && activity.preferences.showArticleNearList != (detailView != null)) {
            if (detailView == null) {
                detailView = new DetailView();
                detailView.applySettings();
                // Weight 2 against the list's 1: the article takes two thirds of the row's width.
                body.addView(detailView.layout, new LinearLayout.LayoutParams(0, MATCH_PARENT, 2));
            } else {
                body.removeView(detailView.layout);
                // With detailView cleared, list taps go back to opening country pages.
                detailView = null;
            }
        }
        root.requestLayout();
    }

    /** Takes the current theme, font size and embedded font, and the layout that relayout gives. */
    void applySettings() {
        // relayout runs first, so a side DetailView it adds is also styled by the last step.
        relayout();
        if (titleView != null) {
            style(titleView).setTextColor(activity.theme.textColor());
            titleView.setBackgroundColor(activity.getResources().getColor(activity.theme.barColor));
        }
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
        if (searchPanel != null) style(searchPanel.searchBar.input);
        if (detailView != null) detailView.applySettings();
    }

    /**
     * Applies preferences.fontSize in TextView's default unit, sp, and either the embedded font or
     * the default one; returns the view so calls can chain.
     */
    TextView style(TextView view) {
        view.setTextSize(activity.preferences.fontSize);
        view.setTypeface(activity.preferences.useEmbeddedFont ? activity.font : Typeface.DEFAULT);
        return view;
    }

    public class SearchPanel {
        public final SearchBar searchBar = new SearchBar();
    }

    /** The search input of page 0; the list follows its text once typing pauses for debounceMs. */
    public class SearchBar {
        /**
         * Made during build, so activity must already be set; create sets it before calling build.
         */
        public final EditText input = new EditText(activity);
        /**
         * Bound to the main looper, so the delayed query runs on the UI thread, where the list may
         * be changed.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so removeCallbacks can cancel the pending query.
         */
        private final Runnable query = this::refresh;

        SearchBar() {
            input.setHint(R.string.search_hint);
            input.setSingleLine();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit cancels the pending query and posts it again. With a debounceMs of
                    // 300, typing three quick letters runs one search, 300 ms after the last
                    // letter.
                    handler.removeCallbacks(query);
                    handler.postDelayed(query, activity.debounceMs);
                }
            });
        }

        /** Hides the keyboard and leaves the input. */
        public void dismiss() {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
        }

        /** Filters the list by the input's text now. */
        public void refresh() {
            // Also cancels a pending query, so a direct call is not followed by a second search.
            handler.removeCallbacks(query);
            if (getView() == null || !activity.app.database.isOpen()) return;
            // An empty input lists every country, since search wraps the text as a LIKE pattern.
            showList(activity.app.database.search(input.getText().toString()));
        }
    }

    /** A country's name, favorite box, speaker button and decoded article. */
    public class DetailView {
        public final ScrollView scrollView = new ScrollView(activity);
        final LinearLayout layout = new LinearLayout(activity);
        final LinearLayout header = new LinearLayout(activity);
        final TextView titleView = new TextView(activity), articleView = new TextView(activity);
        final CheckBox favoriteBox = new CheckBox(activity);
        final ImageButton speakerButton = new ImageButton(activity);
        /**
         * itemId -1 means nothing is shown yet. recordedId is the last id added to the history, so
         * showing the same country again on each refresh adds no new history row.
         */
        int itemId = -1, recordedId = -1;
        String name;

        DetailView() {
            layout.setOrientation(LinearLayout.VERTICAL);
            header.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            favoriteBox.setText(R.string.favorite);
            header.addView(favoriteBox);
            header.addView(speakerButton);
            layout.addView(header, MATCH_PARENT, WRAP_CONTENT);
            articleView.setPadding(16, 16, 16, 16);
            scrollView.addView(articleView);
            layout.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            // The favorite write uses the id and name of the country shown last.
            favoriteBox.setOnClickListener(v -> activity.app.database.setFavorite(itemId, name, favoriteBox.isChecked()));
            speakerButton.setOnClickListener(v -> activity.speechPlayer.speakIfAvailable(
                    articleView.getText().toString(), 1, speakerButton, activity.theme.whiteIcons));
        }

        /** Shows the country; the first time it is shown here it goes into the history. */
        void show(int id, String countryName) {
            itemId = id;
            name = countryName;
            titleView.setText(countryName);
            // article returns an empty text when no row has the id.
            articleView.setText(activity.app.database.article(id));
            favoriteBox.setChecked(activity.app.database.isFavorite(id));
            speakerButton.setVisibility(activity.speechPlayer.isDirectionAvailable(1) ? View.VISIBLE : View.GONE);
            if (recordedId != id) activity.app.database.addHistory(id, countryName);
            recordedId = id;
        }

        void applySettings() {
            int text = activity.theme.textColor();
            header.setBackgroundColor(activity.getResources().getColor(activity.theme.barColor));
            style(titleView).setTextColor(text);
            favoriteBox.setTextColor(text);
            style(articleView);
            // The icon colour follows the theme, so it stays readable on the header's bar colour.
            speakerButton.setImageResource(activity.theme.whiteIcons
                    ? R.drawable.ic_volume_up_white_36dp : R.drawable.ic_volume_up_black_36dp);
            speakerButton.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
