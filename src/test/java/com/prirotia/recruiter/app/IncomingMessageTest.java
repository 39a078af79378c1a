/*
 * Tests what happens when chat messages arrive and when push notifications are opened. Received
 * messages go through EMChatManager and must produce a notification. notified() waits for that
 * notification and returns the intent it would start, which the tests then feed into a main page
 * built by build() or its newIntent(). Other tests cover the web app's unread-count refresh, the
 * report sent once for a new application's first message, and the IMCache and bridge rules behind
 * that report.
 */
package com.prirotia.recruiter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.GKIMUserInfoBridge;
import com.easemob.easeui.IMCandidateInfo;
import com.easemob.easeui.IMRecruiterInfo;
import com.easemob.uikit.ui.VideoCallActivity;
import com.easemob.uikit.ui.VoiceCallActivity;
import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.activity.GKIMChatPager;
import com.prirotia.recruiter.activity.GKIMChatPagerTest;
import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.im.utils.IMCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Messages from candidates arriving through the chat server, and opened push notifications. */
public class IncomingMessageTest extends AppTestCase {

    /**
     * Returns the first notification the manager holds, or null when none was posted.
     */
    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    /** Waits for the notification with this text and gives the intent that opening it starts. */
    static Intent notified(String text) throws Exception {
        // Waits until the first notification carries exactly this content text, then returns the
        // intent saved in its content PendingIntent.
        waitFor(() -> notification() != null && text.equals(shadowOf(notification()).getContentText()));
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    /**
     * Receives a text message from cand-g addressed to the given group, room or chat id, with that
     * id as its body. The notification then reads a fixed prefix, ": ", and the id, because the
     * message carries no display name.
     */
    static Intent receiveInChat(EMMessage.ChatType type, String group) throws Exception {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom("cand-g");
        message.setTo(group);
        message.setChatType(type);
        message.addBody(new TextMessageBody(group));
        EMChatManager.getInstance().receiveMessage(message);
        return notified("捷库工作应聘方: " + group);
    }

    @Test
    public void incomingMessageNotifiesAndOpensItsChatOrTheCall() throws Exception {
        login(mainPager());
        receive("cand-n1", EMMessage.Type.TXT, "你好[:)][abcd]", "张三", "app1");
        // The known code [:)] is turned into the bracketed word shown, while [abcd] stays as it
        // is.
        Intent open = notified("张三: 你好[表情][abcd]");
        assertEquals(GKMainPager.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isFromIM", false));
        assertEquals("cand-n1", open.getStringExtra("userId"));
        // The chatType extra is 1 for a single chat, 2 for a group and 3 for a chat room, as the
        // later checks show.
        assertEquals(1, open.getIntExtra("chatType", 0));
        assertEquals("app1", open.getStringExtra("extend_attr_message_tag"));
        assertEquals("张三", open.getStringExtra("extend_attr_to_displayname"));
        assertEquals("http://img/cand-n1", open.getStringExtra("extend_attr_to_avatar"));
        assertEquals("李经理", open.getStringExtra("extend_attr_from_displayname"));
        // An image message whose display name is the string "null" gets the fixed prefix and an
        // image placeholder as its notification text.
        receive("cand-n2", EMMessage.Type.IMAGE, null, "null", "app1");
        notified("捷库工作应聘方: [图片]");

        assertEquals("group-1", receiveInChat(EMMessage.ChatType.GroupChat, "group-1").getStringExtra("userId"));
        assertEquals(2, receiveInChat(EMMessage.ChatType.GroupChat, "group-2").getIntExtra("chatType", 0));
        assertEquals(3, receiveInChat(EMMessage.ChatType.ChatRoom, "room-1").getIntExtra("chatType", 0));
        // While a video call page is alive, the notification opens that page instead of the chat.
        // The page is destroyed before the voice check, so the voice call page is the one that
        // notification reaches.
        ActivityController<VideoCallActivity> video = build(VideoCallActivity.class, null).setup();
        assertEquals(VideoCallActivity.class.getName(), receiveInChat(EMMessage.ChatType.Chat, "v").getComponent().getClassName());
        video.destroy();
        build(VoiceCallActivity.class, null).setup();
        assertEquals(VoiceCallActivity.class.getName(), receiveInChat(EMMessage.ChatType.Chat, "w").getComponent().getClassName());
    }

    @Test
    public void imNotificationOpensTheChatAndTellsAnOpenWebApp() throws Exception {
        login(mainPager());
        receive("cand-n3", EMMessage.Type.TXT, "在吗", "张三", "app2");
        Intent open = notified("张三: 在吗");
        // A main page started from the IM notification at once starts the chat page with the same
        // peer, name and tag, and getLaunchInfo reports isFromIM with that tag.
        ActivityController<GKMainPager> controller = build(GKMainPager.class, open).setup();
        Intent chat = nextStarted(controller.get());
        assertEquals(GKIMChatPager.class.getName(), chat.getComponent().getClassName());
        assertEquals("cand-n3", chat.getStringExtra("userId"));
        assertEquals("张三", chat.getStringExtra("extend_attr_to_displayname"));
        assertEquals("app2", chat.getStringExtra("extend_attr_message_tag"));
        JSONObject launch = new JSONObject(plugin(controller.get(), "getLaunchInfo", "[]"));
        assertTrue(launch.getBoolean("isFromIM"));
        assertEquals("app2", launch.getString("extend_attr_message_tag"));
        controller.newIntent(open);
        // When the main page is already open, the same intent makes the web app run openPushMsgApp
        // with the message tag as application_id and code 3, and opens the chat again.
        assertEquals("javascript: openPushMsgApp({\"data\":{\"application_id\":\"app2\",\"code\":3},\"type\":\"Application\"})",
                shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals("cand-n3", nextStarted(controller.get()).getStringExtra("userId"));
    }

    @Test
    public void newMessageRefreshesTheWebAppsCount() throws Exception {
        GKMainPager pager = mainPager();
        // After logging out of IM and in again, a new message still makes the web app refresh its
        // count.
        plugin(pager, "logoutIM", "[]");
        login(pager);
        receive("cand-n4", EMMessage.Type.TXT, "嗨", "张三", "app1");
        notified("张三: 嗨");
        assertEquals("javascript: refreshIMCount()", shadowOf(webView(pager)).getLastLoadedUrl());
    }

    @Test
    public void firstMessageOfAnApplicationIsReportedOnce() throws Exception {
        login(mainPager());
        GKIMChatPager chat = build(GKIMChatPager.class, new Intent().putExtra("userId", "cand-r1")
                .putExtra("extend_attr_message_tag", "app1")).setup().get();
        // The open chat with cand-r1 enables its phone action at first. A message from that peer
        // with a new application tag disables it and posts one check with action 0.
        waitFor(() -> GKIMChatPagerTest.flag(chat, "mMakePhoneEnable"));
        receive("cand-r1", EMMessage.Type.TXT, "一", "张三", "app-r");
        waitFor(() -> !GKIMChatPagerTest.flag(chat, "mMakePhoneEnable"));
        assertEquals(1, posted("yuntongxun/freecall/check/", "application", "app-r", "action", 0));
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        receive("cand-r1", EMMessage.Type.TXT, "二", "张三", "app-r");
        notified("张三: 二");
        // After the chat is closed, a second message under the same tag posts no new check, so
        // each application is reported once.
        assertEquals(1, posted("yuntongxun/freecall/check/", "application", "app-r"));

        // The server address points at a closed port, so the report fails and the application
        // stays eligible; the finally block restores the real address. The next message under that
        // tag then gets reported, once.
        System.setProperty(GKHttpApi.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            receive("cand-r2", EMMessage.Type.TXT, "三", "张三", "app-fail");
            notified("张三: 三");
            waitFor(() -> IMCache.getInstance().shouldReportIMReceiveEvent("app-fail"));
        } finally {
            System.setProperty(GKHttpApi.SERVER_PROPERTY, server.url());
        }
        receive("cand-r2", EMMessage.Type.TXT, "四", "张三", "app-fail");
        waitFor(() -> posted("yuntongxun/freecall/check/", "application", "app-fail") == 1);
    }

    @Test
    public void openedPushStartsTheMainScreenAndReachesAnOpenWebApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":5}"));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(GKMainPager.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFromeJpush", false));
        ActivityController<GKMainPager> controller = build(GKMainPager.class, main).setup();
        JSONObject launch = new JSONObject(plugin(controller.get(), "getLaunchInfo", "[]"));
        assertTrue(launch.getBoolean("isFromeJpush"));
        assertEquals("{\"id\":5}", launch.getString("push_json"));
        assertFalse(launch.getBoolean("isFromIM"));
        controller.newIntent(main);
        // A push_json that is a JSON object or array is passed on re-serialized, so "[1, 2]"
        // arrives as [1,2].
        assertEquals("javascript: openPushMsgApp({\"id\":5})", shadowOf(webView(controller.get())).getLastLoadedUrl());
        controller.newIntent(new Intent(main).putExtra("push_json", "[1, 2]"));
        assertEquals("javascript: openPushMsgApp([1,2])", shadowOf(webView(controller.get())).getLastLoadedUrl());
        controller.newIntent(new Intent(main).putExtra("push_json", "hello"));
        // A push_json that is not JSON loads nothing, so the last loaded URL is still the previous
        // one.
        assertEquals("javascript: openPushMsgApp([1,2])", shadowOf(webView(controller.get())).getLastLoadedUrl());
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        // An opened push with no extra reaches the web app as openPushMsgApp(null).
        assertEquals("javascript: openPushMsgApp(null)", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void imCacheKeepsInfosAndTheBridgeFallsBackWithoutOne() {
        IMCache.getInstance().saveRecruiterInfo("hr42", new IMRecruiterInfo());
        IMCache.getInstance().saveCandidateInfo("cand-i", new IMCandidateInfo());
        GKIMUserInfoBridge bridge = GKIMUserInfoBridge.getInstance();
        // Recruiter info saved under "hr42" is found by passing "hr" and "42" separately.
        assertNotNull(bridge.getRecruiterInfo("hr", "42"));
        assertNotNull(bridge.getCandidateInfo("cand-i"));
        assertNull(bridge.getCandidateInfo("cand-x"));
        // With the bridge cleared, every getter falls back to its default: CANDIDATE identity,
        // null infos and name, no push and no report.
        bridge.setUserInfoBridge(null);
        assertEquals(GKIMUserInfoBridge.CANDIDATE, bridge.getUserIdentity());
        assertNull(bridge.getCandidateInfo("cand-i"));
        assertNull(bridge.getCandidateDisplayname());
        assertFalse(bridge.getCanPush());
        assertFalse(bridge.shouldReportIMReceiveEvent("app1"));
        bridge.receiveIMMessageReport("app-none");
        IMCache cache = IMCache.getInstance();
        // With no bridge, receiveIMMessageReport does not mark the application in IMCache, so it
        // still counts as unreported.
        assertTrue(cache.shouldReportIMReceiveEvent("app-none"));
        cache.saveIMReceiveReportedAppId("88123");
        // Ids are matched whole: saving "88123" does not cover "8812", and removing "8812" leaves
        // "88123" marked.
        assertTrue(cache.shouldReportIMReceiveEvent("8812"));
        cache.saveIMReceiveReportedAppId("8812");
        cache.removeIMReceiveReportAppId("8812");
        assertFalse(cache.shouldReportIMReceiveEvent("88123"));
        assertTrue(cache.shouldReportIMReceiveEvent("8812"));
    }
}
