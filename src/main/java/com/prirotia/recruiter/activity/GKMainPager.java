/*
 * Hosts the embedded web app through an EntryProxy and forwards lifecycle, menu, key,
 * configuration and activity-result events to it. onCreate records in static fields whether the
 * launch came from a push notification or an IM message, creates the proxy once, loads IM data on
 * a background thread and starts the version check and push setup. A launch from an IM message
 * opens the chat screen directly; a later intent from push or IM also calls openPushMsgApp in the
 * web view held by GKPlugin.
 */
package com.prirotia.recruiter.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;

import cn.jpush.android.api.InstrumentedActivity;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.uikit.HXKitHelper;
import com.prirotia.recruiter.app.GKApplication;
import com.prirotia.recruiter.plugin.GKPlugin;
import com.prirotia.recruiter.plugin.WebappMode;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GKMainPager extends InstrumentedActivity {
	/**
	 * Set once in onCreate; the other callbacks use it without a null check, so they rely on
	 * onCreate having run first.
	 */
	private EntryProxy mEntryProxy = null;
	
	/**
	 * These statics are set from the launching intent in onCreate and can be read from other
	 * classes; onNewIntent does not update them.
	 */
	public static String mPushJson;
	public static boolean mIsFromJpush = false;
	public static String mIMTagID;
	public static boolean mIsFromIM = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mIsFromJpush = getIntent().getBooleanExtra("isFromeJpush", false);
		if (mIsFromJpush) {
			mPushJson = getIntent().getStringExtra("push_json");
		}
		mIsFromIM = getIntent().getBooleanExtra("isFromIM", false);
		if (mIsFromIM) {
			mIMTagID = getIntent().getStringExtra("extend_attr_message_tag");
		}
		if (mEntryProxy == null) {
			FrameLayout contentView = new FrameLayout(this);
			WebappMode webappMode = new WebappMode(this, contentView);
			mEntryProxy = EntryProxy.init(this, webappMode);
			mEntryProxy.onCreate(savedInstanceState, contentView,
					SDK.IntegratedMode.WEBAPP, webappMode);
			setContentView(contentView);
		}
		GKApplication.checkAPKVersion(getApplicationContext());
		// The IM load runs on its own thread so onCreate does not wait for it.
		Thread initThread = new Thread(new IMInitRunnable());
		initThread.start();
		GKApplication.initPush();
		doNextFromIM(getIntent(),true);
	}

	/**
	 * Loads local groups and conversations only when the IM session is already logged in;
	 * otherwise it does nothing.
	 */
	class IMInitRunnable implements Runnable {
		@Override
		public void run() {
			if (HXKitHelper.getInstance().isLoggedIn()) {
				// Load all local groups and conversations
				EMGroupManager.getInstance().loadAllGroups();
				EMChatManager.getInstance().loadAllConversations();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onCreateOptionMenu, menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		mEntryProxy.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		mEntryProxy.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEntryProxy.onStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents whose flags are exactly these are not passed to the proxy.
		if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) {
			mEntryProxy.onNewIntent(this, intent);
		}
		if (intent.getBooleanExtra("isFromeJpush", false)) {
			if (GKPlugin.mWebview != null) {
				// The extra reaches the JavaScript call only after toJsonLiteral accepts it; a
				// missing extra is passed as null and a rejected one skips the call.
				String pushJson = toJsonLiteral(intent.getStringExtra("push_json"));
				if (pushJson != null) {
					GKPlugin.mWebview.loadUrl("javascript: openPushMsgApp("+ pushJson + ")");
				}
			}
		}
		doNextFromIM(intent, false);
	}

	/**
	 * Returns the re-serialized text of a JSON object or array, the text "null" for null input,
	 * and null for scalars or unparseable text; for example "abc" parses as a plain string and
	 * yields null.
	 */
	private static String toJsonLiteral(String json) {
		if (json == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The openPushMsgApp call is made only for intents after creation; in both cases an IM intent
	 * then opens GKIMChatPager with its extras copied over.
	 */
	private void doNextFromIM(Intent intentNew,boolean isOnCreate){
		boolean isFromIM = intentNew.getBooleanExtra("isFromIM", false);
		if (isFromIM) {
			if (!isOnCreate) {
				try {
					String tagId = intentNew.getStringExtra("extend_attr_message_tag");
					// Builds {"data":{"application_id":tagId,"code":3},"type":"Application"}; any
					// exception while building or loading is logged and the chat screen still
					// opens.
					JSONObject js = new JSONObject();
					js.put("application_id", tagId);
					js.put("code", 3);
					JSONObject json = new JSONObject();
					json.put("data", js);
					json.put("type", "Application");
					GKPlugin.mWebview.loadUrl("javascript: openPushMsgApp("+ json.toString() + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(GKMainPager.this,GKIMChatPager.class);
			intent.putExtra("userId", intentNew.getStringExtra("userId"));
			intent.putExtra("extend_attr_to_displayname", intentNew.getStringExtra("username"));
			intent.putExtra("extend_attr_message_tag", intentNew.getStringExtra("extend_attr_message_tag"));
			intent.putExtra("chatType", 1);
			intent.putExtra("extend_attr_to_avatar", intentNew.getStringExtra("extend_attr_to_avatar"));
			// This second put under the same key replaces the value from "username", so the extra
			// named "extend_attr_to_displayname" is what the chat screen receives.
			intent.putExtra("extend_attr_to_displayname",intentNew.getStringExtra("extend_attr_to_displayname"));
			intent.putExtra("extend_attr_from_avatar", intentNew.getStringExtra("extend_attr_from_avatar"));
			intent.putExtra("extend_attr_from_displayname",intentNew.getStringExtra("extend_attr_from_displayname"));
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The proxy sees the key first; default handling runs only when it does not consume the
		// event, and the same pattern holds for key up and long press.
		boolean _ret = mEntryProxy
				.onActivityExecute(
						this,
						ISysEventListener.SysEventType.onKeyDown,
						new Object[] { keyCode,
								event });
		if (!_ret) {
			_ret = super.onKeyDown(keyCode, event);
		}
		return _ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean _ret = mEntryProxy
				.onActivityExecute(
						this,
						ISysEventListener.SysEventType.onKeyUp,
						new Object[] { keyCode,
								event });
		if (!_ret) {
			_ret = super.onKeyUp(keyCode, event);
		}
		return _ret;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean _ret = mEntryProxy
				.onActivityExecute(
						this,
						ISysEventListener.SysEventType.onKeyLongPress,
						new Object[] { keyCode,
								event });
		if (!_ret) {
			_ret = super.onKeyLongPress(keyCode, event);
		}
		return _ret;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Passes the orientation from the current resources; any exception is logged rather
			// than thrown.
			int orientation = getResources().getConfiguration().orientation;
			if (mEntryProxy != null) {
				mEntryProxy.onConfigurationChanged(this, orientation);
			}
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the proxy; the superclass method is not called.
        mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult,
                new Object[]{requestCode, resultCode, data});
	}
	
}
