// Stand-in for ironSource's IronSource: no ad network here; banners fail to load, no interstitial or rewarded video is ever ready.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    private static final String NO_ADS = "No ads here (stand-in)";
    private static RewardedVideoListener rewardedVideoListener;

    public static void init(Activity activity, String appKey) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    /** Tells the banner's listener, once the caller has set it, that no ad loaded. */
    public static void loadBanner(IronSourceBannerLayout banner) {
        // The real SDK requests an ad; this stub only posts a failure to the main thread, so a
        // listener set just after this call still hears it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (banner.listener != null) {
                banner.listener.onAdLoadFailed(new IronSourceError(NO_ADS));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
    }

    public static void loadInterstitial() {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial() {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static void showRewardedVideo() {
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(NO_ADS));
        }
    }
}
