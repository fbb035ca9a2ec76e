/*
 * Routes Cordova JavaScript actions to ad SDK adapters that subclasses create, covering rewarded
 * video, interstitial, banner, splash and native ads. Calls made before the SDK reports
 * initialization are queued. OnInitSuccess then tries a splash and replays the queue one call per
 * main-thread post. Each ad kind keeps a per-placement cache item that holds state flags and
 * pending Cordova callbacks. Adapters report through IADEventsHandler implementations, which
 * update that item and answer the callbacks. Banners and splashes are drawn in a full-screen
 * LinearLayout added over the activity, and a splash is also retried on resume after a background
 * interval kept in SharedPreferences.
 */
package cordova.plugins.ads;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the factories, the plugin name and the banner type, and call OnInitSuccess
 * once their SDK is ready. Everything else, including queuing, caching and callback delivery, is
 * handled here.
 */
public abstract class ADPluginBase extends CordovaPlugin {

    /**
     * Used as the suffix of the SharedPreferences keys for the splash unit ID and the background
     * interval, so each subclass keeps its own values.
     */
    protected abstract String getPluginName();

    /**
     * Banner show modes. execute maps a "bannerType" of SHOW to ShowBanner and VIEW to
     * ShowNativeBanner. The events handler treats SHOW and SHOW_DISPOSE alike when showing and
     * adds a view for VIEW. Any other value, including NOT_SUPPORTED and DATA, reaches the
     * handler's default branch and throws UnsupportedOperationException.
     */
    public static final int BANNER_AD_NOT_SUPPORTED = 0;
    public static final int BANNER_AD_TYPE_SHOW = 1;
    public static final int BANNER_AD_TYPE_VIEW = 2;
    public static final int BANNER_AD_TYPE_DATA = 3;
    public static final int BANNER_AD_TYPE_SHOW_DISPOSE = 4;

    /**
     * Passed to each BannerADEventsHandler in ShowBanner and decides how that banner is shown and
     * hidden. It does not depend on the "bannerType" sent with showBanner.
     */
    protected abstract int getBannerADType();

    //region SDK create abstract
    protected abstract BannerADBase createBanner();
    /**
     * Each factory may return null, and callers treat null as "not supported". A null interstitial
     * or video fails the load with AD_ERROR_CODE_ERROR, a null splash just runs the close
     * callback, a null native ad reports "native ad not supported", and a null banner makes
     * ShowBanner return.
     */
    protected abstract InterstitialADBase createInterstitial();
    protected abstract RewardedVideoADBase createVideo();
    protected abstract SplashADBase createSplash();
    protected abstract NativeADBase createNative();
    //endregion

    class ExecQueueItem {
        /**
         * Holds one execute call captured before initialization, so it can be replayed later with
         * the same arguments and the same CallbackContext.
         */
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    /**
     * Caps loadedVideoList per placement. preloadNextVideo stops once 2 videos are ready, and
     * onVideoLoadedSuccess schedules another preload only below this count.
     */
    public final int MAX_NUM_PRELOADED_VIDEOS = 2;

    private static final String TAG = "ADPluginBase";

    /**
     * Static, so the flag is shared by every plugin instance in the process. Once OnInitSuccess
     * sets it, execute dispatches directly instead of queuing. mRestarted is set by onDestroy and
     * makes the next initialized onResume show a splash whatever the background time, then it is
     * cleared.
     */
    private static boolean sSDKInitialized = false;
    private static boolean mRestarted = false;

    /**
     * mADContainer is a lazily created full-screen layer over the activity content.
     * mBannerContainer is a wrap-content child layer at its bottom center, and banner adapters
     * draw into it.
     */
    private LinearLayout mADContainer = null;
    private LinearLayout mBannerContainer = null;

    /**
     * Set in onPause; onResume subtracts it from the current time to get the seconds spent in the
     * background.
     */
    private Date mPauseTime = null;

    /**
     * Off by default. When a subclass turns it on, preloadNextVideo may keep loading while a video
     * is playing or already loaded, up to MAX_NUM_PRELOADED_VIDEOS.
     */
    private boolean mRewardedVideoAllowMultiplePreload = false;
    protected void setRewardedVideoAllowMultiplePreload() { mRewardedVideoAllowMultiplePreload = true; }
    protected boolean rewardedVideoAllowMultiplePreload() { return mRewardedVideoAllowMultiplePreload; }

    /**
     * Epoch milliseconds of the last splash close. onResume skips the splash while it is less than
     * 10 s old. The initial 0 yields a very large elapsed time, so it does not block the first
     * resume.
     */
    private long mPopADCloseTime = 0;

    /**
     * Last placement passed to ShowBanner. hideBanner and onReset act on this placement only.
     */
    private String mBannerPlacementID;

    /**
     * mBannerCooldown is in seconds. mNextBannerCooldownTime is the epoch millisecond before which
     * showBanner requests are dropped.
     */
    private long mBannerCooldown = 0;
    private long mNextBannerCooldownTime = 0;

    /**
     * Seconds; 0 turns the cooldown check in showBanner off.
     */
    public void setBannerCooldown(long seconds) {
        mBannerCooldown = seconds;
    }

    /**
     * Per-placement state keyed by placement ID. Items are created on first use and reused, so
     * flags and pending callbacks carry over between calls for the same placement.
     */
    private Map<String, InterstitialCacheItem> mInterstitialCache = new ArrayMap<>();

    private Map<String, BannerCacheItem> mBannerCache = new ArrayMap<>();
    private Map<String, VideoCacheItem> mVideoCache = new ArrayMap<>();
    /**
     * Last successfully loaded native ad per placement; onNativeClick and onNativeShow look it up
     * here.
     */
    private Map<String, NativeADBase> mNativeADs = new ArrayMap<>();

    /**
     * Called from the banner handler's onClose. Example: with a 30 s cooldown and a close at time
     * t, showBanner calls before t + 30000 ms are silently ignored.
     */
    protected void onBannerDismissed() {
        if (mBannerCooldown > 0) {
            mNextBannerCooldownTime = System.currentTimeMillis() + mBannerCooldown * 1000;
        }
    }

