/*
 * Tests the IM jobs the web app starts through GKPlugin, run on the main page with plugin():
 * storing a session, starting a chat, and sending interview invitations and automatic messages.
 * chat() builds the JSON that describes the peer, its names and avatars, and the message tag.
 * messages() reads back what was stored in the conversation with a peer.
 */
package com.prirotia.recruiter.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.activity.GKIMChatPager;
import com.prirotia.recruiter.activity.GKMainPager;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The IM jobs that the web app starts through GKPlugin. */
public class IMHelperTest extends AppTestCase {

    /**
     * Builds the chat JSON by plain concatenation, so touser and tag must contain no quotes; an
     * empty touser gives an empty peer id.
     */
    static String chat(String touser, String tag) {
        return "{\"touser\":\"" + touser + "\",\"touser_avatar\":\"http://img/c.png\",\"touser_displayname\":\"张三\","
                + "\"user_avatar\":\"http://img/r.png\",\"displayname\":\"李经理\",\"message_tag\":\"" + tag + "\"}";
    }

    static List<EMMessage> messages(String peer) {
        return EMChatManager.getInstance().getConversation(peer).getAllMessages();
    }

    @Test
    public void handOverSessionStoresItSetsNicknameAndAlias() throws Exception {
        GKMainPager pager = mainPager();
        // The arguments are token, IM user name, password and display name. The surrounding spaces
        // in the name are trimmed before it is set as the nickname.
        plugin(pager, "setUserInfo", "[\"tok-9\",\"hr-handover\",\"pw\",\" 王经理 \"]");
        assertEquals("tok-9", GKPreferences.getString(Constants.TOKEN, null));
        assertEquals("hr-handover", GKPreferences.getString(Constants.IM.USERNAME, null));
        assertEquals("pw", GKPreferences.getString(Constants.IM.PASSWORD, null));
        waitFor(() -> logged("JPush", "obj:tok-9"));
        // Logging out first makes startIMChat log in again with the stored user, which is when the
        // nickname gets set.
        EMChatManager.getInstance().logout(null);
        plugin(pager, "startIMChat", "[" + chat("cand-handover", "app9") + "]");
        waitFor(() -> logged("EMChatManager", "nick of hr-handover: 王经理"));
    }

    @Test
    public void startChatLogsInAsStoredUserSendsRobotGreetingAndOpensChat() throws Exception {
        GKMainPager pager = mainPager();
        String user = login(pager);
        // The stored logged-in name differs from the current user, so startIMChat logs in as the
        // stored user and overwrites that name.
        GKPreferences.putString(Constants.IM.LOGGED_USERNAME, "someone-else");
        plugin(pager, "startIMChat", "[" + chat("cand-start", "app1") + "]");
        Intent chat = nextStarted(pager);
        assertEquals(user, GKPreferences.getString(Constants.IM.LOGGED_USERNAME, null));
        assertEquals(GKIMChatPager.class.getName(), chat.getComponent().getClassName());
        assertEquals("cand-start", chat.getStringExtra("userId"));
        assertEquals("张三", chat.getStringExtra("extend_attr_to_displayname"));
        assertEquals("http://img/r.png", chat.getStringExtra("extend_attr_from_avatar"));
        assertEquals("app1", chat.getStringExtra("extend_attr_message_tag"));
        assertFalse(chat.getBooleanExtra("action_from_conversation_list", true));
        // A new conversation opens with a robot greeting whose attributes mark it as done and
        // whose content lists two details.
        EMMessage greeting = messages("cand-start").get(0);
        assertEquals("您好，欢迎您应聘这个岗位。", greeting.getBody().getMessage());
        assertEquals(1, greeting.getIntAttribute("extend_attr_robot", 0));
        assertEquals(1, greeting.getIntAttribute("extend_attr_robot_done", 0));
        assertEquals("李经理", greeting.getStringAttribute("extend_attr_from_displayname", null));
        JSONObject robot = new JSONObject(greeting.getStringAttribute("extend_attr_robot_content", null));
        assertEquals(2, robot.getJSONArray("detail").length());

        plugin(pager, "startIMChat", "[" + chat("cand-start", "app1") + "]");
        nextStarted(pager);
        plugin(pager, "sendAutoMessage", "[" + chat("cand-start", "app1") + ",\"明天见\"]");
        // The second startIMChat added no greeting, so the conversation holds only that greeting
        // and the automatic message.
        assertEquals(2, messages("cand-start").size());
        // After the robot greeting, an automatic message is marked robot-done, whereas in a fresh
        // conversation the mark is 0.
        assertEquals(1, messages("cand-start").get(1).getIntAttribute("extend_attr_robot_done", 0));
    }

