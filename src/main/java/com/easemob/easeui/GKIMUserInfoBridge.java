/*
 * Process-wide singleton that forwards user-identity, chat-event and reporting calls to one
 * pluggable UserInfoBridgeIf implementation. Code calls getInstance and uses the wrapper methods
 * instead of holding the implementation. Until setUserInfoBridge supplies an implementation, or
 * after it is set to null, every method is inert: getters return CANDIDATE, null or false, and the
 * void methods drop the call. The host should therefore register its implementation before any of
 * these calls, or their results are lost.
 */
package com.easemob.easeui;

import org.json.JSONObject;

public class GKIMUserInfoBridge {
	
	private static GKIMUserInfoBridge mInstance;
	
	private UserInfoBridgeIf mUserInfoBridgeIf;
	
	public static final int CANDIDATE = 0;
	public static final int RECRUITER = 1;
	
	private GKIMUserInfoBridge() {}
	
	/**
	 * Lazy creation with a second null check inside the class lock, so threads that race past the
	 * first check still create only one instance.
	 */
	public static GKIMUserInfoBridge getInstance() {
		if (mInstance == null) {
			synchronized (GKIMUserInfoBridge.class) {
				if (mInstance == null) {
					mInstance = new GKIMUserInfoBridge();
				}
			}
		}
		return mInstance;
	}
	
	public void setUserInfoBridge(UserInfoBridgeIf userInfoBridgeIf) {
		// Replaces any earlier implementation; passing null restores the default results.
		mUserInfoBridgeIf = userInfoBridgeIf;
	}
	
	public int getUserIdentity() {
		// With no implementation registered, the user counts as CANDIDATE.
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.getUserIdentity() : CANDIDATE;
	}
	
	public String getCandidateAvatar() {
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.getCandidateAvatar() : null;
	}
	
	public String getCandidateDisplayname() {
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.getCandidateDisplayname() : null;
	}
	
	public boolean getCanPush(){
		// Pushing is treated as not allowed until an implementation answers.
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.getCanpush() : false;
	}
	
	public void sendReceiveInterviewMessage(String tag, JSONObject json) {
		if (mUserInfoBridgeIf != null) {
			mUserInfoBridgeIf.receiveInterviewMessage(tag, json);
		}
	}
	
	public void receiveNewMessage() {
		if (mUserInfoBridgeIf != null) {
			mUserInfoBridgeIf.receiveNewMessage();
		}
	}
	
	public void onInterviewGuideClick(double latitude, double longitude) {
		if (mUserInfoBridgeIf != null) {
			mUserInfoBridgeIf.onInterviewGuideClick(latitude, longitude);
		}
	}
	
	public IMRecruiterInfo getRecruiterInfo(String tag , String imageUrl) {
		// Callers must handle null, which is returned whenever no implementation is set.
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.getRecruiterInfo(tag , imageUrl) : null;
	}

	public IMCandidateInfo getCandidateInfo(String tag) {
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.getCandidateInfo(tag) : null;
	}
	
	public void sendFirstIMMessageReport(String target) {
	    if (mUserInfoBridgeIf != null) {
	        mUserInfoBridgeIf.sendFirstIMMessageReport(target);
	    }
	}

	public void receiveIMMessageReport(String target) {
	    if (mUserInfoBridgeIf != null) {
	        mUserInfoBridgeIf.receiveIMMessageReport(target);
	    }
	}

	public boolean shouldReportIMReceiveEvent(String target) {
		// No implementation means no receive event is reported.
		return mUserInfoBridgeIf != null ? mUserInfoBridgeIf.shouldReportIMReceiveEvent(target) : false;
	}
}
