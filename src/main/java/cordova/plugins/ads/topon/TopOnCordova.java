/*
 * Connects the TopOn ad SDK to a Cordova ad plugin base class. pluginInitialize gives non-main
 * processes their own WebView data directory, picks app credentials, initializes ATSDK and then
 * calls OnInitSuccess; the create* factories return one wrapper per ad format. The interstitial,
 * rewarded video and banner wrappers build a fresh SDK object in Load, while the splash wrapper
 * does so in Show; all four swap in a test unit id when m_biliTestMode is set. Every wrapper
 * forwards SDK listener events to mCallback, and show events and banner refreshes pass their
 * ATAdInfo to reportRevenue.
 */
package cordova.plugins.ads.topon;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdListener;
import com.anythink.splashad.api.IATSplashEyeAd;
import com.evrivio.sdanalytics.ACRAApplication;

import cordova.plugins.ads.ADPluginBase;

import java.util.HashMap;
import java.util.Map;

public class TopOnCordova extends ADPluginBase {

    private static final String TAG = "TopOnCordova";

    /**
     * These test credentials and unit ids replace the configured ones only while m_biliTestMode is
     * true.
     */
    private static String TEST_APP_ID = "YOUR_TOPON_TEST_APP_ID";
    private static String TEST_APP_KEY = "YOUR_TOPON_TEST_APP_KEY";
    private static String TEST_BANNER_ID = "YOUR_TOPON_TEST_BANNER_ID";
    private static String TEST_REWARDED_VIDEO_ID = "YOUR_TOPON_TEST_REWARDED_VIDEO_ID";
    private static String TEST_SPLASH_ID = "YOUR_TOPON_TEST_SPLASH_ID";
    private static String TEST_INTERSTITIAL_ID = "YOUR_TOPON_TEST_INTERSTITIAL_ID";

    /**
     * Turns the SDK's numeric network firm id into the network name passed to revenue reporting.
     * Ids missing from this table fall back to their decimal text in reportRevenue.
     */
    static final Map<Integer, String> TOPON_Network_Firm_ID= new HashMap<Integer,String>()    {
        {
            put(1,"Facebook");
            put(2,"Admob");
            put(6,"Mintegral");
            put(8,"GDT");
            put(11,"IronSource");
            put(12,"UnityAds");
            put(13,"Vungle");
            put(15,"Pangle");
            put(28,"KS");
            put(66,"TopOn");
        }
    };

