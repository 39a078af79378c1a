/*
 * Stand-in for the Easemob UI kit (not served by any registry): the base of its screens.
 */
package com.easemob.easeui.ui;

import android.support.v4.app.FragmentActivity;

public class EaseBaseActivity extends FragmentActivity {
}
