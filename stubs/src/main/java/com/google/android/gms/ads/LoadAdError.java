// Stand-in for Google Mobile Ads' LoadAdError: handed to listeners when an ad does not load (always, here).
package com.google.android.gms.ads;

public class LoadAdError {
}
