/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See com.anythink.core.api.StandIn for how it behaves.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandIn;

/** A banner view: loaded, then shown (a plain placeholder strip) once it is attached to a window. */
public class ATBannerView extends TextView {
    private String mPlacementId;
    private ATBannerListener mListener;
    private boolean mLoaded;
    private boolean mShown;

    public ATBannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        StandIn.load(() -> {
            mLoaded = true;
            setText("Ad");
            mListener.onBannerLoaded();
            showIfAttached();
        }, mListener::onBannerFailed);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showIfAttached();
    }

    private void showIfAttached() {
        if (mLoaded && !mShown && isAttachedToWindow()) {
            mShown = true;
            mListener.onBannerShow(new ATAdInfo(mPlacementId));
        }
    }

    public void destroy() {
        mLoaded = false;
    }
}
