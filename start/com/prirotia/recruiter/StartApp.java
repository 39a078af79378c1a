package com.prirotia.recruiter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.http.GKHttpApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

/**
 * Starts the app under Robolectric, its host here, on the backend stand-in: Robolectric creates
 * GKApplication from the manifest and opens GKMainPager, the launcher screen. Prints the app's log
 * and what the screen holds. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.setProperty(GKHttpApi.SERVER_PROPERTY, new BackendServer().url());
        GKMainPager pager = Robolectric.buildActivity(GKMainPager.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GKMainPager holds:");
        print(pager.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getName();
        if (view instanceof WebView) {
            line += " loaded " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
