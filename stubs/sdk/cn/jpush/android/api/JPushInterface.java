/*
 * Stand-in for the JPush client (not served by any registry; Maven Central has only JPush's
 * server-side SDK). A push service: a plain stand-in that keeps the alias and answers with status
 * 0. When the user opens a push notification, the client sends the broadcast
 * ACTION_NOTIFICATION_OPENED to the app, with the notification's JSON under EXTRA_EXTRA.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static String alias;

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
        alias = newAlias;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, newAlias, Collections.<String>emptySet());
            }
        });
    }
}
