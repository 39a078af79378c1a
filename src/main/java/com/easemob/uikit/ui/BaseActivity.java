/*
 * App-wide base activity that adds nothing yet beyond EaseBaseActivity.
 */
package com.easemob.uikit.ui;

import android.os.Bundle;

import com.easemob.easeui.ui.EaseBaseActivity;

/**
 *
 * Base Activity for App
 */
public class BaseActivity extends EaseBaseActivity {
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        
    }

}
