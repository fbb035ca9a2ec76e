/*
 * Stand-in for the engine of the app's native "resproxy" library, which is not in the repository
 * and no registry serves: stubs/native/resproxy.c binds ResProxy's native methods and forwards
 * each here, with the plugin first. It does the work simply:
 * on each CDN root R (in order; the next is tried when one fails), index N is R + N + "/index.txt",
 * lines of "<size> <version> <name>", and a resource is R + N + "/" + name. The current index is
 * cached at <cacheDir>/index/N.txt, resources at <cacheDir>/N/<name>; a request falls back to the
 * APK's asset N/name. Every download goes through ResProxy.DownloadURL.
 */
package com.evrivio.resproxy;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ResProxyEngine {
    private static final Map<ResProxy, ResProxyEngine> ENGINES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Integer, CompletableFuture<Integer>> DOWNLOADS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_DOWNLOAD_ID = new AtomicInteger();
    // Engine work waits on downloads that run on the plugin's own pool, so it has threads of its own
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "resproxy-engine");
        t.setDaemon(true);
        return t;
    });

    private final ResProxy m_proxy;
    private final String[] m_roots;
    private final File m_cacheDir;

    private ResProxyEngine(ResProxy proxy, String[] roots, File cacheDir) {
        m_proxy = proxy;
        m_roots = roots;
        m_cacheDir = cacheDir;
    }

    static boolean NativeStart(ResProxy proxy, String rootUrl, String contentRealm, String[] cdnRoots, String cacheDir, AssetManager assets, String networkRegion) {
        File indexDir = new File(cacheDir, "index");
        if (cdnRoots == null || cdnRoots.length == 0 || !(indexDir.isDirectory() || indexDir.mkdirs()))
            return false;
        ENGINES.put(proxy, new ResProxyEngine(proxy, cdnRoots, new File(cacheDir)));
        return true;
    }

    static void NativeDetectUpdate(ResProxy proxy, String indexName, DetectUpdateCallback onComplete) {
        ResProxyEngine engine = ENGINES.get(proxy);
        if (engine == null)
            onComplete.Run(-1);
        else
            WORKERS.execute(() -> onComplete.Run(engine.detectUpdate(indexName)));
    }

    static void Preload(ResProxy proxy, String indexName, PreloadCallback onProgress) {
        ResProxyEngine engine = ENGINES.get(proxy);
        if (engine == null)
            onProgress.onComplete();
        else
            WORKERS.execute(() -> engine.preload(indexName, engine.readIndex(indexName), onProgress));
    }

    static void PreloadRes(ResProxy proxy, String indexName, String realName, PreloadCallback onProgress) {
        ResProxyEngine engine = ENGINES.get(proxy);
        if (engine == null)
            onProgress.onComplete();
        else
            WORKERS.execute(() -> {
                Map<String, String[]> one = new LinkedHashMap<>();
                one.put(realName, engine.readIndex(indexName).getOrDefault(realName, new String[]{"0"}));
                engine.preload(indexName, one, onProgress);
            });
    }

    static void DeleteCachedRes(ResProxy proxy, String indexName, String realName) {
        ResProxyEngine engine = ENGINES.get(proxy);
        if (engine != null)
            engine.resFile(indexName, realName).delete();
    }

    static boolean BeginProcessResRequest(ResProxy proxy, String indexName, String realName, URLResponseStream writer) {
        ResProxyEngine engine = ENGINES.get(proxy);
        String assetPath = indexName + "/" + realName;
        if (engine == null)
            return writer.openAsset(assetPath);
        File cached = engine.resFile(indexName, realName);
        if (cached.isFile()) {
            writer.openFile(cached.getPath());
            return true;
        }
        if (!engine.readIndex(indexName).containsKey(realName))
            return writer.openAsset(assetPath);
        WORKERS.execute(() -> {
            if (engine.fetch(indexName, realName, cached))
                writer.openFile(cached.getPath());
            else if (!writer.openAsset(assetPath))
                writer.fail();
        });
        return true;
    }

    static void DownloadComplete(ResProxy proxy, int ctxID, int httpStatus, int receivedBodyBytes) {
        CompletableFuture<Integer> download = DOWNLOADS.remove(ctxID);
        if (download != null)
            download.complete(httpStatus);
    }

    private File indexFile(String indexName) {
        return new File(m_cacheDir, "index/" + indexName + ".txt");
    }

    private File resFile(String indexName, String realName) {
        return new File(m_cacheDir, indexName + "/" + realName);
    }

    private Map<String, String[]> readIndex(String indexName) {
        return readIndex(indexFile(indexName));
    }

    // Name to {size, version, name}, in file order; empty when the index is not cached
    private static Map<String, String[]> readIndex(File f) {
        Map<String, String[]> entries = new LinkedHashMap<>();
        if (!f.isFile())
            return entries;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                String[] fields = line.trim().split(" ", 3);
                if (fields.length == 3)
                    entries.put(fields[2], fields);
            }
        } catch (IOException e) {
            entries.clear();
        }
        return entries;
    }

    private int detectUpdate(String indexName) {
        File current = indexFile(indexName);
        File fresh = new File(current.getPath() + ".new");
        if (!fetch(indexName, "index.txt", fresh))
            return -1;
        Map<String, String[]> old = readIndex(current), now = readIndex(fresh);
        for (Map.Entry<String, String[]> e : now.entrySet()) {
            String[] was = old.get(e.getKey());
            if (was != null && !was[1].equals(e.getValue()[1]))
                resFile(indexName, e.getKey()).delete();
        }
        try {
            Files.move(fresh.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return -1;
        }
        int needed = 0;
        for (Map.Entry<String, String[]> e : now.entrySet())
            if (!resFile(indexName, e.getKey()).isFile())
                needed += Integer.parseInt(e.getValue()[0]);
        return needed;
    }

    private void preload(String indexName, Map<String, String[]> entries, PreloadCallback cb) {
        entries.keySet().removeIf(name -> resFile(indexName, name).isFile());
        int total = 0, done = 0;
        for (String[] entry : entries.values())
            total += Integer.parseInt(entry[0]);
        for (Map.Entry<String, String[]> e : entries.entrySet()) {
            if (fetch(indexName, e.getKey(), resFile(indexName, e.getKey())))
                done += Integer.parseInt(e.getValue()[0]);
            cb.onProgress(done, total, 1);
        }
        cb.onComplete();
    }

    // Downloads R + index + "/" + name into the file from the first root that serves it
    private boolean fetch(String indexName, String name, File into) {
        for (String root : m_roots) {
            int id = NEXT_DOWNLOAD_ID.incrementAndGet();
            CompletableFuture<Integer> download = new CompletableFuture<>();
            DOWNLOADS.put(id, download);
            m_proxy.DownloadURL(root + indexName + "/" + name, into.getPath(), id, "localhost/" + indexName + "/");
            if (download.join() == 200)
                return true;
        }
        return false;
    }
}
