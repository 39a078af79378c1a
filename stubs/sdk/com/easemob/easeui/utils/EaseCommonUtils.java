/*
 * Stand-in for the Easemob UI kit (not served by any registry): a message's short text.
 */
package com.easemob.easeui.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;

public class EaseCommonUtils {

    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
        case TXT:
            return message.getBody() == null ? "" : message.getBody().getMessage();
        case IMAGE:
            return "[图片]";
        case VIDEO:
            return "[视频]";
        case VOICE:
            return "[语音]";
        case LOCATION:
            return "[位置]";
        default:
            return "[文件]";
        }
    }
}
