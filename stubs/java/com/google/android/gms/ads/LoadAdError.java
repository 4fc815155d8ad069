// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members this app calls.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
}