    /**
     * Set once in pluginInitialize and read by each wrapper's load or show path, so it must be
     * decided before any ad is requested.
     */
    boolean m_biliTestMode = false;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Runs before the SDK setup below, so the base class already allows multiple rewarded
        // video preloads when loads start after OnInitSuccess.
        setRewardedVideoAllowMultiplePreload();
      // Separate WebView data directory for processes other than the main one
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On Android P and later, a process that shares the app's WebView data directory with
        // another process can fail, so each non-main process gets a suffix named after itself. The
        // suffix has to be set before any WebView is created in that process, which is why this
        // runs first.
        String processName = Application.getProcessName();
          if (!cordova.getContext().getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }
      }
      String channelName =ACRAApplication.getChannelName(cordova.getContext());
      // 哔哩哔哩测试渠道使用TopOn测试账号和测试广告位
        m_biliTestMode = "alpha-zlc".equals(channelName) && "com.escape.zjy2.bilibili".equals(cordova.getContext().getPackageName());

      // Tests the FLAG_DEBUGGABLE bit of the application flags, so it is true for debuggable
      // builds regardless of the channel.
      final boolean isDebuggable =  0 != (cordova.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

      // The app id and key come from the Cordova preferences and are null when those keys are
      // absent; test mode overrides them below.
      String AT_APP_ID = webView.getPreferences().getString("TOPON_ADS_APP_ID", null);
      String AT_APP_KEY = webView.getPreferences().getString("TOPON_ADS_APP_KEY", null);
      if(m_biliTestMode){
          AT_APP_ID = TEST_APP_ID;
          AT_APP_KEY = TEST_APP_KEY;
      }
      ATSDK.init(cordova.getContext().getApplicationContext(), AT_APP_ID, AT_APP_KEY);
        if(isDebuggable) {
            //测试环境下需要打开网络层面的log日志
            ATSDK.setNetworkLogDebug(true);
            ATSDK.integrationChecking(cordova.getContext());
        }
      //设置渠道
      ATSDK.setChannel(channelName);
      // Signals the base class only after init and setChannel have run, so ads requested after
      // this see a configured SDK.
      OnInitSuccess();
    }

    @Override
    protected int getBannerADType() {
        // Tells the base class to host the banner as a native View, which it gets through
        // ToponBanner.getBannerView.
        return BANNER_AD_TYPE_VIEW;
    }

    @Override
    protected NativeADBase createNative() {
        return new ToponNative();
    }

    @Override
    protected BannerADBase createBanner() {
        return new ToponBanner();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new ToponVideo();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new ToponInterstitial();
    }

    @Override
    protected SplashADBase createSplash() {
        return new ToponSplash();
    }

    @Override
    protected String getPluginName() {
        return "topon";
    }

    protected void reportRevenue(ATAdInfo adInfo){
        // Example: a firm id of 2 is found in the table and its name is used, while an id of 99 is
        // not in the table and is reported as "99". The placement id, currency and eCPM are then
        // handed to the base class overload unchanged.
        String adNetworkName =TOPON_Network_Firm_ID.get(adInfo.getNetworkFirmId());
        if(adNetworkName==null)
            adNetworkName = Integer.toString(adInfo.getNetworkFirmId());
        reportRevenue(adInfo.getTopOnPlacementId(),adNetworkName,adInfo.getNetworkPlacementId(),adInfo.getCurrency(),adInfo.getEcpm());
    }
    class ToponInterstitial extends InterstitialADBase {

        ATInterstitial mATInterstitial;

        @Override
        protected void Load() {
            String unitID= mPlacementID;
            if(m_biliTestMode)
                unitID =TEST_INTERSTITIAL_ID;
            // Each Load replaces the previous ATInterstitial, so Show always acts on the most
            // recent load. Show before any Load finds this field null.
            mATInterstitial = new ATInterstitial(cordova.getContext(), unitID);
            mATInterstitial.setAdListener(new ATInterstitialListener() {
                 @Override
                 public void onInterstitialAdLoaded() {
                     mCallback.onLoadSuccess();
                 }
                 //load失败的回调
                 @Override
                 public void onInterstitialAdLoadFail(AdError adError) {
                      mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
                 }
                 //插屏被点击时的回调
                 @Override
                 public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                     mCallback.onClick();
                 }
                 //插屏展示时的回调，展示成功后会有这个回调
                 @Override
                 public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                     mCallback.onShow();
                     reportRevenue(atAdInfo);
                 }
                 //插屏关闭时的回调
                 @Override
                 public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                     mCallback.onClose();
                 }
                 //插屏视频播放开始的回调，注意，如果您的代码位出的是非视频代码位（即图片），可以忽略该回调
                 @Override
                 public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                 }
                 //插屏视频播放结束时的回调，注意，如果您的代码位出的是非视频代码位（即图片），可以忽略该回调
                 @Override
                 public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                 }
                 //插屏视频播放失败的回调，注意，如果您的代码位出的是非视频代码位（即图片），可以忽略该回调
                 @Override
                 public void onInterstitialAdVideoError(AdError adError) {
                     // A video playback failure is reported as a show failure rather than a load
                     // failure, because it happens after the ad has been displayed.
                     mCallback.onShowFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
                 }
             }
            );
            mATInterstitial.load();
        }

        @Override
        protected void Show() {
            mATInterstitial.show(cordova.getActivity());
        }

        @Override
        protected void Dispose() {

        }
    }
    private class ToponSplash extends SplashADBase {
        ATSplashAd  mSplashAd;

        @Override
        protected void Show(final ViewGroup container) {
            String unitID= mPlacementID;
            if(m_biliTestMode)
                unitID =TEST_SPLASH_ID;
            // The listener shows the ad into the caller's container as soon as loading finishes,
            // so a single Show call covers both loading and display.
            mSplashAd = new ATSplashAd(cordova.getContext(),unitID, new ATSplashAdListener() {
                @Override
                public void onAdLoaded(boolean b) {
                    mSplashAd.show(cordova.getActivity(), container);
                }

                @Override
                public void onAdLoadTimeout() {

                }

                @Override
                public void onNoAdError(AdError adError) {
                    mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
                }

                @Override
                public void onAdShow(ATAdInfo atAdInfo) {
                    mCallback.onShow();
                     reportRevenue(atAdInfo);
                }

                @Override
                public void onAdClick(ATAdInfo atAdInfo) {
                    mCallback.onClick();
                }

                @Override
                public void onAdDismiss(ATAdInfo atAdInfo, IATSplashEyeAd iatSplashEyeAd) {
                    // The container is cleared before onClose, so the splash views are gone by the
                    // time the base class reacts to the close.
                    container.removeAllViews();
                    mCallback.onClose();
                }


            });
            // If the SDK already holds a ready ad for this unit, it is shown at once without a new
            // load. Otherwise loadAd runs and onAdLoaded shows the ad later.
            if (mSplashAd.isAdReady()) {
                mSplashAd.show(cordova.getActivity(),container);
            } else {
                mSplashAd.loadAd();
             }
        }

        @Override
        protected void Dispose() {

        }
    }

     class ToponVideo extends RewardedVideoADBase {
        ATRewardVideoAd  mRewardVideoAd;
        ATAdInfo adInfo;

         @Override
         public int getSortScore() {
             // A higher eCPM level gives a lower score; for example, level 3 yields -3. Before the
             // first successful load adInfo is null, and the score is 0.
             return adInfo ==null?0:-adInfo.getEcpmLevel();
         }

         @Override
         protected void Load() {
             String unitID= mPlacementID;
             if(m_biliTestMode)
                 unitID =TEST_REWARDED_VIDEO_ID;
             Activity activity = cordova.getActivity();
             mRewardVideoAd =  new ATRewardVideoAd(activity,unitID);
            mRewardVideoAd.setAdListener(new ATRewardVideoListener(){
                // Each Load creates a new listener, so this flag starts false for every loaded ad.
                // It is set by onReward and passed to onClose(boolean), telling the base class
                // whether a reward was earned before the video closed.
                boolean mRewarded=false;
                //广告加载成功时的回调
                @Override
                public void onRewardedVideoAdLoaded() {
                    ATAdStatusInfo statusInfo = mRewardVideoAd.checkAdStatus();
                    // Stores the top ad's info, which getSortScore uses to rank this video by eCPM
                    // level.
                    adInfo =statusInfo.getATTopAdInfo();
                    mCallback.onLoadSuccess();
                }
                //广告加载失败时的回调
                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
                }
                //视频播放开始时的回调，展示成功后会有这个回调
                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                    mCallback.onShow();
                    reportRevenue(atAdInfo);
                }
                //视频播放结束时的回调
                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                }
                //视频播放失败的回调
                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    mCallback.onShowFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
                }
                 //激励视频被关闭时的回调
                 @Override
                 public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                    mCallback.onClose(mRewarded);
                 }
                 //激励视频播放中的点击回调
                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                    mCallback.onClick();
                }
                //用户得到奖励的回调
                @Override
                public void onReward(ATAdInfo atAdInfo) {
                    mRewarded =true;
                }
            });
             //开启广告加载
            mRewardVideoAd.load();
        }

        @Override
        protected void Show() {
            mRewardVideoAd.show(cordova.getActivity());
        }

        @Override
        protected void Dispose() {

        }
    }

    private class ToponBanner extends BannerADBase {
        ATBannerView mBannerView;

        @Override
        protected void Load() {
            String unitID= mPlacementID;
            if(m_biliTestMode)
                unitID =TEST_BANNER_ID;
            // The banner is built and loaded here, and there is no separate display step: the base
            // class attaches the view from getBannerView.
            mBannerView = new ATBannerView(cordova.getContext());
            mBannerView.setPlacementId(unitID);
            mBannerView.setBannerAdListener(new ATBannerListener() {
                //广告加载成功时的回调
                @Override
                public void onBannerLoaded() {
                    mCallback.onLoadSuccess();
                }
                //Banner加载失败时的回调
                @Override
                public void onBannerFailed(AdError adError) {
                    mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
                }
                //Banner被点击时的回调
                @Override
                public void onBannerClicked(ATAdInfo atAdInfo) {
                    mCallback.onClick();
                }
                //Banner展示时的回调
                @Override
                public void onBannerShow(ATAdInfo atAdInfo) {
                    mCallback.onShow();
                    reportRevenue(atAdInfo);
                }
                //Banner关闭时的回调
                @Override
                public void onBannerClose(ATAdInfo atAdInfo) {
                    mCallback.onClose();
                }
                //Banner广告自动刷新的回调
                @Override
                public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                    // Each auto refresh serves a new ad impression, so revenue is reported again
                    // without another onShow.
                    reportRevenue(atAdInfo);
                }
                //Banner广告自动刷新失败的回调
                @Override
                public void onBannerAutoRefreshFail(AdError adError) {
                    // A failed refresh is only logged and never reaches mCallback, so the base
                    // class keeps treating the banner as shown.
                    Log.i(TAG,adError.getFullErrorInfo());
                }
            });
            mBannerView.loadAd();

        }

        @Override
        protected void Show() {

        }

        @Override
        protected View getBannerView() {
            // getRootView returns the top of the hierarchy the banner sits in, or the banner
            // itself while it is not attached to any parent.
            return mBannerView.getRootView();
        }

        @Override
        protected void Dispose() {
            // Releases the SDK banner; a later Load creates a new ATBannerView.
            mBannerView.destroy();
        }

        @Override
        protected boolean hasOnShowEvent() {
            // Returning true tells the base class that show events arrive through onBannerShow,
            // not at attach time.
            return true;
        }
    }

    private class ToponNative extends NativeADBase implements ATNativeNetworkListener{
        ATNative mATNative;
        @Override
        protected void Load() {
            // The wrapper passes itself as the network listener, so its onNativeAdLoaded and
            // onNativeAdLoadFail methods receive the outcome of makeAdRequest. Unlike the other
            // formats, mPlacementID is used as given, with no test-mode unit id.
            mATNative = new ATNative(cordova.getContext(), mPlacementID, this);
            mATNative.makeAdRequest();
        }

        @Override
        protected void notifyADClick() {

        }

        @Override
        protected void notifyADShow() {

        }

        @Override
        protected void notifyADClose() {

        }

        @Override
        public void onNativeAdLoaded() {
            // The native ad stays with mATNative; the load success goes to mCallback.
            mATNative.getNativeAd();
            mCallback.onLoadSuccess();
        }

        @Override
        public void onNativeAdLoadFail(AdError adError) {
            mCallback.onLoadFailed(AD_ERROR_CODE_ERROR, adError.getFullErrorInfo());
        }
    }

}
