package com.prirotia.recruiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.easemob.easeui.GKIMUserInfoBridge;
import com.easemob.uikit.HXKitHelper;
import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKApplication;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class AppStartTest extends AppTestCase {

    @Test
    public void applicationSetsUpImBridgeAndHttp() throws Exception {
        GKIMUserInfoBridge bridge = GKIMUserInfoBridge.getInstance();
        assertEquals(1, bridge.getUserIdentity());
        assertTrue(bridge.getCanPush());
        assertNotNull(HXKitHelper.getInstance().getEaseUI().getNotifier());
        final Object[] answer = new Object[1];
        GKHttpApi.getInstance().get("https://api-two.example/api/v1/yuntongxun/freecall/check/?application=app1", "t",
                new OnJsonHttpCallback() {
                    public void onSuccess(org.json.JSONObject json) { answer[0] = json; }
                    public void onFailure(com.android.volley.VolleyError error) { answer[0] = error; }
                });
        waitFor(() -> answer[0] != null);
        assertEquals("{\"code\":2000}", answer[0].toString());
    }

    @Test
    public void mainScreenShowsWebAppChecksUpdateAndSetsAlias() throws Exception {
        GKPreferences.putString(Constants.TOKEN, "tok-1");
        ActivityController<GKMainPager> controller = Robolectric.buildActivity(GKMainPager.class).setup();
        WebView web = webView(controller.get());
        assertEquals("file:///android_asset/apps/recruiter/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(logged("SUS", "version 1,"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("JPush", "status:0 ,obj:tok-1"));
        assertTrue(logged("SUS", "no newer version"));
    }
}
