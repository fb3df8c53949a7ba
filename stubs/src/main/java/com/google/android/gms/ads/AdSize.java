// Stand-in for Google Mobile Ads' AdSize: the smart banner's height for the screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    /** 32dp on screens up to 400dp high, 50dp up to 720dp, 90dp above. */
    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float heightDp = metrics.heightPixels / metrics.density;
        int dp = heightDp <= 400 ? 32 : heightDp <= 720 ? 50 : 90;
        return (int) (dp * metrics.density + 0.5f);
    }
}
