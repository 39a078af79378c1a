/*
 * Stand-in for the Easemob chat SDK 2.x (not served by any registry): a chat message with its
 * type, direction, peers, time, text body and extension attributes.
 */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE }

    public enum Direct { SEND, RECEIVE }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public Direct direct;
    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    long msgTime;
    private TextMessageBody body;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createTxtSendMessage(String text, String to) {
        EMMessage message = new EMMessage(Type.TXT, Direct.SEND);
        message.body = new TextMessageBody(text);
        message.to = to;
        return message;
    }

    /** A message as the server hands it over: the sender fills in the rest. */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public void addBody(TextMessageBody body) {
        this.body = body;
    }

    public TextMessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public synchronized void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public synchronized void setAttribute(String name, boolean value) {
        attributes.put(name, value);
    }

    public synchronized String getStringAttribute(String name, String defaultValue) {
        Object value = attributes.get(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public synchronized int getIntAttribute(String name, int defaultValue) {
        Object value = attributes.get(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
