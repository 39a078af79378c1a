/*
 * Stand-in for the JPush client (not served by any registry): the activity base that the push
 * client counts sessions with; this stand-in counts nothing.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
