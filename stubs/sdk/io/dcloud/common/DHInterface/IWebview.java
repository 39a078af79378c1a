/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. A web view of the web app, as features see it.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.webkit.WebView;

public interface IWebview {
    void loadUrl(String url);

    Activity getActivity();

    WebView obtainWebview();
}
