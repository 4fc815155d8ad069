package com.milenex.ref.countries.free;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import app.core.AppSettings;

/**
 * Colours the top bar of MainActivity and SettingsActivity for settings.themeId 1 to 25, in the
 * order of SettingsActivity's theme buttons, with text and icons readable on it.
 */
public class ThemeApplier {
    /**
     * Indexed by themeId - 1: themeId 1 is black, 8 white, 25 yellow.
     */
    static final int[] COLORS = {
            R.color.theme_black, R.color.theme_darkblue, R.color.theme_oldgreen, R.color.theme_grey,
            R.color.theme_oldorange, R.color.theme_oldpink, R.color.theme_darkpurple, R.color.theme_white,
            R.color.theme_amber, R.color.theme_blue, R.color.theme_bluegrey, R.color.theme_brown,
            R.color.theme_cyan, R.color.theme_deeporange, R.color.theme_deeppurple, R.color.theme_green,
            R.color.theme_indigo, R.color.theme_lightblue, R.color.theme_lightgreen, R.color.theme_lime,
            R.color.theme_pink, R.color.theme_purple, R.color.theme_red, R.color.theme_teal,
            R.color.theme_yellow};
    /** White, amber, light green, lime and yellow: black text and icons are readable on them. */
    static final List<Integer> LIGHT_THEMES = Arrays.asList(8, 9, 19, 20, 25);

    private final AppSettings settings;
    /** The colour resource of the theme: the bar's colour. */
    public int barColor;
    /** A colour resource that white icons are readable on, for the floating search button. */
    public int accentColor;
    /** True where white text and icons are readable on the bar, false where black ones are. */
    public boolean whiteIcons;

    public ThemeApplier(AppSettings settings) {
        this.settings = settings;
        update();
    }

    private void update() {
        // A themeId outside 1 to 25 throws ArrayIndexOutOfBoundsException.
        barColor = COLORS[settings.themeId - 1];
        whiteIcons = !LIGHT_THEMES.contains(settings.themeId);
        // White icons are not readable on a light bar's own colour, so a fixed accent is used
        // there.
        accentColor = whiteIcons ? barColor : R.color.accent_on_light;
    }

    public int textColor() {
        return whiteIcons ? Color.WHITE : Color.BLACK;
    }

    public void apply(Activity activity) {
        // Recomputed on each apply, so a theme changed in settings shows without a new
        // ThemeApplier.
        update();
        View top = activity.findViewById(R.id.main_topLayout);
        // MainActivity has main_topLayout and SettingsActivity settings_topLayout; with neither,
        // top is null and this throws.
        if (top == null) top = activity.findViewById(R.id.settings_topLayout);
        top.setBackgroundColor(activity.getResources().getColor(barColor));
        TextView header = activity.findViewById(R.id.settings_headerTextView);
        if (header != null) header.setTextColor(textColor());
    }
}
