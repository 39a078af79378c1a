package com.prirotia.recruiter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.prirotia.recruiter.activity.GKMainPager;

/**
 * Opens the main screen when the user opens a push notification, handing over the notification's
 * JSON, which the web app then shows.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent mainIntent = new Intent(context, GKMainPager.class);
			mainIntent.putExtra("isFromeJpush", true);
			mainIntent.putExtra("push_json", intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(mainIntent);
		}
	}
}
