/*
 * Stand-in for the Easemob chat SDK 2.x (not served by any registry). This stand-in keeps no
 * groups: loading them only says so in the log.
 */
package com.easemob.chat;

import android.util.Log;

public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public void loadAllGroups() {
        Log.d("EMGroupManager", "groups loaded");
    }
}
