package com.milenex.ref.countries.free;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's pages, like a browser's history: page 0 is the search page, openPage drops the
 * pages after the one it opens from and adds the new one, back and forward move between them.
 */
public class PagesAdapter extends FragmentPagerAdapter {
    public final List<Page> pages = new ArrayList<>();
    public int currentPage = 0;
    private MainActivity activity;

    public PagesAdapter(FragmentManager fragmentManager) {
        // Only the shown page is resumed, so Page.onResume reloads only a page that is shown
        // again.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setup(MyApplication app, MainActivity activity) {
        this.activity = activity;
        // Page 0, the search page, comes first; openPage with afterPage 0 or more keeps it.
        pages.add(Page.create(activity, 0, 0, "", 0));
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A distinct id per page, so a new page at a position gets its own fragment instead of the
        // old one.
        return pages.get(position).id;
    }

    @Override
    public int getItemPosition(Object page) {
        int position = pages.indexOf(page);
        // Dropped pages answer POSITION_NONE, so the pager removes their fragments on
        // notifyDataSetChanged.
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /** Opens a page of the type after the page afterPage, dropping the pages that followed it. */
    public void openPage(int type, int itemId, String title, String text, int afterPage, int scrollY) {
        while (pages.size() > afterPage + 1) pages.remove(pages.size() - 1);
        // With 4 pages and afterPage 1, pages 3 and 2 were dropped, so this one becomes page 2.
        pages.add(Page.create(activity, type, itemId, title, scrollY));
        notifyDataSetChanged();
        show(pages.size() - 1);
    }

    /** Returns false where there is no page to go back to. */
    public boolean goBack() {
        if (currentPage <= 0) return false;
        show(currentPage - 1);
        return true;
    }

    public void goForward() {
        if (currentPage < pages.size() - 1) show(currentPage + 1);
    }

    /** Shows page 0 with the text in its search bar. */
    public void search(String text) {
        pages.get(0).searchPanel.searchBar.input.setText(text);
        show(0);
    }

    private void show(int position) {
        if (activity.pager.getCurrentItem() != position) {
            // The pager's listener keeps currentPage in step and calls onPageChanged.
            activity.pager.setCurrentItem(position);
        } else {
            // The pager reports no change when the position is already current, so currentPage and
            // the buttons are updated here.
            currentPage = position;
            updateNavigation();
        }
    }

    public void onPageChanged() {
        activity.showInterstitialIfDue();
    }

    /** Back, forward and home are enabled, and shown at full strength, only where they lead somewhere. */
    public void updateNavigation() {
        enable(activity.backButton, currentPage > 0);
        enable(activity.forwardButton, currentPage < pages.size() - 1);
        // Home leads to page 0, so it is enabled from any later page.
        enable(activity.homeButton, currentPage > 0);
    }

    private static void enable(android.view.View button, boolean enabled) {
        button.setEnabled(enabled);
        // At 0.3 alpha a disabled button shows dimmed.
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    public void refresh() {
        for (Page page : pages) page.refresh();
    }

    public void relayout() {
        for (Page page : pages) page.relayout();
    }

    public void applySettings() {
        for (Page page : pages) page.applySettings();
    }

    /** Run on every resume: the pages take the layout of the current settings. */
    public void resetAdapter() {
        relayout();
        notifyDataSetChanged();
        // Back to the page that was shown, without animation.
        activity.pager.setCurrentItem(currentPage, false);
    }
}
