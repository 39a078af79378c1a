package com.prirotia.recruiter.plugin;

import android.content.Intent;

import com.prirotia.recruiter.activity.GKIMListPager;
import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.activity.GKSelectImagePager;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKApplication;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.im.utils.IMHelper;
import com.prirotia.recruiter.im.utils.IMParams;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web app's native bridge, registered with the host as the feature "GKPlugin". The host calls
 * each method with the calling web view and the JS arguments. A chat argument is a JSON object with
 * touser, touser_avatar, touser_displayname, user_avatar, displayname and message_tag; the user's
 * own IM account comes from the stored session.
 */
public class GKPlugin extends StandardFeature {
	/**
	 * The web view of the latest call; native screens talk back to the web app through it.
	 */
	public static IWebview mWebview;
	private static String mImageCallbackId;

	/**
	 * [token, IM username, IM password, nickname]
	 */
	public void setUserInfo(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		GKPreferences.putString(Constants.TOKEN, array.optString(0));
		GKPreferences.putString(Constants.IM.USERNAME, array.optString(1));
		GKPreferences.putString(Constants.IM.PASSWORD, array.optString(2));
		IMHelper.getInstance().setCurrentUserNickName(array.isNull(3) ? null : array.optString(3));
		GKApplication.initPush();
	}

	public void logoutIM(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		IMHelper.getInstance().logoutIMServer();
	}

	/**
	 * [chat]
	 */
	public void startIMChat(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		IMHelper.getInstance().startIMChat(pWebview.getActivity(), toIMParams(array.optJSONObject(0)));
	}

	public void openIMList(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		pWebview.getActivity().startActivity(new Intent(pWebview.getActivity(), GKIMListPager.class));
	}

	/**
	 * [chat, interview]: the interview has title, date, desc, interview_id and show_progress.
	 */
	public void sendInterviewMessage(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		JSONObject interview = array.optJSONObject(1);
		InterviewEntity entity = new InterviewEntity();
		entity.setTitle(interview.optString("title"));
		entity.setDate(interview.optString("date"));
		entity.setDesc(interview.optString("desc"));
		entity.setInterviewId(interview.optString("interview_id"));
		entity.setShowProgress(interview.optBoolean("show_progress"));
		IMHelper.getInstance().sendInterviewIMMessage(pWebview.getActivity(), toIMParams(array.optJSONObject(0)), entity);
	}

	/**
	 * [chat, text]
	 */
	public void sendAutoMessage(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		String text = array.isNull(1) ? null : array.optString(1);
		IMHelper.getInstance().sendAutoIMMessage(pWebview.getActivity(), toIMParams(array.optJSONObject(0)), text);
	}

	/**
	 * []: how the app was launched, as the main screen kept it, answered at once: a push's JSON
	 * and an IM notification's tag, under the launch intent's own names, null when not given.
	 */
	public String getLaunchInfo(IWebview pWebview, JSONArray array) throws JSONException {
		mWebview = pWebview;
		return new JSONObject().put("isFromeJpush", GKMainPager.mIsFromJpush)
				.put("push_json", JSONObject.wrap(GKMainPager.mPushJson))
				.put("isFromIM", GKMainPager.mIsFromIM)
				.put("extend_attr_message_tag", JSONObject.wrap(GKMainPager.mIMTagID)).toString();
	}

	/**
	 * [callbackId, isUserIcon]: picks an image, uploads it and hands its URL to that callback.
	 */
	public void selectImage(IWebview pWebview, JSONArray array) {
		mWebview = pWebview;
		mImageCallbackId = array.optString(0);
		Intent intent = new Intent(pWebview.getActivity(), GKSelectImagePager.class);
		intent.putExtra("isUserIcon", array.optBoolean(1));
		pWebview.getActivity().startActivity(intent);
	}

	/**
	 * Hands the uploaded image's URL, or null when the upload failed, to the pending JS callback.
	 */
	public static void callback(String url) {
		if (mWebview != null && mImageCallbackId != null) {
			JSUtil.execCallback(mWebview, mImageCallbackId, url, url == null ? JSUtil.ERROR : JSUtil.OK, false);
		}
	}

	private static IMParams toIMParams(JSONObject chat) {
		IMParams params = new IMParams();
		params.setUsername(GKPreferences.getString(Constants.IM.USERNAME, null));
		params.setPassword(GKPreferences.getString(Constants.IM.PASSWORD, null));
		params.setUserAvatar(optString(chat, "user_avatar"));
		params.setDisplayname(optString(chat, "displayname"));
		params.setTouser(optString(chat, "touser"));
		params.setTouserAvatar(optString(chat, "touser_avatar"));
		params.setTouserDisplayname(optString(chat, "touser_displayname"));
		params.setMessageTagId(optString(chat, "message_tag"));
		return params;
	}

	/**
	 * A JS null stays null, where optString gives the text "null"; a missing value gives "".
	 */
	private static String optString(JSONObject chat, String name) {
		return chat.opt(name) == JSONObject.NULL ? null : chat.optString(name);
	}
}
