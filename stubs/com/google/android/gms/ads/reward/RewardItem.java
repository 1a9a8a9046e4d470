// Stand-in for Google's ads SDK RewardItem (the SDK can't be had here).
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
