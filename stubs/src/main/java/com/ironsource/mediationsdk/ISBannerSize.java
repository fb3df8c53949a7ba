// Stand-in for ironSource's ISBannerSize: the smart banner size.
package com.ironsource.mediationsdk;

public class ISBannerSize {

    public static final ISBannerSize SMART = new ISBannerSize();

    public void setAdaptive(boolean adaptive) {
    }
}
