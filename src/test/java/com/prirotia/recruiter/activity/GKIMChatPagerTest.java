package com.prirotia.recruiter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.R;
import com.prirotia.recruiter.app.GKPreferences;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GKIMChatPagerTest extends AppTestCase {

    /**
     * Carries the peer id, the peer's display name, the application tag, the recruiter's own name
     * and an avatar URL derived from the peer id; later assertions on sent message attributes
     * expect exactly these values.
     */
    static Intent chatIntent(String user, String name, String tag) {
        return new Intent().putExtra("userId", user).putExtra("extend_attr_to_displayname", name)
                .putExtra("extend_attr_message_tag", tag).putExtra("extend_attr_from_displayname", "李经理")
                .putExtra("extend_attr_to_avatar", "http://img/" + user);
    }

    /**
     * setClass is needed because chatIntent builds an intent with no component, and setup runs the
     * lifecycle up to resume so the views exist on return.
     */
    static ActivityController<GKIMChatPager> open(Intent intent) {
        return build(GKIMChatPager.class, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), GKIMChatPager.class)).setup();
    }

    /** The chat's call flag: whether leaving may prompt, or calls are unlimited. */
    public static boolean flag(GKIMChatPager chat, String name) throws Exception {
        // Reads a private field by reflection, so renaming the field in the activity breaks these
        // tests at run time rather than at compile time.
        Field field = GKIMChatPager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(chat);
    }

    /** Waits until the backend's call permission for the chat's application has arrived. */
    static void waitForPermission(GKIMChatPager chat, String name) throws Exception {
        // Polls through waitFor, which idles the main looper between checks so the backend's
        // answer can be delivered; it fails after 10 s if the flag stays false.
        waitFor(() -> flag(chat, name));
    }

    static void click(View view) {
        view.performClick();
        // Idling 20 ms of looper time lets work posted by the click, such as dismissing a dialog
        // or finishing, run before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The chat fragment's views: the message list, then the text field and send button. */
    static ViewGroup fragmentView(GKIMChatPager chat) {
        // Goes from the container to the fragment's root and then to that root's first child, so
        // any change in the fragment's nesting breaks every helper built on it.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
    }

    static void type(GKIMChatPager chat, String text) {
        // The input row is child 1 of the fragment view, with the text field at index 0 and the
        // send button at index 1.
        ViewGroup input = (ViewGroup) fragmentView(chat).getChildAt(1);
        ((EditText) input.getChildAt(0)).setText(text);
        input.getChildAt(1).performClick();
    }

    @Test
    public void chatShowsPeerSendsWithAttributesAndRestoresLogin() throws Exception {
        login(mainPager());
        ActivityController<GKIMChatPager> controller = open(chatIntent("cand-c1", "张三", "app3"));
        GKIMChatPager chat = controller.get();
        assertEquals("张三", ((TextView) chat.findViewById(R.id.im_title_txt)).getText().toString());
        // Without action_from_conversation_list the detail button is expected to be hidden; the
        // last test sets that extra and clicks the button.
        assertEquals(View.GONE, chat.findViewById(R.id.im_userinfo_btn).getVisibility());
        type(chat, "你好");
        // The sent text is expected as item 0 at once, with no looper idling in between.
        assertEquals("你好", ((ListView) fragmentView(chat).getChildAt(0)).getAdapter().getItem(0).toString());
        // The last message in the peer's conversation must carry the intent's display name, the
        // avatar derived from the user id and the tag as attributes.
        EMMessage sent = EMChatManager.getInstance().getConversation("cand-c1").getLastMessage();
        assertEquals("你好", sent.getBody().getMessage());
        assertEquals("张三", sent.getStringAttribute("extend_attr_to_displayname", null));
        assertEquals("http://img/cand-c1", sent.getStringAttribute("extend_attr_to_avatar", null));
        assertEquals("app3", sent.getStringAttribute("extend_attr_message_tag", null));

        receive("cand-c1", EMMessage.Type.TXT, "在", "张三", "app3");
        ListView messages = (ListView) fragmentView(chat).getChildAt(0);
        // The received message reaches the list through the looper, hence the wait for a second
        // item.
        waitFor(() -> messages.getCount() == 2);
        assertEquals("在", messages.getAdapter().getItem(1).toString());
        NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message that arrives while the chat is open still produces one notification, which the
        // later pause and resume must clear.
        waitFor(() -> shadowOf(notifications).size() == 1);
        // After logout, pause and resume must cancel the notifications and log back in with the
        // account that login stored; only the asynchronous login needs waiting.
        EMChatManager.getInstance().logout(null);
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
        waitFor(() -> EMChatManager.getInstance().isLoggedIn());

        // A new intent for the same peer keeps the screen open, while one for another peer
        // finishes it and starts a fresh chat with the new user id.
        controller.newIntent(chatIntent("cand-c1", "张三", "app3"));
        assertFalse(chat.isFinishing());
        controller.newIntent(chatIntent("cand-c2", "李四", "app3"));
        assertTrue(chat.isFinishing());
        assertEquals("cand-c2", nextStarted(chat).getStringExtra("userId"));
        // A display name that is the literal text "null", with no tag, makes the title fall back
        // to the generic chat caption.
        assertEquals("聊天中", ((TextView) open(chatIntent("cand-c3", "null", null)).get()
                .findViewById(R.id.im_title_txt)).getText().toString());
    }

    @Test
    public void leavingPromptsForACallOnlyWhenAllowed() throws Exception {
        login(mainPager());
        GKIMChatPager chat = open(chatIntent("cand-l1", "张三", "app1")).get();
        // With no message sent, back finishes at once even after call permission has arrived.
        waitForPermission(chat, "mMakePhoneEnable");
        chat.onBackPressed();
        assertTrue(chat.isFinishing());

        chat = open(chatIntent("cand-l1", "张三", "app1")).get();
        // Once a message has been sent, back shows the prompt instead of leaving, and its centre
        // button dismisses the prompt and leaves.
        type(chat, "你好");
        waitForPermission(chat, "mMakePhoneEnable");
        chat.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertFalse(chat.isFinishing());
        assertEquals("下次再说", ((Button) prompt.findViewById(R.id.alert_center_btn)).getText().toString());
        click(prompt.findViewById(R.id.alert_center_btn));
        assertTrue(chat.isFinishing());

        chat = open(chatIntent("cand-l1", "张三", "app1")).get();
        waitForPermission(chat, "mMakePhoneEnable");
        chat.findViewById(R.id.im_back_btn).performClick();
        // The left button declines: the per-application preference turns false, the backend gets a
        // check post with action 0, and the chat finishes.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_left_btn));
        assertTrue(chat.isFinishing());
        assertFalse(GKPreferences.getBoolean("use_ip_phone_app1", true));
        waitFor(() -> posted("yuntongxun/freecall/check/", "application", "app1", "action", 0) > 0);
        chat = open(chatIntent("cand-l1", "张三", "app1")).get();
        waitForPermission(chat, "mMakePhoneEnable");
        chat.onBackPressed();
        assertTrue(chat.isFinishing());

        chat = open(chatIntent("cand-l2", "李四", "app2")).get();
        type(chat, "你好");
        View phone = chat.findViewById(R.id.im_ipphone_btn);
        // For app2 the backend's answer is observed through the phone button becoming visible;
        // even after a sent message, back then leaves without a prompt.
        waitFor(() -> phone.getVisibility() == View.VISIBLE);
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void freeCallSavesNumberCallsBackAndSkipsThePromptForAMinute() throws Exception {
        login(mainPager());
        // A saved number is expected to pre-fill the number dialog.
        GKPreferences.putString("ip_phone_number", "13800000000");
        GKIMChatPager chat = open(chatIntent("cand-f1", "张三", "app1")).get();
        type(chat, "你好");
        waitForPermission(chat, "mMakePhoneEnable");
        chat.onBackPressed();
        // The prompt's right button opens the number dialog.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_right_btn));
        Dialog number = ShadowDialog.getLatestDialog();
        EditText input = (EditText) number.findViewById(R.id.phonenum_input_text);
        assertEquals("13800000000", input.getText().toString());
        // A ten-digit number starting with 2 is refused with a toast, and the dialog stays open.
        input.setText("2391234567");
        click(number.findViewById(R.id.custom_btn_2x));
        assertEquals("请先输入您的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(number.isShowing());
        input.setText("13912345678");
        click(number.findViewById(R.id.custom_btn_2x));
        // A valid number is saved, exactly one callback post carries it with the application, and
        // the chat closes.
        waitFor(() -> chat.isFinishing());
        assertEquals("13912345678", GKPreferences.getString("ip_phone_number", null));
        assertEquals(1, posted("yuntongxun/callback/", "application", "app1", "from_phone", "13912345678"));

        // Right after a callback request, back skips the prompt and leaves at once.
        GKIMChatPager again = open(chatIntent("cand-f1", "张三", "app1")).get();
        waitForPermission(again, "mMakePhoneEnable");
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // Backdating the wait timestamp by 61 s puts it past the one-minute window, so opening the
        // chat clears both the waiting flag and its timestamp, which drops to 0.
        GKPreferences.putLong("wait_phone_coming_time_app1", System.currentTimeMillis() - 61000);
        open(chatIntent("cand-f1", "张三", "app1"));
        assertFalse(GKPreferences.getBoolean("wait_phone_coming_app1", false));
        assertEquals(0, GKPreferences.getLong("wait_phone_coming_time_app1", 0));
    }

    @Test
    public void refusedCallReopensTheNumberDialog() throws Exception {
        login(mainPager());
        GKIMChatPager chat = open(chatIntent("cand-f2", "李四", "app2")).get();
        View phone = chat.findViewById(R.id.im_ipphone_btn);
        waitFor(() -> phone.getVisibility() == View.VISIBLE);
        // The server data is static and shared by all tests, so the finally block puts 2010 back
        // after this test's 4000 answer.
        server.data.getJSONObject("applications").getJSONObject("app2").put("freecall", 4000);
        try {
            phone.performClick();
            Dialog number = ShadowDialog.getLatestDialog();
            ((EditText) number.findViewById(R.id.phonenum_input_text)).setText("13912345678");
            click(number.findViewById(R.id.custom_btn_2x));
            // Waits for the dialog that replaces the number dialog once the backend's answer
            // arrives.
            waitFor(() -> ShadowDialog.getLatestDialog() != number);
        } finally {
            server.data.getJSONObject("applications").getJSONObject("app2").put("freecall", 2010);
        }
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("呼叫失败", ((TextView) retry.findViewById(R.id.custom_title)).getText().toString());
        assertEquals("重新拨打", ((Button) retry.findViewById(R.id.custom_btn_2x)).getText().toString());
        // The retry dialog's other button only dismisses the dialog; the chat stays open.
        click(retry.findViewById(R.id.custom_btn_1x));
        assertFalse(retry.isShowing());
        assertFalse(chat.isFinishing());
    }

    @Test
    public void candidateDetailTellsTheWebAppAndReturnsOk() throws Exception {
        GKMainPager pager = mainPager();
        // Logs out of IM through the plugin first, so the chat here opens with no IM session.
        plugin(pager, "logoutIM", "[]");
        GKIMChatPager chat = open(chatIntent("cand-d", "张三", "app1").putExtra("action_from_conversation_list", true)).get();
        chat.findViewById(R.id.im_userinfo_btn).performClick();
        // The detail button runs toCandidateDetail with the tag in the main screen's web view,
        // sets RESULT_OK and finishes the chat.
        assertEquals("javascript: toCandidateDetail(\"app1\")", shadowOf(webView(pager)).getLastLoadedUrl());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertTrue(chat.isFinishing());
    }
}
