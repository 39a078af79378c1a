/*
 * Contract the host implements to supply user data and to handle chat events for
 * GKIMUserInfoBridge. Each wrapper method there calls the same-named method here, except
 * getCanPush, which calls getCanpush, and sendReceiveInterviewMessage, which calls
 * receiveInterviewMessage.
 */
package com.easemob.easeui;

import org.json.JSONObject;

public interface UserInfoBridgeIf {
    /**
     * Expected to return GKIMUserInfoBridge.CANDIDATE or RECRUITER.
     */
    public abstract int getUserIdentity();
    public abstract String getCandidateAvatar();
    public abstract String getCandidateDisplayname();
    public abstract boolean getCanpush();
    public abstract void receiveInterviewMessage(String tag, JSONObject json);
    public abstract IMRecruiterInfo getRecruiterInfo(String tag , String imageUrl);
    public abstract IMCandidateInfo getCandidateInfo(String tag);
    public abstract void receiveNewMessage();
    public abstract void sendFirstIMMessageReport(String target);
    public abstract void receiveIMMessageReport(String target);
    public abstract void onInterviewGuideClick(double latitude, double longitude);
    public abstract boolean shouldReportIMReceiveEvent(String target);
}
