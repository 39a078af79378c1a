/*
 * Application class that sets up analytics, the IM kit, Volley and push when the process starts,
 * and offers static helpers for the push alias and the app update check. onCreate stores the
 * instance for the static accessor. initIM sets the notification text and tap intent for IM
 * messages. It also installs a user info bridge that answers the IM UI's profile lookups from
 * IMCache and reports message events to the server. checkAPKVersion turns on update debug mode
 * once per process and then asks the update service to check on every call.
 */
package com.prirotia.recruiter.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.VolleyError;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.GKIMUserInfoBridge;
import com.easemob.easeui.IMCandidateInfo;
import com.easemob.easeui.IMRecruiterInfo;
import com.easemob.easeui.UserInfoBridgeSimpleAdapter;
import com.easemob.easeui.model.EaseNotifier;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.uikit.HXKitApplication;
import com.easemob.uikit.HXKitHelper;
import com.easemob.uikit.ui.VideoCallActivity;
import com.easemob.uikit.ui.VoiceCallActivity;
import com.prirotia.recruiter.activity.GKIMChatPager;
import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.activity.NewMsgInfoEvent;
import com.prirotia.recruiter.http.GKApi;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;
import com.prirotia.recruiter.im.utils.IMCache;
import com.prirotia.recruiter.plugin.GKPlugin;
import com.lenovo.lps.sus.SUS;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GKApplication extends HXKitApplication {
	/**
	 * Assigned in onCreate, so instance() returns null before the application has been created.
	 */
	private static GKApplication instance;
	
	/**
	 * Stays true after the first checkAPKVersion call, so the debug flag is set only once per
	 * process.
	 */
	private static boolean isStartVersionUpdateFlag = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

        MobclickAgent.setDebugMode( true );
        MobclickAgent.openActivityDurationTrack(true);
        
        initIM();
        
        GKHttpApi.initVolley(getApplicationContext());
        
        JPushInterface.init(this);
        JPushInterface.setDebugMode(false);
	}
	
	public static synchronized GKApplication instance() {
		return instance;
	}
	
	/**
	 * Uses the stored user token as the push alias, or an empty string when none is stored, so it
	 * is meant to run once the token has been saved.
	 */
	public static void initPush() {
		String token = GKPreferences.getString(Constants.TOKEN, "");
		JPushInterface.init(applicationContext);
        JPushInterface.setAlias(applicationContext, token,
        		new TagAliasCallback() {
					@Override
					public void gotResult(int status, String object, Set<String> tags) {
						Log.v("JPush", "init push response, status:" + status + " ,obj:" + object);
					}
		});
	}
	
	/**
	 * 添加环信IM初始化代码
	 */
	private void initIM() {
	    try {
	    	IMCache.getInstance().init(this);
	        HXKitHelper hxSDKHelper = HXKitHelper.getInstance();
	        // 获取到EaseNotifier
	        EaseNotifier notifier = hxSDKHelper.getEaseUI().getNotifier();
	        // 设置Notifier的通知栏信息提供者
	        notifier.setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {
	            @Override
	            public String getTitle(EMMessage message) {
	            	return null;
	            }

	            @Override
	            public int getSmallIcon(EMMessage message) {
	            	return 0;
	            }

	            @Override
	            public String getDisplayedText(EMMessage message) {
	            	// Builds "sender: text". For text messages, bracketed tokens of two or three
	            	// characters become a fixed marker, so "hi[ab]" turns into "hi" plus that
	            	// marker. The sender name comes from the message attribute, with a fixed label
	            	// used when it is empty or the literal "null".
	            	String ticker = EaseCommonUtils.getMessageDigest(message, applicationContext);
	            	if(message.getType() == EMMessage.Type.TXT){
	            		ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
	            	}
					String messageFrom = message.getStringAttribute("extend_attr_from_displayname", null);
					if (TextUtils.isEmpty(messageFrom) || "null".equals(messageFrom)) {
						messageFrom = "捷库工作应聘方";
					}
	                return messageFrom + ": " + ticker;
	            }

	            @Override
	            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
	                return null;
	            }

	            @Override
	            public Intent getLaunchIntent(EMMessage message) {
	                // 修改启动的intent
					Intent intent = new Intent(applicationContext, GKMainPager.class);
					intent.putExtra("isFromIM", true);
					// An active video or voice call wins: the main-page intent and its isFromIM
					// extra are replaced by the call screen.
					if (HXKitHelper.getInstance().isVideoCalling) {
						intent = new Intent(applicationContext, VideoCallActivity.class);
					} else if (HXKitHelper.getInstance().isVoiceCalling) {
						intent = new Intent(applicationContext, VoiceCallActivity.class);
					} else {
						EMMessage.ChatType chatType = message.getChatType();
						if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
							intent.putExtra("userId", message.getFrom());
							intent.putExtra("chatType", 1);
							intent.putExtra("extend_attr_message_tag", message.getStringAttribute("extend_attr_message_tag", null));

							// The avatar and name extras are crossed over: the sender's from
							// attributes become the to extras, because the chat that opens answers
							// the sender.
							intent.putExtra("extend_attr_to_avatar", message.getStringAttribute("extend_attr_from_avatar", null));
							intent.putExtra("extend_attr_to_displayname", message.getStringAttribute("extend_attr_from_displayname", null));

							intent.putExtra("extend_attr_from_avatar", message.getStringAttribute("extend_attr_to_avatar", null));
							intent.putExtra("extend_attr_from_displayname", message.getStringAttribute("extend_attr_to_displayname", null));
						} else { // 群聊信息
							// message.getTo()为群聊id
							intent.putExtra("userId", message.getTo());
							// The IM user id is the group id here; GroupChat maps to 2 and any
							// other non-single chat type maps to 3.
							if (chatType == EMMessage.ChatType.GroupChat) {
								intent.putExtra("chatType", 2);
							} else {
								intent.putExtra("chatType", 3);
							}
						}
					}
					return intent;
	            }
	        });
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

        GKIMUserInfoBridge.getInstance().setUserInfoBridge(new UserInfoBridgeSimpleAdapter() {
		    @Override
		    public IMCandidateInfo getCandidateInfo(String username) {
		        if (!TextUtils.isEmpty(username)) {
		            return IMCache.getInstance().getCandidateInfo(username);
		        }
		        return null;
		    }

		    @Override
		    public IMRecruiterInfo getRecruiterInfo(String username, String positionId) {
		        // The cache key is the plain concatenation, for example "u1" and "42" give "u142";
		        // null is returned only when both are empty.
		        if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(positionId)) {
		            return IMCache.getInstance().getRecruiterInfo(username + positionId);
		        }
		        return null;
		    }

		    @Override
		    public boolean getCanpush() {
                return true;
            }

            @Override
            public int getUserIdentity() {
                return GKIMUserInfoBridge.RECRUITER;
            }

            @Override
            public void sendFirstIMMessageReport(String applyId) {
                if (!TextUtils.isEmpty(applyId)) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("application", applyId);
                    GKHttpApi.getInstance().post(GKApi.GET_IM_NOTIFI, params, "im-send-report", true, null);
                }
            }

            @Override
            public void receiveIMMessageReport(final String applyId) {
            	// The id is recorded before the request and removed again if the request fails, so
            	// a failed report can be sent on a later message.
            	IMCache.getInstance().saveIMReceiveReportedAppId(applyId);
            	if(!TextUtils.isEmpty(applyId)) {
            		Map<String , Object> params = new HashMap<String, Object>();
            		params.put("action", 0);
            		params.put("application", applyId);
            		GKHttpApi.getInstance().post(GKApi.NOTICE_YUN_PHONE, params, "notify_server_im_status", true, new OnJsonHttpCallback() {
    				
    					@Override
    					public void onSuccess(JSONObject response) {
    						// Once the server accepts the report, an open chat page is told to
    						// disable its IP phone option.
    						if (GKIMChatPager.mContext != null) {
    							((GKIMChatPager) GKIMChatPager.mContext).changeIPPhoneDisable();
    						}
    					}
    					@Override
    					public void onFailure(VolleyError error) {
    						IMCache.getInstance().removeIMReceiveReportAppId(applyId);
    					}
    				});
            	}
            }

            @Override
            public boolean shouldReportIMReceiveEvent(String jobId) {
                return IMCache.getInstance().shouldReportIMReceiveEvent(jobId);
            }
			
			@Override
			public void receiveNewMessage() {
				// The web page's IM count is refreshed through JavaScript, and native listeners
				// get the EventBus event.
				if (GKPlugin.mWebview != null) {
					GKPlugin.mWebview.loadUrl("javascript: refreshIMCount()");
				}
				
				EventBus.getDefault().post(new NewMsgInfoEvent());
			}
        });

	}
	
	/**
	 * 应用版本更新
	 *
	 * @param context
	 */
	public static void checkAPKVersion(Context context) {
		if (!isStartVersionUpdateFlag) {
			isStartVersionUpdateFlag = true;
			SUS.setDebugModeFlag(true);
		}
		checkVersion(context);
	}

	/**
	 * 检查是否需要更新
	 *
	 * @param context
	 */
	private static void checkVersion(Context context) {
		// appKey and channel stay null when the manifest has no meta-data or no SUS_APPKEY and
		// SUS_CHANNEL entries.
		String appKey = null;
		int versionCode;
		String channel = null;

		PackageManager pManager = context.getPackageManager();
		String myPackageName = context.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pManager.getPackageInfo(myPackageName, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		versionCode = packageInfo.versionCode;

		ApplicationInfo appInfo = null;
		try {
			appInfo = pManager.getApplicationInfo(myPackageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (appInfo != null && appInfo.metaData != null) {
			appKey = appInfo.metaData.getString("SUS_APPKEY");
			channel = appInfo.metaData.getString("SUS_CHANNEL");
		}

		// Guards against starting a second update while one is already running, since
		// checkAPKVersion can be called repeatedly.
		if (!SUS.isVersionUpdateStarted())
			SUS.AsyncStartVersionUpdateByAppKey(context, appKey, versionCode,
					channel);
	}
}
