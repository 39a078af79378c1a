/*
 * Stand-in for the Easemob UI kit (not served by any registry): the chat with the "userId"
 * argument, its views built in code: the messages, a text field and a send button. Typed text is
 * sent to that user; a subclass sets attributes on each outgoing message in
 * onSetMessageAttributes. While resumed, it shows each message of its conversation as it arrives.
 * It has no extended input menu, so that menu is always closed.
 */
package com.easemob.easeui.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMEventListener;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.easeui.utils.EaseSmileUtils;

public class EaseChatFragment extends Fragment {
    protected ListView listView;
    protected EditText inputView;
    private ArrayAdapter<CharSequence> adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Told on the SDK's thread, once the message is filed in its conversation. */
    private final EMEventListener messageListener = new EMEventListener() {
        @Override
        public void onNewMessage(EMMessage message) {
            if (conversation().getAllMessages().contains(message)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            refresh();
                        }
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1);
        listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout inputBar = new LinearLayout(getActivity());
        inputView = new EditText(getActivity());
        inputBar.addView(inputView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(getActivity());
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage(inputView.getText().toString());
            }
        });
        inputBar.addView(sendButton);
        root.addView(inputBar);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EMChatManager.getInstance().registerEventListener(messageListener);
        refresh();
    }

    @Override
    public void onPause() {
        EMChatManager.getInstance().unregisterEventListener(messageListener);
        super.onPause();
    }

    protected void sendTextMessage(String text) {
        if (text.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(text, getArguments().getString("userId"));
        onSetMessageAttributes(message);
        EMChatManager.getInstance().sendMessage(message, null);
        inputView.setText("");
        refresh();
    }

    /** Called for each outgoing message before it is sent. */
    protected void onSetMessageAttributes(EMMessage message) {
    }

    public boolean isMessageListEmpty() {
        return conversation().getAllMessages().isEmpty();
    }

    public boolean isInputMenuClosed() {
        return true;
    }

    public void onBackPressed() {
        conversation().markAllMessagesAsRead();
    }

    private EMConversation conversation() {
        return EMChatManager.getInstance().getConversation(getArguments().getString("userId"));
    }

    private void refresh() {
        adapter.clear();
        for (EMMessage message : conversation().getAllMessages()) {
            adapter.add(EaseSmileUtils.getSmiledText(getActivity(), EaseCommonUtils.getMessageDigest(message, getActivity())));
        }
    }
}
