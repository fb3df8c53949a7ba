// Stand-in for Google Mobile Ads' InterstitialAd: only declared by the app, never loaded.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAd {
}
