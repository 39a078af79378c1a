/*
 * No-op implementation of UserInfoBridgeIf whose getters return the same values GKIMUserInfoBridge
 * uses when nothing is registered: CANDIDATE, null or false. Its void methods ignore their
 * arguments. Subclassing it lets a host override only the callbacks it needs.
 */
package com.easemob.easeui;

import org.json.JSONObject;

public class UserInfoBridgeSimpleAdapter implements UserInfoBridgeIf{

	@Override
	public int getUserIdentity() {
		return GKIMUserInfoBridge.CANDIDATE;
	}

	@Override
	public String getCandidateAvatar() {
		return null;
	}

	@Override
	public String getCandidateDisplayname() {
		return null;
	}

	@Override
	public void onInterviewGuideClick(double latitude , double longitude) {
	}

	@Override
	public void receiveInterviewMessage(String tag, JSONObject json) {
		
	}

	@Override
	public IMRecruiterInfo getRecruiterInfo(String tag, String imageUrl) {
		return null;
	}

	@Override
	public IMCandidateInfo getCandidateInfo(String tag) {
		return null;
	}

	@Override
	public void receiveNewMessage() {
		
	}

	@Override
	public boolean getCanpush() {
		return false;
	}

    @Override
    public void sendFirstIMMessageReport(String target) {
    }

    @Override
    public void receiveIMMessageReport(String target) {
    }

	@Override
	public boolean shouldReportIMReceiveEvent(String target) {
		return false;
	}
}
