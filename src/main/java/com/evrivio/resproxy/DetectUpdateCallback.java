package com.evrivio.resproxy;

// Told by the native engine how many bytes of an index still need downloading,
// or -1 when no CDN root serves the index
public interface DetectUpdateCallback {
    /**
     * 0 means nothing is left to fetch, as after a full preload.
     */
    void Run(int downloadBytesNeeded);
}
