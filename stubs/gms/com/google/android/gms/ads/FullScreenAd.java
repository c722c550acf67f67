// Stand-in for the Google Mobile Ads SDK: the shared part of the full-screen ad stand-ins.
// show() reports the ad shown, pays the reward of a rewarded ad, then reports it dismissed.
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void present(Activity activity, OnUserEarnedRewardListener reward) {
        if (callback != null) callback.onAdShowedFullScreenContent();
        if (reward != null) reward.onUserEarnedReward(new RewardItem());
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
