// Stand-in for Google Mobile Ads' AdManagerAdView: an Ad Manager banner that never loads (see BaseAdView).
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.BaseAdView;

public class AdManagerAdView extends BaseAdView {

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
