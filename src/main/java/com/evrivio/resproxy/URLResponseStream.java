package com.evrivio.resproxy;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;

/**
 * The body of a resource request, handed to the WebView at once and filled later by the native
 * engine from another thread: a read blocks until the engine opens a cached file or a bundled
 * asset, or fails the request, in which case the read throws IOException.
 */
public class URLResponseStream extends InputStream {
    private final AssetManager m_assets;
    /**
     * Released once, by whichever of openFile, openAsset or fail comes first; later countDown
     * calls leave it at zero.
     */
    private final CountDownLatch m_ready = new CountDownLatch(1);
    /**
     * Set on the engine's thread and read on the WebView's.
     */
    private volatile InputStream m_body;

    public URLResponseStream(AssetManager assets) {
        m_assets = assets;
    }

    /**
     * A file that cannot be opened still releases readers, who then get IOException.
     */
    public void openFile(String path) {
        try {
            m_body = new FileInputStream(path);
        } catch (IOException e) {
            m_body = null;
        }
        m_ready.countDown();
    }

    // False, leaving the stream waiting, when the APK bundles no such asset
    public boolean openAsset(String path) {
        try {
            m_body = m_assets.open(path);
        } catch (IOException e) {
            return false;
        }
        m_ready.countDown();
        return true;
    }

    /**
     * Releases waiting readers with no body, so every read throws.
     */
    public void fail() {
        m_ready.countDown();
    }

    /**
     * Waits without a timeout; interrupting the reading thread gives InterruptedIOException.
     */
    private InputStream body() throws IOException {
        try {
            m_ready.await();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (m_body == null)
            throw new IOException("resource not available");
        return m_body;
    }

    @Override
    public int read() throws IOException {
        return body().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return body().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Closing before a body is opened closes nothing and does not release waiting readers.
        if (m_body != null)
            m_body.close();
    }
}
