// Stand-in for Google's ads SDK entry point (the SDK can't be had here): no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (!initialized) {
            throw new IllegalStateException("MobileAds.initialize was not called");
        }
        return new RewardedVideoAd();
    }
}
