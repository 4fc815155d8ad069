/*
 * Shows the settings screen and saves each change to an AppSettings instance as soon as it is
 * made, not on exit. onCreate looks up the views and applies the stored theme through a
 * ThemeApplier built on that same AppSettings. It then fills the controls from the stored values
 * and attaches listeners only after that. The font-size seek bar maps its progress onto a 10–40
 * range, the checkboxes toggle two boolean options, and the direction buttons store 0, 1 or 2.
 * Each theme button stores a fixed id from 1 to 25 and reapplies the theme at once; home and back
 * both just close the screen.
 */
package com.milenex.ref.countries.free;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.AppSettings;

public class SettingsActivity extends Activity {

    /**
     * One button per theme; onCreate ties each to a fixed theme id, counting upward in the order
     * these fields are declared.
     */
    Button themeBlackButton;
    Button themeDarkBlueButton;
    Button themeOldGreenButton;
    Button themeGreyButton;
    Button themeOldOrangeButton;
    Button themeOldPinkButton;
    Button themeDarkPurpleButton;
    Button themeWhiteButton;
    Button themeAmberButton;
    Button themeBlueButton;
    Button themeBlueGreyButton;
    Button themeBrownButton;
    Button themeCyanButton;
    Button themeDeepOrangeButton;
    Button themeDeepPurpleButton;
    Button themeGreenButton;
    Button themeIndigoButton;
    Button themeLightBlueButton;
    Button themeLightGreenButton;
    Button themeLimeButton;
    Button themePinkButton;
    Button themePurpleButton;
    Button themeRedButton;
    Button themeTealButton;
    Button themeYellowButton;
    RelativeLayout topLayout;
    RelativeLayout motherLayout;
    LinearLayout mainLayout;
    LinearLayout contentLayout;
    View shadowView;
    TextView headerTextView;
    TextView fontSizeTitleTextView;
    TextView fontSizeSampleTextView;
    TextView themeTitleTextView;
    CheckBox embFontCheckBox;
    CheckBox articleNearListCheckBox;
    SeekBar fontSizeSeekBar;
    ImageButton homeButton;
    ImageButton backButton;
    ImageButton forwardButton;
    LinearLayout widgetDirLayout;
    TextView widgetDirTextView;
    RadioButton widgetRadioButtonBoth;
    RadioButton widgetRadioButton1;
    RadioButton widgetRadioButton2;

    /**
     * Ends of the font-size range covered by the seek bar: progress 0 maps to 10 and progress 100
     * to 40, so one progress step is 0.3.
     */
    Float minFontSize = 10.0f;
    Float maxFontSize = 40.0f;

