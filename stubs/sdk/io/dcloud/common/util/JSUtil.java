/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. Hands a feature's result to the JS callback that
 * the page registered under callbackId.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.loadUrl("javascript:__dcloudCallback(" + JSONObject.quote(callbackId) + "," + status + ","
                + (message == null ? "null" : JSONObject.quote(message)) + "," + keepCallback + ")");
    }
}
