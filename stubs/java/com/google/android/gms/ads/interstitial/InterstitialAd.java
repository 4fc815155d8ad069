// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members this app calls.
// load answers on the main thread with a stand-in ad; showing it shows nothing and reports the ad
// closed, on the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Never fails; Google's load may call onAdFailedToLoad.
        main.post(() -> callback.onAdLoaded(new StandInAd()));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    private static final class StandInAd extends InterstitialAd {
        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // Shows nothing; only reports the ad dismissed.
            main.post(() -> {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
        }
    }
}
