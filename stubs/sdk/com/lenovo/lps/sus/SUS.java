/*
 * Stand-in for the Lenovo SUS update service (not served by any registry): a plain stand-in. An
 * update run starts, logs the app's key, version code and channel, and ends on the main thread
 * with "no newer version".
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SUS {
    private static final String TAG = "SUS";
    private static volatile boolean updateStarted;

    public static void setDebugModeFlag(boolean debug) {
    }

    public static boolean isVersionUpdateStarted() {
        return updateStarted;
    }

    public static void AsyncStartVersionUpdateByAppKey(Context context, String appKey, int versionCode, String channel) {
        updateStarted = true;
        Log.i(TAG, "update check started: key " + appKey + ", version " + versionCode + ", channel " + channel);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "no newer version");
                updateStarted = false;
            }
        });
    }
}
