/*
 * Fills the drawer's list with three entries and routes taps by position. Every tap closes the
 * drawer, then opens settings, the rate prompt or a feedback mail. Rows are styled in getView from
 * the activity's current preferences and theme, so notifyDataSetChanged on adapter picks up
 * changes.
 */
package com.milenex.ref.countries.free;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.core.FeedbackMailer;

/** The left drawer: Settings, Rate this app and Feedback, shown in the current font, size and theme. */
public class SideMenu {
    public final ArrayAdapter<String> adapter;

    public SideMenu(MainActivity activity, MyApplication app, DrawerLayout drawer, ListView list) {
        // The order here fixes the positions the click listener tests: 0, 1 and 2.
        String[] items = {app.getString(R.string.settings), app.getString(R.string.ratethisapp),
                app.getString(R.string.feedback)};
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is styled on every call, even when convertView is reused, so its font,
                // size and colours always match the current settings.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(activity.preferences.fontSize);
                view.setTypeface(activity.preferences.useEmbeddedFont ? activity.font : Typeface.DEFAULT);
                view.setTextColor(activity.theme.textColor());
                view.setBackgroundColor(activity.getResources().getColor(activity.theme.barColor));
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            drawer.closeDrawer(GravityCompat.START);
            // Any position past 1 sends feedback.
            if (position == 0) activity.startActivity(new Intent(activity, SettingsActivity.class));
            else if (position == 1) new RatePrompt().showRatePrompt(activity, null);
            else new FeedbackMailer().sendFeedback(activity);
        });
    }
}
