/*
 * Keeps IM profile objects and a list of already-reported app ids in one ACache store, reached
 * through a lazily created singleton. init must be called with a Context before use; until then
 * every save is skipped and every getter returns null (shouldReportIMReceiveEvent then gives true
 * for a non-empty id). The reported ids live as one string under IM_RECEIVE_REPORT_KEY, each id
 * prefixed with "&#&". For example, saving "12" and then "34" stores "&#&12&#&34". The save,
 * remove and check methods all read and write this one string.
 */
package com.prirotia.recruiter.im.utils;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.easeui.IMCandidateInfo;
import com.easemob.easeui.IMRecruiterInfo;
import com.prirotia.recruiter.utils.ACache;

import java.util.regex.Pattern;

public class IMCache {
	/**
	 * Also a key in the same store as the usernames, so a user named exactly like this key would
	 * share its entry.
	 */
	public static final String IM_RECEIVE_REPORT_KEY = "im_receive_report_key";
	private ACache mCache;
	private static IMCache mInstance;

	private IMCache() {

	}

	public static IMCache getInstance() {
		if (mInstance == null) {
			synchronized (IMCache.class) {
				if (mInstance == null) {
					mInstance = new IMCache();
				}
			}
		}
		return mInstance;
	}

	public void init(Context context) {
		// Until this runs mCache is null and each method below quietly does nothing.
		mCache = ACache.get(context);
	}

	public void saveRecruiterInfo(String username, IMRecruiterInfo info) {
		if (mCache != null) {
			// Recruiter and candidate info are both stored under the bare username, so saving one
			// type for a username replaces the other.
			mCache.put(username, info);
		}
	}

	public IMRecruiterInfo getRecruiterInfo(String username) {
		return mCache != null ? (IMRecruiterInfo) mCache.getAsObject(username)
				: null;
	}

	public void saveCandidateInfo(String username, IMCandidateInfo info) {
		if (mCache != null) {
			mCache.put(username, info);
		}
	}

	public IMCandidateInfo getCandidateInfo(String username) {
		return mCache != null ? (IMCandidateInfo) mCache
				.getAsObject(username) : null;
	}

	/**
	 * 保存已经上报过IM接收事件的appId
	 * 
	 * @param appId
	 */
	public void saveIMReceiveReportedAppId(String appId) {
		try {
			if (mCache != null && !TextUtils.isEmpty(appId)) {
				// No duplicate check: saving "12" twice stores "&#&12&#&12", and the remove method
				// later strips both.
				String targetSplit = "&#&" + appId;
				String appString = mCache.getAsString(IM_RECEIVE_REPORT_KEY);
				if (TextUtils.isEmpty(appString)) {
					mCache.put(IM_RECEIVE_REPORT_KEY, targetSplit);
				} else {
					mCache.put(IM_RECEIVE_REPORT_KEY, appString + targetSplit);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 移除已经上报过IM接收事件的appId
	 * 
	 * @param appId
	 */
	public void removeIMReceiveReportAppId(String appId) {
		try {
			if (mCache != null && !TextUtils.isEmpty(appId)) {
				String targetSplit = "&#&" + appId;
				String appString = mCache.getAsString(IM_RECEIVE_REPORT_KEY);
				if (!TextUtils.isEmpty(appString)) {
					// Removes every entry that is appId as a whole, so duplicates from repeated
					// saves all go, and "&#&88123" stays when "8812" is removed.
					appString = appString.replaceAll(Pattern.quote(targetSplit) + "(?=&#&|$)", "");
					mCache.put(IM_RECEIVE_REPORT_KEY, appString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False for an empty appId. Otherwise true unless appId is one of the stored entries as a
	 * whole ("8812" is not "88123"). A cache error leaves it true.
	 */
	public boolean shouldReportIMReceiveEvent(String appId) {
		boolean shouldReport = false;
		if (!TextUtils.isEmpty(appId)) {
			shouldReport = true;
			try {
				if (mCache != null) {
					String appString = mCache
							.getAsString(IM_RECEIVE_REPORT_KEY);
					if (!TextUtils.isEmpty(appString)) {
						// Appending "&#&" lets the last entry match too: "&#&12&#&34" becomes
						// "&#&12&#&34&#&", which contains "&#&34&#&".
						if ((appString + "&#&").contains("&#&" + appId + "&#&")) {
							shouldReport = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return shouldReport;
	}
}
