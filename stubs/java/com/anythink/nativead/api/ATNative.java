/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See com.anythink.core.api.StandIn for how it behaves.
 */
package com.anythink.nativead.api;

import android.content.Context;

import com.anythink.core.api.StandIn;

/** Loaded a round trip after the request; getNativeAd() then gives the ad. */
public class ATNative {
    private final ATNativeNetworkListener mListener;
    private NativeAd mNativeAd;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        mListener = listener;
    }

    public void makeAdRequest() {
        StandIn.load(() -> {
            mNativeAd = new NativeAd();
            mListener.onNativeAdLoaded();
        }, mListener::onNativeAdLoadFail);
    }

    public NativeAd getNativeAd() {
        return mNativeAd;
    }
}
