/*
 * Tests the side menu's three entries, SettingsActivity saving each change at once, and
 * MainActivity applying those changes on resume. It also tests the rate prompt's launch and day
 * counts and buttons, the feedback mail intent, speech on article pages, and the banner and
 * interstitial ads. CountingAd replaces the manager's interstitial so shows can be counted; its
 * callback setter ignores the callback. storedAd reads the manager's private interstitialAd field
 * by reflection to see when the ad is dropped and reloaded. Dialogs and started activities are
 * read back through Robolectric shadows.
 */
package com.milenex.ref.countries.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

import app.core.FeedbackMailer;
import app.core.FullScreenCallback;
import app.core.InterstitialAdManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu and what it opens (settings, the rate prompt, the feedback mail), speech and ads. */
public class SideMenuSpeechAndAdsTest extends AppTest {

    @Test
    public void sideMenuOpensSettingsRatePromptAndFeedback() throws Exception {
        MainActivity activity = startMain();
        ListView menu = activity.sideMenuList;
        // In order: settings, the rate prompt and feedback.
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(null, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        menu.performItemClick(null, 2, 0);
        // Feedback is sent through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsSaveAtOnceAndMainAppliesThemOnReturn() throws Exception {
        ActivityController<MainActivity> main = mainController(null);
        // Main stays paused while settings is in front and applies the changes when resumed below.
        main.pause();
        // Cleared so the widget direction controls are shown, as
        // referenceBuildHidesWidgetDirection shows they are hidden otherwise.
        app.isReference = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("the stored 20 maps to progress 33", 33, settings.fontSizeSeekBar.getProgress());
        settings.themeRedButton.performClick();
        assertEquals("23", app.preferences.getString("themeid", null));
        assertEquals(app.getColor(R.color.theme_red), ((ColorDrawable) settings.topLayout.getBackground()).getColor());
        settings.fontSizeSeekBar.setProgress(40);
        // The size is stored as a decimal string while the sample text shows it as a whole number.
        assertEquals("22.0", app.preferences.getString("fontsize", null));
        assertEquals("Sample text - 22", settings.fontSizeSampleTextView.getText().toString());
        settings.embFontCheckBox.performClick();
        assertTrue(app.preferences.getBoolean("useEmbeddedFont", false));
        settings.articleNearListCheckBox.performClick();
        settings.widgetRadioButton2.performClick();
        assertEquals(2, app.preferences.getInt("widgetDirectionInt", 0));
        // Choosing direction 2 clears the "both" choice.
        assertFalse(settings.widgetRadioButtonBoth.isChecked());

        MainActivity activity = main.resume().get();
        idle();
        assertEquals(app.getColor(R.color.theme_red), ((ColorDrawable) activity.topLayout.getBackground()).getColor());
        TextView row = (TextView) page(activity, 0).list.getChildAt(0);
        // Pixel size over scaledDensity gives back the size in sp, the 22 chosen.
        assertEquals(22f, row.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(activity.font, row.getTypeface());
        TextView menuRow = (TextView) activity.sideMenu.adapter.getView(0, null, activity.sideMenuList);
        assertEquals(activity.font, menuRow.getTypeface());
        // The checkbox clicked above turned on the article beside the list, so page 0 now has a
        // detail view.
        assertNotNull("the article beside the list", page(activity, 0).detailView);
    }

    @Test
    public void referenceBuildHidesWidgetDirection() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.widgetDirLayout.getVisibility());
    }

