/*
 * Tests the CordovaAnalytics plugin by starting the app, calling actions as a page would and
 * checking the answers. The checks cover the device id's three stored copies, the records queued
 * in the file AnalyticsDataStorage appends to, and the activities the plugin starts. The records
 * helper parses that file line by line and keeps the records of one type.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evrivio.lobby.App;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {
    /**
     * Base64 of one DER certificate; ResProxyTest also wraps it in a PEM entry.
     */
    public static final String CERT = "MIIBgTCCASegAwIBAgIUSjIhC6xV20hTxt5CAlMN06wGIxowCgYIKoZIzj0EAwIwFTETMBEGA1UEAwwKbG9iYnkgdGVzdDAg"
            + "Fw0yNjEyMTIwNjMxNTRaGA8yMTI2MTExODA2MzE1NFowFTETMBEGA1UEAwwKbG9iYnkgdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEH"
            + "A0IABEU7YEFeuVnPjBWoFv9+LeTs61IKnLiVoE2pfc7zILgDdtL+EBKtrsdCUjyLgVwKdhkbbXGP8pk0naeA3Zp3VIajUzBRMB0GA1Ud"
            + "DgQWBBT9TkeEdaNIwrE7yM8otLk2DTp8kjAfBgNVHSMEGDAWgBT9TkeEdaNIwrE7yM8otLk2DTp8kjAPBgNVHRMBAf8EBTADAQH/MAoG"
            + "CCqGSM49BAMCA0gAMEUCIQDtE5Uu0c4+P9V+vzWRiCTuZdslLh9p0xUr1K7Rf1V/GQIgS0pb/fVh0/Z8b7m/LN6SxuDUafEVweDC2POz"
            + "XC5opaM=";
    /**
     * Two distinct 16-byte ids, placed in different stores to see which one the plugin takes.
     */
    private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final byte[] OTHER_ID = {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

    private App app;

    @Before
    public void mountExternalStorage() {
        // Lets the plugin read and write the external id file during each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private PluginResult exec(String action, String args) throws Exception {
        return app.exec("CordovaAnalytics", action, args).next();
    }

    private List<JSONObject> records(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        File queue = new File(app.activity.getFilesDir(), AnalyticsDataStorage.QUEUE_FILE_NAME);
        for (String line : Files.readAllLines(queue.toPath())) {
            JSONObject record = new JSONObject(line);
            if (type.equals(record.getString("type")))
                found.add(record);
        }
        return found;
    }

    private static File externalIdFile() {
        return new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Lowercase hex, two digits per byte, so a 16-byte id gives the 32-character udid.
     */
    private static String hex(byte[] id) {
        StringBuilder s = new StringBuilder();
        for (byte b : id)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    @Test
    public void startQueuesDeviceInfoAndActiveWithANewDeviceId() throws Exception {
        app = App.start();
        JSONObject info = new JSONObject(exec("getInfo", "[[]]").getMessage());
        String udid = info.getString("udid");
        assertEquals(32, udid.length());
        // getInfo also answers device fields such as model, display width, OS release and country
        // code.
        assertTrue(info.has("model") && info.has("displayWidth") && info.has("os_release") && info.has("countryCode"));
        // the id is kept in the internal file, the preferences and the external file
        byte[] internal = Files.readAllBytes(new File(app.activity.getFilesDir(), "lobbyuuid").toPath());
        assertEquals(udid, hex(internal));
        // The preferences keep the same bytes Base64-encoded under xd.lobby.uuid.
        assertArrayEquals(internal, Base64.decode(prefs().getString("xd.lobby.uuid", ""), Base64.DEFAULT));
        assertArrayEquals(internal, Files.readAllBytes(externalIdFile().toPath()));
        // DeviceInfo may be queued after getInfo answers, so the queue file is polled for up to 10
        // s.
        for (long end = System.currentTimeMillis() + 10000; records("DeviceInfo").isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertEquals(udid, records("DeviceInfo").get(0).getJSONObject("data").getString("uuid"));
        // Start queues exactly one Active record.
        assertEquals(1, records("Active").size());
    }

    @Test
    public void deviceIdPrefersPreferencesOverExternalFileAndWritesBack() throws Exception {
        // With both stores filled, the preference id wins and is copied to the internal file,
        // while the external file keeps OTHER_ID.
        prefs().edit().putString("xd.lobby.uuid", Base64.encodeToString(ID, Base64.DEFAULT)).commit();
        externalIdFile().getParentFile().mkdirs();
        Files.write(externalIdFile().toPath(), OTHER_ID);
        app = App.start();
        assertEquals(hex(ID), new JSONObject(exec("getInfo", "[[]]").getMessage()).getString("udid"));
        assertArrayEquals(ID, Files.readAllBytes(new File(app.activity.getFilesDir(), "lobbyuuid").toPath()));
        assertArrayEquals(OTHER_ID, Files.readAllBytes(externalIdFile().toPath()));
    }

    @Test
    public void deviceIdFoundOnlyInExternalFileIsKept() throws Exception {
        externalIdFile().getParentFile().mkdirs();
        Files.write(externalIdFile().toPath(), ID);
        app = App.start();
        assertEquals(hex(ID), new JSONObject(exec("getInfo", "[[]]").getMessage()).getString("udid"));
        // An id found only in the external file is copied into the preferences.
        assertArrayEquals(ID, Base64.decode(prefs().getString("xd.lobby.uuid", ""), Base64.DEFAULT));
    }

    @Test
    public void getInfoAddsChannelMetadataAndPreferences() throws Exception {
        app = App.start();
        // The argument lists meta-data keys to copy to the top level; a key the app lacks is left
        // out, while the present one also appears in the metadata object.
        JSONObject info = new JSONObject(exec("getInfo", "[[\"com.google.android.gms.version\", \"absent\"]]").getMessage());
        assertEquals("android", info.getString("os"));
        assertEquals("", info.getString("channelName"));
        assertTrue(info.has("com.google.android.gms.version") && !info.has("absent"));
        assertTrue(info.getJSONObject("metadata").has("com.google.android.gms.version"));
        assertEquals("YOUR_TRACKINGIO_APP_KEY", info.getJSONObject("preference").getString("trackingio_app_key"));
    }

    @Test
    public void isPackageInstalled() throws Exception {
        app = App.start();
        // Answers the strings "1" or "0", not booleans.
        assertEquals("1", exec("isPackageInstalled", "[\"com.evrivio.lobby\"]").getMessage());
        assertEquals("0", exec("isPackageInstalled", "[\"com.example.absent\"]").getMessage());
    }

    @Test
    public void recordsCarryTheSubAppAndAccountSetEarlier() throws Exception {
        app = App.start();
        // The sub-app and account are set first, so later records such as Pay carry game7 and
        // acc9.
        exec("onSubAppStart", "[\"game7\"]");
        exec("onLogin", "[{\"accountId\": \"acc9\"}]");
        exec("onPay", "[\"order1\", 6.5, \"card\", \"gems\"]");
        exec("onConsume", "[2, \"sword\"]");
        exec("onEvent", "[{\"level\": \"3\"}]");
        // The first argument becomes the record type.
        exec("onPublicEvent", "[\"Tutorial\", {\"step\": \"2\"}]");
        assertEquals("game7", records("AppStart").get(0).getString("subAppId"));
        assertEquals("acc9", records("Logon").get(0).getString("accountId"));
        JSONObject pay = records("Pay").get(0);
        assertEquals("acc9", pay.getString("accountId"));
        assertEquals("game7", pay.getString("subAppId"));
        // onPay's second argument, 6.5, is stored under the data key Currency as the string "6.5".
        assertEquals("6.5", pay.getJSONObject("data").getString("Currency"));
        assertEquals("sword", records("Consume").get(0).getJSONObject("data").getString("ItemName"));
        assertEquals("3", records("Event").get(0).getJSONObject("data").getString("level"));
        assertEquals("2", records("Tutorial").get(0).getJSONObject("data").getString("step"));
    }

    @Test
    public void activeIsQueuedOnceADay() throws Exception {
        app = App.start();
        exec("onLogin", "[{\"accountId\": \"acc9\"}]");
        // A pause and resume on the same day add no second Active.
        app.controller.pause().resume();
        assertEquals(1, records("Active").size());
        // Setting xd.lobby.lastreport to -1 makes the stored day differ from today, so the next
        // pause queues Active again.
        prefs().edit().putInt("xd.lobby.lastreport", -1).commit();
        app.controller.pause();
        assertEquals(2, records("Active").size());
    }

    @Test
    public void uninstallAsksToDeleteTheApp() throws Exception {
        app = App.start();
        // Not awaited with next(); the action is checked through the ACTION_DELETE intent it
        // starts for this package.
        app.exec("CordovaAnalytics", "uninstall", "[]");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.evrivio.lobby", intent.getDataString());
    }

    @Test
    public void certAnswersTheDerCertificatesOfItsContent() throws Exception {
        app = App.start();
        // cert takes Base64 content and answers a JSON array of Base64 DER certificates parsed
        // from it.
        JSONArray certs = new JSONArray(exec("cert", "[\"" + CERT + "\"]").getMessage());
        assertEquals(1, certs.length());
        assertArrayEquals(Base64.decode(CERT, Base64.DEFAULT), Base64.decode(certs.getString(0), Base64.DEFAULT));
        // Other content gives an empty array rather than an error.
        assertEquals(0, new JSONArray(exec("cert", "[\"bm90IGEgY2VydGlmaWNhdGU=\"]").getMessage()).length());
    }

    @Test
    public void getInfoExListsApplicationInfoFields() throws Exception {
        app = App.start();
        // The answer is a JSON array: the class name of ApplicationInfo first, then an object of
        // its fields, packageName among them.
        JSONArray info = new JSONArray(exec("getInfoEx", "[]").getMessage());
        assertEquals("android.content.pm.ApplicationInfo", info.getString(0));
        assertEquals("com.evrivio.lobby", info.getJSONObject(1).getString("packageName"));
    }
}
