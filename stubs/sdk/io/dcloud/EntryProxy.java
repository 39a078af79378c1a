/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. The core is ready as soon as the
 * activity is created; the web app runs in an android.webkit.WebView. The host takes the back key
 * while the web app can go back in its history, fires the other system events to the page as
 * document events, and pauses, resumes and destroys the web view with the activity. The page calls
 * native features through the bridge object "__dcloudBridge": exec(feature, action, JSON args)
 * creates the class that the manifest registers as meta-data "io.dcloud.feature.<feature>" and
 * calls its method action(IWebview, JSONArray).
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.ICoreStatusListener;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EntryProxy {
    private static EntryProxy sInstance;
    private final ICoreStatusListener mListener;
    private AppWebview mWebview;

    private EntryProxy(ICoreStatusListener listener) {
        mListener = listener;
    }

    public static EntryProxy init(Activity activity, ICoreStatusListener listener) {
        sInstance = new EntryProxy(listener);
        return sInstance;
    }

    public static IWebview startWebApp(Activity activity, String appUrl) {
        sInstance.mWebview = new AppWebview(activity, appUrl);
        return sInstance.mWebview;
    }

    public void onCreate(Bundle savedInstanceState, FrameLayout rootView, SDK.IntegratedMode mode,
            ICoreStatusListener splashListener) {
        mListener.onCoreInitEnd();
    }

    public boolean onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
        return mWebview != null && mWebview.onExecute(type, args);
    }

    public void onResume(Activity activity) {
        if (mWebview != null) {
            mWebview.webView.onResume();
        }
    }

    public void onPause(Activity activity) {
        if (mWebview != null) {
            mWebview.webView.onPause();
        }
    }

    public void onStop(Activity activity) {
        if (mWebview != null) {
            mWebview.webView.destroy();
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (mWebview != null) {
            mWebview.fire("newintent");
        }
    }

    public void onConfigurationChanged(Activity activity, int orientation) {
        if (mWebview != null) {
            mWebview.fire("orientationchange");
        }
    }

    public static class AppWebview implements IWebview, ISysEventListener {
        private final Activity activity;
        private final WebView webView;
        private final Map<String, Object> features = new HashMap<String, Object>();

        AppWebview(Activity activity, String url) {
            this.activity = activity;
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, "__dcloudBridge");
            webView.loadUrl(url);
        }

        @Override
        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public WebView obtainWebview() {
            return webView;
        }

        @Override
        public boolean onExecute(SysEventType type, Object args) {
            if (type == SysEventType.onKeyDown || type == SysEventType.onKeyUp || type == SysEventType.onKeyLongPress) {
                if ((Integer) ((Object[]) args)[0] == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (type == SysEventType.onKeyUp) {
                        webView.goBack();
                    }
                    return true;
                }
                return false;
            }
            fire(type.name());
            return false;
        }

        void fire(String event) {
            webView.evaluateJavascript("document.dispatchEvent(new Event('" + event + "'))", null);
        }

        @JavascriptInterface
        public String exec(String feature, String action, String args) {
            try {
                Object instance = features.get(feature);
                if (instance == null) {
                    String className = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("io.dcloud.feature." + feature);
                    instance = Class.forName(className).asSubclass(StandardFeature.class).getDeclaredConstructor().newInstance();
                    features.put(feature, instance);
                }
                Object result = instance.getClass().getMethod(action, IWebview.class, JSONArray.class)
                        .invoke(instance, this, new JSONArray(args));
                return result == null ? null : result.toString();
            } catch (Exception e) {
                Log.e("EntryProxy", "exec " + feature + "." + action + " failed", e);
                return null;
            }
        }
    }
}
