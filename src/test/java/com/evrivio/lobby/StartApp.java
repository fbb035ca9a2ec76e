package com.evrivio.lobby;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (README: mvn -B -q test-compile exec:exec) and prints the
 * start URL and the plugins that Cordova created at start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Going through JUnit lets Robolectric's runner set up Android first; exits with 1 on any
     * failure.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        App app = App.start();
        System.out.println("start URL: " + app.webView.getUrl());
        for (PluginEntry entry : app.webView.getPluginManager().getPluginEntries()) {
            // Only onload plugins exist after start; calling plugin() for the others would create
            // them here.
            if (entry.onload)
                System.out.println("plugin " + entry.service + ": " + app.plugin(entry.service).getClass().getName());
        }
    }
}
