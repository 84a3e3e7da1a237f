/*
 * Drives the app's messaging screens under Robolectric against the server that AppRun starts, with
 * a second user speaking the raw socket protocol as the other party. setUp starts a fresh server
 * and guest for each test and tearDown closes both, so no test sees another's chats, blocks or
 * reports. The helpers give the shared paths: chatFromProfile reaches an open ChatFragment2 from
 * the island, chatWhileAway seeds an unread chat while the app is closed, and messageCentre opens
 * MessageActivity. say, row and shows send a message and find its drawn row. Assertions poll
 * through AppRun.idleUntil, because server replies land after the call that caused them returns.
 */
package com.callevex.driftbottle;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.base.BottleLoveManager;
import app.base.CommentManager;
import app.base.FocusManager;
import app.base.PraiseManager;
import app.base.ChatManager;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.Slot;
import app.ui.fragment.BottleDetailFragment;
import app.ui.fragment.ChatFragment2;
import app.ui.fragment.MyBlackListFragment;
import app.ui.fragment.OtherUserFragment;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The message centre, the direct chat and the blacklist, against the server stand-in;
 * the other user is a raw WebSocket client (AppRun.User).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageJobsTest {
    /**
     * The other party, made new in setUp and closed in tearDown, so its uid and chats belong to
     * one test only.
     */
    AppRun.User other;

    @Before
    public void setUp() throws Exception {
        // The server is started before the guest is made, since the guest connects to it.
        AppRun.startServer();
        other = AppRun.User.guest();
    }

    @After
    public void tearDown() {
        // The socket user is closed before the server stops.
        other.close();
        AppRun.stop();
    }

    /**
     * Finds a fragment by tag in whichever activity ActivityHolder holds at that moment, so it
     * follows the app from the island into MessageActivity. It returns null while no such fragment
     * is added, which the idleUntil conditions depend on. The cast is unchecked, so a wrong T only
     * fails where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T frag(String tag) {
        return (T) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the messages from ChatManager by chat id rather than from the adapter, so a message
     * counts as soon as the manager holds it, even before its row is drawn.
     */
    static List<BottleInfo> messages(ChatFragment2 chat) {
        return ChatManager.getInstance().getMessages(chat.chatId);
    }

    /**
     * Takes the tail of the manager's list as the newest message. It throws on an empty list, so
     * it is only called once the chat holds messages.
     */
    static BottleInfo last(ChatFragment2 chat) {
        List<BottleInfo> list = messages(chat);
        return list.get(list.size() - 1);
    }

    /**
     * From the island to the other user's profile, and its chat button.
     */
    ChatFragment2 chatFromProfile() throws Exception {
        // The button is clicked only after the profile fragment has its userInfo. The chat
        // fragment is returned once its adapter exists; the first test then checks that its chatId
        // is nonzero.
        IslandActivity island = AppRun.launch();
        island.showUserInfo(other.getUid());
        assertTrue(AppRun.idleUntil(() -> frag("user_other_info_frag") != null
                && ((OtherUserFragment) frag("user_other_info_frag")).userInfo != null));
        ((OtherUserFragment) frag("user_other_info_frag")).rootView.findViewById(R.id.imageView34).performClick();
        assertTrue(AppRun.idleUntil(() -> frag("chat_frag") != null && ((ChatFragment2) frag("chat_frag")).chatAdapter != null));
        return frag("chat_frag");
    }

    /**
     * Sets the input text and taps send, then returns at once without waiting for any reply.
     * Callers either await the other user or poll the last message.
     */
    void type(ChatFragment2 chat, String text) {
        ((TextView) chat.rootView.findViewById(R.id.editText3)).setText(text);
        chat.rootView.findViewById(R.id.imageButton13).performClick();
    }

    @Test
    public void chatFromAProfileSendsTextAndPictureAndReceives() throws Exception {
        ChatFragment2 chat = chatFromProfile();
        assertTrue(chat.chatId != 0);

        // The sent text reaches the other user as a notifychat push whose id is the server's
        // message id.
        type(chat, "你好");
        JSONObject got = other.await("notifychat");
        assertEquals("你好", got.getString("msg"));
        long id = got.getLong("id");
        // The app's own message is matched by replyTime equal to that server id, together with
        // kind 0.
        assertTrue(AppRun.idleUntil(() -> last(chat).kind == 0 && last(chat).replyTime == id));
        // The chat list's preview: the text, not the client id.
        Record row = ChatManager.getInstance().findChatById(chat.chatId);
        // The chat row's avatar field holds the preview text, and gender follows the last
        // message's msgtype: 0 after this text and 1 after the picture below.
        assertEquals("你好", row.avatar);
        assertEquals(0, row.gender);

        // Feeds the picture handler directly, as if the selector had returned one image from
        // VoiceFateJobsTest.picture; the push then reports width 40.
        new ChatFragment2.PictureResultHandler(chat.chatId).onResult(Collections.singletonList(VoiceFateJobsTest.picture(chat.getActivity())));
        JSONObject pic = other.await("notifychat");
        assertEquals(1, pic.getInt("msgtype"));
        assertEquals(40, pic.getInt("width"));
        assertTrue(AppRun.idleUntil(() -> last(chat).kind == 0 && last(chat).state == 1));
        assertEquals(1, row.gender);
        // The picture's upload is checked on the server: the pushed msg is a key in the store's
        // objects.
        assertTrue(AppRun.server.store.objects.containsKey(pic.getString("msg")));

        // The other user's message carries touid 0 and only the chat id, yet it arrives in this
        // chat with its text in name and type 0.
        other.send("chat", new JSONObject().put("chatid", chat.chatId).put("touid", 0).put("clientmsgid", "c1")
                .put("type", 0).put("content", "在的"));
        assertTrue(AppRun.idleUntil(() -> "在的".equals(last(chat).name) && last(chat).type == 0));
    }

    /**
     * A chat the other user wrote while this one was away: the island shows the dot, the message
     * centre lists it with its last message, and tapping the row opens it with its history.
     */
    long chatWhileAway() throws Exception {
        // Launches once to learn the app user's uid, then closes the app, so the chat and both
        // messages are stored on the server while the app is offline.
        AppRun.launch();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        AppRun.closeApp();
        other.send("createchatinfov2", new JSONObject().put("touid", me));
        long chatId = other.await("createchatinfov2").getLong("chatid");
        // Each message uses its text as its clientmsgid, and each send waits for its chat ack
        // before the next one. The server therefore holds "一" before "二", and "二" is the last
        // message.
        for (String text : new String[]{"一", "二"}) {
            other.send("chat", new JSONObject().put("chatid", chatId).put("touid", me).put("clientmsgid", text)
                    .put("type", 0).put("content", text));
            other.await("chat");
        }
        return chatId;
    }

    MessageActivity messageCentre() throws Exception {
        IslandActivity island = AppRun.launch();
        // Opens the centre through the island's message button. The activity is returned once its
        // love fragment has an adapter, which the list lookups below need.
        island.onMessageClick(null);
        MessageActivity centre = AppRun.follow(MessageActivity.class);
        assertTrue(AppRun.idleUntil(() -> centre.loveFragment != null && centre.loveFragment.adapter != null));
        return centre;
    }

    @Test
    public void chatListOpensAChatWithItsHistory() throws Exception {
        long chatId = chatWhileAway();
        MessageActivity centre = messageCentre();
        // isChatOpen reads true while the seeded chat is unread and is asserted false after the
        // chat is opened below.
        assertTrue(AppRun.idleUntil(() -> ChatManager.getInstance().isChatOpen()));
        RecyclerView list = centre.loveFragment.recyclerView;
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 previews the last message, "二", and shows imageView36, the dot that the comment
        // further down refers to.
        assertEquals("二", ((TextView) row.findViewById(R.id.textView76)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView36).getVisibility());

        row.performClick();
        // The opened chat holds three messages, with the two sent texts at indexes 1 and 2.
        assertTrue(AppRun.idleUntil(() -> frag("chat_frag") != null && ((ChatFragment2) frag("chat_frag")).chatAdapter != null
                && messages(frag("chat_frag")).size() == 3));
        ChatFragment2 chat = frag("chat_frag");
        assertEquals(chatId, chat.chatId);
        assertEquals("一", messages(chat).get(1).name);
        assertEquals("二", messages(chat).get(2).name);
        assertFalse(ChatManager.getInstance().isChatOpen());
        // Reading the chat removes the app user's entry from the server's unread map, so the value
        // becomes null rather than zero.
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.chats.get(chatId).unread.get(AppManager.getInstance().getCurrentUser().getUid()) == null));
        // The row under the chat is redrawn without its dot.
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView36).getVisibility() == View.INVISIBLE));
    }

    @Test
    public void theMessagesBadgeStaysOnWhileAnotherChatIsUnread() throws Exception {
        chatWhileAway();
        // A second guest opens another chat to the app user and writes one message, so two chats
        // are unread when the centre opens.
        AppRun.User second = AppRun.User.guest();
        second.send("createchatinfov2", new JSONObject().put("touid", AppManager.getInstance().getCurrentUser().getUid()));
        long secondChat = second.await("createchatinfov2").getLong("chatid");
        second.send("chat", new JSONObject().put("chatid", secondChat).put("touid", 0).put("clientmsgid", "三")
                .put("type", 0).put("content", "三"));
        second.await("chat");
        MessageActivity centre = messageCentre();
        RecyclerView list = centre.loveFragment.recyclerView;
        // Waits for both rows and for the flag, so the taps below meet a full list.
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null && ChatManager.getInstance().isChatOpen()));

        // Reading one chat: the other is still unread.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppRun.idleUntil(() -> frag("chat_frag") != null && ((ChatFragment2) frag("chat_frag")).chatAdapter != null));
        // With one of two chats read, the flag stays true.
        assertTrue(ChatManager.getInstance().isChatOpen());
        // Pops the chat to return to the list, and waits until it is gone before tapping the
        // second row.
        centre.getSupportFragmentManager().popBackStack();
        assertTrue(AppRun.idleUntil(() -> frag("chat_frag") == null && list.findViewHolderForAdapterPosition(1) != null));

        // Reading the second: nothing is unread.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppRun.idleUntil(() -> frag("chat_frag") != null && !ChatManager.getInstance().isChatOpen()));
        // second is not covered by tearDown, so it is closed here.
        second.close();
    }

    /**
     * The chat list opened with no chat shows its empty hint; a chat that arrives takes its place,
     * and the list opened again shows the chat without the hint.
     */
    @Test
    public void aChatArrivingInTheEmptyListHidesItsHint() throws Exception {
        IslandActivity island = AppRun.launch();
        island.onMessageClick(null);
        MessageActivity centre = AppRun.follow(MessageActivity.class);
        assertTrue(AppRun.idleUntil(() -> centre.loveFragment != null && centre.loveFragment.adapter != null));
        // layout_none is the empty hint and is VISIBLE while the app user has no chat.
        View none = centre.loveFragment.rootView.findViewById(R.id.layout_none);
        assertEquals(View.VISIBLE, none.getVisibility());
        long me = AppManager.getInstance().getCurrentUser().getUid();
        // The chat is created and written while the centre is open, so the list has to update
        // live.
        other.send("createchatinfov2", new JSONObject().put("touid", me));
        long chatId = other.await("createchatinfov2").getLong("chatid");
        other.send("chat", new JSONObject().put("chatid", chatId).put("touid", me).put("clientmsgid", "一").put("type", 0).put("content", "一"));
        other.await("chat");
        RecyclerView list = centre.loveFragment.recyclerView;
        // The hint only needs to stop being VISIBLE here, but the reopened centre must show it
        // exactly INVISIBLE.
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null && none.getVisibility() != View.VISIBLE));

        island.onMessageClick(null);
        MessageActivity again = AppRun.follow(MessageActivity.class);
        assertTrue(AppRun.idleUntil(() -> again.loveFragment != null && again.loveFragment.adapter != null));
        assertEquals(View.INVISIBLE, again.loveFragment.rootView.findViewById(R.id.layout_none).getVisibility());
    }

    @Test
    public void removingAConversationTakesItOffTheList() throws Exception {
        long chatId = chatWhileAway();
        MessageActivity centre = messageCentre();
        RecyclerView list = centre.loveFragment.recyclerView;
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null));
        // A long press opens the options in report_frag, where textView79 removes the
        // conversation.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertTrue(AppRun.idleUntil(() -> frag("report_frag") != null && frag("report_frag").getView() != null));
        frag("report_frag").getView().findViewById(R.id.textView79).performClick();
        // Both the list emptying and the options closing are awaited.
        assertTrue(AppRun.idleUntil(() -> list.getChildCount() == 0 && frag("report_frag") == null));
        long me = AppManager.getInstance().getCurrentUser().getUid();
        // The server keeps the chat and records the app user in its gone set.
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.chats.get(chatId).gone.contains(me)));
    }

    /**
     * Sends a text and waits for its ack; the row it got.
     */
    BottleInfo say(ChatFragment2 chat, String text) throws Exception {
        // The last message is taken right after the tap, so the returned object is the one the app
        // added for this send. The poll waits until its kind leaves 1. The tests then see 0, 2, 4
        // or 5 according to how the send ended.
        type(chat, text);
        BottleInfo sent = last(chat);
        assertTrue(AppRun.idleUntil(() -> sent.kind != 1));
        return sent;
    }

    View row(ChatFragment2 chat, BottleInfo message) throws Exception {
        // The position in the manager's list is used as the adapter position. assertTrue fails if
        // no holder appears there.
        int pos = messages(chat).indexOf(message);
        assertTrue(AppRun.idleUntil(() -> chat.recyclerView.findViewHolderForAdapterPosition(pos) != null));
        return chat.recyclerView.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Whether the message's row shows text in the view id (the row is redrawn in a post).
     */
    boolean shows(ChatFragment2 chat, BottleInfo message, int id, String text) {
        // Unlike row, this does not wait: it returns false while the holder is missing or the text
        // differs, so it is used inside idleUntil conditions.
        RecyclerView.ViewHolder holder = chat.recyclerView.findViewHolderForAdapterPosition(messages(chat).indexOf(message));
        return holder != null && text.equals(((TextView) holder.itemView.findViewById(id)).getText().toString());
    }

    void otherSays(ChatFragment2 chat, String text) throws Exception {
        // Only sends the message; callers await the chat ack when they need its server msgid.
        other.send("chat", new JSONObject().put("chatid", chat.chatId).put("touid", 0).put("clientmsgid", text)
                .put("type", 0).put("content", text));
    }

    @Test
    public void withdrawAndDeleteMyMessagesAndSeeTheOtherWithdraw() throws Exception {
        ChatFragment2 chat = chatFromProfile();
        BottleInfo mine = say(chat, "说错了");
        // A long press on my message's text opens layout_chat_opt_own. In that menu textView90
        // withdraws the message and textView93 deletes it.
        row(chat, mine).findViewById(R.id.txt_msg).performLongClick();
        chat.rootView.findViewById(R.id.layout_chat_opt_own).findViewById(R.id.textView90).performClick();
        // The withdraw push names the message by its replyTime, which is the server id.
        assertEquals(mine.replyTime, other.await("notifychatwidthdraw").getLong("msgid"));
        // status 1 marks the withdrawn message, and its row swaps in the withdraw hint.
        assertTrue(AppRun.idleUntil(() -> mine.status == 1 && shows(chat, mine, R.id.txtWithDrawHint, "你撤回了一条消息 重新编辑")));

        BottleInfo gone = say(chat, "删掉");
        // The count is taken before the delete, so one fewer is expected in both the manager's
        // list and the adapter.
        int count = messages(chat).size();
        row(chat, gone).findViewById(R.id.txt_msg).performLongClick();
        chat.rootView.findViewById(R.id.layout_chat_opt_own).findViewById(R.id.textView93).performClick();
        // The list's preview goes back to the message before.
        assertTrue(AppRun.idleUntil(() -> messages(chat).size() == count - 1 && chat.chatAdapter.getItemCount() == count - 1
                && "说错了".equals(ChatManager.getInstance().findChatById(chat.chatId).avatar)));

        otherSays(chat, "收回");
        // The other user's message is withdrawn by the msgid from its chat ack. The app then marks
        // it with status 1 and shows the other-side hint.
        long theirs = other.await("chat").getLong("msgid");
        assertTrue(AppRun.idleUntil(() -> last(chat).replyTime == theirs));
        other.send("chatwidthdraw", new JSONObject().put("chatid", chat.chatId).put("msgid", theirs));
        assertTrue(AppRun.idleUntil(() -> last(chat).status == 1 && shows(chat, last(chat), R.id.txtWithDrawHint, "ta撤回了一条消息")));
    }

    @Test
    public void aFailedMessageIsSentAgainAsADirectChatMessage() throws Exception {
        ChatFragment2 chat = chatFromProfile();
        // The server loses the chat for a moment: the send fails.
        driftserver.Store.Chat held = AppRun.server.store.chats.remove(chat.chatId);
        BottleInfo failed = say(chat, "再来");
        assertEquals(2, failed.kind);
        AppRun.server.store.chats.put(chat.chatId, held);

        // imageView43 on the failed row resends it. The same object is updated in place to kind 0
        // and the server id.
        row(chat, failed).findViewById(R.id.imageView43).performClick();
        JSONObject got = other.await("notifychat");
        assertEquals("再来", got.getString("msg"));
        assertTrue(AppRun.idleUntil(() -> failed.kind == 0 && failed.replyTime == got.optLong("id")));
    }

    void chatMenu(ChatFragment2 chat) throws Exception {
        // imageView39 opens the chat's options in report_frag. The wait is for its view, because
        // the layouts inside are clicked next.
        chat.rootView.findViewById(R.id.imageView39).performClick();
        assertTrue(AppRun.idleUntil(() -> frag("report_frag") != null && frag("report_frag").getView() != null));
    }

    @Test
    public void blockAndUnblockInTheChatWithTheBlockedReplies() throws Exception {
        ChatFragment2 chat = chatFromProfile();
        Record row = ChatManager.getInstance().findChatById(chat.chatId);
        chatMenu(chat);
        BottleDetailFragment menu = frag("report_frag");
        // textView85 in chatLayout is the block toggle. Its label reads "拉黑" before a block and
        // "取消拉黑" after it.
        TextView black = menu.chatLayout.findViewById(R.id.textView85);
        assertEquals("拉黑", black.getText().toString());
        black.performClick();
        // imageView63 in settingLayout confirms. The chat record's isAnonymous then turns true and
        // the success toast appears.
        menu.settingLayout.findViewById(R.id.imageView63).performClick();
        assertTrue(AppRun.idleUntil(() -> row.isAnonymous && "操作成功".equals(ShadowToast.getTextOfLatestToast())));
        // 601: I blocked the other side.
        BottleInfo refused = say(chat, "还在吗");
        // After my own block a send ends with kind 5, and txt_black shows the refusal.
        assertTrue(AppRun.idleUntil(() -> refused.kind == 5 && shows(chat, refused, R.id.txt_black, "发送失败, 你已拉黑对方")));
        // Stamped in seconds, as every message.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - refused.likeCount) < 60);

        chatMenu(chat);
        TextView unblack = ((BottleDetailFragment) frag("report_frag")).chatLayout.findViewById(R.id.textView85);
        assertEquals("取消拉黑", unblack.getText().toString());
        unblack.performClick();
        assertTrue(AppRun.idleUntil(() -> !row.isAnonymous));
        // After unblocking, a send ends with kind 0 again.
        assertEquals(0, say(chat, "又在了").kind);

        // 600: the other side blocked me; blocking him then says so.
        other.send("chatsetblack", new JSONObject().put("chatid", chat.chatId).put("touid", 0));
        other.await("chatsetblack");
        assertEquals(4, say(chat, "喂").kind);
        // The chat's row takes the send time (seconds), not the unacknowledged message's 0.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ChatManager.getInstance().findChatById(chat.chatId).likes) < 60);
        chatMenu(chat);
        ((BottleDetailFragment) frag("report_frag")).chatLayout.findViewById(R.id.textView85).performClick();
        ((BottleDetailFragment) frag("report_frag")).settingLayout.findViewById(R.id.imageView63).performClick();
        assertTrue(AppRun.idleUntil(() -> "对方已送给你一个小黑屋".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void reportTheOtherUsersMessage() throws Exception {
        ChatFragment2 chat = chatFromProfile();
        otherSays(chat, "广告");
        assertTrue(AppRun.idleUntil(() -> "广告".equals(last(chat).name)));
        row(chat, last(chat)).findViewById(R.id.txt_msg).performLongClick();
        // layout_chat_opt_other is the menu for the other user's message, and its textView90
        // reports the message.
        chat.rootView.findViewById(R.id.layout_chat_opt_other).findViewById(R.id.textView90).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.reports.size() == 1));
        driftserver.Store.Report report = AppRun.server.store.reports.get(0);
        // The stored report carries the chat id as its id, the message text, and type 2.
        assertEquals(chat.chatId, report.id);
        assertEquals("广告", report.content);
        assertEquals(2, report.type);
    }

    @Test
    public void blacklistListsTheBlockedAndUnblocks() throws Exception {
        ChatFragment2 chat = chatFromProfile();
        chatMenu(chat);
        ((BottleDetailFragment) frag("report_frag")).chatLayout.findViewById(R.id.textView85).performClick();
        ((BottleDetailFragment) frag("report_frag")).settingLayout.findViewById(R.id.imageView63).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.blacks.size() == 1 && ChatManager.getInstance().findChatById(chat.chatId).isAnonymous));

        // The blacklist opens from the activity that ActivityHolder currently holds. Its first row
        // names the other user by his nickname in the server's store.
        ActivityHolder.getInstance().getActivity().showBlackFragment();
        assertTrue(AppRun.idleUntil(() -> frag("black_frag") != null && ((MyBlackListFragment) frag("black_frag")).adapter != null));
        RecyclerView list = ((MyBlackListFragment) frag("black_frag")).recyclerView;
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(AppRun.server.store.users.get(other.getUid()).nickname,
                ((TextView) row.findViewById(R.id.txt_username3)).getText().toString());
        // Tapping the row unblocks: the server's list empties, the row goes, and the chat's flag
        // clears.
        row.performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.blacks.isEmpty() && list.getChildCount() == 0
                && !ChatManager.getInstance().findChatById(chat.chatId).isAnonymous));
    }

    MyBlackListFragment blacklist(MessageActivity centre, int rows) throws Exception {
        // Waits until the adapter holds exactly the given number of rows.
        centre.showBlackFragment();
        assertTrue(AppRun.idleUntil(() -> frag("black_frag") != null && ((MyBlackListFragment) frag("black_frag")).adapter != null
                && ((MyBlackListFragment) frag("black_frag")).adapter.getItemCount() == rows));
        return frag("black_frag");
    }

    @Test
    public void aLaterBlockJoinsTheBlacklistAndARemovedConversationIsUnblocked() throws Exception {
        long chatId = chatWhileAway();
        AppRun.User second = AppRun.User.guest();
        second.send("createchatinfov2", new JSONObject().put("touid", AppManager.getInstance().getCurrentUser().getUid()));
        long secondChat = second.await("createchatinfov2").getLong("chatid");
        MessageActivity centre = messageCentre();
        assertTrue(AppRun.idleUntil(() -> ChatManager.getInstance().findChatById(secondChat) != null));
        // setBlack is called on ChatManager directly rather than through the chat menu.
        ChatManager.getInstance().setBlack(chatId);
        assertTrue(AppRun.idleUntil(() -> ChatManager.getInstance().findChatById(chatId).isAnonymous));
        blacklist(centre, 1);
        // Popped between opens so that each showBlackFragment starts from the centre.
        centre.getSupportFragmentManager().popBackStack();
        ChatManager.getInstance().setBlack(secondChat);
        assertTrue(AppRun.idleUntil(() -> ChatManager.getInstance().findChatById(secondChat).isAnonymous));
        blacklist(centre, 2);
        centre.getSupportFragmentManager().popBackStack();

        // The second's conversation removed, he is unblocked from the blacklist.
        ChatManager.getInstance().removeChat(secondChat);
        MyBlackListFragment black = blacklist(centre, 2);
        // The rows' order is not fixed, so the second user's row is found by uid.
        int pos = black.adapter.blackList.get(0).uid == second.getUid() ? 0 : 1;
        assertTrue(AppRun.idleUntil(() -> black.recyclerView.findViewHolderForAdapterPosition(pos) != null));
        black.recyclerView.findViewHolderForAdapterPosition(pos).itemView.performClick();
        long otherUid = other.getUid();
        // Only the other user's block remains on the server.
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.blacks.size() == 1 && AppRun.server.store.blacks.get(0).toUid == otherUid
                && black.adapter.getItemCount() == 1));
        // Unblocked by the row's chat id: the removed conversation stays off my list.
        assertNull(ChatManager.getInstance().findChatById(secondChat));
        second.close();
    }

    /**
     * The app's user, logged in over a raw socket with his token while the app is closed.
     */
    AppRun.User asMe(long me) throws Exception {
        // Builds a socket user from the hall and the token that the server's store holds for the
        // app user. It connects with a five-second limit and logs into the hall with newbottleid 0
        // before it is returned.
        AppRun.User user = new AppRun.User(new JSONObject().put("hall", AppRun.server.store.hall)
                .put("token", AppRun.server.store.users.get(me).token).put("uid", me));
        assertTrue(user.connectBlocking(5, TimeUnit.SECONDS));
        user.send("loginhall", new JSONObject().put("token", user.login.getString("token")).put("uid", me).put("newbottleid", 0));
        user.await("loginhall");
        return user;
    }

    @Test
    public void noticesMergeNewestFirstAndEnteringClearsTheDots() throws Exception {
        AppRun.launch();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        AppRun.closeApp();
        AppRun.User self = asMe(me);
        // As the app user: throws a bottle and comments on it, so that the other user has a bottle
        // to love and a comment to praise.
        self.send("throwbottle", new JSONObject().put("msg", "我的瓶子").put("msgtype", 0).put("msgstatus", 1).put("clientid", "b1"));
        long bottle = self.await("throwbottle").getLong("bottleid");
        self.send("comment", new JSONObject().put("bottleid", bottle).put("msg", "自己说").put("tocmtid", 0).put("touid", 0).put("clientid", "c1"));
        long comment = self.await("comment").getLong("cmtid");
        self.close();

        // Comment, love, praise, follow: a second apart, so each is newer than the one before.
        other.send("comment", new JSONObject().put("bottleid", bottle).put("msg", "评论").put("tocmtid", 0).put("touid", 0).put("clientid", "c2"));
        other.await("comment");
        // The wait is 1.1 s rather than exactly one second, so that whole-second timestamps cannot
        // coincide.
        Thread.sleep(1100);
        other.send("hitlove", new JSONObject().put("bottleid", bottle).put("bottleuid", me).put("hitlove", 1));
        other.await("hitlove");
        Thread.sleep(1100);
        other.send("commentpraise", new JSONObject().put("commentid", comment).put("commentuid", me).put("hitlove", 1));
        other.await("commentpraise");
        Thread.sleep(1100);
        other.send("focus", new JSONObject().put("uid", me));
        other.await("focus");

        MessageActivity centre = messageCentre();
        // Before the notices tab is shown, the comment, love and focus managers all report unread
        // notices.
        assertTrue(CommentManager.getInstance().isEntered() && BottleLoveManager.getInstance().isHitLoveEnabled()
                && FocusManager.getInstance().isFocusMode());
        // Page 1 holds the merged notices, four items in all.
        centre.viewPager.setCurrentItem(1);
        assertTrue(AppRun.idleUntil(() -> centre.commentFragment != null && centre.commentFragment.adapter != null
                && centre.commentFragment.adapter.getItemCount() == 4));
        List<Slot> items = centre.commentFragment.adapter.items;
        // Newest first: index 3 for the follow, then the praise whose source.postCount is my
        // comment's id, then index 2 and index 1, with the comment's text last.
        assertEquals(3, items.get(0).index);
        assertEquals(comment, items.get(1).source.postCount);
        assertEquals(2, items.get(2).index);
        assertEquals(1, items.get(3).index);
        assertEquals("评论", items.get(3).record.getText());

        // Entering the tab clears all four flags, and the server's unread counters reach 0
        // afterwards.
        assertFalse(CommentManager.getInstance().isEntered() || BottleLoveManager.getInstance().isHitLoveEnabled()
                || PraiseManager.getInstance().isHitLoveMode() || FocusManager.getInstance().isFocusMode());
        driftserver.Store.User stored = AppRun.server.store.users.get(me);
        assertTrue(AppRun.idleUntil(() -> stored.notifyCommentUnread + stored.notifyLoveUnread + stored.notifyPraiseUnread
                + stored.notifyFocusedUnread == 0));
    }
}
