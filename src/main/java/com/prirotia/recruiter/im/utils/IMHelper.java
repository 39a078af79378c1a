/*
 * Starts IM chats and sends IM text messages, first logging into the IM server when needed.
 * startIMChat, sendInterviewIMMessage and sendAutoIMMessage each log in again when the SDK is not
 * logged in, or when the username stored under Constants.IM.LOGGED_USERNAME is non-empty and
 * differs from the one in IMParams. When a login is needed, the work continues in the login
 * listener, which runs on the activity's UI thread. startIMChat goes through onPreStartChat, which
 * may send a robot greeting before it opens the chat screen. The nickname set through
 * setCurrentUserNickName is applied at the next successful login, and mDialog holds the progress
 * dialog of the latest interview send.
 */
package com.prirotia.recruiter.im.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.GKIMUserInfoBridge;
import com.easemob.uikit.HXKitHelper;
import com.prirotia.recruiter.activity.GKIMChatPager;
import com.prirotia.recruiter.activity.GKIMListPager;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.http.GKApi;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;
import com.prirotia.recruiter.plugin.InterviewEntity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMHelper {
	private static IMHelper mInstance;
	/**
	 * Replaced on each interview send that shows progress and dismissed from that send's callback.
	 */
	private ProgressDialog mDialog;
	/**
	 * Read only inside loginIMServer's success callback, so it must be set before login to take
	 * effect; null is sent as an empty nickname.
	 */
	private String mNickname;

	private IMHelper() {

	}

	public static IMHelper getInstance() {
		if (mInstance == null) {
			synchronized (IMHelper.class) {
				if (mInstance == null) {
					mInstance = new IMHelper();
				}
			}
		}
		return mInstance;
	}

	public void setCurrentUserNickName(String userNickName) {
		mNickname = userNickName;
	}

	/**
	 * 发起聊天
	 * 
	 * @param activity
	 * @param params
	 */
	public void startIMChat(final Activity activity, final IMParams params) {
		// A null params or an empty recipient ends here with only a toast; no login is tried.
		if (params != null && !TextUtils.isEmpty(params.getTouser())) {
			boolean shouldLogin = false;
			if (HXKitHelper.getInstance().isLoggedIn()) {
				String loggedUser = GKPreferences.getString(
						Constants.IM.LOGGED_USERNAME, null);
				String newLoginUser = params.getUsername();
				// If the SDK is logged in but no username was stored, no new login happens. If
				// stored "a" differs from the requested "b", the app logs in as "b". A null
				// requested username also forces a login, which loginIMServer then rejects.
				if (!TextUtils.isEmpty(loggedUser)
						&& !loggedUser.equals(newLoginUser)) {
					shouldLogin = true;
				}
			} else {
				shouldLogin = true;
			}
			if (shouldLogin) {
				loginIMServer(activity, params, new OnIMLoginStatusListener() {

					@Override
					public void onLoginSuccess() {
						onPreStartChat(activity, params);
					}

					@Override
					public void onLoginFailed() {
						// Login failure shows a toast and the chat is not opened.
						Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else {
				onPreStartChat(activity, params);
			}
		} else {
			Toast.makeText(activity, "启动失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 发送面试通知IM消息
	 * 
	 * @param activity
	 * @param params
	 * @param entity
	 */
	public void sendInterviewIMMessage(final Activity activity,
			final IMParams params, final InterviewEntity entity) {
		// Unlike startIMChat, a missing recipient is ignored here without any feedback.
		if (params != null && !TextUtils.isEmpty(params.getTouser())) {
			boolean shouldLogin = false;
			if (HXKitHelper.getInstance().isLoggedIn()) {
				String loggedUser = GKPreferences.getString(
						Constants.IM.LOGGED_USERNAME, null);
				String newLoginUser = params.getUsername();
				if (!TextUtils.isEmpty(loggedUser)
						&& !loggedUser.equals(newLoginUser)) {
					shouldLogin = true;
				}
			} else {
				shouldLogin = true;
			}
			if (shouldLogin) {
				loginIMServer(activity, params, new OnIMLoginStatusListener() {

					@Override
					public void onLoginSuccess() {
						sendInterviewMessage(activity, params, entity);
					}

					@Override
					public void onLoginFailed() {

					}
				});
			} else {
				sendInterviewMessage(activity, params, entity);
			}
		}
	}

	public void sendAutoIMMessage(final Activity activity,
			final IMParams params, final String msgText) {
		if (params != null && !TextUtils.isEmpty(params.getTouser())) {
			boolean shouldLogin = false;
			if (HXKitHelper.getInstance().isLoggedIn()) {
				String loggedUser = GKPreferences.getString(
						Constants.IM.LOGGED_USERNAME, null);
				String newLoginUser = params.getUsername();
				if (!TextUtils.isEmpty(loggedUser)
						&& !loggedUser.equals(newLoginUser)) {
					shouldLogin = true;
				}
			} else {
				shouldLogin = true;
			}
			if (shouldLogin) {
				loginIMServer(activity, params, new OnIMLoginStatusListener() {

					@Override
					public void onLoginSuccess() {
						sendAutoMessage(activity, params, msgText);
					}

					@Override
					public void onLoginFailed() {

					}
				});
			} else {
				sendAutoMessage(activity, params, msgText);
			}
		}
	}

	/**
	 * 登录IM平台
	 * 
	 * @param activity
	 * @param params
	 * @param listener
	 */
	public void loginIMServer(final Activity activity,
			final IMParams params, final OnIMLoginStatusListener listener) {
		// With a missing username or password the listener's failure is called at once on the
		// caller's thread, and no network login is tried.
		if (params != null && !TextUtils.isEmpty(params.getUsername())
				&& !TextUtils.isEmpty(params.getPassword())) {
			EMChatManager.getInstance().login(params.getUsername(),
					params.getPassword(), new EMCallBack() {
						@Override
						public void onSuccess() {
							// Stored before the listener runs, so the next call's check compares
							// against this account.
							GKPreferences.putString(Constants.IM.LOGGED_USERNAME,
									params.getUsername());
							HXKitHelper.getInstance().setCurrentUserName(
									params.getUsername());
							HXKitHelper.getInstance()
									.registerGroupAndContactListener();
							EMChatManager.getInstance().updateCurrentUserNick(
									mNickname == null ? "" : mNickname.trim());
							// The SDK callback is posted to the activity's UI thread, so listeners
							// can show UI.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onLoginSuccess();
									}
								}
							});
						}

						@Override
						public void onProgress(int progress, String status) {

						}

						@Override
						public void onError(int code, String message) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onLoginFailed();
									}
								}
							});
						}
					});
		} else {
			if (listener != null) {
				listener.onLoginFailed();
			}
		}
	}

	/************************** private ***************************/

	/**
	 * 启动聊天之前，先尝试调接口获取机器人消息,如果获取到则发送一条消息给对方，否则直接启动聊天
	 * 
	 * @param activity
	 * @param params
	 */
	private void onPreStartChat(final Activity activity,
			final IMParams params) {
		// A robot-done marker on any local message skips the network request and opens the chat
		// right away.
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(params.getTouser());
		if (conversation != null) {
			List<EMMessage> msgList = conversation.getAllMessages();
			boolean robotDone = isRobotRecordDone(msgList);
			if (robotDone) {
				startChat(activity, params);
				return;
			}
		}
		// GET_ROBOT_HISTORY ends with its query key, so for recipient "u1" and tag "9" the URL
		// ends "?chat_candidate_username=u1&application_id=9".
		String url = GKApi.GET_ROBOT_HISTORY + params.getTouser()
				+ "&application_id=" + params.getMessageTagId();

		GKHttpApi.getInstance().get(url, "get_robot_chat_record",
				new OnJsonHttpCallback() {

					@Override
					public void onSuccess(JSONObject json) {
						if (json != null) {
							JSONArray jaDetail = json.optJSONArray("detail");
							// Only a non-empty "detail" array triggers the greeting, and the whole
							// response JSON travels in the message. Because the message carries
							// extend_attr_robot_done=1, later calls for this conversation skip the
							// request.
							if (jaDetail != null && jaDetail.length() > 0) {
								EMMessage msg = EMMessage
										.createTxtSendMessage(
												"您好，欢迎您应聘这个岗位。",
												params.getTouser());
								msg.setAttribute(
										"extend_attr_from_avatar",
										params.getUserAvatar());
								msg.setAttribute(
										"extend_attr_from_displayname",
										params.getDisplayname());
								msg.setAttribute(
										"extend_attr_message_tag",
										params.getMessageTagId());
								msg.setAttribute(
										"extend_attr_robot", 1);
								msg.setAttribute(
										"extend_attr_robot_done", 1);
								msg.setAttribute(
										"extend_attr_robot_content",
										json.toString());

								// The send result is not observed, and the chat opens without
								// waiting for it.
								EMChatManager.getInstance()
										.sendMessage(msg, null);
							}
						}
						// Runs for a JSON with or without detail, and in onFailure too, so the
						// chat always opens whatever the robot lookup returns.
						startChat(activity, params);
					}

					@Override
					public void onFailure(VolleyError error) {
						startChat(activity, params);
					}
				});
	}

	/**
	 * 启动聊天面板
	 * 
	 * @param activity
	 * @param params
	 */
	private void startChat(Activity activity, IMParams params) {
		Intent chatIntent = new Intent(activity, GKIMChatPager.class);
		chatIntent.putExtra("userId", params.getTouser());
		chatIntent.putExtra("extend_attr_from_avatar",
				params.getUserAvatar());
		chatIntent.putExtra("extend_attr_from_displayname",
				params.getDisplayname());
		chatIntent.putExtra("extend_attr_to_avatar",
				params.getTouserAvatar());
		chatIntent.putExtra("extend_attr_to_displayname",
				params.getTouserDisplayname());
		chatIntent.putExtra("extend_attr_message_tag",
				params.getMessageTagId());
		chatIntent.putExtra(GKIMListPager.ACTION_FROM_CONVERSATION_LIST,
				params.getIsFromIMListPage());
		// From the conversation list, the chat is started for result with request code ACTION_CLOSE,
		// so that page receives the result.
		if (params.getIsFromIMListPage()) {
			activity.startActivityForResult(chatIntent, GKIMListPager.ACTION_CLOSE);
		} else {
			activity.startActivity(chatIntent);
		}
	}

	private void sendInterviewMessage(final Activity activity,
			final IMParams params, final InterviewEntity entity) {
		// Silently returns without a dialog or a send when the recipient or the entity is missing.
		if (params == null || entity == null
				|| TextUtils.isEmpty(params.getTouser())) {
			return;
		}
		// The same flag is checked again in both callbacks before dismissing, so a send that
		// showed no dialog never dismisses an older one.
		if (entity.isShowProgress()) {
			mDialog = new ProgressDialog(activity,ProgressDialog.THEME_HOLO_LIGHT);
			mDialog.setMessage("正在发送...");
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
		}
		EMMessage msg = EMMessage.createTxtSendMessage("给您发送了一个面试邀请，请确认。",
				params.getTouser());
		msg.setAttribute("extend_attr_from_avatar",
				params.getUserAvatar());
		msg.setAttribute("extend_attr_from_displayname",
				params.getDisplayname());
		msg.setAttribute("extend_attr_to_avatar",
				params.getTouserAvatar());
		msg.setAttribute("extend_attr_to_displayname",
				params.getTouserDisplayname());
		msg.setAttribute("extend_attr_message_tag",
				params.getMessageTagId());
		msg.setAttribute("extend_attr_interview", true);
		msg.setAttribute("extend_attr_interview_title",
				entity.getTitle());
		msg.setAttribute("extend_attr_interview_date",
				entity.getDate());
		msg.setAttribute("extend_attr_interview_desc",
				entity.getDesc());
		msg.setAttribute("extend_attr_interview_id",
				entity.getInterviewId());
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(params.getTouser());
		// When the conversation already holds the robot-done marker, the marker is copied onto
		// this message too.
		if (conversation != null) {
			List<EMMessage> msgList = conversation.getAllMessages();
			boolean robotDone = isRobotRecordDone(msgList);
			if (robotDone) {
				msg.setAttribute("extend_attr_robot_done", 1);
			}
		}
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
			@Override
			public void onSuccess() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (entity.isShowProgress() && mDialog != null) {
							mDialog.dismiss();
						}
						// The first-message report is made only after a successful send, keyed by
						// messageTagId.
						GKIMUserInfoBridge.getInstance()
								.sendFirstIMMessageReport(
										params.getMessageTagId());
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (entity.isShowProgress() && mDialog != null) {
							mDialog.dismiss();
						}
					}
				});
			}
		});
	}

	private void sendAutoMessage(final Activity activity,
			final IMParams params, final String msgText) {
		// Null text stops the send, but empty text is still sent.
		if (params == null || msgText == null
				|| TextUtils.isEmpty(params.getTouser())) {
			return;
		}
		EMMessage msg = EMMessage.createTxtSendMessage(msgText,
				params.getTouser());
		msg.setAttribute("extend_attr_from_avatar",
				params.getUserAvatar());
		msg.setAttribute("extend_attr_from_displayname",
				params.getDisplayname());
		msg.setAttribute("extend_attr_to_avatar",
				params.getTouserAvatar());
		msg.setAttribute("extend_attr_to_displayname",
				params.getTouserDisplayname());
		msg.setAttribute("extend_attr_message_tag",
				params.getMessageTagId());
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(params.getTouser());
		if (conversation != null) {
			List<EMMessage> msgList = conversation.getAllMessages();
			boolean robotDone = isRobotRecordDone(msgList);
			if (robotDone) {
				msg.setAttribute("extend_attr_robot_done", 1);
			}
		}
		// Sent without a callback, so failures are not seen by the caller.
		EMChatManager.getInstance().sendMessage(msg, null);
	}

	/**
	 * Returns true as soon as any message has the int attribute extend_attr_robot_done equal to 1.
	 * A null or empty list gives false, and a message whose attribute read throws is skipped. For
	 * markers 0, 1, 0 the loop stops at the second message with true.
	 */
	private boolean isRobotRecordDone(List<EMMessage> msgList) {
		boolean result = false;
		if (msgList == null || msgList.size() == 0) {
			return false;
		}
		for (EMMessage msg : msgList) {
			try {
				if (msg.getIntAttribute(
						"extend_attr_robot_done", 0) == 1) {
					result = true;
				} else {
					result = false;
				}
				if (result) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 退出IM服务器
	 */
	public void logoutIMServer() {
		// Skipped when not logged in; each logout callback is empty, so the outcome is ignored.
		if (HXKitHelper.getInstance().isLoggedIn()) {
			HXKitHelper.getInstance().logout(false, new EMCallBack() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {

				}
			});
		}
	}
}
