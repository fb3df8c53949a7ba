// Stand-in for Google Mobile Ads' old UnifiedNativeAd: only named in a list type by the app, never loaded.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
