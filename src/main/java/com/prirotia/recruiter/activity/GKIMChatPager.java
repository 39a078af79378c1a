/*
 * Shows a one-to-one chat screen. onCreate reads the peer id, display name and an application tag
 * from the intent, embeds a chat fragment built from the same extras, and asks the server whether
 * phone calls are allowed for that application. The reply sets mMakePhoneEnable or
 * mMakePhoneNoLimit, and preFinishContext checks both when the user leaves, sometimes offering a
 * call through a prompt dialog and then a phone-number dialog. A successful call stores a
 * per-application waiting flag and timestamp in preferences. If the screen is reopened within 60
 * seconds, mIsDoubleGoIn is set and leaving skips every prompt.
 */
package com.prirotia.recruiter.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.easemob.easeui.controller.EaseUI;
import com.easemob.easeui.ui.EaseChatFragment;
import com.easemob.uikit.HXKitHelper;
import com.easemob.uikit.ui.ChatFragment;
import com.prirotia.recruiter.R;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.dialog.Alert3BDialog;
import com.prirotia.recruiter.dialog.AlertDialogInterface;
import com.prirotia.recruiter.dialog.Custom2BDialog;
import com.prirotia.recruiter.http.GKApi;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;
import com.prirotia.recruiter.im.utils.IMHelper;
import com.prirotia.recruiter.im.utils.IMParams;
import com.prirotia.recruiter.im.utils.OnIMLoginStatusListener;
import com.prirotia.recruiter.plugin.GKPlugin;
import com.prirotia.recruiter.utils.GKUtils;
import com.prirotia.recruiter.views.ProgressWheel;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GKIMChatPager extends FragmentActivity implements View.OnClickListener {

	private EaseChatFragment mChatFragment;
	/**
	 * Message tag from "extend_attr_message_tag". It is the suffix of every per-application
	 * preference key, the "application" parameter of each phone request, and the argument passed
	 * to toCandidateDetail.
	 */
	private String mApplication;
	private String mToChatDisplayname;
	private String mToChatUsername;
	private TextView mChatTitle;
	private ImageView mChatBackBtn;
	private ImageView mUserInfoBtn;
	private ImageView mIPPhoneBtn;
	private ProgressWheel mLoadingProgress;
	
	
	/**
	 * True only when the starting intent says it came from the conversation list; only then is the
	 * user-info button shown.
	 */
	private boolean mIsFromIMList;
	/**
	 * Set when the permission check answers code 2000; with a non-empty chat it lets
	 * preFinishContext show the call prompt.
	 */
	private boolean mMakePhoneEnable;
	/**
	 * Set when the permission check answers code 2010. The phone button is then shown, leaving
	 * never prompts, and cancelling the number dialog keeps the screen open.
	 */
	private boolean mMakePhoneNoLimit;
	/**
	 * True when a call succeeded no more than 60 seconds before this screen was created;
	 * preFinishContext then finishes at once.
	 */
	private boolean mIsDoubleGoIn;
	/**
	 * Points at the most recently created instance and is reset to null in onDestroy; being public
	 * and static, other classes can read it.
	 */
	public static Context mContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.gk_imchat_pager);
	    // Stretches the window to the full screen width and height whatever size the theme would
	    // give it.
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    
	    mContext = this;
	    mChatTitle = (TextView) findViewById(R.id.im_title_txt);
	    mChatBackBtn = (ImageView) findViewById(R.id.im_back_btn);
	    mIPPhoneBtn = (ImageView) findViewById(R.id.im_ipphone_btn);
	    mUserInfoBtn = (ImageView) findViewById(R.id.im_userinfo_btn);
	    mLoadingProgress = (ProgressWheel) findViewById(R.id.loading_progress);
	    
	    mChatBackBtn.setOnClickListener(this);
	    mIPPhoneBtn.setOnClickListener(this);
	    mUserInfoBtn.setOnClickListener(this);
	    
	    mToChatUsername = getIntent().getStringExtra("userId");
	    mToChatDisplayname = getIntent().getStringExtra("extend_attr_to_displayname");
	    mApplication = getIntent().getStringExtra("extend_attr_message_tag");
	    mIsFromIMList = getIntent().getBooleanExtra(GKIMListPager.ACTION_FROM_CONVERSATION_LIST, false);
	    
	    if(mIsFromIMList){
	    	mUserInfoBtn.setVisibility(View.VISIBLE);
	    }else{
	    	mUserInfoBtn.setVisibility(View.GONE);
	    }
	    
	    // The literal text "null" is treated like a missing name, so the title falls back to the
	    // default label.
	    if(TextUtils.isEmpty(mToChatDisplayname)||"null".equals(mToChatDisplayname)){
	    	mToChatDisplayname = "聊天中";
	    }
	    mChatTitle.setText(mToChatDisplayname);
	    
	    //直接添加聊天页面
	    mChatFragment = new ChatFragment();
	    //传入参数
	    mChatFragment.setArguments(getIntent().getExtras());
	    getSupportFragmentManager().beginTransaction().add(R.id.container, mChatFragment).commit();
	    
	    // The check is asynchronous, so both phone flags stay false until the reply arrives;
	    // leaving before that takes the empty-list or plain-finish branch.
	    checkMakeIPPhonePermission();
	    
	    /**
	     * 如果呼叫成功，60s内回来，这种情况无论如何直接退出
	     */
	    String waitPhoneKey = Constants.WAIT_PHONE_COMING + "_" + mApplication;
	    String waitPhoneTimeKey = Constants.WAIT_PHONE_COMING_TIME + "_" + mApplication;
	    // Both keys carry the application suffix, so a call placed from one chat never affects
	    // another application's chat.
	    boolean waitPhoneComing = GKPreferences.getBoolean(waitPhoneKey, false);
	    long waitPhoneComingTime = GKPreferences.getLong(waitPhoneTimeKey, 0);
	    if(waitPhoneComing){
	    	// Example: a call stored 45000 ms ago gives 45000 <= 60000, so the flag is set and the
	    	// keys are kept; at 70000 ms both keys are removed, so later opens start clean.
	    	if(System.currentTimeMillis() - waitPhoneComingTime <= 60000){
	    		mIsDoubleGoIn = true;
	    	}else{
	    		//重置数据
	    		GKPreferences.getEditor().remove(waitPhoneKey).remove(waitPhoneTimeKey).commit();
	    	}
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // If the chat session is not logged in, it logs in again silently with the stored
	    // credentials. Both listener callbacks are empty, so the outcome never changes this
	    // screen.
	    if (!HXKitHelper.getInstance().isLoggedIn()) {
	    	String username = GKPreferences.getString(Constants.IM.USERNAME, null);
			String password = GKPreferences.getString(Constants.IM.PASSWORD, null);
			IMParams params = new IMParams();
			params.setUsername(username);
			params.setPassword(password);
			params.setShowLoginProgress(false);
			IMHelper.getInstance().loginIMServer(this, params, new OnIMLoginStatusListener(){
				@Override
				public void onLoginSuccess() {
				}
				@Override
				public void onLoginFailed() {
				}
			});
	    }
	    
	    EaseUI.getInstance().getNotifier().reset();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    //保证只有一个聊天页面
	    String username = intent.getStringExtra("userId");
	    // For the same peer the default handling runs and the current fragment stays. For a
	    // different peer this instance finishes and a new one starts with the new extras.
	    if (mToChatUsername.equals(username))
	    	super.onNewIntent(intent);
	    else {
	        finish();
	        startActivity(intent);
	    }
	}
	
	@Override
	protected void onDestroy() {
		// Before the activity is destroyed, the plugin's web view, if there is one, is told
		// through JavaScript to refresh its IM count.
		if(GKPlugin.mWebview!=null){
			GKPlugin.mWebview.loadUrl("javascript: refreshIMCount()");
		}
		super.onDestroy();
		mContext = null;
	}
	
	@Override
	public void onBackPressed() {
	    // While the fragment reports an open input menu, this method does nothing, so the first
	    // back press never leaves the chat.
	    if (mChatFragment.isInputMenuClosed()) {
	    	preFinishContext();
	    }
	}
	
	public void onClick(View v){
		if(v == mChatBackBtn){
			preFinishContext();
		}else if(v == mIPPhoneBtn){
			showIPPhoneInputDialog(false);
		}else if(v == mUserInfoBtn){
			if(GKPlugin.mWebview!=null){
				// JSONObject.quote turns the tag into an escaped, double-quoted string literal, so
				// it cannot break the JavaScript call.
				GKPlugin.mWebview.loadUrl("javascript: toCandidateDetail(" + JSONObject.quote(mApplication) + ")");
			}
			// This is the only exit that sets RESULT_OK, so a caller that used
			// startActivityForResult can tell it apart from the others.
			setResult(RESULT_OK);
			finishContext();
		}
	}
	
	/**
	 * The checks run in order and the first match wins: recent successful call, unlimited mode,
	 * empty chat, call prompt allowed. Example: code 2000, a non-empty chat and no saved opt-out
	 * lead to showIPPhoneAlertDialog; anything else finishes.
	 */
	private void preFinishContext(){
		/**
		 * 如果呼叫成功，60s内回来，这种情况无论如何直接退出
		 */
		if(mIsDoubleGoIn){
			finishContext();
			return;
		}
		
		/**
		 * 不限制拨打时直接退出，不弹窗
		 */
		if(mMakePhoneNoLimit){
		    finishContext();
		}else if(mChatFragment.isMessageListEmpty()){/**
	     * 如果会话为空，直接退出
	     */
		    finishContext();
	    }else if(mMakePhoneEnable 
	    		&& !TextUtils.isEmpty(mApplication)
	    		&&GKPreferences.getBoolean(Constants.USE_IPPHONE + "_" + mApplication, true)){
	    	showIPPhoneAlertDialog();
	    }else{
	    	finishContext();
	    }
	}
	
	/**
	 * The fragment's own back handling runs before the activity finishes, so every exit that goes
	 * through here lets the fragment react first.
	 */
	private void finishContext(){
		if(mChatFragment!=null){
			mChatFragment.onBackPressed();
		}
	    this.finish();
	}
	
	/**
	 * Clears the flag that allows the prompt, so later exits skip it; the unlimited flag is left
	 * alone.
	 */
	public void changeIPPhoneDisable(){
		mMakePhoneEnable = false;
	}
	
	
	private void showIPPhoneAlertDialog(){
		Alert3BDialog.Builder builder = new Alert3BDialog.Builder(GKIMChatPager.this);
		builder.setTitle("提示");
		builder.setMessage("应聘者还没回复您的留言，要不试试给TA打个电话？");
		// Of the three buttons, this one stores the opt-out, closes the screen and reports to the
		// server. The neutral button only closes, and the negative button opens the number dialog.
		builder.setOnPositiveClickListener("不再提醒", new AlertDialogInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				GKPreferences.putBoolean(Constants.USE_IPPHONE + "_" + mApplication, false);
				dialog.dismiss();
				finishContext();
				notifyServerIPPhoneStatus();
			}
		});
		builder.setOnNeutralClickListener("下次再说", new AlertDialogInterface.NeutralClickListener(){
			@Override
			public void onNeutralClick(Dialog dialog) {
				dialog.dismiss();
				finishContext();
			}
		});
		builder.setOnNegativeClickListener("好的", new AlertDialogInterface.NegativeClickListener(){
			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
				showIPPhoneInputDialog(false);
			}
		});
		builder.create().show();
	}
	
	/**
	 * isPhoneFailed only changes the dialog's title and the dial button's label, so the same
	 * dialog serves both the first attempt and retries.
	 */
	private void showIPPhoneInputDialog(boolean isPhoneFailed){
		Custom2BDialog.Builder builder = new Custom2BDialog.Builder(GKIMChatPager.this);
		if(isPhoneFailed){
			builder.setTitle("呼叫失败");
		}
		View dialogContent = LayoutInflater.from(GKIMChatPager.this).inflate(R.layout.make_phone_input_dialog, null);
		final EditText editText = (EditText)dialogContent.findViewById(R.id.phonenum_input_text);
		// The last valid number is filled in and the cursor is moved to its end, so the user can
		// confirm it or edit it.
		editText.setText(GKPreferences.getString(Constants.IP_PHONE_NUM, null));
		editText.setSelection(editText.getText().length());
		builder.setCustomView(dialogContent);
		
		builder.setOnPositiveClickListener("取消", new AlertDialogInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// In unlimited mode this dialog is opened from the phone button, so cancelling
				// keeps the chat open; otherwise cancelling also leaves.
				if(!mMakePhoneNoLimit) finishContext();
			}
		});
		builder.setOnNegativeClickListener(isPhoneFailed?"重新拨打":"免费通话3分钟", new AlertDialogInterface.NegativeClickListener(){
			@Override
			public void onNegativeClick(Dialog dialog) {
				String phoneNum = editText.getText().toString();
				// A number is saved and dialled only after it passes both the empty check and the
				// format check; otherwise a toast is shown and the dialog stays open.
				if(TextUtils.isEmpty(phoneNum)||!GKUtils.isValidPhoneNumberFormat(phoneNum)){
					Toast.makeText(GKIMChatPager.this, "请先输入您的手机号码", Toast.LENGTH_SHORT).show();
				}else{
					GKPreferences.putString(Constants.IP_PHONE_NUM, phoneNum);
					dialog.dismiss();
					makeIPPhone(phoneNum);
				}
			}
		});
		builder.create().show();
	}
	
	private void checkMakeIPPhonePermission(){
		// Without a tag no request is sent, both phone flags stay false, and the phone button
		// stays hidden.
		if(TextUtils.isEmpty(mApplication)) return;
		String url = GKApi.IS_YUN_PHONE_PRE + mApplication;
		GKHttpApi.getInstance().get(url, "check_phone_permission", new OnJsonHttpCallback(){
			@Override
			public void onSuccess(JSONObject t) {
				if(t!=null){
					int code = t.optInt("code",0);
					// Any other code, a null body or a network failure leaves both flags false.
					if(code==2000){
						mMakePhoneEnable = true;
					}else if(code==2010){
						mMakePhoneNoLimit = true;
						mIPPhoneBtn.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onFailure(VolleyError error) {
				
			}
		});
	}
	
	private void notifyServerIPPhoneStatus(){
		// Sent after the user opts out of the call prompt; both callbacks ignore the outcome, so a
		// failure is never reported to the user.
		if(TextUtils.isEmpty(mApplication)) return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", 0);
		params.put("application", mApplication);
		GKHttpApi.getInstance()
			.post(GKApi.NOTICE_YUN_PHONE, params, "notify_server_im_status", true, new OnJsonHttpCallback(){
			@Override
			public void onSuccess(JSONObject t) {
				
			}

			@Override
			public void onFailure(VolleyError error) {
				
			}
		});
	}
	
	/**
	 * A progress wheel is shown until the reply arrives. Code 0 records the waiting flag and time
	 * and closes the screen. Any other code, a null body or a network error reopens the number
	 * dialog in its failed form, filled with the number just saved.
	 */
	private void makeIPPhone(String phoneNum){
		mLoadingProgress.setVisibility(View.VISIBLE);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("from_phone", phoneNum);
		params.put("application", mApplication);
		
		GKHttpApi.getInstance()
			.post(GKApi.GET_YUN_PHONE, params, "make_ip_phone", true, new OnJsonHttpCallback(){
			@Override
			public void onSuccess(JSONObject t) {
				mLoadingProgress.setVisibility(View.GONE);
				if(t!=null && t.optInt("code", -1)==0){
					String waitPhoneKey = Constants.WAIT_PHONE_COMING + "_" + mApplication;
		    	    String waitPhoneTimeKey = Constants.WAIT_PHONE_COMING_TIME + "_" + mApplication;
					GKPreferences.putBoolean(waitPhoneKey, true);
					// onCreate compares this timestamp against the current time to decide whether
					// the 60-second window still applies.
					GKPreferences.putLong(waitPhoneTimeKey, System.currentTimeMillis());
					finishContext();
				}else{
					showIPPhoneInputDialog(true);
				}
			}

			@Override
			public void onFailure(VolleyError error) {
				mLoadingProgress.setVisibility(View.GONE);
				showIPPhoneInputDialog(true);
			}
		});
	}
}
