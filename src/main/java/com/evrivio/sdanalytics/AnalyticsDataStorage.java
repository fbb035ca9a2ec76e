/*
 * Stamps each record, at the moment QueueRecord runs, with the identity fields set through init
 * and the two setters. A record therefore carries whatever sub-app and account were set before it,
 * never ones set later.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Queues analytics records in the app's files directory, one JSON object a line.
// Records come from the UI thread and from background threads, so every method is synchronized.
public class AnalyticsDataStorage {
    static final String QUEUE_FILE_NAME = "analytics-queue.jsonl";
    private static final String TAG = "AnalyticsDataStorage";

    private String m_deviceUuid = "";
    private String m_accountId = "";
    private String m_subAppId = "";
    private String m_channel = "";
    private String m_site = "";

    /**
     * context is unused. Until this runs, the fields keep their "" defaults, so records queued
     * earlier carry empty identity values; m_subAppId is left untouched.
     */
    public synchronized void init(Context context, String deviceUuid, String accountId, String channel, String site) {
        m_deviceUuid = deviceUuid;
        m_accountId = accountId;
        m_channel = channel;
        m_site = site;
    }

    public synchronized void setSubAppID(String subAppId) {
        m_subAppId = subAppId;
    }

    public synchronized void setAccountID(String accountId) {
        m_accountId = accountId;
    }

    /**
     * Queues a record whose data is an empty object, {}.
     */
    public void QueueRecord(Context context, String type) {
        QueueRecord(context, type, new HashMap<>());
    }

    public synchronized void QueueRecord(Context context, String type, Map<String, String> data) {
        File queueFile = new File(context.getFilesDir(), QUEUE_FILE_NAME);
        // The file is opened in append mode and closed for each record, so records accumulate one
        // per line ending in \n. A failure to open, build or write drops only this record and logs
        // a warning.
        try (FileWriter w = new FileWriter(queueFile, true)) {
            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("time", System.currentTimeMillis());
            record.put("uuid", m_deviceUuid);
            record.put("accountId", m_accountId);
            record.put("subAppId", m_subAppId);
            record.put("channel", m_channel);
            record.put("site", m_site);
            record.put("data", new JSONObject(data));
            w.write(record.toString() + "\n");
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot queue record " + type + ": " + e.getMessage());
        }
    }
}
