package com.prirotia.recruiter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.im.utils.IMHelper;
import com.prirotia.recruiter.im.utils.IMParams;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

/** The tests' base: the backend stand-in, waiting on the main looper, IM login, logs and views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final BackendServer server = startServer();
    private static final AtomicInteger users = new AtomicInteger();

    private static BackendServer startServer() {
        try {
            BackendServer server = new BackendServer();
            System.setProperty(GKHttpApi.SERVER_PROPERTY, server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The web app's view, which the host put into the main screen's content. */
    protected static WebView webView(GKMainPager pager) {
        ViewGroup content = (ViewGroup) pager.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
