/*
 * Serves application resources to a Cordova WebView through virtual URLs under PROTOCOL_PREFIX,
 * handing lookup, caching and CDN fetching to the native resproxy library. pluginInitialize stores
 * the instance, reads the channel name and starts QUIC engine setup, and the JavaScript "start"
 * action then picks a writable cache directory and calls NativeStart with the CDN roots, content
 * realm and network region. Downloads run on threadPool through Cronet when an engine could be
 * built, or HttpURLConnection otherwise, and report back through the native DownloadProgress and
 * DownloadComplete calls, keyed by the context ID each download was given. Resource requests
 * arrive through remapUri and handleOpenForRead, or through the static shouldInterceptRequest, and
 * both paths depend on BeginProcessResRequest. Names served through handleOpenForRead are logged
 * per index and written out as preload hint files on every pause.
 */
package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.google.android.gms.net.CronetProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.hquic.HQUICManager;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProxy extends CordovaPlugin {
    static {
        // Loads libresproxy.so when the class is initialised, before any of the native methods
        // below can be bound; if the library is missing, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("resproxy");
    }
    /**
     * Both remapUri and shouldInterceptRequest match URLs against this prefix, and every base URL
     * returned to JavaScript has the form prefix + index name + "/".
     */
    static final String PROTOCOL_PREFIX = "http://resproxy.localhost/";
    /**
     * Becomes true when either the HQUIC init callback or the Cronet provider install succeeds,
     * and is cleared again if building the engine fails; DownloadURL reads it to decide whether to
     * try building cronetEngine.
     */
    boolean m_cronetInitialized = false;
    /**
     * Built lazily on the first DownloadURL call made after m_cronetInitialized turns true; while
     * it stays null, downloads go through HttpURLConnection.
     */
    CronetEngine cronetEngine = null;
    /**
     * Maps an index name to the set of resource names served for it; handleOpenForRead writes it
     * and dumpResourceUsageList reads it, both holding this object's lock.
     */
    private Map<String,Set<String>> m_resourceUseageLog;
    /**
     * Channel name read from the manifest meta-data; DownloadURL puts it into the Referer header
     * of every download.
     */
    String m_urlReferer = null;
    /**
     * Gives the static shouldInterceptRequest access to the plugin; it stays null until
     * pluginInitialize runs.
     */
    private static ResProxy s_instance = null;
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // An IOException from the dump is only logged, so a failure to write the hints never stops
        // the pause.
        try {
            dumpResourceUsageList();
        } catch (IOException e) {
            Log.w(TAG, "cannot write packager hints: " + e.getMessage());
        }
    }
    /**
     * Writes one packager-hints-<index>.ini file per index into the internal files directory, e.g.
     * index "main" with "a.png" served gives "[preload]", "preload.exclude=." and
     * "preload.include=a.png", each ending in CRLF. FileOutputStream truncates the file, so each
     * pause replaces the previous hints. The method is synchronized on the same lock as the writer
     * in handleOpenForRead, so no set changes while it is being iterated.
     */
    private synchronized void dumpResourceUsageList() throws IOException {
        if (m_resourceUseageLog == null)
            return;
        for (String idxName:m_resourceUseageLog.keySet()) {
            File f = new File(cordova.getContext().getFilesDir() + "/packager-hints-" + idxName + ".ini");
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write("[preload]\r\n");
            osw.write("preload.exclude=.\r\n");
            Set<String> resSet = m_resourceUseageLog.get(idxName);
            for (String resName:resSet) {
                osw.write("preload.include=" + resName + "\r\n");
            }
            // Closing the writer first flushes its buffered text into fos, which is then closed.
            osw.close();
            fos.close();
        }
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        m_urlReferer = getPackageChannelName();
        s_instance = this;
        m_resourceUseageLog = new ArrayMap<>();
        initHQuic();
    }
    /**
     * Asks Google Play services to install the Cronet provider; the result arrives later on the
     * task listener, and only a successful install sets m_cronetInitialized.
     */
    private void initCronet() {
        Task<Void> providerInstallTask = CronetProviderInstaller.installProvider(cordova.getContext());
        providerInstallTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    m_cronetInitialized = true;
                }
                else
                {
                    Log.i(TAG,"GMS cronet not available");
                }

            }
        });
    }
    /**
     * Tries HQUIC first and falls back to initCronet only from onFail, so at most one of the two
     * providers sets m_cronetInitialized.
     */
    private void initHQuic() {
        HQUICManager.asyncInit(cordova.getContext(), new HQUICManager.HQUICInitCallback() {
            @Override
            public void onSuccess() {
                m_cronetInitialized = true;
            }
            @Override
            public void onFail(Exception e) {
                Log.i(TAG,"HMS hQuic not available");
                initCronet();
            }
        });
    }
    /**
     * Starts from the package name and replaces it with the LobbyChannelName meta-data when that
     * is present. A missing meta-data bundle throws NullPointerException, which is caught and
     * leaves the package name; the result is null only if the context or package name lookup
     * itself throws.
     */
    private String getPackageChannelName(){
        String retVal = null;
        try {
            Context ctx = cordova.getContext();
            retVal = ctx.getPackageName();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            ApplicationInfo aInfo = pInfo.applicationInfo;
            retVal = aInfo.metaData.getString("LobbyChannelName", ctx.getPackageName());
        } catch (Exception e) {
        }
        return retVal;
    }
    static final String TAG = "ResProxy";
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {
            // args[0] is the primary CDN root, and an optional args[1] array appends extra roots
            // in order, e.g. "A" with ["B","C"] gives {"A","B","C"}; a null args[1] leaves just
            // the primary.
            ArrayList<String> cdnList = new ArrayList<>(3);
            String cdnRoot = args.getString(0);
            cdnList.add(cdnRoot);
            if (!args.isNull(1)) {
                JSONArray clientOverwriteCdns = args.getJSONArray(1);
                int nAuxCdns = clientOverwriteCdns.length();
                for (int i = 0; i < nAuxCdns; i++) {
                    cdnList.add(clientOverwriteCdns.getString(i));
                }
            }
            String cdnArray[] = new String[cdnList.size()];
            cdnList.toArray(cdnArray);
            // Start returns true without doing anything once threadPool exists, so a repeated
            // "start" also succeeds.
            if (Start(cdnArray, cordova.getThreadPool())) {
                callbackContext.success();
            } else {
                callbackContext.error("error start server");
            }
        } else if (action.equals("detectUpdate")) {
            final String indexName = args.getString(0);
            // The native side calls Run with the number of bytes still to download; the reply is a
            // multipart result holding that count and then the base URL for the index.
            DetectUpdate(indexName, new DetectUpdateCallback() {
                @Override
                public void Run(int downloadBytesNeeded) {
                    String urlBase = PROTOCOL_PREFIX + indexName + "/";
                    PluginResult rs1 = new PluginResult(PluginResult.Status.OK, downloadBytesNeeded);
                    PluginResult rs2 = new PluginResult(PluginResult.Status.OK, urlBase);
                    PluginResult rs = new PluginResult(PluginResult.Status.OK, Arrays.asList(rs1, rs2));
                    callbackContext.sendPluginResult(rs);
                }
            });
        } else if (action.equals("preload")) {
            final String indexName = args.getString(0);
            Preload(indexName, new PreloadCallback() {
                @Override
                public void onProgress(int _current, int _total, int _currentType) {
                    JSONObject retVal = new JSONObject();
                    try {
                        retVal.put("loaded", _current);
                        retVal.put("total", _total);
                        retVal.put("phase", _currentType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult rs = new PluginResult(PluginResult.Status.OK, retVal);
                    // Keeping the callback lets each progress message reach the same JavaScript
                    // callback instead of closing it after the first one.
                    rs.setKeepCallback(true);
                    callbackContext.sendPluginResult(rs);
                }

                @Override
                public void onComplete() {
                    String urlBase = PROTOCOL_PREFIX + indexName + "/";
                    callbackContext.error(urlBase);
                }
            });
        } else if (action.equals("preloadRes")) {
            final String indexName = args.getString(0);
            String resName = args.getString(1);
            // Progress events are ignored for a single resource; only completion is reported, as
            // success carrying the base URL.
            PreloadRes(indexName, resName, new PreloadCallback() {
                @Override
                public void onProgress(int _current, int _total, int _currentType) {
                }

                @Override
                public void onComplete() {
                    String urlBase = PROTOCOL_PREFIX + indexName + "/";
                    callbackContext.success(urlBase);
                }
            });


        } else if (action.equals("deleteCachedRes")) {
            String indexName = args.getString(0);
            String resName = args.getString(1);
            // Success is sent as soon as the native delete call returns.
            DeleteCachedRes(indexName, resName);
            callbackContext.success();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stays null until Start creates it; its non-null value is how Start recognises that the proxy
     * is already running.
     */
    ExecutorService threadPool;
    /**
     * Before Lollipop, the per-path Environment.isExternalStorageEmulated(File) is unavailable, so
     * the absolute path is searched for "emulated" instead.
     */
    boolean isExternalStorageEmulated(File f){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            return f.getAbsolutePath().contains("emulated");
        }
        else{
            return Environment.isExternalStorageEmulated(f);
        }
    }
    /**
     * Deletes depth-first and stops at the first child that cannot be removed, returning false and
     * leaving the remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    /**
     * The cache directory is chosen in this order: the path recorded in lastCachePath.txt if it
     * still holds an "index" directory and passes the read/write test, then the first usable
     * non-emulated external files directory, then the primary external files directory if not
     * emulated, then the internal files directory. The chosen path is recorded before NativeStart
     * runs.
     */
    boolean Start(String[] cdnRoots,ExecutorService threadpool) {
        boolean preferPersistentStorage = true;
        // Only the first call creates a pool; the pool passed in is replaced by a new five-thread
        // pool, which becomes threadPool. Later calls return true without calling NativeStart
        // again.
        if (threadPool == null){
            threadpool = Executors.newFixedThreadPool(5);
        }
        else{
            return true;
        }
        threadPool = threadpool;

        Context appContext = cordova.getActivity();
        File cacheDirfd = null;
        // Recording the chosen path lets later launches reuse the same cache even when the storage
        // volumes are listed in a different order.
        File previosCacheFile = new File(appContext.getFilesDir(), "lastCachePath.txt");
        try {
            if (previosCacheFile.exists() && previosCacheFile.isFile()) {
                BufferedReader r = new BufferedReader(new FileReader(previosCacheFile));
                String previoisCachePath = r.readLine();
                r.close();
                File c = new File(previoisCachePath);
                File previousIndexDir = new File(c,"index");
                // A directory without an "index" subdirectory does not count as a previous cache.
                // Any exception here, including an empty file that makes readLine return null, is
                // swallowed and the search below runs instead.
                if (c.exists() && c.isDirectory() && previousIndexDir.exists() && previousIndexDir.isDirectory() && isStorageUseable(c)) {
                    cacheDirfd = c;
                }
            }
        } catch (Exception ex) { }
        // getExternalFilesDirs has one entry per storage volume and null for volumes that are
        // unavailable, so nulls are skipped; the first non-emulated volume that passes
        // isStorageUseable wins.
        if (cacheDirfd==null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File []caches;
            // preferPersistentStorage is a local constant set to true, so the files directories
            // are always used here and the cache-directory alternatives are never taken.
            if (preferPersistentStorage)
                caches = appContext.getExternalFilesDirs(null);
            else
                caches = appContext.getExternalCacheDirs();
            if (caches != null) {
                for (File f : caches) {
                    if (f == null)
                        continue;
                    if (!isExternalStorageEmulated(f) && isStorageUseable(f)) {
                        cacheDirfd = f;
                        break;
                    }
                }
            }
        }
        if (cacheDirfd == null) {
            File extCache;
            if (preferPersistentStorage)
                extCache = appContext.getExternalFilesDir(null);
            else
                extCache = appContext.getExternalCacheDir();
            // The no-argument isExternalStorageEmulated checks the primary volume, so this
            // fallback applies only when primary external storage is not emulated.
            if (extCache != null && !Environment.isExternalStorageEmulated() && isStorageUseable(extCache)) {
                cacheDirfd = extCache;
            }
        }
        if (cacheDirfd == null) {
            if (preferPersistentStorage)
                cacheDirfd = appContext.getFilesDir();
            else
                cacheDirfd = appContext.getCacheDir();
        }
        else{
            // On Lollipop and later, a chosen directory outside the internal cache directory that
            // turns out to be on emulated storage is swapped for the internal cache directory. An
            // exception from the check, such as a path not on any known volume, keeps the current
            // choice.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                String internalCachePath = appContext.getCacheDir().getAbsolutePath();
                if (!cacheDirfd.getAbsolutePath().startsWith(internalCachePath)) {
                    try {
                        if (Environment.isExternalStorageEmulated(cacheDirfd)) {
                            cacheDirfd = appContext.getCacheDir();
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }

        String cacheDir = cacheDirfd.getAbsolutePath();
        try {
            // The final choice is recorded even when it is the internal fallback; a write failure
            // is only logged and Start carries on.
            BufferedWriter w = new BufferedWriter(new FileWriter(previosCacheFile));
            w.write(cacheDir);
            w.newLine();
            w.close();
        }catch(Exception ex) {
            BuglyLog.e(TAG, "cannot write to previois cache file:" + ex.getMessage());
        }
        // Uses the LobbyContentRealm meta-data, defaulting to the versionCode as a decimal string;
        // if the lookup throws, including when there is no meta-data bundle, the realm stays the
        // empty string.
        String contentRealm = "";
        try {
            String packagename = appContext.getPackageName();
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(packagename,0);
            ApplicationInfo aInfo = appContext.getPackageManager().getApplicationInfo(packagename,PackageManager.GET_META_DATA);
            contentRealm = aInfo.metaData.getString("LobbyContentRealm",Integer.toString(pInfo.versionCode));
        }catch (Exception ex){ }
        // Bundled assets are addressed through the android_asset root URL and the AssetManager,
        // and the result of NativeStart becomes the result of Start.
        return NativeStart("file:///android_asset/",contentRealm,cdnRoots, cacheDir,cordova.getActivity().getAssets(),getClientNetworkRegion());
    }
    /**
     * Prefers the network country, then the SIM country when the network value is empty and the
     * SIM is ready, then the first locale's country; the result is upper-cased, e.g. "cn" becomes
     * "CN". Any exception from the telephony calls, including a null network value reaching
     * isEmpty, falls through to the locale.
     */
    private String getClientNetworkRegion(){
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = tm.getNetworkCountryIso();
                if (countryCode.isEmpty() && TelephonyManager.SIM_STATE_READY == tm.getSimState() )
                    countryCode = tm.getSimCountryIso();
            }
        } catch (Exception ex){}
        if (countryCode == null || countryCode.isEmpty()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                countryCode = cordova.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();
            else{
                countryCode = cordova.getContext().getResources().getConfiguration().locale.getCountry();
            }
        }
       return countryCode.toUpperCase();
    }
    /**
     * A directory is usable only if it is a directory, readable and writable, and a test line can
     * be written and read back. Less than 200 MiB (209,715,200 bytes) of usable space only logs a
     * warning and does not reject it.
     */
    private boolean isStorageUseable(File f) {
        if (!f.isDirectory()) {
            BuglyLog.e(TAG, "path is not a directory:" + f.getAbsolutePath());
            return false;
        }
        if (!f.canWrite() || !f.canRead()) {
            BuglyLog.i(TAG, "no permissions for access device:" + f.getAbsolutePath());
            return false;
        }
        if (f.getUsableSpace() < 1024 * 1024 * 200) {
            BuglyLog.w(TAG, "insufficient space for device:" + f.getAbsolutePath());
        }
        boolean RWTestSuccess = false;
        File testFile = null;
        try {
            // createTempFile picks a unique name, so the test never overwrites an existing file;
            // the finally block removes the file whether or not the test passed.
            testFile = File.createTempFile("ResProxyRWTest", ".tmp", f);
            FileWriter w = new FileWriter(testFile);
            w.write("res proxy write test file\n");
            w.close();
            BufferedReader r = new BufferedReader(new FileReader(testFile));
            String fileContent = r.readLine();
            r.close();
            // readLine drops the line terminator, so the text is compared without its trailing
            // newline.
            if ("res proxy write test file".equals(fileContent)){
                RWTestSuccess = true;
            }
        }catch (IOException ioe){

        }
        finally {
            if (testFile!=null && testFile.exists()){
                try {
                    testFile.delete();
                } catch (Exception ex) {
                    BuglyLog.e(TAG, "failed to delete temp file");
                }
            }
        }
        return RWTestSuccess;
    }
    /**
     * The callback passed in is invoked by the native side, with the number of bytes the index
     * still needs.
     */
    void DetectUpdate(String indexName,DetectUpdateCallback cb) {
        NativeDetectUpdate(indexName, cb);
    }
    /**
     * The Referer host combines the channel name and the addon, e.g. channel "chan" and addon
     * "idx" give resproxy.chan.idx after the http scheme; without a channel name, "unknownchannel"
     * takes its place.
     */
    void DownloadURL(final String url, final String filePath, final int ctxID,final String refererAddon) {
        final String referer;
        if (m_urlReferer != null)
            referer = "http://resproxy." + m_urlReferer + "." + refererAddon;
        else
            referer = "http://resproxy.unknownchannel." + refererAddon;
        // If the engine cannot be built, m_cronetInitialized is cleared, so later downloads go
        // straight to HttpURLConnection instead of trying to build the engine again.
        if (m_cronetInitialized && cronetEngine == null ){
           try {
               cronetEngine = new CronetEngine.Builder(cordova.getContext()).enableQuic(true).enableBrotli(true).enableHttp2(true).build();
           }catch (Exception ex){
               BuglyLog.e(TAG, "cronet enging creation failed",ex);
               m_cronetInitialized = false;
               cronetEngine = null;
           }
        }
        if (cronetEngine == null)
            DownloadURL_URLRequest(url,filePath,ctxID,referer);
        else
            DownloadURL_Cronet(url,filePath,ctxID,referer);
    }

    /**
     * Starts an asynchronous Cronet request whose callbacks run on threadPool; the result always
     * reaches native code through exactly one DownloadComplete call from onSucceeded, onFailed or
     * onCanceled.
     */
    void DownloadURL_Cronet(final String url, final String filePath, final int ctxID,final String referer) {

        // Each request gets its own callback instance, so the temp file, stream and byte counters
        // are per download.
        class CronetCB extends UrlRequest.Callback{

            public String url;
            public String filePath;
            public int ctxID;
            public CronetCB(String _url,String _filePath,int _ctxID){
               url = _url;filePath = _filePath;ctxID = _ctxID;
            }
            @Override
            public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception {
                request.followRedirect();
            }
            String m_tempFilePath;
            private int m_currentPos;

            @Override
            public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
                Log.i(TAG,"["+info.getNegotiatedProtocol()+"]"+info.getUrl());
                if (info.getHttpStatusCode() == 200){
                    String downloadTempFilePath = filePath+".downloading";
                    File outFile = new File(filePath);
                    File outDir = new File(outFile.getParent());
                    if (!outDir.exists())
                        outDir.mkdirs();
                    {
                        // Only the first Content-Length value is used; without one,
                        // m_contentLength stays 0 and progress is reported against a total of 0.
                        List<String> cll = info.getAllHeaders().get("content-length");
                        if (cll!=null) {
                            String strContentLen = cll.get(0);
                            m_contentLength = Integer.parseInt(strContentLen);
                        }
                    }
                    m_tempFilePath = downloadTempFilePath;
                    m_tempFile = new FileOutputStream(downloadTempFilePath);
                    m_tempFileChannel = m_tempFile.getChannel();
                    ByteBuffer readBuffer = ByteBuffer.allocateDirect(1024*100);
                    m_currentPos = 0;
                    request.read(readBuffer);
                }
                else
                    request.cancel();
            }

            private FileOutputStream m_tempFile;
            private FileChannel m_tempFileChannel;
            private int m_contentLength;
            @Override
            public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception {
                // position() is the number of bytes Cronet put into the buffer; flip exposes
                // exactly those bytes to the channel and clear resets the buffer for the next
                // read. The next read is requested before progress goes to native code, so the
                // transfer keeps going during the callback.
                int n = byteBuffer.position();
                byteBuffer.flip();
                m_tempFileChannel.write(byteBuffer);
                m_currentPos += n;
                byteBuffer.clear();
                request.read(byteBuffer);
                DownloadProgress(ctxID, m_currentPos, m_contentLength, n);
            }

            @Override
            public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
                try {
                    m_tempFile.close();
                    m_tempFileChannel = null;
                    m_tempFile = null;
                    File outFile = new File(filePath);
                    File tmpFile = new File(m_tempFilePath);
                    if (tmpFile.renameTo(outFile))
                        DownloadComplete(ctxID, 200, (int) info.getReceivedByteCount());
                    else {
                        BuglyLog.e(TAG, "rename file returned error:[" + tmpFile.getAbsolutePath() + "]=>[" + outFile.getAbsolutePath() + "]");
                        if (outFile.exists() && outFile.isFile()) {
                            BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outFile.getAbsolutePath());
                            DownloadComplete(ctxID, 200, (int) info.getReceivedByteCount());
                        } else {
                            BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                    }
                }catch(IOException ex) {
                    BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + ex.getMessage());
                    DownloadComplete(ctxID, -1, 0);
                }
            }

            @Override
            public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
                BuglyLog.w(TAG,"download error. url:"+url+" errorInfo:"+error.getMessage());
                try { if (m_tempFile != null) m_tempFile.close(); } catch (IOException ignored) { }
                DownloadComplete(ctxID,-1,0);
            }

            @Override
            public void onCanceled(UrlRequest request, UrlResponseInfo info) {
                BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:canceled");
                try { if (m_tempFile != null) m_tempFile.close(); } catch (IOException ignored) { }
                int errCode = info.getHttpStatusCode();
                if (200 == errCode){
                    errCode = -1;
                }
                long xfered = info.getReceivedByteCount();
                DownloadComplete(ctxID,errCode,(int)xfered);
            }
        }
        // The request runs on threadPool as its executor, so Start must have run before any
        // download.
        UrlRequest.Builder requestBuilder = cronetEngine.newUrlRequestBuilder(url, new CronetCB(url, filePath, ctxID), threadPool);
        if (referer != null)
            requestBuilder.addHeader("Referer",referer);
        UrlRequest request = requestBuilder.build();
        request.start();
        Log.d(TAG,"[req]"+url);
    }
    /**
     * Fallback download run on threadPool, with 5-second connect and read timeouts and 4 KiB
     * reads, reporting progress after each chunk against getContentLength, which is -1 when the
     * length is unknown. HttpURLConnection throws from getInputStream for 4xx and 5xx responses,
     * so every failure here reaches the catch and reports -1, never the HTTP status.
     */
    void DownloadURL_URLRequest(final String url, final String filePath, final int ctxID,final String referer) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(url);
                    URLConnection conn = u.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    if (referer!=null)
                        conn.setRequestProperty("Referer",referer);
                    HttpURLConnection http = null;
                    if (conn instanceof HttpURLConnection) {
                        http = (HttpURLConnection) conn;
                    }
                    InputStream stm = new BufferedInputStream(conn.getInputStream());
                    String downloadTempFilePath = filePath+".downloading";
                    File outFile = new File(filePath);
                    File outDir = new File(outFile.getParent());
                    if (!outDir.exists())
                        outDir.mkdirs();
                    FileOutputStream outStream = new FileOutputStream(downloadTempFilePath);
                    byte []buffer = new byte[4096];
                    int current = 0;
                    int total = conn.getContentLength();
                    for (int n = stm.read(buffer);n>=0;n = stm.read(buffer)) {
                        outStream.write(buffer, 0,n);
                        current += n;
                        DownloadProgress(ctxID,current,total,n);
                    }
                    outStream.close();
                    stm.close();
                    if (http != null) {
                        http.disconnect();
                    }

                    File tempFile = new File(downloadTempFilePath);

                    // The temp file is renamed into place as on the Cronet path, with the same
                    // fallback to an existing target file and the same -1 report when neither the
                    // rename nor the target file is available.
                    if (tempFile.renameTo(outFile))
                        DownloadComplete(ctxID, 200, current);
                    else {
                        BuglyLog.e(TAG, "rename file returned error:[" + tempFile.getAbsolutePath() + "]=>[" + outFile.getAbsolutePath() + "]");
                        if (outFile.exists() && outFile.isFile()) {
                            BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outFile.getAbsolutePath());
                            DownloadComplete(ctxID, 200, current);
                        } else {
                            BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                    }
                }catch(Exception ex) {

                    BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + ex.getMessage());
                    DownloadComplete(ctxID, -1, 0);
                }
            }
        });
    }
    /**
     * A true result from BeginProcessResRequest means the native side will supply the body through
     * the given stream; both request paths treat false as "not served by the proxy".
     */
    native boolean BeginProcessResRequest(String idName, String realName,URLResponseStream writer);
    native void DownloadProgress(int cxtID, int currentDownloaded, int contentSize, int downloaded);
    /**
     * The first path segment is the index name and the rest is the resource name, e.g.
     * "/main/img/a.png" gives "main" and "img/a.png"; "/main" alone has no second slash and does
     * not match.
     */
    private static final Pattern RE_URL = Pattern.compile("/([^/]*)/(.*)");


    native void DownloadComplete(int ctxID, int httpStatus, int receivedBodyBytes);
    native boolean NativeStart(String rootUrl, String contentRealm, String[] cdnRoots, String cacheDir, AssetManager assets, String networkRegion);
    native void NativeDetectUpdate(String indexName, DetectUpdateCallback onComplete);
    native void DeleteCachedRes(String idName, String realName);
    native void Preload(String idName, PreloadCallback onProgress);
    native void PreloadRes(String idName, String realName, PreloadCallback onProgress);
    native void RunOnWorkerThreadCB(long ptr);

    /**
     * Hands an opaque native pointer to a pool thread and passes it back through
     * RunOnWorkerThreadCB; threadPool must already exist, so this works only after Start.
     */
    void RunOnWorkerThread(final long ptr){
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                RunOnWorkerThreadCB(ptr);
            }
        });
    }
    @Override
    public Uri remapUri(Uri uri) {
        if (uri.toString().startsWith(PROTOCOL_PREFIX)){
            return super.toPluginUri(uri);
        }
        if (uri.getPath().startsWith("/__apk__/") || uri.getPath().startsWith("/__file__/")){
            return super.toPluginUri(uri);
        }
        return super.remapUri(uri);
    }

    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        Uri reqUri = super.fromPluginUri(uri);
        Matcher m = RE_URL.matcher(reqUri.getPath());
        if (!m.matches()){
            String s = "Plugin can't handle uri: " + reqUri;
            throw new FileNotFoundException(s);
        }
        else {
            MatchResult mr = m.toMatchResult();
            String indexName = mr.group(1);
            String resName= mr.group(2);
            AssetManager assets = cordova.getContext().getAssets();
            final URLResponseStream stm = new URLResponseStream(assets);
            if (BeginProcessResRequest(indexName,resName,stm)) {
                // Uses the same lock as dumpResourceUsageList, so a dump in onPause never iterates
                // a set that a request is changing.
                synchronized (this) {
                    Set<String> resSet = m_resourceUseageLog.get(indexName);
                    if (resSet==null) {
                        resSet = new HashSet<>();
                        m_resourceUseageLog.put(indexName, resSet);
                    }
                    resSet.add(resName);
                }
                // The MIME type comes from the URL's extension and may be null for an unknown
                // extension.
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(reqUri.toString());
                String fileMineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                return new CordovaResourceApi.OpenForReadResult(reqUri, stm,
                        fileMineType, 0, null);
            }
            // Names are compared through StringHash values rather than the strings themselves, so
            // any name with the same hash takes the same branch.
            int idxHash = StringHash(indexName);
            int realNameHash = StringHash(resName);
            // hash of "__apk__"
            if (0x4917cf1c == idxHash ) {
                    String appID  = cordova.getContext().getPackageName();
                    PackageManager packageManager = cordova.getContext().getPackageManager();
                    try
                    {
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(appID, 0);
                        String apkPath = appInfo.publicSourceDir;
                        File apkFile = new File(apkPath);
                        String strApkDir = apkFile.getParent();
                        File apkDir = new File(strApkDir);
                        // A resource name with this particular hash returns the installed APK's
                        // path as a text response instead of archive content.
                        if (0xf2ab9ea5 == realNameHash){
                            return returnStringAsResponse(apkPath,reqUri);
                        }
                        // The canonical form of the requested path must sit directly in the
                        // installed APK's directory, so ".." segments or files elsewhere give
                        // FileNotFoundException.
                        File requestedApk = new File(resName).getCanonicalFile();
                        if (!apkDir.getCanonicalFile().equals(requestedApk.getParentFile()))
                            throw new FileNotFoundException();
                        apkPath = requestedApk.getPath();
                        // The "f" query parameter names the entry to open inside the archive.
                        String filePathInsideAPK = reqUri.getQueryParameter("f");

                        JarFile jar = new JarFile(apkPath);
                        ZipEntry ent = jar.getEntry(filePathInsideAPK);
                        if (ent==null) {
                            jar.close();
                            throw new FileNotFoundException();
                        }
                        // Closing the entry's stream closes the archive with it.
                        InputStream ifs = new FilterInputStream(jar.getInputStream(ent)) {
                            @Override
                            public void close() throws IOException {
                                super.close();
                                jar.close();
                            }
                        };
                        long size = ent.getSize();
                        String algorithm = reqUri.getQueryParameter("a");
                        // With "a=X", the entry is parsed as X.509 certificates and the DER
                        // encoding of the first one is served in place of the raw entry bytes,
                        // with size changed to match.
                        if (algorithm!=null){
                            if (algorithm.equals("X")){
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                Collection c = cf.generateCertificates(ifs);
                                Iterator i = c.iterator();
                                if (i.hasNext()) {
                                    Certificate cert = (Certificate) i.next();
                                    System.out.println(cert);
                                    byte[] keyBytes = cert.getEncoded();
                                    ifs.close();
                                    ifs = new ByteArrayInputStream(keyBytes);
                                    size = keyBytes.length;
                                }
                            }
                        }

                        String fileExt = MimeTypeMap.getFileExtensionFromUrl(filePathInsideAPK);
                        String fileMineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                        // An entry whose extension maps to no MIME type is served as
                        // application/octet-stream.
                        if (fileMineType == null)
                            fileMineType = "application/octet-stream";
                        // ZipEntry.getSize returns -1 when the size is unknown. When the stream
                        // is swapped for certificate bytes, the reported length is theirs.
                        return new CordovaResourceApi.OpenForReadResult(reqUri, ifs,
                                fileMineType, size, null);
                    }
                    catch (PackageManager.NameNotFoundException | CertificateException e )
                    {
                    }
            }
            else if ("__file__".equals(indexName)){

            }
        }
        // Reached when a special index returned nothing, including when NameNotFoundException or
        // CertificateException was swallowed above.
        String s = "resource not found " + reqUri;
        throw new FileNotFoundException(s);
    }
    /**
     * Encodes the text as UTF-8 and serves it as text/plain with its exact byte length.
     */
    private static CordovaResourceApi.OpenForReadResult returnStringAsResponse(String str, Uri uri){
        final byte[] contentData = str.getBytes(StandardCharsets.UTF_8);
        InputStream stringStream = new ByteArrayInputStream(contentData);
        return new CordovaResourceApi.OpenForReadResult(uri,stringStream,"text/plain",contentData.length,null);
    }

    /**
     * A response already chosen by earlier handlers is returned unchanged, and URLs outside the
     * prefix return null so the WebView loads them normally. Before pluginInitialize, requests get
     * 500; when the native side declines, 404. Unlike handleOpenForRead, this path does not add to
     * the usage log.
     */
    public static WebResourceResponse shouldInterceptRequest(String url,WebResourceResponse curResponse,String xReqWithHeader){
        if (curResponse !=null)
            return curResponse;
        if (!url.startsWith(PROTOCOL_PREFIX))
            return null;
        Uri reqUri = Uri.parse(url);
        Matcher m = RE_URL.matcher(reqUri.getPath());
        if (!m.matches()){
            return null;
        }
        else {
            MatchResult mr = m.toMatchResult();
            String indexName = mr.group(1);
            String resName= mr.group(2);
            if (s_instance == null)
                return new WebResourceResponse(null, null, 500, "resproxy not ready yet", null, null);

            final URLResponseStream stm = new URLResponseStream(ResProxy.s_instance.cordova.getContext().getAssets());
            WebResourceResponse result;
            if (ResProxy.s_instance.BeginProcessResRequest(indexName,resName,stm)) {
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(reqUri.toString());
                String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                result = new WebResourceResponse(fileMimeType,null,stm);
            }
            else {
                result = new WebResourceResponse(null,null,404,"file not found",null,null);
            }
            return result;
        }
    }
    private String getPubKeyHash(JarFile jar,String baseName){
        String[] ss = new String[]{"RSA","DSA"};
        for (String alg:ss) {
            ZipEntry signFile = jar.getEntry("META-INF/" + baseName + "." + alg);
            if (signFile!=null) {
                try {
                    InputStream istream = jar.getInputStream(signFile);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Collection c = cf.generateCertificates(istream);
                    Iterator certIterator = c.iterator();
                    while (certIterator.hasNext()) {
                        Certificate cert = (Certificate)certIterator.next();
                        cert.getEncoded();
                    }
                }catch (IOException | CertificateException ex){
                }
            }
        }
        return null;
    }
    /**
     * Uses the same polynomial as String.hashCode, h = 31*h + c, with int overflow wrapping: "ab"
     * gives 31*97 + 98 = 3105, and the empty string gives 0.
     */
    private static int StringHash(String s){
        final char[] value = s.toCharArray();
        int h = 0;
        if (value.length > 0) {
            for (int i = 0; i < value.length; i++) {
                h = 31 * h + value[i];
            }
        }
        return h;
    }
    String getSignFromAPKFile(String apkPath,String resPath){
        try {
            JarFile jar = new JarFile(apkPath);
            Enumeration<JarEntry> emu= jar.entries();
            while(emu.hasMoreElements()){
                JarEntry e = emu.nextElement();
                String entryName = e.getName();
                if (entryName.startsWith("META-INF") && entryName.endsWith(".SF")){
                    String baseName = entryName.substring(9, entryName.length()-3);
                    return getPubKeyHash(jar, baseName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String s_apkPath = null;

}
