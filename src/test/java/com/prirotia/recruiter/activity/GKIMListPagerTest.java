package com.prirotia.recruiter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.R;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class GKIMListPagerTest extends AppTestCase {
    /**
     * The main screen whose plugin seeds conversations and starts the list; each test assigns it
     * before calling send or openList.
     */
    private GKMainPager pager;

    /**
     * Builds the sendAutoMessage arguments: the display name is the upper-cased id, the avatar is
     * derived from the id, and a null text becomes JSON null; values are inserted as they are, so
     * they must not contain double quotes.
     */
    void send(String to, String tag, String text) {
        plugin(pager, "sendAutoMessage", "[{\"touser\":\"" + to + "\",\"touser_displayname\":\"" + to.toUpperCase()
                + "\",\"touser_avatar\":\"http://img/" + to + "\",\"displayname\":\"李经理\",\"message_tag\":\"" + tag
                + "\"}," + (text == null ? "null" : "\"" + text + "\"") + "]");
    }

    /** Opens the list from the web app, as GKPlugin does. */
    ActivityController<GKIMListPager> openList() throws Exception {
        plugin(pager, "openIMList", "[]");
        // The intent the main screen started is built into a controller, and the loading spinner
        // turning GONE marks the end of the first load.
        ActivityController<GKIMListPager> list = build(GKIMListPager.class, nextStarted(pager)).setup();
        waitFor(() -> list.get().findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        return list;
    }

    /** Waits for the backend's answer about the rows' applications to show in a row. */
    static void waitForJobLine(Activity list, int position) throws Exception {
        // The job line turns visible only once the backend's application info has arrived, so the
        // tests wait on a row whose tag the backend knows.
        waitFor(() -> row(list, position).findViewById(R.id.im_job_txt).getVisibility() == View.VISIBLE);
    }

    static ListView listView(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.im_list);
        // Measuring and laying out makes the ListView create child views for its current data, and
        // 4000 pixels gives room for all the rows these tests create.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        return view;
    }

    static View row(Activity list, int position) {
        // The child index equals the adapter position only because the list is laid out from its
        // top without scrolling.
        return listView(list).getChildAt(position);
    }

    static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    @Test
    public void rowsShowPeerPreviewBadgeAndJobNewestFirst() throws Exception {
        pager = mainPager();
        login(pager);
        // The sent text holds an emoticon code, which the preview must render as a single image
        // span.
        send("cand-a", "app1", "你好[:)]");
        // 100 unread messages from one peer push the badge past its limit, and the wait makes sure
        // all of them are counted before the list loads.
        for (int i = 0; i < 100; i++) {
            receive("cand-b", EMMessage.Type.TXT, "在吗" + i, "王五", "app2");
        }
        // A tag the backend does not know leaves that row with no job line and no info icon.
        receive("cand-c", EMMessage.Type.TXT, "好的", "赵六", "unknown-tag");
        waitFor(() -> EMChatManager.getInstance().getConversation("cand-b").getUnreadMsgCount() == 100);
        Activity list = openList().get();
        waitForJobLine(list, 1);
        assertEquals(3, listView(list).getCount());

        // The newest conversation comes first; its job line is INVISIBLE rather than GONE, the
        // avatar URL is kept as the image view's tag, and the time shows as hour and minute.
        View newest = row(list, 0);
        assertEquals("赵六", text(newest, R.id.im_name_txt).toString());
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.im_job_txt).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.icon_info).getVisibility());
        assertEquals("http://img/cand-c", newest.findViewById(R.id.icon_userhead).getTag());
        assertTrue(text(newest, R.id.im_time_txt).toString().matches("\\d\\d:\\d\\d"));

        View received = row(list, 1);
        assertEquals("在吗99", text(received, R.id.im_content_txt).toString());
        assertEquals("申请: 产品经理", text(received, R.id.im_job_txt).toString());
        assertEquals(R.drawable.icon_recommend,
                shadowOf(received.findViewById(R.id.icon_info).getBackground()).getCreatedFromResId());
        // The badge is the second child of the name view's parent, matching the container that
        // BadgeView wraps around its target, and 100 unread messages show as 99+.
        TextView badge = (TextView) ((android.view.ViewGroup) received.findViewById(R.id.im_name_txt).getParent()).getChildAt(1);
        assertEquals("99+", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        View sent = row(list, 2);
        assertEquals("CAND-A", text(sent, R.id.im_name_txt).toString());
        assertEquals("http://img/cand-a", sent.findViewById(R.id.icon_userhead).getTag());
        assertEquals("申请: Java工程师", text(sent, R.id.im_job_txt).toString());
        assertEquals(R.drawable.icon_college,
                shadowOf(sent.findViewById(R.id.icon_info).getBackground()).getCreatedFromResId());
        Spanned preview = (Spanned) text(sent, R.id.im_content_txt);
        assertEquals(1, preview.getSpans(0, preview.length(), ImageSpan.class).length);
        TextView sentBadge = (TextView) ((android.view.ViewGroup) sent.findViewById(R.id.im_name_txt).getParent()).getChildAt(1);
        // A conversation the recruiter started has no unread messages, so its badge stays hidden.
        assertEquals(View.GONE, sentBadge.getVisibility());
    }

    @Test
    public void previewByMessageTypeRobotAndInterview() throws Exception {
        pager = mainPager();
        login(pager);
        String[] types = {"IMAGE", "VIDEO", "VOICE", "LOCATION", "FILE"};
        String[] received = {"图片", "视频", "语音", "位置", "文件"};
        for (int i = 0; i < types.length; i++) {
            // Previews name the sender and the kind of message: 一张 for images, 一段 for video and
            // voice, and 一个 for location and file.
            receive("cand-" + types[i], EMMessage.Type.valueOf(types[i]), null, "王" + i, "app3");
        }
        // A received text equal to the invitation wording previews as an invitation from the
        // sender, while sendInterviewMessage previews as one sent by the recruiter.
        receive("cand-int", EMMessage.Type.TXT, "给您发送了一个面试邀请，请确认。", "赵六", "app3");
        plugin(pager, "sendInterviewMessage", "[{\"touser\":\"cand-int2\",\"touser_displayname\":\"孙七\",\"message_tag\":\"app3\"},"
                + "{\"title\":\"一面\"}]");
        plugin(pager, "startIMChat", "[{\"touser\":\"cand-robot\",\"touser_displayname\":\"周八\",\"message_tag\":\"app1\"}]");
        // Consumes the chat intent that startIMChat started, so the nextStarted call inside
        // openList gets the list's intent instead.
        nextStarted(pager);
        Activity list = openList().get();
        // Rows are keyed by name because their order depends on arrival time.
        java.util.Map<String, String> previews = new java.util.HashMap<String, String>();
        for (int i = 0; i < listView(list).getCount(); i++) {
            previews.put(text(row(list, i), R.id.im_name_txt).toString(), text(row(list, i), R.id.im_content_txt).toString());
        }
        for (int i = 0; i < types.length; i++) {
            assertTrue(previews.get("王" + i).equals("王" + i + "发来了" + (i == 0 ? "一张" : i < 3 ? "一段" : "一个") + received[i]));
        }
        assertEquals("赵六发来了一个面试邀请", previews.get("赵六"));
        assertEquals("您发送了一个面试邀请", previews.get("孙七"));
        // The conversation started through startIMChat is expected to have an empty name and a
        // preset first message.
        assertEquals("我们下周一有空[:)]", previews.get(""));
    }

    @Test
    public void emptyTextWithoutConversationsOrLogin() throws Exception {
        pager = mainPager();
        login(pager);
        Activity list = openList().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_txt).getVisibility());
        // After logout with an empty stored password, the list shows the empty text and does not
        // log in again.
        EMChatManager.getInstance().logout(null);
        GKPreferences.putString(Constants.IM.PASSWORD, "");
        list = openList().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_txt).getVisibility());
        assertFalse(EMChatManager.getInstance().isLoggedIn());
    }

    @Test
    public void newMessageAndResumeReloadTheList() throws Exception {
        pager = mainPager();
        login(pager);
        send("cand-r1", "app1", "一");
        ActivityController<GKIMListPager> list = openList();
        // A new message while the list is open reloads it without bringing the spinner back.
        receive("cand-r2", EMMessage.Type.TXT, "二", "钱九", "app2");
        waitFor(() -> listView(list.get()).getCount() == 2);
        assertEquals(View.GONE, list.get().findViewById(R.id.loading_progress).getVisibility());
        // A conversation added while the list is paused must appear after resume.
        list.pause();
        send("cand-r3", "app1", "三");
        list.resume();
        waitFor(() -> listView(list.get()).getCount() == 3);
    }

    @Test
    public void rowOpensChatAndAResultClosesTheList() throws Exception {
        pager = mainPager();
        login(pager);
        receive("cand-o1", EMMessage.Type.TXT, "你好", "吴十", "app1");
        send("cand-o2", "app2", "在吗");
        ActivityController<GKIMListPager> controller = openList();
        GKIMListPager list = controller.get();
        waitForJobLine(list, 1);
        // Row 1 is cand-o1, because the later send puts cand-o2 first.
        listView(list).performItemClick(row(list, 1), 1, 0);
        ShadowActivity.IntentForResult started = nextStartedForResult(list);
        // A row opens its chat for a result, with ACTION_CLOSE as the request code.
        assertEquals(GKIMListPager.ACTION_CLOSE, started.requestCode);
        Intent chat = started.intent;
        assertEquals("cand-o1", chat.getStringExtra("userId"));
        assertEquals("吴十", chat.getStringExtra("extend_attr_to_displayname"));
        assertEquals("http://img/cand-o1", chat.getStringExtra("extend_attr_to_avatar"));
        assertEquals("李经理", chat.getStringExtra("extend_attr_from_displayname"));
        assertTrue(chat.getBooleanExtra("action_from_conversation_list", false));
        listView(list).performItemClick(row(list, 0), 0, 0);
        Intent other = nextStarted(list);
        assertEquals("cand-o2", other.getStringExtra("userId"));
        assertEquals("CAND-O2", other.getStringExtra("extend_attr_to_displayname"));
        // Default true with assertFalse means the extra must be present and false for a
        // conversation the recruiter started.
        assertFalse(other.getBooleanExtra("action_from_conversation_list", true));
        // RESULT_OK for the ACTION_CLOSE request finishes the list.
        list.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void longPressDeletesAfterConfirmAndBackCloses() throws Exception {
        pager = mainPager();
        login(pager);
        send("cand-d1", "app1", "一");
        GKIMListPager list = openList().get();
        // Calls the long-click listener directly with row 0's view and position.
        listView(list).getOnItemLongClickListener().onItemLongClick(listView(list), row(list, 0), 0, 0);
        assertEquals("是否删除这个聊天?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText());
        // The right button keeps the conversation.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, EMChatManager.getInstance().getAllConversations().size());
        listView(list).getOnItemLongClickListener().onItemLongClick(listView(list), row(list, 0), 0, 0);
        Button delete = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.alert_left_btn);
        assertEquals("删除", delete.getText().toString());
        // The left button removes the conversation from the IM store and from the list, which then
        // shows the empty text.
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(0, EMChatManager.getInstance().getAllConversations().size());
        assertEquals(0, listView(list).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_txt).getVisibility());
        // The back button finishes the list.
        list.findViewById(R.id.im_back_btn).performClick();
        assertTrue(list.isFinishing());
    }
}
