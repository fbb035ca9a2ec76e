/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See com.anythink.core.api.StandIn for how it behaves.
 */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandIn;

/** A shown interstitial shows, then closes (no click). Shown before a load, it reports a video error. */
public class ATInterstitial {
    private final String mPlacementId;
    private ATInterstitialListener mListener;
    private boolean mLoaded;

    public ATInterstitial(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        mListener = listener;
    }

    public void load() {
        StandIn.load(() -> {
            mLoaded = true;
            mListener.onInterstitialAdLoaded();
        }, mListener::onInterstitialAdLoadFail);
    }

    public void show(Activity activity) {
        if (!mLoaded) {
            StandIn.post(() -> mListener.onInterstitialAdVideoError(new AdError("4006", "no ad loaded")));
            return;
        }
        mLoaded = false;
        final ATAdInfo info = new ATAdInfo(mPlacementId);
        StandIn.post(() -> {
            mListener.onInterstitialAdShow(info);
            mListener.onInterstitialAdClose(info);
        });
    }
}
