package com.prirotia.recruiter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.im.utils.IMHelper;
import com.prirotia.recruiter.im.utils.IMParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;
import io.dcloud.EntryProxy;

/** The tests' base: the backend stand-in, waiting on the main looper, IM login, logs and views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final BackendServer server = startServer();
    private static final AtomicInteger users = new AtomicInteger();
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private static BackendServer startServer() {
        try {
            BackendServer server = new BackendServer();
            System.setProperty(GKHttpApi.SERVER_PROPERTY, server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /** Closes the screens that the test built, newest first, so that none outlives its test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        screens.clear();
    }

    /** Builds a screen from the intent that starts it (null: the plain one); closed after the test. */
    protected static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(0, screen);
        return screen;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Stores a fresh IM account as the session's and logs in with it; gives the user name. */
    protected static String login(Activity activity) throws Exception {
        final String user = "recruiter" + users.incrementAndGet();
        GKPreferences.putString(Constants.IM.USERNAME, user);
        GKPreferences.putString(Constants.IM.PASSWORD, "secret");
        IMParams params = new IMParams();
        params.setUsername(user);
        params.setPassword("secret");
        IMHelper.getInstance().loginIMServer(activity, params, null);
        waitFor(() -> user.equals(GKPreferences.getString(Constants.IM.LOGGED_USERNAME, null)));
        return user;
    }

    /** How many posts to the API path the backend got with all the given key, value pairs. */
    protected static int posted(String path, Object... pairs) {
        int count = 0;
        for (JSONObject body : server.posted(path)) {
            boolean all = true;
            for (int i = 0; i < pairs.length; i += 2) {
                all &= String.valueOf(pairs[i + 1]).equals(String.valueOf(body.opt((String) pairs[i])));
            }
            count += all ? 1 : 0;
        }
        return count;
    }

    /** A candidate's message arrives for the logged-in user through the chat server stand-in. */
    protected static void receive(String from, EMMessage.Type type, String text, String name, String tag) {
        EMMessage message = EMMessage.createReceiveMessage(type);
        message.setFrom(from);
        message.addBody(new TextMessageBody(text));
        message.setAttribute("extend_attr_from_displayname", name);
        message.setAttribute("extend_attr_from_avatar", "http://img/" + from);
        message.setAttribute("extend_attr_to_displayname", "李经理");
        message.setAttribute("extend_attr_message_tag", tag);
        EMChatManager.getInstance().receiveMessage(message);
    }

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected static GKMainPager mainPager() {
        return build(GKMainPager.class, null).setup().get();
    }

    /** Calls the app's plugin as the web app does, through the host's JS bridge. */
    protected static String plugin(GKMainPager pager, String action, String args) {
        Object bridge = shadowOf(webView(pager)).getJavascriptInterface("__dcloudBridge");
        return ((EntryProxy.AppWebview) bridge).exec("GKPlugin", action, args);
    }

    /** Waits for the next activity that the app starts, with its request code (-1 for none). */
    protected static ShadowActivity.IntentForResult nextStartedForResult(Activity activity) throws Exception {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    protected static Intent nextStarted(Activity activity) throws Exception {
        return nextStartedForResult(activity).intent;
    }

    /** The web app's view, which the host put into the main screen's content. */
    protected static WebView webView(GKMainPager pager) {
        ViewGroup content = (ViewGroup) pager.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
