/*
 * Tests the setup done by the application and the main page GKMainPager. They cover the user-info
 * bridge and HTTP client the application installs, and the web app loading with version check,
 * push alias and IM load when the main page starts. They also check that key, menu,
 * activity-result, configuration, new-intent and lifecycle events reach the web view before the
 * host acts on them.
 */
package com.prirotia.recruiter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.android.volley.VolleyError;
import com.easemob.easeui.GKIMUserInfoBridge;
import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKApplication;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class MainScreenTest extends AppTestCase {

    @Test
    public void applicationSetsUpBridgeAndHttp() throws Exception {
        GKIMUserInfoBridge bridge = GKIMUserInfoBridge.getInstance();
        // Identity 1 with push allowed comes from the bridge the application installs; with no
        // bridge set, the getters fall back to CANDIDATE and false.
        assertEquals(1, bridge.getUserIdentity());
        assertTrue(bridge.getCanPush());
        // A one-element array lets the anonymous callback store the JSON or the error, and the
        // wait ends once either arrives.
        final Object[] answer = new Object[1];
        GKHttpApi.getInstance().get("https://api-two.example/api/v1/yuntongxun/freecall/check/?application=app1", "t",
                new OnJsonHttpCallback() {
                    public void onSuccess(JSONObject json) { answer[0] = json; }
                    public void onFailure(VolleyError error) { answer[0] = error; }
                });
        waitFor(() -> answer[0] != null);
        assertEquals("{\"code\":2000}", answer[0].toString());
    }

    @Test
    public void mainScreenShowsWebAppChecksUpdateSetsAliasAndLoadsIm() throws Exception {
        // The token is stored before setup, so the push alias set at start uses it, as the
        // "obj:tok-1" log line shows.
        GKPreferences.putString(Constants.TOKEN, "tok-1");
        ActivityController<GKMainPager> controller = build(GKMainPager.class, null);
        // Login happens before setup, so the IM conversations and groups load while the page
        // starts.
        login(controller.get());
        GKMainPager pager = controller.setup().get();
        assertEquals("file:///android_asset/apps/recruiter/www/index.html", shadowOf(webView(pager)).getLastLoadedUrl());
        assertTrue(logged("SUS", "version 1,"));
        assertTrue(logged("SUS", "no newer version"));
        assertTrue(logged("JPush", "status:0 ,obj:tok-1"));
        waitFor(() -> logged("EMChatManager", "conversations loaded") && logged("EMGroupManager", "groups loaded"));
        ShadowLog.clear();
        // Of these two checks in a row, only one writes a SUS log line.
        GKApplication.checkAPKVersion(pager);
        GKApplication.checkAPKVersion(pager);
        assertEquals(1, ShadowLog.getLogsForTag("SUS").size());
    }

    @Test
    public void systemEventsGoToTheHostFirst() throws Exception {
        ActivityController<GKMainPager> controller = build(GKMainPager.class, null).setup();
        GKMainPager pager = controller.get();
        ShadowWebView web = shadowOf(webView(pager));
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // While the web view can go back, the back key's down, up and long press are all consumed,
        // but together they call goBack only once.
        web.setCanGoBack(true);
        assertTrue(pager.onKeyDown(KeyEvent.KEYCODE_BACK, down));
        assertTrue(pager.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertTrue(pager.onKeyLongPress(KeyEvent.KEYCODE_BACK, down));
        assertEquals(1, web.getGoBackInvocations());

        // The options menu returns false, yet still forwards onCreateOptionMenu to the page's
        // JavaScript.
        assertFalse(pager.onCreateOptionsMenu(new RoboMenu(pager)));
        assertTrue(web.getLastEvaluatedJavascript().contains("onCreateOptionMenu"));
        pager.onActivityResult(5, 0, null);
        assertTrue(web.getLastEvaluatedJavascript().contains("onActivityResult"));
        pager.onConfigurationChanged(new Configuration(pager.getResources().getConfiguration()));
        assertTrue(web.getLastEvaluatedJavascript().contains("orientationchange"));
        controller.newIntent(new Intent(pager, GKMainPager.class));
        assertTrue(web.getLastEvaluatedJavascript().contains("newintent"));
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        web.setCanGoBack(false);
        // Once the web view cannot go back, a long press is no longer handled and a plain back
        // press finishes the page without another goBack.
        assertFalse(pager.onKeyLongPress(KeyEvent.KEYCODE_BACK, down));
        pager.dispatchKeyEvent(down);
        pager.dispatchKeyEvent(up);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(pager.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the page also destroys its web view.
        assertTrue(web.wasDestroyCalled());
    }
}
