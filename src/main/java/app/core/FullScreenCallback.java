package app.core;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Once the interstitial has closed, or failed to show, it is cleared and the next one loaded. */
public final class FullScreenCallback extends FullScreenContentCallback {
    private final InterstitialAdManager manager;

    public FullScreenCallback(InterstitialAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Cleared first, since an interstitial is shown only once.
        InterstitialAdManager.setInterstitial(manager, null);
        manager.loadAd();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        // A failed show is handled like a dismissal, so a new ad is still loaded.
        onAdDismissedFullScreenContent();
    }
}
