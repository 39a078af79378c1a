/*
 * Stand-in for the Easemob UI kit (not served by any registry): holds the notifier of new
 * messages for the app's context.
 */
package com.easemob.easeui.controller;

import android.content.Context;

import com.easemob.easeui.model.EaseNotifier;

public class EaseUI {
    private static final EaseUI instance = new EaseUI();
    private EaseNotifier notifier;

    public static EaseUI getInstance() {
        return instance;
    }

    public synchronized boolean init(Context context) {
        notifier = new EaseNotifier(context.getApplicationContext());
        return true;
    }

    public synchronized EaseNotifier getNotifier() {
        return notifier;
    }
}
