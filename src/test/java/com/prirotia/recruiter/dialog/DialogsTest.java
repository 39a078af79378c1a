/*
 * Tests the five dialog builders. show() checks what every dialog shares: the back key does not
 * close it, and its width is the display width minus a dimension offset. click() checks a button's
 * label, presses it and runs the main looper, and the listeners record their calls in clicks.
 * Empty texts hide their views, and custom views and their heights end up in the custom_view
 * container.
 */
package com.prirotia.recruiter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.R;

import java.time.Duration;

import org.junit.Test;

public class DialogsTest extends AppTestCase {
    /**
     * Collects the listener calls in order, so the final assert also proves which buttons ran and
     * in what sequence.
     */
    private final StringBuilder clicks = new StringBuilder();
    private Activity activity;

    /** Shows the dialog and checks what all of them share: back does not close it, and its width. */
    Dialog show(Dialog dialog) {
        dialog.show();
        // A full back press, down and up, must leave the dialog showing.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        int offset = activity.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() - offset,
                dialog.getWindow().getAttributes().width);
        return dialog;
    }

    void click(Dialog dialog, int buttonId, String text) {
        Button button = (Button) dialog.findViewById(buttonId);
        assertEquals(text, button.getText().toString());
        button.performClick();
        // Advances the main looper 20 ms so work the click posts, such as a dismiss, has run
        // before the next assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void dialogsShowTextsHideEmptyOnesAndCallTheirListeners() {
        activity = mainPager();
        Alert1BDialog.Builder one = new Alert1BDialog.Builder(activity);
        // An empty title hides the title view, and a message never set hides the message view, as
        // the two-button case shows.
        one.setTitle("");
        one.setMessage("消息");
        // A button given a null listener still closes the dialog.
        one.setOnPositiveClickListener("知道了", null);
        Dialog dialog = show(one.create());
        assertEquals(View.GONE, visibility(dialog, R.id.alert_title));
        assertEquals("消息", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        click(dialog, R.id.alert_btn_1x, "知道了");
        assertFalse(dialog.isShowing());

        Alert2BDialog.Builder two = new Alert2BDialog.Builder(activity);
        two.setTitle("提示");
        two.setOnPositiveClickListener("删除", d -> clicks.append("delete "));
        two.setOnNegativeClickListener("取消", null);
        dialog = show(two.create());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.alert_title));
        assertEquals(View.GONE, visibility(dialog, R.id.alert_message));
        click(dialog, R.id.alert_left_btn, "删除");
        // A button with a listener runs it and leaves the dialog open, while the one with a null
        // listener closes it; the custom two-button dialog behaves the same.
        assertTrue(dialog.isShowing());
        click(dialog, R.id.alert_right_btn, "取消");
        assertFalse(dialog.isShowing());

        Alert3BDialog.Builder three = new Alert3BDialog.Builder(activity);
        three.setMessage("打电话？");
        three.setOnPositiveClickListener("不再提醒", d -> clicks.append("never "));
        three.setOnNeutralClickListener("下次再说", d -> clicks.append("later "));
        three.setOnNegativeClickListener("好的", d -> clicks.append("ok "));
        dialog = show(three.create());
        click(dialog, R.id.alert_left_btn, "不再提醒");
        click(dialog, R.id.alert_center_btn, "下次再说");
        click(dialog, R.id.alert_right_btn, "好的");

        Custom1BDialog.Builder custom1 = new Custom1BDialog.Builder(activity);
        TextView content = new TextView(activity);
        custom1.setCustomView(content);
        custom1.setOnPositiveClickListener("确定", d -> clicks.append("confirm "));
        Custom1BDialog sized1 = custom1.create();
        // A height set after create() is applied to the custom_view container's layout params.
        sized1.setCustomViewHeight(120);
        dialog = show(sized1);
        assertEquals(120, dialog.findViewById(R.id.custom_view).getLayoutParams().height);
        assertEquals(View.GONE, visibility(dialog, R.id.custom_title));
        // The custom view is placed as the first child of the custom_view container.
        assertEquals(content, ((LinearLayout) dialog.findViewById(R.id.custom_view)).getChildAt(0));
        click(dialog, R.id.custom_btn_1x, "确定");

        Custom2BDialog.Builder custom2 = new Custom2BDialog.Builder(activity);
        custom2.setTitle("呼叫失败");
        custom2.setOnPositiveClickListener("取消", null);
        custom2.setOnNegativeClickListener("重新拨打", d -> clicks.append("retry"));
        Custom2BDialog sized2 = custom2.create();
        sized2.setCustomViewHeight(90);
        dialog = show(sized2);
        assertEquals(90, dialog.findViewById(R.id.custom_view).getLayoutParams().height);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.custom_title));
        click(dialog, R.id.custom_btn_2x, "重新拨打");
        assertTrue(dialog.isShowing());
        click(dialog, R.id.custom_btn_1x, "取消");
        assertFalse(dialog.isShowing());
        // Each listener that was set ran exactly once, in click order.
        assertEquals("delete never later ok confirm retry", clicks.toString());
    }
}