    @Test
    public void ratePromptAfterThirtyLaunchesAndThreeDays() throws Exception {
        // This start brings the count from 29 to 30, and the first launch is just over three days
        // back, so both limits are reached.
        app.preferences.edit().putLong("launch_count", 29)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS - 1000).commit();
        startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Child 3 of the button row is the remind-later button.
        buttons.getChildAt(3).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("remind me later starts the count again", 0, app.preferences.getLong("launch_count", -1));
    }

    @Test
    public void ratePromptWaitsForThreeDaysAndCountsLaunches() throws Exception {
        // No first launch date is stored, so this start records now, and three days cannot have
        // passed even at 41 launches.
        app.preferences.edit().putLong("launch_count", 40).commit();
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(41, app.preferences.getLong("launch_count", 0));
        assertTrue(app.preferences.getLong("date_firstlaunch", 0) > 0);
    }

    @Test
    public void ratePromptButtonsWithoutEditorOnlyDismiss() throws Exception {
        Activity activity = startMain();
        for (int button = 1; button <= 3; button++) {
            // Passing no preferences editor means no button can record a choice.
            new RatePrompt().showRatePrompt(activity, null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
            assertFalse(dialog.isShowing());
        }
        // One of the three buttons opens the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(app.preferences.contains("dontshowagain"));
    }

    @Test
    public void feedbackOpensTheMailChooser() throws Exception {
        Activity activity = startMain();
        // true means the chooser was started; its EXTRA_INTENT holds the mail itself.
        assertTrue(new FeedbackMailer().sendFeedback(activity));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A mailto: selector limits the send to apps that handle mail.
        assertEquals("mailto:", mail.getSelector().getDataString());
    }

    @Test
    public void speakerSpeaksTheArticleOnlyOutsideTheReferenceBuild() throws Exception {
        // Makes the shadow engine report this locale as available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "X"));
        MainActivity activity = startMain();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports a successful init to the app's listener.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Page canada = openCountry(activity, 2);
        // In the reference build the button is hidden and a click speaks nothing.
        assertEquals(View.GONE, canada.detailView.speakerButton.getVisibility());
        canada.detailView.speakerButton.performClick();
        assertNull(shadowOf(tts).getLastSpokenText());
        app.isReference = false;
        activity.backButton.performClick();
        // Going back and forward redraws the article page, which checks the flag again and shows
        // the button.
        activity.forwardButton.performClick();
        assertEquals(View.VISIBLE, canada.detailView.speakerButton.getVisibility());
        canada.detailView.speakerButton.performClick();
        assertEquals(canada.detailView.articleView.getText().toString(), shadowOf(tts).getLastSpokenText());
        // The engine reports the start, and the stop that a second tap asks for; a third tap speaks.
        shadowOf(tts).getUtteranceProgressListener().onStart("u");
        canada.detailView.speakerButton.performClick();
        shadowOf(tts).getUtteranceProgressListener().onStop("u", true);
        canada.detailView.speakerButton.performClick();
        // Two texts were spoken: from the first tap and the third.
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
    }

    /**
     * Counts show calls instead of displaying anything; the ignored callback means dismissal must
     * be triggered by hand.
     */
    static class CountingAd extends InterstitialAd {
        int shows;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        }

        @Override
        public void show(Activity activity) {
            shows++;
        }
    }

    /**
     * Reads the manager's private ad field by reflection; null means no ad is held.
     */
    static Object storedAd(InterstitialAdManager manager) throws Exception {
        Field field = InterstitialAdManager.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return field.get(manager);
    }

    @Test
    public void bannerAndInterstitialOfferedOnPageChanges() throws Exception {
        MainActivity activity = startMain();
        // The banner area's first child reads "Ad".
        assertEquals("Ad", ((TextView) activity.adsLayout.getChildAt(0)).getText().toString());
        assertNotNull("loaded at start", storedAd(activity.interstitialAdManager));
        CountingAd ad = new CountingAd();
        InterstitialAdManager.setInterstitial(activity.interstitialAdManager, ad);
        openCountry(activity, 0);
        // Opening the country and these twenty clicks change the page 21 times, and the next
        // test's rule gives one show in 21 calls.
        for (int i = 0; i < 10; i++) {
            activity.backButton.performClick();
            activity.forwardButton.performClick();
        }
        assertEquals(1, ad.shows);
    }

    @Test
    public void interstitialEveryTwentiethCallAtMostOnceAMinuteThenReloaded() throws Exception {
        InterstitialAdManager manager = new InterstitialAdManager(startMain());
        CountingAd ad = new CountingAd();
        InterstitialAdManager.setInterstitial(manager, ad);
        // The first twenty calls show nothing; the twenty-first shows the ad.
        for (int i = 0; i < 20; i++) manager.showIfDue();
        assertEquals(0, ad.shows);
        manager.showIfDue();
        assertEquals(1, ad.shows);
        // Forty more calls within the same minute show nothing more.
        for (int i = 0; i < 40; i++) manager.showIfDue();
        assertEquals(1, ad.shows);
        // Dismissal drops the held ad, and the reload it posts runs on idle, leaving a new ad in
        // place.
        new FullScreenCallback(manager).onAdDismissedFullScreenContent();
        assertNull(storedAd(manager));
        idle();
        assertNotSame(ad, storedAd(manager));
        assertNotNull(storedAd(manager));
    }
}