    @Test
    public void startChatWithoutPeerOrPasswordOnlyToasts() throws Exception {
        GKMainPager pager = mainPager();
        // An empty peer fails before any login. A stored user with no password fails at login, and
        // a null peer fails to start; none of the three opens a chat.
        plugin(pager, "startIMChat", "[" + chat("", "app1") + "]");
        assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
        EMChatManager.getInstance().logout(null);
        GKPreferences.putString(Constants.IM.USERNAME, "hr-nopass");
        plugin(pager, "startIMChat", "[" + chat("cand-nopass", "app1") + "]");
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        plugin(pager, "startIMChat", "[{\"touser\":null}]");
        assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pager).getNextStartedActivityForResult());
    }

    @Test
    public void interviewInvitationIsSentWithProgressAndReported() throws Exception {
        GKMainPager pager = mainPager();
        login(pager);
        plugin(pager, "sendInterviewMessage", "[" + chat("cand-interview", "app-interview") + ","
                + "{\"title\":\"一面\",\"date\":\"2026-12-20 10:00\",\"desc\":\"带简历\",\"interview_id\":\"77\",\"show_progress\":true}]");
        // With show_progress set, a progress dialog stays up until the invitation is sent and
        // reported to the server.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> posted("recruit/im/notification/", "application", "app-interview") > 0);
        assertFalse(progress.isShowing());
        // The invitation's title, date, description and id travel as message attributes along with
        // the peer's avatar.
        EMMessage sent = messages("cand-interview").get(0);
        assertEquals("给您发送了一个面试邀请，请确认。", sent.getBody().getMessage());
        assertEquals("一面", sent.getStringAttribute("extend_attr_interview_title", null));
        assertEquals("2026-12-20 10:00", sent.getStringAttribute("extend_attr_interview_date", null));
        assertEquals("带简历", sent.getStringAttribute("extend_attr_interview_desc", null));
        assertEquals("77", sent.getStringAttribute("extend_attr_interview_id", null));
        assertEquals("http://img/c.png", sent.getStringAttribute("extend_attr_to_avatar", null));
    }

    @Test
    public void automaticMessageSendsEmptyTextButNotNull() throws Exception {
        GKMainPager pager = mainPager();
        login(pager);
        // A null text sends nothing, while an empty string is sent as an empty text message.
        plugin(pager, "sendAutoMessage", "[" + chat("cand-auto", "app3") + ",null]");
        assertEquals(0, messages("cand-auto").size());
        plugin(pager, "sendAutoMessage", "[" + chat("cand-auto", "app3") + ",\"\"]");
        EMMessage sent = messages("cand-auto").get(0);
        assertEquals("", sent.getBody().getMessage());
        assertEquals("app3", sent.getStringAttribute("extend_attr_message_tag", null));
        assertEquals(0, sent.getIntAttribute("extend_attr_robot_done", 0));
    }

    @Test
    public void logoutLogsOutOfIm() throws Exception {
        GKMainPager pager = mainPager();
        login(pager);
        plugin(pager, "logoutIM", "[]");
        assertFalse(EMChatManager.getInstance().isLoggedIn());
    }
}
