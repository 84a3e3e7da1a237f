package com.callevex.driftbottle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.AppManager;
import app.base.IslandManager;
import app.base.KefuChatManager;
import app.base.TagManager;
import app.model.BottleInfo;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.storage.UserPrefs;
import app.ui.fragment.ChatFragment3;
import app.ui.fragment.FoundFragment3;
import app.ui.fragment.MyTopicFragment;
import app.ui.fragment.SelectTagFragment;
import app.ui.fragment.TagFragment;
import app.ui.fragment.WritePostFragment;

import com.luck.picture.lib.entity.LocalMedia;

import driftserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import static com.callevex.driftbottle.FoundJobsTest.click;
import static com.callevex.driftbottle.FoundJobsTest.frag;
import static com.callevex.driftbottle.FoundJobsTest.openFound;
import static com.callevex.driftbottle.FoundJobsTest.post;
import static com.callevex.driftbottle.FoundJobsTest.toast;
import static com.callevex.driftbottle.FoundJobsTest.touch;
import static com.callevex.driftbottle.FoundJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Topics (the picker, a custom topic, a topic's page, follows, the recommended strip), the
 * store-rating panel and the service chat of the found screen, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopicServiceJobsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // The service sessions outlive a login (KefuChatManager.clear keeps them); another test's
        // user must not lend his.
        KefuChatManager.getInstance().sessions.clear();
        // So do the topic lists (the server's uids start anew with each test).
        TagManager.getInstance().focusRecordsByUserId.clear();
        ToastUtil.goShopPending = false;
    }

    @After
    public void tearDown() {
        AppRun.stop();
    }

    /**
     * The island with the rating prompt the server asked for at its start.
     */
    static IslandActivity islandWithPrompt() throws Exception {
        IslandActivity island = AppRun.launch();
        until("rating prompt", () -> ToastUtil.goShopPending);
        return island;
    }

    static FoundActivity found(IslandActivity island) throws Exception {
        island.onFoundClick(null);
        return AppRun.follow(FoundActivity.class);
    }

    @Test
    public void topicPickerTabsSubTagsAndACustomTopic() throws Exception {
        FoundActivity found = openFound();
        click(found.closeButton);
        WritePostFragment write = frag(found, "record_frag");
        click(write.getView().findViewById(R.id.layout_tag));
        SelectTagFragment select = frag(found, "select_tag_frag");
        // One tab per big tag of the server; the second tab's page asks for its sub tags.
        assertEquals("心情,生活,兴趣", String.join(",", select.tagNames));
        select.viewPager.setCurrentItem(1, false);
        until("sub tags of 生活", () -> select.subFragments[1] != null && select.subFragments[1].recyclerView.getChildCount() == 2);
        assertEquals("# 深夜食堂", ((TextView) select.subFragments[1].recyclerView.getChildAt(0).findViewById(R.id.strokeTextView)).getText().toString());

        // A topic of one's own words, under the tab shown; an empty one is refused.
        View panel = select.getView().findViewById(R.id.layout_define);
        click(select.getView().findViewById(R.id.imageView18));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("生活", ((TextView) select.getView().findViewById(R.id.textView3)).getText().toString());
        click(select.getView().findViewById(R.id.imageView118));
        assertTrue(toast("定义的话题为空"));
        ((EditText) select.getView().findViewById(R.id.editTextTextPersonName)).setText("夜跑");
        assertEquals("2/10", ((TextView) select.getView().findViewById(R.id.textView8)).getText().toString());
        click(select.getView().findViewById(R.id.imageView118));
        until("picker closed", () -> found.getSupportFragmentManager().findFragmentByTag("select_tag_frag") == null);
        assertEquals("#夜跑  ×", ((TextView) write.getView().findViewById(R.id.textView45)).getText().toString());

        ((EditText) write.getView().findViewById(R.id.editText2)).setText("晚上跑了五公里");
        click(write.getView().findViewById(R.id.imageButton2));
        until("posted", () -> toast("发布成功"));
        Store.Bottle b = AppRun.server.store.bottles.values().iterator().next();
        assertEquals("夜跑", b.subTagName);
        assertEquals(2, b.bigTagId);
        // The new topic is one of 生活's sub tags now.
        assertEquals(203, b.subTagId);
        assertEquals("夜跑", AppRun.server.store.seed.getJSONArray("subtags").getJSONObject(6).getString("name"));
    }

    /**
     * Taps the strip's first recommended topic as a finger does: down and up with no move.
     */
    static TagFragment openFromStrip(FoundActivity found) throws Exception {
        RecyclerView list = found.topicFragment.recyclerView;
        until("strip", () -> list.getChildCount() > 0
                && ((RecyclerView) list.getChildAt(0).findViewById(R.id.recyclerView)).getChildCount() == 3);
        RecyclerView strip = list.getChildAt(0).findViewById(R.id.recyclerView);
        View first = strip.getChildAt(0);
        assertEquals("# 失眠的夜", ((TextView) first.findViewById(R.id.strokeTextView)).getText().toString());
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        touch(strip, MotionEvent.ACTION_UP, x, y);
        return frag(found, "tag_frag");
    }

    @Test
    public void recommendedStripOpensATopicPageWithNewAndOlderBottlesAndFollows() throws Exception {
        AppRun.User other = AppRun.User.guest();
        long oldest = post(other, "第一条", 101), latest = 0;
        for (int i = 1; i < 21; i++) {
            latest = post(other, "帖子" + i, 101);
        }
        FoundActivity found = openFound();
        TagFragment page = openFromStrip(found);
        List<IslandManager.RecordItem> items = TagManager.getInstance().getPickedRecords(101);
        // The head row, then the newest 20; a pull up brings the oldest.
        until("topic page", () -> items.size() == 21 && page.recyclerView.getChildCount() > 0);
        View head = page.recyclerView.getChildAt(0);
        assertEquals("# 失眠的夜", ((TextView) head.findViewById(R.id.strokeTextView4)).getText().toString());
        assertEquals("21条内容 | 1个岛友", ((TextView) head.findViewById(R.id.textView7)).getText().toString());
        page.refreshLayout.listener.onLoadMore(page.refreshLayout);
        until("older", () -> items.size() == 22 && items.get(21).bottle.getBottleId() == oldest);

        // Follow, then unfollow, from the head row.
        click(head.findViewById(R.id.imageView51));
        until("followed", () -> TagManager.getInstance().isFocused(101) && AppRun.server.store.topicFocuses.size() == 1);
        click(head.findViewById(R.id.imageView51));
        until("unfollowed", () -> !TagManager.getInstance().isFocused(101) && AppRun.server.store.topicFocuses.isEmpty());

        // Back out; a post of a later second shows on top when the page opens again, this time
        // from the strip's all-topics picker, which offers no topic of one's own.
        click(page.getView().findViewById(R.id.imageView86));
        long last = AppRun.server.store.bottles.get(latest).createTime;
        until("a later second", () -> Store.now() > last);
        long newer = post(other, "新的一条", 101);
        click(found.topicFragment.recyclerView.getChildAt(0).findViewById(R.id.imageView95));
        SelectTagFragment all = frag(found, "select_tag_frag");
        assertEquals(View.INVISIBLE, all.getView().findViewById(R.id.imageView18).getVisibility());
        until("sub tags", () -> all.subFragments[0] != null && all.subFragments[0].recyclerView.getChildCount() == 2);
        click(all.subFragments[0].recyclerView.getChildAt(0));
        TagFragment again = frag(found, "tag_frag");
        assertTrue(again != page);
        until("newer on top", () -> items.size() == 23 && items.get(1).bottle.getBottleId() == newer
                && again.recyclerView.getAdapter().getItemCount() == 23);

        // Writing from the page starts a post in its topic.
        click(again.getView().findViewById(R.id.imageView67));
        WritePostFragment write = frag(found, "record_frag");
        assertEquals("#失眠的夜  ×", ((TextView) write.getView().findViewById(R.id.textView45)).getText().toString());

        // Another topic: rebuilt by the system, as after a turn of the screen, the picker's page
        // lists its topics again.
        click(write.getView().findViewById(R.id.layout_tag));
        click(write.getView().findViewById(R.id.layout_tag));
        frag(found, "select_tag_frag");
        FoundActivity rebuilt = AppRun.recreate();
        SelectTagFragment picker = frag(rebuilt, "select_tag_frag");
        until("its topics", () -> picker.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getView() != null && ((FoundFragment3) f).recyclerView.getChildCount() == 2));
    }

    @Test
    public void followedTopicsAreCountedAndListedWhole() throws Exception {
        // Two topics followed before this login, of which the strip shows one.
        AppRun.User me = AppRun.User.guest();
        me.send("tagfocus", new JSONObject().put("bigid", 1).put("subid", 102).put("name", "小确幸"));
        me.await("tagfocus");
        me.send("tagfocus", new JSONObject().put("bigid", 1).put("subid", 101).put("name", "失眠的夜"));
        me.await("tagfocus");
        me.closeBlocking();
        UserPrefs.saveLoginInfo(RuntimeEnvironment.getApplication(), me.login.getString("token"), me.getUid());
        FoundActivity found = openFound();
        List<TagManager.FocusRecord> list = TagManager.getInstance().getFocusRecords(me.getUid());
        until("strip", () -> list.size() == 1);
        found.showTopicFragment();
        MyTopicFragment mine = frag(found, "my_topic_frag");
        until("whole list", () -> list.size() == 2 && mine.recyclerView.getChildCount() == 2);

        // The newest follow's row opens its page on top; unfollowed and followed again there:
        // counted each time, and listed first.
        View row = mine.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("# 失眠的夜", ((TextView) row.findViewById(R.id.strokeTextView)).getText().toString());
        click(row);
        TagFragment page = frag(found, "tag_frag");
        until("topic page", () -> page.recyclerView.getChildCount() > 0);
        View follow = page.recyclerView.getChildAt(0).findViewById(R.id.imageView51);
        click(follow);
        until("unfollowed", () -> !TagManager.getInstance().isFocused(101) && AppManager.getInstance().getCurrentUser().getStep() == 1);
        click(follow);
        until("followed", () -> TagManager.getInstance().isFocused(101) && AppManager.getInstance().getCurrentUser().getStep() == 2);
        assertEquals(101, list.get(0).subTag.subTagId);
        assertEquals(2, list.size());

        // Unfollowed once more and back: My topics beneath has dropped its row.
        click(follow);
        until("unfollowed again", () -> !TagManager.getInstance().isFocused(101) && AppManager.getInstance().getCurrentUser().getStep() == 1);
        found.getSupportFragmentManager().popBackStack();
        until("row gone", () -> found.getSupportFragmentManager().findFragmentByTag("tag_frag") == null
                && mine.recyclerView.getChildCount() == 1 && mine.recyclerView.findViewHolderForAdapterPosition(1) == null);
        assertEquals("# 小确幸", ((TextView) mine.recyclerView.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.strokeTextView)).getText().toString());
    }

    @Test
    public void olderBottlesReachingAnEmptyTopicListKeepTheirRecords() throws Exception {
        AppRun.launch();
        AppRun.User other = AppRun.User.guest();
        post(other, "一", 201);
        post(other, "二", 201);
        other.send("gettagoldbottle", new JSONObject().put("id", 201).put("name", "深夜食堂").put("oldbottleid", 0));
        JSONObject reply = other.await("gettagoldbottle");
        TagManager.getInstance().parseOldRecords(reply.toString());
        List<IslandManager.RecordItem> items = TagManager.getInstance().getPickedRecords(201);
        assertEquals(3, items.size());
        assertEquals(0, items.get(0).type);
        assertEquals("二", items.get(1).bottle.getText());
    }

    @Test
    public void ratingPanelOpensTheStoreOrCloses() throws Exception {
        IslandActivity island = islandWithPrompt();
        FoundActivity found = found(island);
        View panel = found.findViewById(R.id.settinglayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(ToastUtil.goShopPending);
        click(found.findViewById(R.id.imageView63));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        Intent market = shadowOf(found).getNextStartedActivity();
        assertEquals("market://details?id=" + found.getPackageName(), market.getDataString());
        assertEquals("com.tencent.android.qqdownloader", market.getPackage());
        long me = app.base.AppManager.getInstance().getCurrentUser().getUid();
        until("store chosen", () -> Integer.valueOf(1).equals(AppRun.server.hall.pay.shopMarketClicks.get(me)));

        // Shown again (the flag the prompt reply sets), and closed.
        ToastUtil.goShopPending = true;
        FoundActivity found2 = found(island);
        View panel2 = found2.findViewById(R.id.settinglayout);
        assertEquals(View.VISIBLE, panel2.getVisibility());
        click(found2.findViewById(R.id.imageView30));
        assertEquals(View.INVISIBLE, panel2.getVisibility());
        until("closed", () -> Integer.valueOf(0).equals(AppRun.server.hall.pay.shopMarketClicks.get(me)));
    }

    static List<BottleInfo> messages(ChatFragment3 chat) {
        return KefuChatManager.getInstance().getMessages(chat.chatUserId);
    }

    static BottleInfo at(ChatFragment3 chat, int i) {
        return messages(chat).get(i);
    }

    static File png() throws Exception {
        File png = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    static void sendPicture(ChatFragment3 chat, File png) {
        LocalMedia media = new LocalMedia();
        media.setCompressPath(png.getPath());
        ChatFragment3.PictureResultListener listener = new ChatFragment3.PictureResultListener(chat.chatUserId);
        // A collection while the gallery is open leaves the listener its chat id.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        while (collected.get() != null) {
            System.gc();
        }
        listener.onResult(Collections.singletonList(media));
    }

    @Test
    public void serviceChatFromTheRatingPanelSendsTextAndPictureGetsRepliesAndResends() throws Exception {
        // The chat's id is past the boxed Longs that Java keeps (-128 to 127).
        AppRun.server.store.nextId = 151;
        FoundActivity found = found(islandWithPrompt());
        click(found.findViewById(R.id.imageView62));
        ChatFragment3 chat = frag(found, "chat_kefu_frag");
        long me = app.base.AppManager.getInstance().getCurrentUser().getUid();
        until("support chosen", () -> Integer.valueOf(2).equals(AppRun.server.hall.pay.shopMarketClicks.get(me)));
        // The session is made and starts with the greeting.
        until("session", () -> chat.chatUserId != 0 && chat.chatAdapter != null && chat.chatList.getChildCount() == 1);
        assertEquals(driftserver.KefuHeads.GREETING, at(chat, 0).name);

        EditText input = chat.getView().findViewById(R.id.editText3);
        View send = chat.getView().findViewById(R.id.imageButton13);
        input.setText("  ");
        click(send);
        assertTrue(toast("不能发布空白信息"));
        // The service account, logged in as a user, reads the text and answers it.
        AppRun.User service = AppRun.User.login("logintel", new JSONObject().put("tel", driftserver.KefuHeads.TEL));
        input.setText("你好");
        click(send);
        JSONObject asked = service.await("notifychatkefu");
        assertEquals("你好", asked.getString("msg"));
        service.send("chatkefu", new JSONObject().put("chatid", asked.getLong("chatid")).put("clientmsgid", "a1")
                .put("type", 0).put("content", "请讲"));
        until("text and answer", () -> messages(chat).size() == 3 && at(chat, 1).kind == 0 && at(chat, 2).time == 1);
        assertEquals("你好", at(chat, 1).name);
        assertEquals("请讲", at(chat, 2).name);

        File png = png();
        sendPicture(chat, png);
        until("picture", () -> messages(chat).size() == 4 && at(chat, 3).kind == 0);
        assertEquals(1, at(chat, 3).state);
        Store.Chat served = AppRun.server.store.chats.get(chat.chatUserId);
        assertTrue(AppRun.server.store.objects.containsKey(served.messages.get(3).msg));

        // A text the server refuses (its chat is gone for the moment) gets the resend icon.
        AppRun.server.store.chats.remove(served.id);
        input.setText("在吗");
        click(send);
        until("failed", () -> messages(chat).size() == 5 && at(chat, 4).kind == 2 && toast("数据发送失败, 请重新发送"));
        AppRun.server.store.chats.put(served.id, served);
        until("row", () -> chat.chatList.findViewHolderForAdapterPosition(4) != null);
        click(chat.chatList.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.imageView43));
        until("resent", () -> at(chat, 4).kind == 0 && served.messages.size() == 5);

        // A picture whose upload fails gets its retry icon; the retry uploads it again.
        String endpoint = ServerLoginApi.ossEndpoint;
        ServerLoginApi.ossEndpoint = "http://127.0.0.1:9";
        sendPicture(chat, png);
        until("upload failed", () -> messages(chat).size() == 6 && at(chat, 5).kind == 3);
        ServerLoginApi.ossEndpoint = endpoint;
        until("row", () -> chat.chatList.findViewHolderForAdapterPosition(5) != null);
        click(chat.chatList.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.imageView42));
        until("uploaded", () -> messages(chat).size() == 6 && at(chat, 5).kind == 0 && served.messages.size() == 6);

        // Started again: the chat's history comes back in order.
        AppRun.closeApp();
        FoundActivity again = found(AppRun.launch());
        again.showChatKefuFragment();
        ChatFragment3 chat2 = frag(again, "chat_kefu_frag");
        until("history", () -> chat2.chatAdapter != null && messages(chat2).size() == 6 && chat2.chatList.getChildCount() > 0);
        assertEquals(driftserver.KefuHeads.GREETING, at(chat2, 0).name);
        assertEquals("你好", at(chat2, 1).name);
        assertEquals("请讲", at(chat2, 2).name);
        assertEquals(1, at(chat2, 3).state);
        assertEquals("在吗", at(chat2, 4).name);
    }
}
