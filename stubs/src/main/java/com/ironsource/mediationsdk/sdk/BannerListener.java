// Stand-in for ironSource's old BannerListener: only declared by the app.
package com.ironsource.mediationsdk.sdk;

public interface BannerListener {
}
