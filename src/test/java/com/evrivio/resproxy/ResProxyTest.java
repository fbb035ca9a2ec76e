/*
 * Tests the ResProxy plugin against a local HTTP server acting as a CDN, which answers paths in
 * the cdn map with 200 and anything else with 404. Each test starts the app and calls start with
 * an unreachable root plus the server's /cdn/ root. It then drives detectUpdate, preload,
 * preloadRes and deleteCachedRes through the plugin bridge, checking files in the cache directory
 * named by lastCachePath.txt. Resources are also requested as the WebView and Cordova's resource
 * API would request them, and a pause is checked for the hints file it writes.
 */
package com.evrivio.resproxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evrivio.lobby.App;
import com.evrivio.sdanalytics.CordovaAnalyticsTest;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResProxyTest {
    /**
     * Each detectUpdate for index "game" answers this base URL; resources under it are served to
     * the WebView and the resource API.
     */
    private static final String BASE = "http://resproxy.localhost/game/";
    /**
     * Concurrent because the server's handler thread reads it while tests change it.
     */
    private final Map<String, String> cdn = new ConcurrentHashMap<>();
    private HttpServer server;
    private App app;
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = cdn.get(exchange.getRequestURI().getPath());
            // Length -1 sends no body; body.length() counts chars, which equals the byte count
            // only because every body here is ASCII.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null)
                exchange.getResponseBody().write(body.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        // Each index line gives a size, a version and a path under the index's root. The sizes 5
        // and 7 match the two bodies below, so a fresh cache needs 5 + 7 = 12 bytes.
        cdn.put("/cdn/game/index.txt", "5 v1 a.txt\n7 v1 img/b.txt\n");
        cdn.put("/cdn/game/a.txt", "hello");
        cdn.put("/cdn/game/img/b.txt", "bbbbbbb");
        startApp();
    }

    private void startApp() throws Exception {
        app = App.start();
        // The first root refuses connections, so every fetch falls through to the extra root
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/";
        // start takes the main root and a list of extra roots, and must answer OK before anything
        // else is tested.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("start", "[\"http://127.0.0.1:1/\", [\"" + root + "\"]]").getStatus());
        // The first line of this file is the cache directory the plugin chose; later file checks
        // are made relative to it.
        try (BufferedReader r = new BufferedReader(new FileReader(new File(app.activity.getFilesDir(), "lastCachePath.txt")))) {
            cacheDir = new File(r.readLine());
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private PluginResult exec(String action, String args) throws Exception {
        return app.exec("ResProxy", action, args).next();
    }

    /**
     * The answer is multipart: part 0 holds the bytes still to fetch and part 1 the base URL. Only
     * part 0 is returned.
     */
    private PluginResult detectUpdate() throws Exception {
        PluginResult result = exec("detectUpdate", "[\"game\"]");
        assertEquals(2, result.getMultipartMessagesSize());
        assertEquals(BASE, result.getMultipartMessage(1).getStrMessage());
        return result.getMultipartMessage(0);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            return new String(body.readAllBytes(), UTF_8);
        }
    }

    // As Cordova's resource API opens a URL for its callers: remapped through the plugins, then read
    private InputStream openForRead(String url) throws IOException {
        CordovaResourceApi api = app.webView.getResourceApi();
        return api.openForRead(api.remapUri(Uri.parse(url)), true).inputStream;
    }

    /**
     * Calls the client MainActivity installed, with an empty header map, so the X-Requested-With
     * value passed to ResProxy is null.
     */
    private WebResourceResponse request(String url) {
        WebView view = (WebView) app.webView.getView();
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void startKeepsTheCachePathForNextRuns() {
        // The index directory exists right after start, before any detectUpdate.
        assertTrue(new File(cacheDir, "index").isDirectory());
    }

    @Test
    public void detectUpdateAnswersBytesToDownloadAndBaseUrl() throws Exception {
        // Nothing is cached yet, so 5 + 7 = 12 bytes are needed, and the fetched index is kept as
        // index/game.txt.
        assertEquals("12", detectUpdate().getMessage());
        assertTrue(new File(cacheDir, "index/game.txt").isFile());
    }

    @Test
    public void withHmsCoreDownloadsTryQuicThenFallBack() throws Exception {
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(app.activity.getPackageManager()).installPackage(hmsCore);
        // Restarts so start runs again with hmsCore installed. The looper is then idled so queued
        // main-thread work runs before m_cronetInitialized is read.
        startApp();
        App.idle();
        assertTrue(((ResProxy) app.plugin("ResProxy")).m_cronetInitialized);
        assertEquals("12", detectUpdate().getMessage());
    }

    @Test
    public void detectUpdateWithoutAnyServingRootAnswersMinusOne() throws Exception {
        cdn.clear();
        // With the map empty the server answers 404 for the index and the first root refuses, so
        // no root serves it.
        assertEquals("-1", detectUpdate().getMessage());
    }

    @Test
    public void preloadReportsProgressThenCompletes() throws Exception {
        detectUpdate();
        App.Callback cb = app.exec("ResProxy", "preload", "[\"game\"]");
        // Progress after a.txt (5 loaded), progress after img/b.txt (12 of 12, phase 1), then the
        // closing result.
        PluginResult first = cb.next(), second = cb.next(), done = cb.next();
        assertTrue(first.getKeepCallback());
        assertEquals(5, new JSONObject(first.getMessage()).getInt("loaded"));
        JSONObject last = new JSONObject(second.getMessage());
        assertEquals(12, last.getInt("loaded"));
        assertEquals(12, last.getInt("total"));
        assertEquals(1, last.getInt("phase"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), done.getStatus());
        assertEquals(BASE, done.getStrMessage());
        assertEquals("bbbbbbb", Files.readString(new File(cacheDir, "game/img/b.txt").toPath()));
        // After the preload everything is cached, so 0 bytes remain.
        assertEquals("0", detectUpdate().getMessage());
    }

    @Test
    public void changedVersionDropsTheCachedCopy() throws Exception {
        detectUpdate();
        App.Callback preload = app.exec("ResProxy", "preload", "[\"game\"]");
        // Takes progress results until the first one without keepCallback, which closes the
        // preload.
        while (preload.next().getKeepCallback()) {
        }
        cdn.put("/cdn/game/index.txt", "5 v2 a.txt\n7 v1 img/b.txt\n");
        // Only a.txt changed version, from v1 to v2. So 5 bytes are needed and its cached copy is
        // removed, while img/b.txt, still v1, stays.
        assertEquals("5", detectUpdate().getMessage());
        assertFalse(new File(cacheDir, "game/a.txt").exists());
        assertTrue(new File(cacheDir, "game/img/b.txt").exists());
    }

    @Test
    public void preloadResAndDeleteCachedRes() throws Exception {
        detectUpdate();
        // Fetches one path relative to the index root and answers OK with the base URL.
        PluginResult loaded = exec("preloadRes", "[\"game\", \"img/b.txt\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), loaded.getStatus());
        assertEquals(BASE, loaded.getStrMessage());
        File cached = new File(cacheDir, "game/img/b.txt");
        assertTrue(cached.isFile());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("deleteCachedRes", "[\"game\", \"img/b.txt\"]").getStatus());
        assertFalse(cached.exists());
    }

    @Test
    public void servesResourcesToTheWebViewAndResourceApi() throws Exception {
        detectUpdate();
        WebResourceResponse response = request(BASE + "img/b.txt");
        // The MIME type follows the .txt extension.
        assertEquals("text/plain", response.getMimeType());
        assertEquals("bbbbbbb", read(response.getData()));
        assertEquals("hello", read(openForRead(BASE + "a.txt")));
        // A URL outside the index's base, which Cordova's own client does not serve either, gives
        // null, leaving the WebView to load it itself.
        assertNull(request("https://localhost/missing.js"));
    }

    @Test
    public void nameOutsideTheIndexIsNotFound() throws Exception {
        detectUpdate();
        // A name the index doesn't list gets a 404 response in the WebView, while the resource API
        // throws FileNotFoundException.
        assertEquals(404, request(BASE + "other.txt").getStatusCode());
        try {
            openForRead(BASE + "other.txt");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void apkEntriesAreServedByName() throws Exception {
        String apk = app.activity.getApplicationInfo().publicSourceDir;
        // __apk__ URLs take an APK path followed by an entry name in f, and return that entry's
        // raw bytes.
        InputStream entry = openForRead("http://resproxy.localhost/__apk__/" + apk + "?f=AndroidManifest.xml");
        try (JarFile jar = new JarFile(apk)) {
            assertArrayEquals(jar.getInputStream(jar.getEntry("AndroidManifest.xml")).readAllBytes(), entry.readAllBytes());
        }
        // With a=X a PEM entry is answered as its certificate's DER bytes, and with their length
        File dir = Files.createTempDirectory("apks").toFile();
        // Moves the package's publicSourceDir to base.apk in a temporary directory; split.apk is
        // then created in that same directory and requested.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("com.evrivio.lobby")
                .applicationInfo.publicSourceDir = new File(dir, "base.apk").getPath();
        File split = new File(dir, "split.apk");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(split))) {
            out.putNextEntry(new ZipEntry("META-INF/CERT.PEM"));
            out.write(("-----BEGIN CERTIFICATE-----\n" + CordovaAnalyticsTest.CERT + "\n-----END CERTIFICATE-----\n").getBytes(UTF_8));
        }
        CordovaResourceApi api = app.webView.getResourceApi();
        CordovaResourceApi.OpenForReadResult cert = api.openForRead(
                api.remapUri(Uri.parse("http://resproxy.localhost/__apk__/" + split + "?f=META-INF/CERT.PEM&a=X")), true);
        byte[] der = cert.inputStream.readAllBytes();
        assertArrayEquals(Base64.getDecoder().decode(CordovaAnalyticsTest.CERT), der);
        // The reported length is that of the DER bytes, not of the PEM entry.
        assertEquals(der.length, cert.length);
    }

    @Test
    public void pauseWritesPackagerHintsOfServedResources() throws Exception {
        detectUpdate();
        // Reads one resource so the plugin has a served name to record.
        read(openForRead(BASE + "a.txt"));
        app.controller.pause();
        String hints = Files.readString(new File(app.activity.getFilesDir(), "packager-hints-game.ini").toPath());
        // Lines end in CRLF; a.txt, the only resource read, is the only include.
        assertEquals("[preload]\r\npreload.exclude=.\r\npreload.include=a.txt\r\n", hints);
    }
}
