package com.easemob.uikit.ui;

import android.os.Bundle;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.ui.EaseChatFragment;

/**
 * The app's chat: every message it sends carries the chat's extend_attr_* arguments (avatars,
 * names and the message tag), which the conversation list reads back.
 */
public class ChatFragment extends EaseChatFragment {

    @Override
    protected void onSetMessageAttributes(EMMessage message) {
        Bundle args = getArguments();
        for (String key : args.keySet()) {
            Object value = args.get(key);
            if (key.startsWith("extend_attr_") && value instanceof String) {
                message.setAttribute(key, (String) value);
            }
        }
    }
}
