/*
 * Stand-in for the Easemob chat SDK 2.x (not served by any registry; Maven Central has only the
 * later SDK, with another package and API). It keeps everything in this process: login with any
 * non-empty account (the real chat server is a sign-in service), each user's conversations per
 * peer, sent messages with their attributes, time and direction, and unread counts. Callbacks and
 * listeners run on a background thread, as the real SDK's do. receiveMessage is its server side:
 * the one entry through which another user's message arrives for the logged-in user.
 */
package com.easemob.chat;

import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private static final String TAG = "EMChatManager";
    private static final EMChatManager instance = new EMChatManager();

    private final Map<String, Hashtable<String, EMConversation>> conversationsByUser =
            new HashMap<String, Hashtable<String, EMConversation>>();
    private final List<EMEventListener> listeners = new CopyOnWriteArrayList<EMEventListener>();
    private volatile String currentUser;
    private long lastMsgTime;

    public static EMChatManager getInstance() {
        return instance;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    callback.onError(202, "invalid username or password");
                } else {
                    currentUser = username;
                    callback.onSuccess();
                }
            }
        });
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    public void logout(final EMCallBack callback) {
        currentUser = null;
        if (callback != null) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public void updateCurrentUserNick(String nick) {
        Log.d(TAG, "nick of " + currentUser + ": " + nick);
    }

    public void loadAllConversations() {
        Log.d(TAG, "conversations loaded for " + currentUser);
    }

    public void registerEventListener(EMEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    /** The conversations of the logged-in user that hold messages. */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        Hashtable<String, EMConversation> result = new Hashtable<String, EMConversation>();
        for (Map.Entry<String, EMConversation> entry : conversations().entrySet()) {
            if (entry.getValue().getLastMessage() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations().get(username);
        if (conversation == null) {
            conversation = new EMConversation();
            conversations().put(username, conversation);
        }
        return conversation;
    }

    public synchronized boolean deleteConversation(String username) {
        return conversations().remove(username) != null;
    }

    /** Stores the message at once; the callback, when given, follows on the SDK's thread. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        final boolean sent;
        synchronized (this) {
            sent = isLoggedIn();
            if (sent) {
                message.setFrom(currentUser);
                message.msgTime = nextMsgTime();
                getConversation(message.getTo()).addMessage(message);
            }
        }
        if (callback != null) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (sent) {
                        callback.onSuccess();
                    } else {
                        callback.onError(201, "not logged in");
                    }
                }
            });
        }
    }

    /**
     * Server side: a message from another user arrives. A single chat is filed under its sender,
     * a group message under its group (its "to"). Ignored when nobody is logged in.
     */
    public void receiveMessage(final EMMessage message) {
        synchronized (this) {
            if (!isLoggedIn()) {
                return;
            }
            if (message.getChatType() == EMMessage.ChatType.Chat) {
                message.setTo(currentUser);
            }
            message.msgTime = nextMsgTime();
            String peer = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
            getConversation(peer).addMessage(message);
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                for (EMEventListener listener : listeners) {
                    listener.onNewMessage(message);
                }
            }
        });
    }

    private Hashtable<String, EMConversation> conversations() {
        String user = currentUser == null ? "" : currentUser;
        Hashtable<String, EMConversation> conversations = conversationsByUser.get(user);
        if (conversations == null) {
            conversations = new Hashtable<String, EMConversation>();
            conversationsByUser.put(user, conversations);
        }
        return conversations;
    }

    private long nextMsgTime() {
        lastMsgTime = Math.max(System.currentTimeMillis(), lastMsgTime + 1);
        return lastMsgTime;
    }

    private static void runInBackground(Runnable runnable) {
        new Thread(runnable, TAG).start();
    }
}
