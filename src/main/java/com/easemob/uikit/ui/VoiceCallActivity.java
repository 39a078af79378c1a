package com.easemob.uikit.ui;

import android.os.Bundle;

import com.easemob.uikit.HXKitHelper;

/**
 * The voice call screen; while it is open, a message notification leads here.
 */
public class VoiceCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXKitHelper.getInstance().isVoiceCalling = true;
    }

    @Override
    protected void onDestroy() {
        HXKitHelper.getInstance().isVoiceCalling = false;
        super.onDestroy();
    }
}
