/*
 * Application subclass that records itself in static fields before initializing HXKitHelper with
 * the application context.
 */
package com.easemob.uikit;

import android.app.Application;
import android.content.Context;

public class HXKitApplication extends Application {

    public final String PREF_USERNAME = "username";
    public static Context applicationContext;
    private static HXKitApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the helper runs, so code it reaches can read applicationContext.
        applicationContext = this;
        instance = this;
        HXKitHelper sdkHelper = HXKitHelper.getInstance();
        sdkHelper.init(applicationContext);
    }

    public static HXKitApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }
}
