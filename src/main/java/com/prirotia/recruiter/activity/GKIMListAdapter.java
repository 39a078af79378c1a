/*
 * Turns chat conversations into list rows, each built from the conversation's last message and its
 * unread count. The peer's name and avatar come from the message's "to" attributes when this user
 * sent it, and from the "from" attributes otherwise. setUserInfo supplies a JSON object keyed by
 * the message tag, which adds a job line and a favour or recommend icon, and redraws the list.
 * setTextViewContent turns the last message into a short preview that depends on its type.
 */
package com.prirotia.recruiter.activity;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.image.RoundedImageView;
import com.easemob.easeui.utils.EaseSmileUtils;
import com.easemob.easeui.utils.EaseUserUtils;
import com.prirotia.recruiter.R;
import com.prirotia.recruiter.utils.GKUtils;
import com.prirotia.recruiter.views.BadgeView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GKIMListAdapter extends ArrayAdapter<EMConversation> {

	private Context mContext;
	/**
	 * Null until setUserInfo is called; while it is null, every row hides the job line and the
	 * icon.
	 */
	private JSONObject mUserInfoObj;

	public GKIMListAdapter(Context context, List<EMConversation> conversationList) {
		super(context, 0, conversationList);
		mContext = context;
	}

	public void setUserInfo(JSONObject t){
		mUserInfoObj = t;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EMConversation conversation = getItem(position);
		EMMessage lastMessage = conversation.getLastMessage();
		ViewHolder holder;
		// The badge is created once, anchored to the name view, when a row is first inflated.
		// Recycled rows get it back from the holder in the view's tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.gk_im_list_item, null);
			holder.name = (TextView)convertView.findViewById(R.id.im_name_txt);
			holder.job = (TextView)convertView.findViewById(R.id.im_job_txt);
			holder.time = (TextView)convertView.findViewById(R.id.im_time_txt);
			holder.msg = (TextView)convertView.findViewById(R.id.im_content_txt);
			holder.badge = new BadgeView(mContext, holder.name);
			holder.badge.setBadgeBackgroundColor(Color.RED);
			holder.badge.setTextColor(Color.WHITE);
			holder.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
			holder.icon = (RoundedImageView)convertView.findViewById(R.id.icon_userhead);
			holder.img_info = (ImageView)convertView.findViewById(R.id.icon_info);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// A sent last message means the peer is the recipient, so the avatar, the name and the
		// preview all read the "to" attributes.
		boolean isSend = lastMessage.direct == EMMessage.Direct.SEND;
		setTextViewContent(lastMessage, holder.msg, isSend);
		
        holder.icon.setCornerRadiusDimen(R.dimen.chat_avatar_round_corner);
        String iconUrl = lastMessage.getStringAttribute("extend_attr_from_avatar", "");
        if(isSend){
        	iconUrl = lastMessage.getStringAttribute("extend_attr_to_avatar", "");
        }
        EaseUserUtils.setUserAvatar(mContext, holder.icon, iconUrl, R.drawable.ease_default_candidate_avatar);
        
        String realname = lastMessage.getStringAttribute("extend_attr_from_displayname", "");
        if(isSend){
        	realname = lastMessage.getStringAttribute("extend_attr_to_displayname", "");
        }
        holder.name.setText(realname);
		
        String date = GKUtils.getFormatDate(lastMessage.getMsgTime());
		holder.time.setText(date);
		
		try{
			// A row without a matching entry keeps its job view INVISIBLE, so the layout keeps its
			// space, and hides the icon with GONE. An exception hides both with GONE.
			if(mUserInfoObj!=null && mUserInfoObj.optJSONObject(lastMessage.getStringAttribute("extend_attr_message_tag", ""))!=null){
				JSONObject jsonObject = mUserInfoObj.optJSONObject(lastMessage.getStringAttribute("extend_attr_message_tag", ""));
				String job = jsonObject.optString("position_name");
				if(!TextUtils.isEmpty(job)){
					holder.job.setVisibility(View.VISIBLE);
					holder.job.setText("申请: " + job);
				}else{
					holder.job.setVisibility(View.INVISIBLE);
				}
				// A favour mark takes precedence: a candidate with both flags shows only the
				// favour icon.
				if (jsonObject.optBoolean("favor_status")) {
					holder.img_info.setVisibility(View.VISIBLE);
					holder.img_info.setBackgroundResource(R.drawable.icon_college);
				} else if(jsonObject.optBoolean("recommend_status")){
					holder.img_info.setVisibility(View.VISIBLE);
					holder.img_info.setBackgroundResource(R.drawable.icon_recommend);
				}else{
					holder.img_info.setVisibility(View.GONE);
				}
			}else{
				holder.job.setVisibility(View.INVISIBLE);
				holder.img_info.setVisibility(View.GONE);
			}
		}catch(Exception e){
			holder.job.setVisibility(View.GONE);
			holder.img_info.setVisibility(View.GONE);
		}
		
		int count = conversation.getUnreadMsgCount();
		if(count > 0){
			// Example: 150 unread shows "99+", 7 shows "7", and 0 hides the badge.
			if(count > 99){
				holder.badge.setText("99+");
			}else{
				holder.badge.setText(""+count);
			}
			holder.badge.show();
		}else{
			holder.badge.hide();
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView name;
		TextView job;
		TextView msg;
		TextView time;
		RoundedImageView icon;
		ImageView img_info;
		BadgeView badge;
	}
	
	/**
	 * 根据消息内容和消息类型设置消息内容提示
	 * 
	 * @param message
	 * @param tv
	 * @param isSend
	 */
	private void setTextViewContent(EMMessage message,TextView tv, boolean isSend) {
		// The peer name can be null here, since the default passed is null rather than an empty
		// string.
		String realname = message.getStringAttribute("extend_attr_from_displayname", null);
        if(isSend){
        	realname = message.getStringAttribute("extend_attr_to_displayname", null);
        }
        EMMessage.Type type = message.getType();
        if(type == EMMessage.Type.TXT){
        	//判断是否为机器人消息
        	int isRobot = message.getIntAttribute("extend_attr_robot", 0);
        	if(isRobot==1){
        		// Cleared first, so a robot message with no preview leaves no recycled row's text.
        		tv.setText("");
        		String robotMessage = message.getStringAttribute("extend_attr_robot_content", null);
        		if(robotMessage==null){
        			TextMessageBody txtBody = (TextMessageBody) message.getBody();
                	robotMessage = txtBody.getMessage();
        		}
        		JSONObject jsonObj = null;
        		try{
        			jsonObj = new JSONObject(robotMessage);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        		// Only the "msg_content" of the last element of "detail" is shown; a parse failure
        		// or an empty array leaves the text cleared.
        		if(jsonObj!=null){
        			JSONArray details = jsonObj.optJSONArray("detail");
        			if(details!=null&&details.length()>0){
        				JSONObject detail = details.optJSONObject(details.length()-1);
        				Spannable span = EaseSmileUtils.getSmiledText(mContext, detail.optString("msg_content", ""));
                        // 设置内容
                        tv.setText(span, TextView.BufferType.SPANNABLE);
        			}
        		}
        	}else{
        		TextMessageBody txtBody = (TextMessageBody) message.getBody();
        		// This exact invitation sentence is replaced by a resource string: the sent form
        		// has no name, and the received form inserts the peer's name.
        		if(txtBody.getMessage()!=null && txtBody.getMessage().equals("给您发送了一个面试邀请，请确认。")){
        			if(isSend){
        				tv.setText(mContext.getString(R.string.message_interview2));
        			}else{
        				tv.setText(mContext.getString(R.string.message_interview, realname));
        			}
        		}else{
					Spannable span = EaseSmileUtils.getSmiledText(mContext,
							txtBody.getMessage());
					tv.setText(span, TextView.BufferType.SPANNABLE);
        		}
        	}
        }else if (type == EMMessage.Type.IMAGE){
        	// Every media type follows the same pattern: the resource ending in 2 for a sent
        	// message, and the plain resource formatted with the peer's name for a received one.
        	if(isSend){
        		tv.setText(mContext.getString(R.string.message_image2));
        	}else{
        		tv.setText(mContext.getString(R.string.message_image, realname));
        	}
        }else if (type == EMMessage.Type.VIDEO){
        	if(isSend){
        		tv.setText(mContext.getString(R.string.message_video2));
        	}else{
        		tv.setText(mContext.getString(R.string.message_video, realname));
        	}
        }else if (type == EMMessage.Type.VOICE){
        	if(isSend){
	        	tv.setText(mContext.getString(R.string.message_voice2));
        	}else{
        		tv.setText(mContext.getString(R.string.message_voice, realname));
        	}
        }else if (type == EMMessage.Type.LOCATION){
        	if(isSend){
        		tv.setText(mContext.getString(R.string.message_location2));
        	}else{
        		tv.setText(mContext.getString(R.string.message_location, realname));
        	}
        }else if(type == EMMessage.Type.FILE){
        	if(isSend){
        		tv.setText(mContext.getString(R.string.message_file2));
        	}else{
        		tv.setText(mContext.getString(R.string.message_file, realname));
        	}
        }
    }
}
