package com.easemob.uikit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMEventListener;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.GKIMUserInfoBridge;
import com.easemob.easeui.controller.EaseUI;

/**
 * Sets up the chat UI kit and hands each new message on: a notification, the bridge's new-message
 * event and, once per application, the receive report.
 */
public class HXKitHelper {
    private static HXKitHelper instance;
    private EaseUI easeUI;
    private String currentUserName;
    private boolean listenerRegistered;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the call screens while they are open; a message notification then opens the call.
     */
    public boolean isVideoCalling;
    public boolean isVoiceCalling;

    public static synchronized HXKitHelper getInstance() {
        if (instance == null) {
            instance = new HXKitHelper();
        }
        return instance;
    }

    public void init(Context context) {
        easeUI = EaseUI.getInstance();
        easeUI.init(context);
    }

    public EaseUI getEaseUI() {
        return easeUI;
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().isLoggedIn();
    }

    public void setCurrentUserName(String username) {
        currentUserName = username;
    }

    /**
     * Called after each login; listens to new messages only once. They arrive on the SDK's thread
     * and are handed on on the main thread.
     */
    public synchronized void registerGroupAndContactListener() {
        if (listenerRegistered) {
            return;
        }
        listenerRegistered = true;
        EMChatManager.getInstance().registerEventListener(new EMEventListener() {
            @Override
            public void onNewMessage(final EMMessage message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessageReceived(message);
                    }
                });
            }
        });
    }

    private void onMessageReceived(EMMessage message) {
        easeUI.getNotifier().onNewMsg(message);
        GKIMUserInfoBridge bridge = GKIMUserInfoBridge.getInstance();
        bridge.receiveNewMessage();
        String tag = message.getStringAttribute("extend_attr_message_tag", null);
        if (bridge.shouldReportIMReceiveEvent(tag)) {
            bridge.receiveIMMessageReport(tag);
        }
    }

    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        currentUserName = null;
        EMChatManager.getInstance().logout(callback);
    }
}