    /**
     * Null until the first call that arrives before initialization. It is set back to null when
     * the replay drains it, and onReset drops it.
     */
    private Queue<ExecQueueItem> mExecQueue = null;

    /**
     * Before initialization every action is queued and true is returned without answering the
     * callback. Afterwards most actions post their work to the UI thread and return true, and the
     * callback is answered later by the ad's events. Unknown actions answer with an error and
     * return false.
     */
    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The queued item keeps the original CallbackContext, so the replay answers the JavaScript
        // call that made it.
        if (!sSDKInitialized) {
            if (mExecQueue == null) {
                mExecQueue = new ArrayDeque<>();
            }
            ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            mExecQueue.add(item);
            return true;
        }

        switch (action) {
            // Preload only: the callback is stored as a load callback, so it is answered when a
            // video is ready, and no timeout applies.
            case "preloadVideo": {
                final String placementId = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadVideo(placementId, callbackContext, null, 0);
                    }
                });
                break;
            }
            case "playAD": {
                final String placementId = args.getString(0);
                final JSONObject extArgs = args.optJSONObject(1);
                // The timeout arrives in seconds and is converted to milliseconds. No extArgs
                // gives 12000. {"timeout": 5} gives 5000. An object without "timeout" gives 12 *
                // 1000 = 12000.
                long timeout = 12000;
                if (extArgs != null)
                    timeout = extArgs.optLong("timeout", 12) * 1000;
                final long finalTimeout = timeout;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowVideo(placementId, callbackContext, finalTimeout);
                    }
                });
                break;
            }
            case "showBanner": {
                JSONObject info = args.getJSONObject(0);

                final String placementId = info.getString("adUnitId");
                // cacheTTL is in seconds (default 60), bannerType defaults to SHOW, and uiName may
                // be null. None of these answer the callback.
                final int cacheTTL = info.optInt("cacheTTL", BANNER_AD_DEFAULT_EXPIRE_TIME);
                final int bannerType = info.optInt("bannerType", BANNER_AD_TYPE_SHOW);
                final String uiName = info.optString("uiName",null);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // During a cooldown the request is dropped. bannerType values other than
                        // SHOW and VIEW also do nothing here.
                        if (0 == mBannerCooldown || System.currentTimeMillis() > mNextBannerCooldownTime) {
                            if (BANNER_AD_TYPE_SHOW == bannerType) {
                                ShowBanner(placementId, cacheTTL, uiName);
                            } else if (BANNER_AD_TYPE_VIEW == bannerType) {
                                ShowNativeBanner(placementId,uiName);
                            }
                        }
                    }
                });
                break;
            }
            // Arguments are ignored; only the placement last shown through ShowBanner is hidden.
            case "hideBanner":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HideBanner(mBannerPlacementID);
                    }
                });
                break;
            // Passes the callback as the complete callback, so the ad is shown as soon as it loads
            // and the callback gets the result of the show.
            case  "interstitialAd": {
                JSONObject info = args.getJSONObject(0);

                final String placementId = info.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, null, callbackContext);
                    }
                });
                break;
            }
            // Passes the callback as the load callback only; it is answered once the ad has loaded
            // or has failed.
            case "preloadInterstitialAd": {
                JSONObject info = args.getJSONObject(0);

                final String placementId = info.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementId, callbackContext, null);
                    }
                });
                break;
            }
            // Runs on the calling thread and does not answer the callback. The stored values take
            // effect at the next onResume; bgInterval is in seconds and defaults to 300.
            case "updateSplashUnitID": {
                String placementID = args.getString(0);
                int bgInterval = args.optInt(1, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
                updateSplashUnitID(placementID, bgInterval);
                break;
            }
            case "loadNativeAD": {
                final String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAD(placementID, callbackContext);
                    }
                });
                break;
            }
            // Forwarded synchronously to the stored native ad, and the callback is not answered.
            case "onNativeClick":
            case "onNativeShow":
                onNativeEvent(action, args);
                break;
            default:
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }
        return true;
    }

    /**
     * Every successful load replaces the ad stored for this placement, so later click and show
     * notifications go to the newest one.
     */
    private void loadNativeAD(final String placementID, final CallbackContext callbackContext) {
        loadNativeAD(placementID, null, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase adBase) {
                mNativeADs.put(placementID, adBase);
                callbackContext.success();
            }

            @Override
            public void onLoadFailed(String msg) {
                callbackContext.error(msg);
            }
        });
    }

    private void onNativeEvent(String action, JSONArray args) {
        // optString yields an empty string when the argument is missing, and an unknown placement
        // is ignored.
        NativeADBase ad = mNativeADs.get(args.optString(0));
        if (ad == null)
            return;
        if ("onNativeClick".equals(action))
            ad.notifyADClick();
        else
            ad.notifyADShow();
    }

    /**
     * Default number of seconds the app must stay in the background before a resume shows the
     * splash.
     */
    private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL = 300;

    /**
     * Persists the splash unit and interval for onResume and TryShowSplashAD. apply writes
     * asynchronously.
     */
    private void updateSplashUnitID(String placementID, int bgInterval) {
        String storageKey = "ads_splash_unit_id_" + getPluginName();
        String storageKey_interval = "ads_splash_bg_interval_" + getPluginName();
        SharedPreferences.Editor sharedPreferencesEditor =
                PreferenceManager.getDefaultSharedPreferences(cordova.getContext())
                        .edit();

        String val = null;
        // A null or empty ID stores null, which SharedPreferences.Editor treats as removing the
        // key. TryShowSplashAD then reads null and skips the splash.
        if (placementID != null) {
            if (!placementID.isEmpty()) {
                val = placementID;
            }
        }

        sharedPreferencesEditor
                .putString(storageKey, val)
                .putInt(storageKey_interval, bgInterval)
                .apply();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Records when the app went to the background, for the interval check in onResume.
        mPauseTime = new Date();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Static, so it outlives this instance and makes the next initialized resume show a splash
        // at once.
        mRestarted = true;
    }

    /**
     * Example: paused for 400 s with an interval of 300 gives 400 > 300, so the splash is tried. A
     * 100 s pause shows nothing unless mRestarted is set. Without a recorded pause, bgDuration
     * stays 0 and only mRestarted can trigger it.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        if (sSDKInitialized) {
            int bgDuration = 0;
            if (mPauseTime != null) {
                Date nowTime = new Date();
                bgDuration = (int)((nowTime.getTime() - mPauseTime.getTime())/1000);

                int duration_after_last_popup = (int)((nowTime.getTime() - mPopADCloseTime)/1000);
                // A resume within 10 s of a splash closing returns before any other check, so the
                // splash's own activity switch cannot start another splash.
                if (duration_after_last_popup < 10)
                    return;
            }

            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(cordova.getContext());

            String storageKey_interval = "ads_splash_bg_interval_" + getPluginName();
            int bgInterval = pref.getInt(storageKey_interval, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);

            if (mRestarted || bgDuration > bgInterval) {
                // Cleared before showing, so the restart triggers a single splash. The close
                // callback is empty because there are no queued calls to resume here.
                mRestarted = false;
                TryShowSplashAD(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    }

    /**
     * Every ending runs closeCallback: no stored unit, no adapter, load failure, show failure,
     * close, or an exception from Show. The adapter is disposed on the load-fail, show-fail and
     * close paths.
     */
    private void TryShowSplashAD(final Runnable closeCallback) {
        String storageKey = "ads_splash_unit_id_" + getPluginName();
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(cordova.getContext());
        String placementID = pref.getString(storageKey, null);
        if (placementID == null) {
            closeCallback.run();
            return;
        }

        final SplashADBase splash = createSplash();

        // Running closeCallback when no splash is available keeps the queued-call replay from
        // stalling, as it does above when no unit is stored.
        if(splash==null){
            closeCallback.run();
            return;
        }

        splash.setParameters(ADPluginBase.this, placementID, null,
            new IADEventsHandler() {
                // Set by onClick and handed to onClose(boolean) by the argument-less onClose.
                boolean mClicked = false;
                @Override
                public void onLoadSuccess() {

                }

                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    closeCallback.run();
                    splash.Dispose();
                }

                @Override
                public void onShow() {
                }

                @Override
                public void onShowFailed(int errCode, String errMsg) {
                    closeCallback.run();
                    splash.Dispose();
                }

                @Override
                public void onClick() {
                    mClicked = true;
                }

                @Override
                public void onClose(boolean hasReward) {
                    closeCallback.run();
                    splash.Dispose();
                    // Recorded after the close so onResume can skip a splash for the next 10 s.
                    mPopADCloseTime = new Date().getTime();
                }

                @Override
                public void onClose() {
                    onClose(mClicked);
                }
            });

        try {
            // The splash is shown in the full-screen ad container. Exceptions from Show are
            // logged, and closeCallback then runs as on a show failure.
            splash.Show(GetADContainer());
        }
        catch (Exception ex) {
            LOG.e(TAG, ex.getLocalizedMessage());
            closeCallback.run();
        }
    }

    /**
     * Loads a native ad with the given UI name. The result is not stored in mNativeADs and neither
     * outcome is reported back.
     */
    private void ShowNativeBanner(String placementID, String uiName) {
        loadNativeAD(placementID, uiName, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase adBase) {

            }

            @Override
            public void onLoadFailed(String msg) {

            }
        });

    }

    /**
     * Narrows IADEventsHandler to the load outcome, and hands over the loaded adapter on success.
     */
    private interface INativeADLoadedEvents {

        void onLoadSuccess(NativeADBase adBase);

        void onLoadFailed(String msg);
    }

    /**
     * Only load success and failure are forwarded. Show, click and close events of a native ad are
     * reported the other way, from JavaScript through notifyADClick and notifyADShow.
     */
    private void loadNativeAD(String placementID, String uiName, final INativeADLoadedEvents callback) {
        final NativeADBase ad = createNative();
        if (ad == null) {
            callback.onLoadFailed("native ad not supported");
            return;
        }

        ad.setParameters(ADPluginBase.this, placementID, uiName, new IADEventsHandler() {
            @Override
            public void onLoadSuccess() {
                callback.onLoadSuccess(ad);
            }

            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                callback.onLoadFailed(errMsg);
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errCode, String errMsg) {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose(boolean hasReward) {

            }

            @Override
            public void onClose() {

            }
        });

        ad.Load();
    }

    /**
     * loaded is set by the handler on load success. playAfterLoaded means a complete callback is
     * waiting for the show. loadCallbacks are answered together once the ad loads or fails, then
     * the list is replaced.
     */
    private static class InterstitialCacheItem {
        String placementID;

        boolean loaded;
        boolean playAfterLoaded;

        boolean shown;
        boolean rewarded;

        InterstitialADBase Interstitial;
        InterstitialADEventsHandler eventsHandler;

        CallbackContext completeCallback;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
    }

    /**
     * A placement has at most one loadingVideo and one playingVideo, plus ready videos in
     * loadedVideoList. playAfterLoaded marks a play waiting for a video, and showTimeoutTimer
     * bounds that wait.
     */
    private static class VideoCacheItem {
        String placementID;

        boolean playAfterLoaded;

        boolean rewarded;

        ADPluginBase plugin;

        RewardedVideoADBase playingVideo;
        RewardedVideoADBase loadingVideo;

        List<RewardedVideoADBase> loadedVideoList = new ArrayList<>();

        Timer showTimeoutTimer;

        CallbackContext completeCallback;
        List<CallbackContext> loadCallbacks = new ArrayList<>();
    }

    /**
     * visible records that JavaScript wants the banner shown, and loaded that the adapter reported
     * success. expireTime is the load time plus cacheTTL seconds, after which ShowBanner replaces
     * the banner.
     */
    private static class BannerCacheItem {
        int cacheTTL = BANNER_AD_DEFAULT_EXPIRE_TIME;

        String placementID;

        BannerADBase banner = null;
        BannerADEventsHandler eventsHandler = null;

        boolean loaded = false;
        boolean shown = false;
        boolean visible = false;

        boolean clicked = false;

        Date expireTime = null;

        CallbackContext completeCallback = null;
    }

    /**
     * Seconds a loaded banner may be reused before ShowBanner disposes it and loads a new one.
     */
    public static final int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;

    /**
     * One handler per banner adapter, created in ShowBanner. plugin is not set by the constructor;
     * ShowBanner assigns it right after construction, before the adapter loads.
     */
    private static class BannerADEventsHandler implements IADEventsHandler {

        BannerCacheItem item;
        int mBannerShowMethod;
        boolean mClicked = false;
        View mBannerView;
        LinearLayout mBannerContainer;
        CordovaInterface cordova;
        ADPluginBase plugin;

        public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout container, int bannerShowMethod) {
            this.cordova = cordova;
            this.item = item;
            mBannerShowMethod = bannerShowMethod;
            mBannerContainer = container;
        }

        @Override
        public void onLoadSuccess() {
            item.loaded = true;

            item.expireTime = new Date();
            // Example: with cacheTTL 60, a load at time t expires at t + 60000 ms. If the banner
            // was hidden while loading, it stays cached unseen until the next ShowBanner.
            item.expireTime.setTime(item.expireTime.getTime() + item.cacheTTL * 1000);

            if (item.visible)
                showBanner(mBannerContainer);
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            // Resets the item and drops the adapter, so the next ShowBanner finds banner null and
            // creates a new one.
            disposeBanner();
        }

        @Override
        public void onShow() {
            item.shown = true;
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {

        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        @Override
        public void onClose(boolean hasReward) {
            // Starts the plugin's banner cooldown, if one is configured.
            plugin.onBannerDismissed();
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        private void ShowBanner_Show() {
            // new Handler() binds to the calling thread's looper, so the show runs in a later
            // message on that thread. If the adapter has no show event of its own, onShow is
            // called here so item.shown is still set, even when Show threw.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (item.banner != null) {
                        try {
                            plugin.mBannerContainer.setVisibility(View.VISIBLE);
                            item.banner.Show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!item.banner.hasOnShowEvent()) {
                            item.eventsHandler.onShow();
                        }
                    }
                }
            });
        }

        private void ShowBanner_View(LinearLayout container) {
            // A null view is logged and nothing is added, while item.visible and item.loaded stay
            // as they were.
            mBannerView = item.banner.getBannerView();
            if (mBannerView == null) {
                Log.e(TAG, "banner view is null when invoke showBanner");
                return;
            }

            // Kept so hideBanner_view removes the view from the same parent it was added to.
            mBannerContainer = container;

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Full width at the bottom center of the full-screen ad container passed in by
                    // the caller.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                    mBannerView.setVisibility(View.VISIBLE);
                    mBannerContainer.addView(mBannerView, params);

                    if (!item.banner.hasOnShowEvent()) {
                        item.eventsHandler.onShow();
                    }
                }
            });
        }

        public void showBanner(LinearLayout container) {
            // Dispatches on the mode fixed at construction; modes with no branch throw.
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    ShowBanner_Show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(container);
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        public void hideBanner() {

            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    hideBanner_show(mBannerShowMethod);
                    break;
                case BANNER_AD_TYPE_VIEW:
                    hideBanner_view();
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        private void hideBanner_view() {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The references are cleared after removal, so a second hide finds them null
                    // and does nothing.
                    if (mBannerView != null && mBannerContainer != null) {

                        mBannerContainer.removeView(mBannerView);
                        mBannerView = null;
                        mBannerContainer = null;
                    }
                }
            });
        }

        private void hideBanner_show(final int showType) {
            // Like ShowBanner_Show, this posts to the calling thread's looper instead of acting at
            // once.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // SHOW only hides the banner layer and keeps the banner cached.
                    // SHOW_DISPOSE destroys the banner, so the next ShowBanner loads a new one.
                    if (BANNER_AD_TYPE_SHOW == showType) {
                        plugin.mBannerContainer.setVisibility(View.GONE);
                    } else if (BANNER_AD_TYPE_SHOW_DISPOSE== showType) {
                        if (item.banner != null) {
                            item.banner.Dispose();
                            item.banner = null;
                            disposeBanner();
                        }
                    }
                }
            });
        }

        /**
         * hideBanner is only posted, while Dispose runs now. In SHOW_DISPOSE mode the posted hide
         * then finds banner null and does nothing. In SHOW mode it still hides the shared banner
         * layer.
         */
        void disposeBanner() {
            if (item.banner != null) {
                hideBanner();

                item.banner.Dispose();
                item.banner = null;
            }
            // The flags are reset even when no adapter exists, so the item starts again from an
            // unloaded, hidden state.
            item.shown = false;
            item.loaded = false;
            item.visible = false;
            item.expireTime = null;
        }

    }

    /**
     * Reuses the cached banner for the placement when it exists. Otherwise it creates an adapter
     * and loads it, and onLoadSuccess shows it because visible is already true.
     */
    void ShowBanner(String placementID, int cacheTTL, String uiName) {
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            item = new BannerCacheItem();
            item.placementID = placementID;
            item.cacheTTL = cacheTTL;
            mBannerCache.put(placementID, item);

        }

        // Recorded before the visible check, so hideBanner targets this placement even if it was
        // already showing.
        mBannerPlacementID = placementID;

        if (item.visible)
            return;

        //check load expired
        if (item.expireTime != null) {
            Date now = new Date();
            // Example: loaded at t with TTL 60 and requested at t + 61 s, the old banner is
            // disposed so a fresh one loads below.
            if (now.getTime() >= item.expireTime.getTime()) {
                item.eventsHandler.disposeBanner();
                Log.d(TAG, "banner expired,dispose old one");
            }
        }

        // Set before loading so the handler's onLoadSuccess knows to show the banner.
        item.visible = true;

        if (item.banner == null) {

            // The handler receives the full-screen container, which the VIEW mode uses. The
            // adapter gets the bottom banner layer through GetBannerContainer.
            item.eventsHandler = new BannerADEventsHandler(cordova, item, GetADContainer(), getBannerADType());//为每一个banner创建一个eventsHandler
            item.eventsHandler.plugin = ADPluginBase.this;

            try {
                BannerADBase banner = createBanner();
                if(banner == null){ //may not support Banner
                    return;
                }

                banner.mBannerContainer = GetBannerContainer();
                item.banner = banner;

                item.banner.setParameters(ADPluginBase.this, placementID, uiName, item.eventsHandler);
                item.banner.Load();
                Log.d(TAG, "load new banner");

            } catch (Exception ex) {
                // A failure while creating, configuring or loading clears banner and visible, so
                // the next ShowBanner tries again from scratch.
                item.banner = null;
                item.visible = false;
                return;
            }
        } else if (item.loaded) {
            // Shows an already loaded banner at once. A banner still loading is shown later by
            // onLoadSuccess.
            item.eventsHandler.showBanner(GetADContainer());
        }
    }

    /**
     * Nothing happens for a null or unknown placement or a banner that is not visible. visible is
     * cleared first, so a load finishing afterwards does not show the banner.
     */
    void HideBanner(final String placementID) {
        if (placementID == null) {
            return;
        }
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            return;
        }

        if (!item.visible)
            return;

        item.visible = false;
        item.eventsHandler.hideBanner();
    }

    /**
     * The layer is created once inside the ad container and shared by every banner adapter.
     * ShowBanner_Show makes it visible, and hideBanner_show in SHOW mode sets it to GONE.
     */
    private ViewGroup GetBannerContainer() {
        if (mBannerContainer != null)
            return mBannerContainer;
        LinearLayout adContainer = GetADContainer();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        LinearLayout layer = new LinearLayout(cordova.getContext());
        adContainer.addView(layer, params);

        mBannerContainer = layer;

        return layer;
    }

    /**
     * Created once and added over the Cordova content with addContentView. Callers reach it from
     * UI-thread runnables, because it touches the view tree.
     */
    private LinearLayout GetADContainer() {
        if (mADContainer != null) {
            return mADContainer;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout layer = new LinearLayout(cordova.getContext());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        mADContainer = layer;
        cordova.getActivity().addContentView(layer, params);

        return mADContainer;
    }

    @Override
    public void onReset() {
        super.onReset();

        // Queued pre-initialization calls are dropped without their callbacks being answered.
        mExecQueue = null;

        HideBanner(mBannerPlacementID);
    }

    /**
     * One handler per interstitial adapter. After teardown it is invalidated, so late events from
     * the disposed adapter only log and return.
     */
    private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG = "InterstitialADEventsHandler";

        private boolean mInvalided = false;
        protected boolean mClicked = false;

        public void invalidate() {
            mInvalided = true;
        }

        private InterstitialCacheItem mItem;

        public InterstitialADEventsHandler(InterstitialCacheItem item) {
            mItem = item;
        }

        @Override
        public void onLoadSuccess() {
            if (mInvalided) {
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }

            if (mItem.loaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            mItem.loaded = true;
            // The list is swapped out before the loop, so callbacks added while these run wait for
            // the next load.
            if (!mItem.loadCallbacks.isEmpty()) {
                List<CallbackContext> lst = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<>();

                for(CallbackContext cb : lst) {
                    cb.success();
                }
            }

            // A pending play shows as soon as the ad loads; the result reaches completeCallback
            // through onClose.
            if (mItem.playAfterLoaded) {
                mItem.Interstitial.Show();
            }
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }

            CloseADWithError(errCode, errMsg);
        }

        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG, "onShow invoked after invalidated!");
                return;
            }
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }

            CloseADWithError(errCode, errMsg);
        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        /**
         * The argument-less onClose passes mClicked, so a clicked interstitial reports success (0)
         * and an unclicked one reports AD_ERROR_CODE_USER_CANCELED (-4).
         */
        @Override
        public void onClose(boolean hasReward) {
            LOG.d(TAG, "onClose");
            if (mInvalided) {
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }

            if (hasReward)
                CloseADWithError(0, null);
            else
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        /**
         * Teardown is posted to the calling thread's looper, so it runs after the adapter's
         * callback has returned.
         */
        private void CloseADWithError(final int errCode, final String errMsg) {
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errCode, errMsg);
                }
            });
        }

        /**
         * Once loaded, only completeCallback gets the result. Before loading, every waiting load
         * callback gets it. Either way the adapter is then disposed and the item reset, so the
         * next PreloadInterstitialAd creates a new adapter.
         */
        private void CloseADWithError_posted(final int errCode, final String errMsg) {
            // A close already posted by an earlier event of this ad has torn it down.
            if (mInvalided)
                return;
            if (mItem.loaded) {
                if (mItem.completeCallback != null) {
                    if (errCode == 0)
                        mItem.completeCallback.success();
                    else
                        mItem.completeCallback.error(errCode);
                }
            }
            else if (!mItem.loadCallbacks.isEmpty()) {
                List<CallbackContext> lst = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<>();

                for(CallbackContext cb : lst) {
                    if (errCode == 0)
                        cb.success();
                    else
                        cb.error(errCode);
                }
            }

            if (mItem.Interstitial != null)
                mItem.Interstitial.Dispose();

            // Invalidated before the item drops it, so later events and closes already posted for
            // this adapter return early.
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;

            mItem.loaded = false;
            mItem.playAfterLoaded = false;
            mItem.shown = false;
            mItem.rewarded = false;
            mItem.Interstitial = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }
    }

    /**
     * One handler per video adapter; preloadNextVideo sets mVideo before Load. Every event carries
     * that video, so the plugin can ignore events from a video that is no longer current. Load
     * failure, show failure and close invalidate the handler.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG = "VideoADEventsHandler";

        private boolean mInvalided = false;
        private boolean mClicked = false;
        private boolean mLoaded = false;

        private VideoCacheItem mItem;
        private RewardedVideoADBase mVideo;

        public VideoADEventsHandler(VideoCacheItem item) {
            mItem = item;
        }

        public void invalidate() { mInvalided = true; }

        private void CancelShowTimer() {
            if (mItem.showTimeoutTimer != null) {
                mItem.showTimeoutTimer.cancel();
                mItem.showTimeoutTimer = null;
            }
        }

        @Override
        public void onLoadSuccess() {
            if (mInvalided) {
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }

            // Guards against an adapter reporting success twice, which would add the same video to
            // the ready list twice.
            if (mLoaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            mLoaded = true;
            mItem.plugin.onVideoLoadedSuccess(mItem, mVideo);
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }
            invalidate();
            mItem.plugin.onVideoLoadedFailed(mItem, mVideo, errCode, errMsg);
        }

        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG, "onShow invoked after invalidated!");
                return;
            }
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }

            invalidate();
            mItem.plugin.onVideoShowFailed(mItem, mVideo, errCode, errMsg);
        }

        @Override
        public void onClick() {
            mClicked = true;
        }

        @Override
        public void onClose(boolean hasReward) {
            LOG.d(TAG, "onClose");
            if (mInvalided) {
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }

            invalidate();
            mItem.plugin.onVideoShowCompleted(mItem, mVideo, hasReward);
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }
    }

    /**
     * Events from a video that is not the playing one are logged and ignored. Example: hasReward
     * true answers success, and false answers AD_ERROR_CODE_USER_CANCELED. The video is disposed
     * either way.
     */
    protected void onVideoShowCompleted(final VideoCacheItem item, final RewardedVideoADBase video, final boolean hasReward) {
        if (item.playingVideo != video) {
            BuglyLog.e(TAG, "[onVideoShowCompleted]state error");
            return;
        }

        item.playingVideo = null;
        if (hasReward)
            invokeVideoCompleteCallback(item, 0, null);
        else
            invokeVideoCompleteCallback(item, AD_ERROR_CODE_USER_CANCELED, "user canceled");
        video.Dispose();
    }

    /**
     * The failed video is disposed, and the same pending play moves on to the next ready video.
     * The error is reported only when no ready video remains.
     */
    protected void onVideoShowFailed(final VideoCacheItem item, final RewardedVideoADBase video, final int errCode, final String errMsg) {
        if (item.playingVideo != video) {
            BuglyLog.e(TAG, "[onVideoShowFailed]state error");
            return;
        }

        item.playingVideo = null;
        video.Dispose();
        if (!item.loadedVideoList.isEmpty()) {
            RewardedVideoADBase readyVideo = pickBestVideoForPlay(item);
            if (readyVideo != null) {
                showLoadedVideo(item, readyVideo);
            }
            else {
                invokeVideoCompleteCallback(item, errCode, errMsg);
            }
        }
        else {
            invokeVideoCompleteCallback(item, errCode, errMsg);
        }
    }

    /**
     * The Timer's own thread hands the task to the UI thread. It fails the play only if it is
     * still waiting, and it clears the callback so the play result is reported once.
     */
    private void SetupLoadTimer(VideoCacheItem item, long timeout) {

        // The timeout is in milliseconds, for example 12000 for the default playAD call.
        item.showTimeoutTimer = new Timer();
        item.showTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cordova.getActivity().runOnUiThread(() -> {
                    item.showTimeoutTimer = null;
                    // showLoadedVideo clears playAfterLoaded and cancels the timer, so a play that
                    // got a video is not failed here.
                    if (item.playAfterLoaded) {
                        item.playAfterLoaded = false;
                        CallbackContext playCB = item.completeCallback;
                        item.completeCallback = null;
                        playCB.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
                    }
                });
            }
        }, timeout);
    }

    /**
     * Null-safe, and does nothing when no timer is pending.
     */
    private void CancelLoadTimer(VideoCacheItem item) {
        if (item != null) {
            if (item.showTimeoutTimer != null) {
                item.showTimeoutTimer.cancel();
                item.showTimeoutTimer = null;
            }
        }
    }

    /**
     * Sent to JavaScript as the numeric argument of callbackContext.error. Internally an errCode
     * of 0 means success.
     */
    public static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    public static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    public static final int AD_ERROR_CODE_ERROR = -3;
    public static final int AD_ERROR_CODE_USER_CANCELED = -4;

    private void showLoadedVideo(VideoCacheItem item, RewardedVideoADBase readyVideo) {
        // If a video is already playing, the ready one goes back into the list rather than
        // starting a second show.
        if (item.playingVideo != null) {
            BuglyLog.e(TAG, "[showLoadedVideo] playingVideo is not null");
            item.loadedVideoList.add(readyVideo);
            return;
        }
        CancelLoadTimer(item);
        item.playAfterLoaded = false;
        item.playingVideo = readyVideo;
        readyVideo.Show();
        // Refills the cache. With multiple preload off this returns at once, because a video is
        // now playing.
        preloadNextVideo(item);
    }

    private void onVideoLoadedSuccess(final VideoCacheItem item, final RewardedVideoADBase video) {
        // Only the video this item is currently loading is accepted; a stale or null video is
        // logged and dropped.
        if (item.loadingVideo != video || video == null) {
            BuglyLog.e(TAG, "[onVideoLoadedSuccess]state error");
            return;
        }

        item.loadingVideo = null;
        item.loadedVideoList.add(video);

        if (item.loadedVideoList.isEmpty()) {
            BuglyLog.e(TAG, "[onVideoLoadedSuccess]must be invoked with a video or with loadedVideoList not empty");
            return;
        }

        // Load callbacks learn of the success before a pending play consumes the video.
        invokeVideoLoadCallbacks(item, 0, null);
        if (item.playAfterLoaded) {
            RewardedVideoADBase readyVideo = pickBestVideoForPlay(item);
            if (readyVideo != null) {
                showLoadedVideo(item, readyVideo);
            }
            else {
                BuglyLog.e(TAG, "[onVideoLoadedSuccess] cannot find loaded video for play");
            }
        }

        // The next preload starts 5 s later, on the main thread, only while fewer than 2 videos
        // are loaded.
        if (item.loadedVideoList.size() < MAX_NUM_PRELOADED_VIDEOS) {
            //5秒后继续预加载下一个item
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadNextVideo(item);
                }
            }, 5000);
        }
    }

    /**
     * Sorts ascending by getSortScore and removes the first, so the lowest score plays. Example:
     * scores [3, 1, 2] play the 1 first. Below API 24 there is no sort, and the oldest loaded
     * video plays.
     */
    private RewardedVideoADBase pickBestVideoForPlay(VideoCacheItem item) {

        if (item.loadedVideoList.isEmpty())
            return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            item.loadedVideoList.sort((lhs, rhs) ->lhs.getSortScore() - rhs.getSortScore());
        }

        return item.loadedVideoList.remove(0);
    }

    private void onVideoLoadedFailed(final VideoCacheItem item, final RewardedVideoADBase video, final int errCode, final String errMsg) {
        // A mismatch is only logged; loadingVideo is still cleared so a new load can start.
        if (item.loadingVideo != video) {
            BuglyLog.e(TAG, "[onVideoLoadedFailed]state error");
        }
        item.loadingVideo = null;
        invokeVideoLoadCallbacks(item, errCode, errMsg);
        // A pending play with nothing ready fails at once. When its timer fires later, it finds
        // playAfterLoaded false and does nothing.
        if (item.playAfterLoaded && item.loadedVideoList.isEmpty()) {
            item.playAfterLoaded = false;
            invokeVideoCompleteCallback(item, errCode, errMsg);
        }
    }

    /**
     * Example: one video playing and none loaded gives nPreloaded 1, so with multiple preload off
     * it returns. With it on, loading continues until 2 videos are ready. Only one load runs at a
     * time per placement.
     */
    private void preloadNextVideo(VideoCacheItem item) {
        if (item.loadingVideo != null)
            return;
        int nPreloaded = item.playingVideo == null ? 0 : 1;
        nPreloaded += item.loadedVideoList.size();
        if (nPreloaded > 0 && !rewardedVideoAllowMultiplePreload())
            return;

        if (item.loadedVideoList.size() >= MAX_NUM_PRELOADED_VIDEOS)
            return;
        VideoADEventsHandler evts = new VideoADEventsHandler(item);
        item.loadingVideo = createVideo();

        if (item.loadingVideo == null) {
            // With no adapter, mVideo stays null and matches the null loadingVideo, so this
            // reports AD_ERROR_CODE_ERROR to waiting callbacks without a state-error log.
            evts.onLoadFailed(AD_ERROR_CODE_ERROR, "video ad not supported");
            return;
        }

        // Set before Load so every event this handler forwards identifies the video it came from.
        evts.mVideo = item.loadingVideo;
        item.loadingVideo.setParameters(ADPluginBase.this, item.placementID, null, evts);
        item.loadingVideo.Load();
    }

    /**
     * Load, Show and Dispose run after setParameters. getSortScore returns 0 here; overrides rank
     * ready videos, and lower scores play first.
     */
    public abstract static class RewardedVideoADBase extends SDKADAdapterBase {

        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

        public int getSortScore() {
            return 0;
        }
    }

    public abstract static class InterstitialADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();
    }

    /**
     * Declared as a non-static inner class, so each instance is bound to a plugin instance. Its
     * events come from JavaScript through the notify methods, not from the SDK.
     */
    public abstract class NativeADBase extends SDKADAdapterBase {

        protected abstract void Load();

        protected abstract void notifyADClick();

        protected abstract void notifyADClose();

        protected abstract void notifyADShow();
    }

    public abstract static class SplashADBase extends SDKADAdapterBase {
        /**
         * Receives the full-screen ad container from TryShowSplashAD.
         */
        protected abstract void Show(ViewGroup container);

        protected abstract void Dispose();
    }

    public abstract static class BannerADBase extends SDKADAdapterBase {

        /**
         * Assigned by ShowBanner from the plugin's bottom banner layer before setParameters.
         * GetBannerContainer marks that the adapter used it, and containerUsed reports that.
         */
        private ViewGroup mBannerContainer;
        public boolean containerUsed() {
            return mContainerUsed;
        }
        private boolean mContainerUsed = false;

        protected ViewGroup GetBannerContainer() {
            mContainerUsed = true;
            return mBannerContainer;
        }

        protected abstract boolean hasOnShowEvent();

        protected abstract View getBannerView();

        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();
    }

    private static class SDKADAdapterBase {
        /**
         * Must be called before Load or Show, because it stores the plugin, its Cordova interface,
         * the placement, the UI name and the events handler that the adapter reports to.
         */
        public void setParameters(ADPluginBase plugin, String placementID, String uiName, IADEventsHandler callback) {
            this.plugin = plugin;
            this.cordova = plugin.cordova;
            this.mPlacementID = placementID;
            this.mCallback = callback;
            this.mUIName = uiName;
        }

        protected String mPlacementID;
        protected String mUIName;
        protected IADEventsHandler mCallback;

        protected CordovaInterface cordova;
        protected ADPluginBase plugin;
    }

    /**
     * Adapters report through this interface. Every handler here implements the argument-less
     * onClose by calling onClose with its own clicked flag.
     */
    public interface IADEventsHandler {
        void onLoadSuccess();
        void onLoadFailed(int errCode, String errMsg);

        void onShow();
        void onShowFailed(int errCode, String errMsg);

        void onClick();

        void onClose(boolean hasReward);
        void onClose();
    }

    /**
     * The splash attempt is posted to the UI thread, and its close callback starts replaying the
     * queue. The flag is set after that post, so later execute calls dispatch directly. While
     * being replayed, queued calls run with the flag set and are not queued again.
     */
    protected final void OnInitSuccess() {
        ADPluginBase.this.cordova.getActivity().runOnUiThread(
                () -> TryShowSplashAD(() -> {
                    if (mExecQueue != null) {
                        InvokeNextQueuedExecItem();
                    }
                }));

        if (sSDKInitialized)
            return;
        sSDKInitialized = true;
    }

    protected final void reportRevenue(
            String unitId,
            String adNetwork,
            String networkPlacementId,
            String currency,
            double valueInDollars)
    {
    }

    /**
     * The queue is drained one item per main-thread post. Each execute completes before the next
     * item is polled, and the queue is set to null once empty. A replayed call that throws answers
     * its callback with the error, and the remaining items still run.
     */
    private void InvokeNextQueuedExecItem() {
        ExecQueueItem item = mExecQueue.poll();
        if (item == null) {
            mExecQueue = null;
            return;
        }

        // new Handler() uses the calling thread's looper. The replayed execute sees the flag set,
        // so it dispatches rather than queuing the call again.
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ADPluginBase.this.execute(item.action, item.args, item.callbackContext);
                }
                catch (Exception ex) {
                    item.callbackContext.error(ex.getMessage());
                }
                ADPluginBase.this.InvokeNextQueuedExecItem();
            }
        });
    }
    /**
     * A load callback waits for the load. A complete callback asks for the ad to be shown once
     * loaded. Both may be pending on the same item.
     */
    private void PreloadInterstitialAd(String placementId, CallbackContext loadCallback, CallbackContext completeCallback) {
        InterstitialCacheItem item = mInterstitialCache.get(placementId);
        if (item == null) {
            item = new InterstitialCacheItem();
            item.placementID = placementId;

            item.loaded = false;
            item.playAfterLoaded = false;

            item.shown = false;
            item.rewarded = false;

            item.Interstitial = null;
            mInterstitialCache.put(placementId, item);
        }

        // An ad that has already loaded answers a new load callback at once.
        if (loadCallback != null) {
            if (item.loaded)
                loadCallback.success();
            else
                item.loadCallbacks.add(loadCallback);
        }
        // A new play request replaces any complete callback already waiting, and that one is not
        // answered.
        if (completeCallback != null) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
        }
        // A null adapter fails through the handler, which posts an AD_ERROR_CODE_ERROR answer to
        // the load callbacks. Interstitial stays null, so the next call retries.
        if (item.Interstitial == null) {
            item.eventsHandler = new InterstitialADEventsHandler(item);
            item.Interstitial = createInterstitial();
            if (item.Interstitial == null) {
                item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "createInterstitial failed");
                return;
            }
            item.Interstitial.setParameters(ADPluginBase.this, placementId, null, item.eventsHandler);
            item.Interstitial.Load();
        }
        else {
            // When the ad is already loaded, a pending play shows it now, and shown stops a second
            // show from later calls.
            if (item.loaded && !item.shown && item.playAfterLoaded) {
                item.shown = true;
                item.Interstitial.Show();
            }
        }
    }

    /**
     * The timeout is in milliseconds and bounds how long the play waits for a video to load.
     */
    void ShowVideo(String placementId, CallbackContext callbackContext, long timeout) {
        PreloadVideo(placementId, null, callbackContext, timeout);
    }

    private void PreloadVideo(String placementId,
                              CallbackContext loadCallback,
                              CallbackContext completeCallback,
                              long timeout) {
        boolean isPlayInvoke = completeCallback != null;
        VideoCacheItem item = mVideoCache.get(placementId);

        // A second play while one is waiting or playing fails at once with AD_ERROR_CODE_ERROR,
        // and the first play is left untouched.
        if (isPlayInvoke && item != null) {
            if (item.playAfterLoaded || item.playingVideo != null) {
                completeCallback.error(AD_ERROR_CODE_ERROR);
                return;
            }
        }

        if (item == null) {
            item = new VideoCacheItem();
            item.plugin = ADPluginBase.this;
            item.placementID = placementId;
            item.playAfterLoaded = false;
            item.rewarded = false;
            item.playingVideo = null;

            item.loadingVideo = null;
            mVideoCache.put(placementId, item);
        }

        if (loadCallback != null) {
            item.loadCallbacks.add(loadCallback);
            // If videos are ready, this callback, and any earlier ones still waiting, are answered
            // at once.
            if (!item.loadedVideoList.isEmpty()) {
                invokeVideoLoadCallbacks(item, 0, null);
            }
        }

        if (isPlayInvoke) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
            // A ready video plays now. Otherwise a load starts, and the timer fails the play if
            // none is ready in time.
            RewardedVideoADBase readyVideo = pickBestVideoForPlay(item);
            if (readyVideo != null) {
                showLoadedVideo(item, readyVideo);
            }
            else {
                preloadNextVideo(item);
                SetupLoadTimer(item, timeout);
            }
        }
        else {
            preloadNextVideo(item);
        }
    }

    /**
     * The list is swapped before the loop, so callbacks registered while these run are kept for
     * the next result.
     */
    private void invokeVideoLoadCallbacks(VideoCacheItem item, int errCode, String errMsg) {
        if (!item.loadCallbacks.isEmpty()) {
            List<CallbackContext> lst = item.loadCallbacks;
            item.loadCallbacks = new ArrayList<>();

            for(CallbackContext cb : lst) {
                if (errCode == 0)
                    cb.success();
                else
                    cb.error(errCode);
            }
        }
    }

    private void invokeVideoCompleteCallback(VideoCacheItem item, int errCode, String errMsg) {
        if (item.completeCallback != null) {
            // Cleared before it is answered, so each play is reported once even if another path
            // reaches here later.
            CallbackContext cb = item.completeCallback;
            item.completeCallback = null;
            if (errCode == 0)
                cb.success();
            else
                cb.error(errCode);
        }
    }
}