    /**
     * Loaded once from the app's assets and reused by the sample text whenever the embedded-font
     * option is on.
     */
    Typeface typeface;
    /**
     * themeApplier is built on this same instance, and every handler below changes one field of it
     * and then calls saveSettings.
     */
    AppSettings settingsStore;
    ThemeApplier themeApplier;
    MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/code2000.ttf");
        //findViewById
        themeBlackButton = findViewById(R.id.settings_themeButtonBlack);
        themeDarkBlueButton = findViewById(R.id.settings_themeButtonDarkblue);
        themeOldGreenButton = findViewById(R.id.settings_themeButtonOldgreen);
        themeGreyButton = findViewById(R.id.settings_themeButtonGrey);
        themeOldOrangeButton = findViewById(R.id.settings_themeButtonOldorange);
        themeOldPinkButton = findViewById(R.id.settings_themeButtonOldpink);
        themeDarkPurpleButton = findViewById(R.id.settings_themeButtonDarkpurple);
        themeWhiteButton = findViewById(R.id.settings_themeButtonWhite);
        themeAmberButton = findViewById(R.id.settings_themeButtonAmber);
        themeBlueButton = findViewById(R.id.settings_themeButtonBlue);
        themeBlueGreyButton = findViewById(R.id.settings_themeButtonBluegrey);
        themeBrownButton = findViewById(R.id.settings_themeButtonBrown);
        themeCyanButton = findViewById(R.id.settings_themeButtonCyan);
        themeDeepOrangeButton = findViewById(R.id.settings_themeButtonDeeporange);
        themeDeepPurpleButton = findViewById(R.id.settings_themeButtonDeeppurple);
        themeGreenButton = findViewById(R.id.settings_themeButtonGreen);
        themeIndigoButton = findViewById(R.id.settings_themeButtonIndigo);
        themeLightBlueButton = findViewById(R.id.settings_themeButtonLightblue);
        themeLightGreenButton = findViewById(R.id.settings_themeButtonLightgreen);
        themeLimeButton = findViewById(R.id.settings_themeButtonLime);
        themePinkButton = findViewById(R.id.settings_themeButtonPink);
        themePurpleButton = findViewById(R.id.settings_themeButtonPurple);
        themeRedButton = findViewById(R.id.settings_themeButtonRed);
        themeTealButton = findViewById(R.id.settings_themeButtonTeal);
        themeYellowButton = findViewById(R.id.settings_themeButtonYellow);
        topLayout = findViewById(R.id.settings_topLayout);
        mainLayout = findViewById(R.id.settings_mainLayout);
        contentLayout = findViewById(R.id.settings_contentLayout);
        motherLayout = findViewById(R.id.settings_motherLayout);
        shadowView = findViewById(R.id.settings_shadowView);
        headerTextView = findViewById(R.id.settings_headerTextView);
        fontSizeTitleTextView = findViewById(R.id.settings_fontSizeTitleTextView);
        fontSizeSampleTextView = findViewById(R.id.settings_fontSizeSampleTextView);
        themeTitleTextView = findViewById(R.id.settings_themeTitleTextView);
        embFontCheckBox = findViewById(R.id.settings_embFontCheckBox);
        articleNearListCheckBox = findViewById(R.id.settings_articleNearListCheckBox);
        fontSizeSeekBar = findViewById(R.id.settings_fontSizeSeekBar);
        homeButton = findViewById(R.id.settings_homeButton);
        backButton = findViewById(R.id.settings_backButton);
        forwardButton = findViewById(R.id.settings_forwardButton);
        // Home and back stay fully visible and enabled. Forward is dimmed to 30% opacity and
        // disabled, and no listener is attached to it.
        homeButton.setAlpha(1.0f);
        homeButton.setEnabled(true);
        backButton.setAlpha(1.0f);
        backButton.setEnabled(true);
        forwardButton.setAlpha(0.3f);
        forwardButton.setEnabled(false);
        widgetDirLayout = findViewById(R.id.settings_widgetDirLayout);
        widgetDirTextView = findViewById(R.id.settings_widgetDirTextView);
        widgetRadioButtonBoth = findViewById(R.id.settings_widgetRadioButtonBoth);
        widgetRadioButton1 = findViewById(R.id.settings_widgetRadioButton1);
        widgetRadioButton2 = findViewById(R.id.settings_widgetRadioButton2);
        // The cast succeeds only when the manifest declares MyApplication as the application
        // class; otherwise it throws ClassCastException.
        application = (MyApplication) getApplicationContext();
        settingsStore = new AppSettings(application);
        themeApplier = new ThemeApplier(settingsStore);
        // Runs before any control is filled in, using whatever themeId is already stored.
        themeApplier.apply(this);
        //Settings
        fontSizeSampleTextView.setTextSize(settingsStore.fontSize);
        // The sample is drawn at the exact stored size, but its label shows the rounded value; a
        // stored 16.4 is labelled 16.
        Integer roundedSize = Math.round(settingsStore.fontSize);
        fontSizeSampleTextView.setText(getString(R.string.sampletext).concat(" - ").concat(roundedSize.toString()));
        // Inverse of the listener's mapping. A stored 16 gives (16 − 10) / 30 × 100 = 20, and a
        // stored 25 gives 50. A fractional size lands on the nearest step: 16.4 gives 21.33, which
        // becomes 21.
        Integer startProgress = Math.round(((settingsStore.fontSize - minFontSize) / (maxFontSize - minFontSize)) * 100);
        fontSizeSeekBar.setProgress(startProgress);
        // Setting the boxes in code does not fire their click listeners, and those listeners are
        // attached later anyway, so restoring state saves nothing.
        embFontCheckBox.setChecked(settingsStore.useEmbeddedFont);
        articleNearListCheckBox.setChecked(settingsStore.showArticleNearList);
        if (settingsStore.useEmbeddedFont)
            fontSizeSampleTextView.setTypeface(typeface);
        else
            fontSizeSampleTextView.setTypeface(Typeface.DEFAULT);
        // When isReference is true, the whole direction section is hidden and none of its buttons
        // is checked.
        if (application.isReference) {
            widgetDirLayout.setVisibility(View.GONE);
        }
        else {
            widgetDirLayout.setVisibility(View.VISIBLE);
            // Button 1 shows the direction1 locale before direction2, and button 2 shows the
            // reverse; these match the stored values 1 and 2.
            widgetRadioButton1.setText(getString(R.string.direction1locale) + " - " + getString(R.string.direction2locale));
            widgetRadioButton2.setText(getString(R.string.direction2locale) + " - " + getString(R.string.direction1locale));
            // widgetDirection is compared by value. Any stored number other than 1 or 2, including
            // 0, checks the both button.
            if (settingsStore.widgetDirection.equals(1))
                widgetRadioButton1.setChecked(true);
            else if (settingsStore.widgetDirection.equals(2))
                widgetRadioButton2.setChecked(true);
            else
                widgetRadioButtonBoth.setChecked(true);
        }
        // The listener is attached after the initial setProgress, so restoring the position does
        // not save anything. From here on, each progress change saves at once.
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 50 gives 0.5 × 30 + 10 = 25. Progress 1 gives 10.3, which
                // rounds to 10, so neighbouring steps can give the same size.
                Float size = ((float) progress / 100 * (maxFontSize - minFontSize)) + minFontSize;
                Integer value = Math.round(size);
                fontSizeSampleTextView.setText(getString(R.string.sampletext).concat(" - ").concat(value.toString()));
                // The rounded whole number is what gets stored, so after any move the saved size
                // is a whole number that reopening the screen maps back close to the same step.
                settingsStore.fontSize = (float) value.intValue();
                fontSizeSampleTextView.setTextSize(settingsStore.fontSize);
                // Runs on every progress callback, so a single drag saves many times.
                settingsStore.saveSettings();
            }

            // Saving happens on each change, so the start and end of a drag need no handling.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Home and back do the same thing here: both close this activity and return to whatever
        // started it.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each direction handler unchecks the other two buttons itself, so exactly one stays
        // checked after a click. The both button stores 0.
        widgetRadioButtonBoth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetRadioButton1.setChecked(false);
                widgetRadioButton2.setChecked(false);
                settingsStore.widgetDirection = 0;
                settingsStore.saveSettings();
            }
        });
        // Stores 1, the direction1-to-direction2 order shown in this button's label.
        widgetRadioButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetRadioButtonBoth.setChecked(false);
                widgetRadioButton2.setChecked(false);
                settingsStore.widgetDirection = 1;
                settingsStore.saveSettings();
            }
        });
        // Stores 2, the reverse order.
        widgetRadioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetRadioButtonBoth.setChecked(false);
                widgetRadioButton1.setChecked(false);
                settingsStore.widgetDirection = 2;
                settingsStore.saveSettings();
            }
        });
        // The box has already toggled when the click arrives, so isChecked gives the new state to
        // store.
        articleNearListCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.showArticleNearList = articleNearListCheckBox.isChecked();
                settingsStore.saveSettings();
            }
        });
        // Saves first, then switches the sample text between the loaded asset font and the default
        // typeface so the preview matches the stored choice.
        embFontCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.useEmbeddedFont = embFontCheckBox.isChecked();
                settingsStore.saveSettings();
                if (settingsStore.useEmbeddedFont)
                    fontSizeSampleTextView.setTypeface(typeface);
                else
                    fontSizeSampleTextView.setTypeface(Typeface.DEFAULT);
            }
        });
        // Every theme handler follows the same order: store the id, save, then reapply the theme
        // to this activity so the change shows without reopening the screen.
        themeBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 1;
                settingsStore.saveSettings();
                // apply receives only the activity. Because themeApplier was built on this same
                // settingsStore, setting the id beforehand is the order these handlers use.
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeDarkBlueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 2;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeOldGreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 3;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeGreyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 4;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeOldOrangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 5;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeOldPinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 6;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeDarkPurpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 7;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        // The numbering follows button declaration order, not colour, so this button gets 8
        // between its neighbours.
        themeWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 8;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeAmberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 9;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeBlueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 10;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeBlueGreyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 11;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeBrownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 12;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeCyanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 13;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeDeepOrangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 14;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeDeepPurpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 15;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeGreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 16;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeIndigoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 17;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeLightBlueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 18;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeLightGreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 19;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeLimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 20;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themePinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 21;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themePurpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 22;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeRedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 23;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        themeTealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 24;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
        // Gets the highest id, 25. A new theme button would need the next unused id and the same
        // store, save, apply steps.
        themeYellowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsStore.themeId = 25;
                settingsStore.saveSettings();
                themeApplier.apply(SettingsActivity.this);
            }
        });
    }

}
