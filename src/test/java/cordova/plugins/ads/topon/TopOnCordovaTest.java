/*
 * Tests drive the TopOnCordova plugin through App.exec under Robolectric. The ad SDK classes
 * answer each load on the main looper one second after the request. Each test starts a fresh App
 * and moves the looper clock with App.advance so that these deferred answers arrive. It then reads
 * the plugin's answers from the returned callback with next(). Results are compared by status
 * ordinal and message, and the ad views the plugin adds are found as children of the overlay that
 * adContainer returns.
 */
package cordova.plugins.ads.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATSDK;
import com.evrivio.lobby.App;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopOnCordovaTest {
    /**
     * PluginResult.getStatus returns the status as an int, so the expected values are enum
     * ordinals rather than the enum constants.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    // The SDK's answer to a load comes a round trip later on the main looper
    private static final long ROUND_TRIP = 1000;

    private App app;

    private App.Callback exec(String action, String args) throws Exception {
        return app.exec("TopOnCordova", action, args);
    }

    // The full-screen layer the plugin adds over the WebView for splash and banner ads
    private ViewGroup adContainer() {
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is what the activity set as its content, and the overlay is
        // taken to be the next child; until the plugin adds it, getChildAt returns null.
        return (ViewGroup) content.getChildAt(1);
    }

    // The SDK stand-in fails every load while it has no app id and key
    private void withoutAppKey() {
        // With a null id and key ATSDK.isInitialized is false, so StandIn prepares an error for
        // each later load and delivers it after the usual delay in place of the success.
        ATSDK.init(app.activity.getApplicationContext(), null, null);
    }

    /**
     * getMessage renders a numeric result as its digits, so codes such as -3 are compared as the
     * string "-3".
     */
    private static void assertResult(int status, String message, PluginResult result) {
        assertEquals(status, result.getStatus());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void preloadVideoLoadsWithTheConfiguredAppThenPreloadsTheNextFiveSecondsLater() throws Exception {
        app = App.start();
        App.Callback cb = exec("preloadVideo", "[\"video1\"]");
        // After the first round trip the preload's load has answered and its callback holds OK.
        App.advance(ROUND_TRIP);
        assertEquals(OK, cb.next().getStatus());
        // This covers the 5000 ms until the follow-up preload starts plus one round trip for its
        // load, so 7000 ms have passed on the looper clock when the plays run.
        App.advance(5000 + ROUND_TRIP);
        // both plays find a loaded video and need no further round trip
        assertEquals(OK, exec("playAD", "[\"video1\"]").next().getStatus());
        assertEquals(OK, exec("playAD", "[\"video1\"]").next().getStatus());
    }

    @Test
    public void preloadVideoFailsWithTheCodesError() throws Exception {
        app = App.start();
        withoutAppKey();
        App.Callback cb = exec("preloadVideo", "[\"video1\"]");
        App.advance(ROUND_TRIP);
        // The SDK reports its own error object, yet the plugin answers with the numeric code -3,
        // not with the SDK's error text.
        assertResult(ERROR, "-3", cb.next());
    }

    @Test
    public void playAdAnswersRewardAndRejectsASecondPlay() throws Exception {
        app = App.start();
        App.Callback play = exec("playAD", "[\"video1\", {\"timeout\": 10}]");
        // This second play is sent while the first is still waiting for its video, and it is
        // refused at once with -3.
        assertResult(ERROR, "-3", exec("playAD", "[\"video1\"]").next());
        // One round trip lets the video load, so the pending play goes ahead and its callback gets
        // OK.
        App.advance(ROUND_TRIP);
        assertEquals(OK, play.next().getStatus());
    }

    @Test
    public void playAdTimesOutWhenNoVideoComes() throws Exception {
        app = App.start();
        // No preload was made and the clock is never advanced, so the timeout of 1 is what ends
        // this play with -1.
        assertResult(ERROR, "-1", exec("playAD", "[\"video1\", {\"timeout\": 1}]").next());
    }

    @Test
    public void bannerIsShownFromCacheUntilItsTtlPasses() throws Exception {
        app = App.start();
        exec("showBanner", "[{\"adUnitId\": \"banner1\", \"cacheTTL\": 1}]");
        App.advance(ROUND_TRIP);
        // The banner is taken as the overlay's last child, which is the view most recently added
        // there.
        View banner = adContainer().getChildAt(adContainer().getChildCount() - 1);
        assertTrue(banner.isAttachedToWindow());
        exec("hideBanner", "[]");
        // hideBanner only removes the view from its parent, which leaves it available for the next
        // show to reuse.
        assertNull(banner.getParent());
        // Within the TTL no clock advance is needed, because the cached view comes back at once as
        // the same object.
        exec("showBanner", "[{\"adUnitId\": \"banner1\"}]");
        assertSame(banner, adContainer().getChildAt(adContainer().getChildCount() - 1));
        exec("hideBanner", "[]");
        // A real sleep, not App.advance, lets the TTL pass: 1100 ms is just over a cacheTTL of 1
        // read as seconds.
        Thread.sleep(1100);
        exec("showBanner", "[{\"adUnitId\": \"banner1\"}]");
        // The new load takes one round trip before a different view is attached.
        App.advance(ROUND_TRIP);
        View reloaded = adContainer().getChildAt(adContainer().getChildCount() - 1);
        assertNotSame(banner, reloaded);
        assertTrue(reloaded.isAttachedToWindow());
    }

    @Test
    public void interstitialShowsAndAnswersOnClose() throws Exception {
        app = App.start();
        App.Callback preload = exec("preloadInterstitialAd", "[{\"adUnitId\": \"inter1\"}]");
        App.advance(ROUND_TRIP);
        assertEquals(OK, preload.next().getStatus());
        // inter1 is already loaded, so the repeated preload is answered OK without advancing the
        // clock.
        assertEquals(OK, exec("preloadInterstitialAd", "[{\"adUnitId\": \"inter1\"}]").next().getStatus());
        // shown once loaded and closed without a click: the code answers user-canceled
        App.Callback show = exec("interstitialAd", "[{\"adUnitId\": \"inter2\"}]");
        // inter2 was never preloaded, so one round trip loads it; the SDK then posts show and
        // close together, with no click between them.
        App.advance(ROUND_TRIP);
        assertResult(ERROR, "-4", show.next());
    }

    @Test
    public void splashShowsAtStartWhenAUnitIsStored() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ads_splash_unit_id_topon", "splash1").commit();
        app = App.start();
        // The first round trip loads the splash, and one full-size placeholder is added to the
        // overlay.
        App.advance(ROUND_TRIP);
        assertEquals(1, adContainer().getChildCount());
        // The splash is dismissed one load delay after it is shown, which leaves the overlay empty
        // again.
        App.advance(ROUND_TRIP);
        assertEquals(0, adContainer().getChildCount());
    }

    @Test
    public void splashShowsAfterALongerPauseButNotWithin10sOfTheLast() throws Exception {
        app = App.start();
        exec("updateSplashUnitID", "[\"splash1\", 0]");
        app.controller.pause();
        // The pause is made in real time, and 1.1 s away is enough here for the resume to load and
        // show a splash.
        Thread.sleep(1100);
        app.controller.resume();
        App.advance(ROUND_TRIP);
        assertEquals(1, adContainer().getChildCount());
        App.advance(ROUND_TRIP);
        assertEquals(0, adContainer().getChildCount());
        app.controller.pause();
        Thread.sleep(1100);
        app.controller.resume();
        // Two round trips would cover both a load and a dismiss, yet nothing is shown, since this
        // resume comes only about a second of real time after the last splash.
        App.advance(2 * ROUND_TRIP);
        assertEquals(0, adContainer().getChildCount());
    }

    @Test
    public void loadNativeAdAnswersTheLoad() throws Exception {
        app = App.start();
        App.Callback loaded = exec("loadNativeAD", "[\"native1\"]");
        App.advance(ROUND_TRIP);
        // native1 answers OK one round trip after the request.
        assertEquals(OK, loaded.next().getStatus());
        withoutAppKey();
        App.Callback failed = exec("loadNativeAD", "[\"native2\"]");
        App.advance(ROUND_TRIP);
        PluginResult failure = failed.next();
        assertEquals(ERROR, failure.getStatus());
        // The failure carries the SDK's error text as a string message, and getStrMessage reads
        // that string without the quoting that getMessage adds.
        assertTrue(failure.getStrMessage().contains("SDK not initialised"));
    }
}
