package com.evrivio.resproxy;

// Progress of a preload from the native engine: bytes done, bytes to fetch and the phase,
// then one onComplete
public interface PreloadCallback {
    /**
     * For an index of 5 and 7 bytes: current 5, then 12 of total 12.
     */
    void onProgress(int current, int total, int currentType);

    void onComplete();
}
