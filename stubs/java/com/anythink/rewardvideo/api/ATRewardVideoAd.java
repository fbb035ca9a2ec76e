/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See com.anythink.core.api.StandIn for how it behaves.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandIn;

/** A shown video plays through: play start, play end, reward, closed. Shown before a load, it fails to play. */
public class ATRewardVideoAd {
    private final String mPlacementId;
    private ATRewardVideoListener mListener;
    private boolean mLoaded;

    public ATRewardVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        mListener = listener;
    }

    public void load() {
        StandIn.load(() -> {
            mLoaded = true;
            mListener.onRewardedVideoAdLoaded();
        }, mListener::onRewardedVideoAdFailed);
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(mLoaded ? new ATAdInfo(mPlacementId) : null);
    }

    public void show(Activity activity) {
        final ATAdInfo info = new ATAdInfo(mPlacementId);
        if (!mLoaded) {
            StandIn.post(() -> mListener.onRewardedVideoAdPlayFailed(new AdError("4006", "no ad loaded"), info));
            return;
        }
        mLoaded = false;
        StandIn.post(() -> {
            mListener.onRewardedVideoAdPlayStart(info);
            mListener.onRewardedVideoAdPlayEnd(info);
            mListener.onReward(info);
            mListener.onRewardedVideoAdClosed(info);
        });
    }
}
