package com.evrivio.lobby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and calls its plugins as the page's bridge does. */
public final class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Throws if no SystemWebView carries id 100 in the activity.
        this.webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    public static App start() {
        // setup() runs create through resume, so onCreate has already loaded the start URL.
        return new App(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Calls an action with the JSON arguments a page would pass. */
    public Callback exec(String service, String action, String rawArgs) throws JSONException {
        Callback cb = new Callback(webView);
        // False when the plugin does not know the action; no result ever arrives then.
        cb.handled = plugin(service).execute(action, rawArgs, cb);
        return cb;
    }

    public static void idle() {
        // Runs only what is already due on the main looper; its clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due (an ad SDK's round trip). */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static final class Callback extends CallbackContext {
        /**
         * Plugins may answer from worker threads; progress results with keepCallback queue up here
         * in order.
         */
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        public boolean handled;

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next result, idling the main looper while plugin threads work; null after 20 s. */
        public PluginResult next() throws InterruptedException {
            // Idling between 20 ms polls runs main-looper work posted by plugin threads, which
            // some results wait on.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                idle();
                PluginResult result = results.poll(20, TimeUnit.MILLISECONDS);
                if (result != null)
                    return result;
            }
            return null;
        }
    }
}
