/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See StandIn for how it behaves.
 */
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

/**
 * How the stand-in behaves: loads fail while ATSDK.init had no app id or key; otherwise every
 * load succeeds one second later on the main looper, as a network round trip would take.
 * Other events are posted to the main looper at once.
 */
public final class StandIn {
    public static final long LOAD_DELAY_MS = 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    /** Answers a load a round trip later: onLoaded, or onFailed with the error when not initialised. */
    public static void load(final Runnable onLoaded, final ErrorListener onFailed) {
        final AdError error = ATSDK.isInitialized() ? null : new AdError("4001", "SDK not initialised with an app id and key");
        MAIN.postDelayed(() -> {
            if (error == null)
                onLoaded.run();
            else
                onFailed.onError(error);
        }, LOAD_DELAY_MS);
    }

    public static void post(Runnable event) {
        MAIN.post(event);
    }

    public static void postDelayed(Runnable event, long delayMs) {
        MAIN.postDelayed(event, delayMs);
    }

    public interface ErrorListener {
        void onError(AdError error);
    }
}
