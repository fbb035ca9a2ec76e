/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See com.anythink.core.api.StandIn for how it behaves.
 */
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandIn;

/** Loaded, then shown in the given container as a plain full-size placeholder, then dismissed a second later. */
public class ATSplashAd {
    private final Context mContext;
    private final String mPlacementId;
    private final ATSplashAdListener mListener;
    private boolean mReady;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        mContext = context;
        mPlacementId = placementId;
        mListener = listener;
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void loadAd() {
        StandIn.load(() -> {
            mReady = true;
            mListener.onAdLoaded(false);
        }, mListener::onNoAdError);
    }

    public void show(Activity activity, ViewGroup container) {
        mReady = false;
        TextView placeholder = new TextView(mContext);
        placeholder.setText("Ad");
        placeholder.setTextSize(32);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
        container.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ATAdInfo info = new ATAdInfo(mPlacementId);
        mListener.onAdShow(info);
        StandIn.postDelayed(() -> mListener.onAdDismiss(info, null), StandIn.LOAD_DELAY_MS);
    }
}
