package app.core;

import android.util.Log;

import com.milenex.ref.countries.free.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Counts showIfDue calls and shows the loaded interstitial only on every 20th call. It also needs
 * at least a minute since the last show. A failed or pending load simply skips the show.
 */
public final class InterstitialAdManager extends AdListener {

    private MainActivity activity;
    private InterstitialAd interstitialAd;
    private int showRequestCount;
    private long lastShownTime;

    public InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
    }

    private final long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    // Due on every 20th request, and at most once a minute
    private final boolean shouldShowAd() {
        // Times are whole seconds and the test is strict. A show at t=1000 allows the next one
        // from t=1061. lastShownTime starts at 0, so the first due call is never time-blocked. A
        // count of 0 never shows.
        return showRequestCount > 0 && showRequestCount % 20 == 0 && lastShownTime < (currentTimeSeconds() - 60);
    }

    public final void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String id = activity.getString(com.milenex.ref.countries.free.R.string.admob_publisher_id);
        InterstitialAdLoadCallback callback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.i("EVOADS", "Admob interstitial successfully loaded");
                InterstitialAdManager.setInterstitial(InterstitialAdManager.this, interstitialAd);
                interstitialAd.setFullScreenContentCallback(new FullScreenCallback(InterstitialAdManager.this));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i("EVOADS", "Admob interstitial failed to load");
                // Clearing the stored ad makes showIfDue skip showing until a later load succeeds.
                InterstitialAdManager.setInterstitial(InterstitialAdManager.this, null);
            }
        };
        InterstitialAd.load(activity, id, adRequest, callback);
    }

    public final void showIfDue() {
        if (shouldShowAd()) {
            // Returning here does not advance the count. The count stays on the multiple of 20, so
            // the next call retries as soon as an ad is loaded. If the time check blocks instead,
            // the else branch advances the count and the next chance is 20 calls later.
            if (interstitialAd == null) return;
            interstitialAd.show(activity);
            showRequestCount = showRequestCount + 1;
            lastShownTime = currentTimeSeconds();
        } else {
           showRequestCount += 1;
        }
    }

    public static final void setInterstitial(InterstitialAdManager manager, InterstitialAd interstitialAd) {
        manager.interstitialAd = interstitialAd;
    }
}
