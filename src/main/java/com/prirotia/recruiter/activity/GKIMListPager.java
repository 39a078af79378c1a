/*
 * Shows the user's chat conversations as a list, newest last message first, and lets the user open
 * or delete one. On each resume, and on each NewMsgInfoEvent posted through EventBus,
 * obtainAllConversations logs into the IM server if needed. getAllConversations then rebuilds the
 * shared mConversations list from the chat manager and sorts it, and updateConversationUserInfo
 * fetches per-tag info over HTTP for the adapter. The item click handler reads the tapped
 * conversation's last message to build IMParams for the chat screen, using mUserInfObject from the
 * latest fetch. EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.prirotia.recruiter.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.uikit.HXKitHelper;
import com.prirotia.recruiter.R;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;
import com.prirotia.recruiter.dialog.Alert2BDialog;
import com.prirotia.recruiter.dialog.AlertDialogInterface;
import com.prirotia.recruiter.http.GKApi;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;
import com.prirotia.recruiter.im.utils.IMHelper;
import com.prirotia.recruiter.im.utils.IMParams;
import com.prirotia.recruiter.im.utils.OnIMLoginStatusListener;
import com.prirotia.recruiter.views.ProgressWheel;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GKIMListPager extends FragmentActivity implements
		View.OnClickListener {
	
	private ImageView mChatBackBtn;
	private ProgressWheel mProgress;
	private ListView mIMList;
	private GKIMListAdapter mAdapter;
	/**
	 * The same list instance is handed to the adapter in onCreate, so it is only changed in place
	 * (clear, add, remove, sort) and never replaced; each change must be followed by
	 * notifyDataSetChanged or a setUserInfo call for the list to redraw.
	 */
	private List<EMConversation> mConversations = new ArrayList<EMConversation>();
	/**
	 * Holds the "results" object of the last successful info request, keyed by message tag; it
	 * stays null until one succeeds, and later failed requests leave the previous value in place.
	 */
	private JSONObject mUserInfObject;
	private TextView mEmptyText;
	
	/**
	 * Request code checked in onActivityResult: a RESULT_OK result under it closes this screen.
	 */
	public final static int ACTION_CLOSE = 12;
	public final static String ACTION_FROM_CONVERSATION_LIST = "action_from_conversation_list";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.gk_im_list_pager);
		mChatBackBtn = (ImageView)findViewById(R.id.im_back_btn);
		mProgress = (ProgressWheel)findViewById(R.id.loading_progress);
		mEmptyText = (TextView)findViewById(R.id.empty_txt);
		mChatBackBtn.setOnClickListener(this);
		mIMList = (ListView)findViewById(R.id.im_list);
		mIMList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,
        		  long id) {
        	  final EMConversation conversation = (EMConversation)parent.getItemAtPosition(position);
        	  EMMessage message = conversation.getLastMessage();
        	  IMParams imParams = new IMParams();
    		  imParams.setUsername(GKPreferences.getString(Constants.IM.USERNAME, null));
    		  imParams.setPassword(GKPreferences.getString(Constants.IM.PASSWORD, null));
    		  String userAvatar;
    		  // The last message's direction decides which side is which: for a sent message the
    		  // "from" attributes describe this user and the "to" attributes the peer, and for a
    		  // received message the two are swapped; the following branches all apply that rule.
    		  if (message.direct == EMMessage.Direct.SEND) {
    			  userAvatar = message.getStringAttribute("extend_attr_from_avatar", "");
    		  } else {
    			  userAvatar = message.getStringAttribute("extend_attr_to_avatar", "");
    		  }
    		  imParams.setUserAvatar(userAvatar);
    		  String displayname;
    		  if (message.direct == EMMessage.Direct.SEND) {
    			  displayname = message.getStringAttribute("extend_attr_from_displayname", "");
    		  } else {
    			  displayname = message.getStringAttribute("extend_attr_to_displayname", "");
    		  }
    		  imParams.setDisplayname(displayname);
    		  // The peer id is the recipient of an outgoing last message and the sender of an
    		  // incoming one.
    		  imParams.setTouser(message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom());
    		  String touserAvatar;
    		  if (message.direct == EMMessage.Direct.SEND) {
    			  touserAvatar = message.getStringAttribute("extend_attr_to_avatar", "");
    		  } else {
    			  touserAvatar = message.getStringAttribute("extend_attr_from_avatar", "");
    		  }
    		  imParams.setTouserAvatar(touserAvatar);
    		  imParams.setTouserDisplayname(message.direct == EMMessage.Direct.SEND ?
    				  message.getStringAttribute("extend_attr_to_displayname", "") :
    					  message.getStringAttribute("extend_attr_from_displayname", ""));
    		  imParams.setMessageTagId(message.getStringAttribute("extend_attr_message_tag", ""));
    		  imParams.setShowLoginProgress(true);
    		  // The detail-page flag is set only when info has been fetched and the entry for this
    		  // message's tag has detail_page_enable true; a missing tag or a missing fetch leaves
    		  // the default.
    		  if (mUserInfObject != null) {
    			  JSONObject tagInfo = mUserInfObject.optJSONObject(message.getStringAttribute("extend_attr_message_tag", ""));
	    		  boolean isEnable = tagInfo != null && tagInfo.optBoolean("detail_page_enable");
	  			  if (isEnable) {
	  				  imParams.setIsFromIMListPage(true);
	  			  }
    		  }
    		  IMHelper.getInstance().startIMChat(GKIMListPager.this, imParams);
          }});
		mIMList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        	  final EMConversation conversation = (EMConversation)parent.getItemAtPosition(position);
        	  EMMessage message = conversation.getLastMessage();
        	  // The peer id is worked out the same way as in the click handler, and it is the name
        	  // passed to deleteConversation when the user confirms.
        	  String chatUsername = message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
				Alert2BDialog.Builder builder = new Alert2BDialog.Builder(GKIMListPager.this);
				builder.setTitle("提示");
				builder.setMessage("是否删除这个聊天?");
				builder.setOnPositiveClickListener("删除",
						new AlertDialogInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dialog) {
								dialog.dismiss();
								EMChatManager.getInstance().deleteConversation(chatUsername);
    						    // The entry is also removed from the shared list so the adapter
    						    // drops it without a full reload; removing the last one shows the
    						    // empty text.
    						    mConversations.remove(conversation);
    							mAdapter.notifyDataSetChanged();
    							if (mConversations.size() == 0) {
    								mEmptyText.setVisibility(View.VISIBLE);
    							}
							}
						});
				builder.setOnNegativeClickListener("取消", null);
				builder.create().show();
        	  return true;
          }
        });
		mAdapter = new GKIMListAdapter(this, mConversations);
		mIMList.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	
	}

	/**
	 * Called by EventBus for each new-message event; it reloads without the progress wheel so the
	 * list refreshes quietly.
	 */
	public void onEvent(NewMsgInfoEvent event) {
		obtainAllConversations(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume with the wheel shown, so returning from a chat picks up new
		// messages and deletions.
		obtainAllConversations(true);
	}

	
	/**
	 * isShow only controls the wheel. When not logged in, it logs in with the stored credentials
	 * and hidden login progress and loads only on success; on failure it hides the wheel and shows
	 * the empty text without touching the list.
	 */
	protected void obtainAllConversations(boolean isShow) {
		if (isShow) {
			mProgress.setVisibility(View.VISIBLE);
		}
		if (!HXKitHelper.getInstance().isLoggedIn()) {
			IMParams imParams = new IMParams();
			imParams.setUsername(GKPreferences.getString(Constants.IM.USERNAME, null));
			imParams.setPassword(GKPreferences.getString(Constants.IM.PASSWORD, null));
			imParams.setShowLoginProgress(false);
			IMHelper.getInstance().loginIMServer(this, imParams, new OnIMLoginStatusListener() {
				
				@Override
				public void onLoginSuccess() {
					getAllConversations();
				}
				
				@Override
				public void onLoginFailed() {
					mProgress.setVisibility(View.GONE);
					mEmptyText.setVisibility(View.VISIBLE);
				}
			});
		} else {
			getAllConversations();
		}
	}
	
	public void getAllConversations() {
		Hashtable<String, EMConversation> conversationList = EMChatManager.getInstance().getAllConversations();
		// Cleared first, so a conversation deleted elsewhere leaves the list as well.
		mConversations.clear();
		if (conversationList != null && conversationList.size() > 0) {
			Iterator<String> itr = conversationList.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				EMConversation conversation = conversationList.get(key);
				mConversations.add(conversation);
			}
			if (mConversations.size() > 0) {
				mEmptyText.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				// Orders by last-message time, newest first: with times 1000 and 2000 the
				// difference is -1000, so 1 is returned and the older c1 sorts after c2. Returning
				// the sign rather than casting the long difference to int avoids overflow on large
				// gaps.
				Comparator<EMConversation> comp = new Comparator<EMConversation>(){

					@Override
					public int compare(EMConversation c1, EMConversation c2) {
						EMMessage msg1 = c1.getLastMessage();
						EMMessage msg2 = c2.getLastMessage();
						long flag = msg1.getMsgTime() - msg2.getMsgTime();
						return flag < 0 ? 1 : (flag > 0 ? -1 : 0);
					}};
				Collections.sort(mConversations, comp);
			}
		}
		// Called even when nothing was found, since the empty state is shown there.
		updateConversationUserInfo();
	}
	
	private void updateConversationUserInfo() {
		// With no conversations there are no tags to look up, so it redraws, shows the empty text
		// and skips the request.
		if (mConversations == null || mConversations.size() == 0) {
			mAdapter.notifyDataSetChanged();
			mProgress.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
			return;
		}
		// One tag per conversation in list order, taken from its last message; a message without a
		// tag adds an empty string, and repeated tags stay repeated.
		JSONArray jsonArray = new JSONArray();
		for (EMConversation conversation : mConversations) {
			jsonArray.put(conversation.getLastMessage().getStringAttribute("extend_attr_message_tag", ""));
		}
		OnJsonHttpCallback callback = new OnJsonHttpCallback() {
			
			@Override
			public void onSuccess(JSONObject response) {
				mProgress.setVisibility(View.GONE);
				mEmptyText.setVisibility(View.GONE);
				// Only a response with code 200 and a "results" object updates the adapter's info;
				// any other response just redraws with the info already held.
				if (response != null && 200 == response.optInt("code")) {
				    mUserInfObject = response.optJSONObject("results");
		   	    	if (mUserInfObject != null) {
						  mAdapter.setUserInfo(mUserInfObject);
		   	    	} else {
		   	    		mAdapter.notifyDataSetChanged();
		   	    	}
		   	     } else {
		   	    	mAdapter.notifyDataSetChanged();
		   	     }
			}
			
			@Override
			public void onFailure(VolleyError error) {
				mAdapter.notifyDataSetChanged();
				mProgress.setVisibility(View.GONE);
				mEmptyText.setVisibility(View.GONE);
			}
		};
		// The array's JSON text is appended to the endpoint URL as it is.
		String httpUrl = GKApi.GET_USER_INFOS + jsonArray.toString();
		GKHttpApi.getInstance().get(httpUrl, "get_candidate_info",
				true, callback);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK && requestCode == ACTION_CLOSE) {
    		finish();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {
		if (v == mChatBackBtn) {
			finish();
		}
	}
}
