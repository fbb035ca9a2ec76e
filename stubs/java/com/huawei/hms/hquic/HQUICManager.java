/*
 * Stand-in for Huawei's HQUIC kit, which no package registry here serves: only the members that
 * ResProxy calls. HQUIC needs HMS Core (package com.huawei.hwid): without it asyncInit reports
 * onFail, with it onSuccess, posted to the main looper either way.
 */
package com.huawei.hms.hquic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class HQUICManager {
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";

    public interface HQUICInitCallback {
        void onSuccess();

        void onFail(Exception e);
    }

    public static void asyncInit(Context context, final HQUICInitCallback callback) {
        Runnable result;
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            result = callback::onSuccess;
        } catch (PackageManager.NameNotFoundException e) {
            result = () -> callback.onFail(e);
        }
        new Handler(Looper.getMainLooper()).post(result);
    }
}
