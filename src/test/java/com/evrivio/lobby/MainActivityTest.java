package com.evrivio.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivio.resproxy.ResProxy;
import com.evrivio.sdanalytics.ACRAApplication;
import com.evrivio.sdanalytics.CordovaAnalytics;

import cordova.plugins.ads.topon.TopOnCordova;
import lantanix.trackingio.TrackingIOCordova;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithConfigAndPlugins() {
        App app = App.start();
        assertTrue(app.activity.getApplication() instanceof ACRAApplication);
        // Checks the launchUrl that MainActivity.onCreate loads after init().
        assertEquals("https://localhost/index.html", app.webView.getUrl());
        // app.plugin looks each service up in the plugin manager, so a plugin that was never
        // created gives null and fails instanceof.
        assertTrue(app.plugin("ResProxy") instanceof ResProxy);
        assertTrue(app.plugin("CordovaAnalytics") instanceof CordovaAnalytics);
        assertTrue(app.plugin("TopOnCordova") instanceof TopOnCordova);
        assertTrue(app.plugin("TrackingIOCordova") instanceof TrackingIOCordova);
    }
}
