/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. Starts a web app in a new web view of the host.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IWebview;

public class SDK {
    public enum IntegratedMode { WEBAPP }

    public static IWebview startWebApp(Activity activity, String appUrl) {
        return EntryProxy.startWebApp(activity, appUrl);
    }
}
