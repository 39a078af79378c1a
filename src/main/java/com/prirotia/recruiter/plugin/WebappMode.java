package com.prirotia.recruiter.plugin;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.ICoreStatusListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

/**
 * Starts the web app once the host's core is ready and shows its web view in the given layout.
 */
public class WebappMode implements ICoreStatusListener {
	private static final String APP_URL = "file:///android_asset/apps/recruiter/www/index.html";
	private final Activity mActivity;
	private final FrameLayout mRootView;

	public WebappMode(Activity activity, FrameLayout rootView) {
		mActivity = activity;
		mRootView = rootView;
	}

	@Override
	public void onCoreInitEnd() {
		IWebview webview = SDK.startWebApp(mActivity, APP_URL);
		mRootView.addView(webview.obtainWebview(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
