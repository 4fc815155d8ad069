/*
 * Makes a standard-size banner with the app's ad unit id. Loading starts in the constructor, so
 * every BannerAd requests an ad as soon as it is made.
 */
package core;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.milenex.ref.countries.free.MyApplication;
import com.milenex.ref.countries.free.R;

/** The banner that MainActivity puts in main_adsLinearLayout. */
public class BannerAd {
    public final AdView adView;

    public BannerAd(Context context, MyApplication app) {
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(app.getString(R.string.admob_publisher_id));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
