package com.easemob.uikit.ui;

import android.os.Bundle;

import com.easemob.uikit.HXKitHelper;

/**
 * The video call screen; while it is open, a message notification leads here.
 */
public class VideoCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HXKitHelper.getInstance().isVideoCalling = true;
    }

    @Override
    protected void onDestroy() {
        HXKitHelper.getInstance().isVideoCalling = false;
        super.onDestroy();
    }
}
