package com.callevex.driftbottle;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppManager;
import app.base.BackgroundMusicPlayer;
import app.base.DriftBottleManager;
import app.base.VoicePlayer;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.LocationInfo;
import app.session.SessionManager;
import app.ui.fragment.ChatFragment;
import app.ui.fragment.MyBlackListFragment;
import app.util.file.VoiceRecorder;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import driftserver.Hall;
import driftserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sea screen (DriftActivity) from the island, against the server stand-in: picking, reading,
 * throwing, the drift-bottle chat and its list, my bottles, the sex filter and the music switch.
 * The other side of each bottle is a second guest on a raw socket. The test drives keepAlive (the
 * recording timer) itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DriftJobsTest {
    DriftActivity sea;
    AppRun.User other;
    Store store;

    @Before
    public void setUp() throws Exception {
        store = AppRun.startServer().store;
        other = AppRun.User.guest();
        // The stand-in decoder: every voice and tune plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The players outlive the tests. With no source yet, start() fails as on a device, with
        // an error and no sound, instead of the shadow's missing media info.
        for (MediaPlayer p : players()) {
            p.reset();
            shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        }
        enterSea();
    }

    static MediaPlayer[] players() {
        return new MediaPlayer[] {BackgroundMusicPlayer.getInstance().player, VoicePlayer.getInstance().player};
    }

    @After
    public void tearDown() {
        other.close();
        ShadowAudioRecord.clearSource();
        // The players outlive the test; their media are the test's.
        for (MediaPlayer p : players()) {
            p.reset();
            shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        }
        AppRun.stop();
        // What the socket's thread posted last runs with this test's screens, not the next's.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void enterSea() throws Exception {
        AppRun.launch().onDriftClick(null);
        sea = AppRun.follow(DriftActivity.class);
        LoginActivity.keepAliveTimer.cancel();
        LoginActivity.keepAliveTimer = null;
    }

    /**
     * Runs the main looper with its clock moving (the animations need it), and waits a little for
     * the socket, until done says so or ten seconds pass. It runs at least once, so what a click
     * committed is in before done is asked.
     */
    static void run(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    /**
     * Holds the server's replies under head until the latch is let go, as a network slower than
     * the screen does: the click's own work is in first.
     */
    static CountDownLatch holdReplies(String head) {
        CountDownLatch hold = new CountDownLatch(1);
        Hall.Handler handler = AppRun.server.hall.handlers.get(head);
        AppRun.server.hall.register(head, (c, data) -> {
            hold.await();
            handler.handle(c, data);
        });
        return hold;
    }

    /**
     * Waits for the app's other threads with the main looper still, until done says so or ten
     * seconds pass.
     */
    static void waitWithoutLooper(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    View view(int id) {
        return sea.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Fragment fragment(String tag) {
        return sea.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static LocationInfo me() {
        return AppManager.getInstance().getCurrentUser();
    }

    Store.SeaBottle seaBottleOf(long uid) {
        synchronized (store) {
            for (Store.SeaBottle b : store.seaBottles.values()) {
                if (b.uid == uid) {
                    return b;
                }
            }
            return null;
        }
    }

    void otherThrows(int type, String msg, int len) throws Exception {
        other.send("driftbottle", new JSONObject().put(type == 0 ? "msg" : "voice_url", msg).put("msglen", len)
                .put("msgtype", type).put("clientid", "c" + System.nanoTime()));
        other.await("driftbottle");
    }

    void pickAndRead() throws Exception {
        sea.onPickClick(null);
        run(() -> view(R.id.img_pick_bottle).getVisibility() == View.VISIBLE && sea.pickState == 0);
        view(R.id.img_pick_bottle).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_get).getVisibility());
    }

    /**
     * The drift chat on the last picked bottle, with one text of the picker sent and seen by the
     * thrower.
     */
    ChatFragment replyToPicked(String text) throws Exception {
        view(R.id.imgReply).performClick();
        run(() -> fragment("chat_driftbottle_frag") != null && fragment("chat_driftbottle_frag").getView() != null);
        ChatFragment chat = (ChatFragment) fragment("chat_driftbottle_frag");
        send(chat, text);
        assertEquals(text, other.await("notifychatdriftbottle").getString("msg"));
        run(() -> chat.chatId != 0);
        return chat;
    }

    static void send(ChatFragment chat, String text) {
        ((TextView) chat.getView().findViewById(R.id.editText3)).setText(text);
        chat.getView().findViewById(R.id.imageButton13).performClick();
    }

    void otherSays(long chatId, String text) throws Exception {
        other.send("chatdriftbottle", new JSONObject().put("chatid", chatId).put("bottleid", 0).put("touid", me().getUid())
                .put("clientmsgid", "o" + System.nanoTime()).put("type", 0).put("content", text));
    }

    @Test
    public void aPickedBottleIsReadAndThePickCountGoesDown() throws Exception {
        otherThrows(0, "hello sea", 9);
        int picks = me().getPickCount();

        pickAndRead();
        assertEquals(String.valueOf(picks - 1), text(R.id.txtPickCount));
        assertEquals("hello sea", text(R.id.textView69));
        assertEquals(store.users.get(other.getUid()).nickname, text(R.id.txt_username2));
    }

    /**
     * The reply is held until the net hovers; an empty sea's reply, then a refused one, still let
     * it go, with the empty sea's toast.
     */
    @Test
    public void aLateEmptyOrFailedPickReplyFreesTheHoveringNet() throws Exception {
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                synchronized (store) {
                    store.users.get(me().getUid()).pickCount = 0;
                }
            }
            CountDownLatch reply = holdReplies("getdriftbottle");
            sea.onPickClick(null);
            run(() -> sea.pickAnimator.isPaused());
            assertEquals(200f, view(R.id.img_net).getTranslationY(), 10f);
            reply.countDown();
            run(() -> sea.pickState == 0);
            assertNull(app.base.DriftManager.getInstance().getCurrentBottle());
            assertEquals("暂无最新瓶子,先扔一个瓶子看看吧~", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTextBottleGoesOutAndTheThrowCountGoesDown() throws Exception {
        int throwsLeft = me().getThrowCount();
        sea.onThrowClick(null);
        assertEquals(View.VISIBLE, view(R.id.layout_throw).getVisibility());
        ((TextView) view(R.id.editText2)).setText("a letter to the sea");
        CountDownLatch reply = holdReplies("driftbottle");
        view(R.id.imageButton).performClick();
        assertEquals(String.valueOf(throwsLeft - 1), text(R.id.txtThrowCount));
        reply.countDown();
        run(() -> view(R.id.layout_throw).getVisibility() != View.VISIBLE);
        assertEquals("a letter to the sea", seaBottleOf(me().getUid()).msg);
        assertEquals("", text(R.id.editText2));
        assertNull(fragment("wait_for_data_frag"));
    }

    @Test
    public void blankOrOverlongTextAndTakesUnderTwoSecondsAreRefused() throws Exception {
        int throwsLeft = me().getThrowCount();
        sea.onThrowClick(null);
        ((TextView) view(R.id.editText2)).setText("  ");
        view(R.id.imageButton).performClick();
        assertEquals("不能发布空白信息", ShadowToast.getTextOfLatestToast());
        ((TextView) view(R.id.editText2)).setText(new String(new char[1001]).replace('\0', 'x'));
        view(R.id.imageButton).performClick();
        assertEquals("内容超过一定长度，请切换长文模式发送", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.imageView77).performClick();
        view(R.id.imageButton2).performClick();
        SessionManager.getInstance().keepAlive();
        view(R.id.imageButton2).performClick();
        assertEquals("说话时间太短，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sea.voiceState);
        assertEquals(View.INVISIBLE, view(R.id.imageView78).getVisibility());
        assertEquals(throwsLeft, me().getThrowCount());
        assertNull(seaBottleOf(me().getUid()));

        // Back in text mode after closing the panel, the field takes text again.
        view(R.id.layout_throw).performClick();
        sea.onThrowClick(null);
        assertTrue(view(R.id.editText2).isEnabled());
    }

    @Test
    public void aVoiceBottleIsRecordedPlayedRecordedAgainAndThrown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        int throwsLeft = me().getThrowCount();
        sea.onThrowClick(null);
        view(R.id.imageView77).performClick();
        assertFalse(view(R.id.editText2).isEnabled());
        view(R.id.imageButton2).performClick();
        String wav = VoiceRecorder.getInstance().wavPath;
        // The microphone has given some sound before the stop.
        waitWithoutLooper(() -> new File(VoiceRecorder.getInstance().pcmPath).length() > 0);
        for (int i = 0; i < 3; i++) {
            SessionManager.getInstance().keepAlive();
        }
        assertEquals("00:03", text(R.id.textView34));
        view(R.id.imageButton2).performClick();
        assertTrue(new File(wav).length() > 44);

        // Played back to its end, the take can be played again.
        view(R.id.imageButton2).performClick();
        assertTrue(VoicePlayer.getInstance().isPlaying());
        run(() -> sea.voiceState == 2);

        // Recorded again: red from 18, and the stop at 20 keeps the take.
        view(R.id.imageView75).performClick();
        for (int i = 1; i <= 20; i++) {
            SessionManager.getInstance().keepAlive();
            if (i == 17) {
                assertEquals(Color.parseColor("#999999"), ((TextView) view(R.id.textView34)).getCurrentTextColor());
            }
            if (i == 18) {
                assertEquals(Color.RED, ((TextView) view(R.id.textView34)).getCurrentTextColor());
            }
        }
        assertEquals(2, sea.voiceState);
        view(R.id.imageView78).performClick();
        assertEquals(String.valueOf(throwsLeft - 1), text(R.id.txtThrowCount));
        run(() -> seaBottleOf(me().getUid()) != null && view(R.id.layout_throw).getVisibility() != View.VISIBLE);
        Store.SeaBottle b = seaBottleOf(me().getUid());
        assertEquals(1, b.msgType);
        assertEquals(20, b.msgLen);
        synchronized (store) {
            assertEquals(new File(wav).length(), store.objects.get(b.voiceUrl).length);
        }
    }

    @Test
    public void aVoiceBottleIsHeardReportedAndThrownBack() throws Exception {
        otherThrows(1, "driftbottle/voice/theirs.wav", 5);
        pickAndRead();
        assertEquals(View.VISIBLE, view(R.id.voice_layout).getVisibility());
        String url = app.base.DriftManager.getInstance().getCurrentBottle().getVoiceUrl();
        assertEquals(AppRun.server.getObjectBase() + "driftbottle/voice/theirs.wav", url);
        view(R.id.voice_layout).performClick();
        assertTrue(VoicePlayer.getInstance().isPlaying());
        run(() -> !VoicePlayer.getInstance().isPlaying());

        long id = app.base.DriftManager.getInstance().getCurrentBottle().getBottleId();
        view(R.id.img_report).performClick();
        run(() -> fragment("report_frag") != null && fragment("report_frag").getView() != null);
        View sheet = fragment("report_frag").getView();
        sheet.findViewById(R.id.layout_drift_bottle).findViewById(R.id.textView22).performClick();
        TextView reason = sheet.findViewById(R.id.textView28);
        reason.performClick();
        run(() -> store.reports.size() == 1);
        assertEquals(id, store.reports.get(0).id);
        assertEquals(3, store.reports.get(0).type);
        assertEquals(reason.getText().toString(), store.reports.get(0).content);

        view(R.id.imgBack).performClick();
        assertEquals(View.INVISIBLE, view(R.id.layout_get).getVisibility());
        assertNull(app.base.DriftManager.getInstance().getCurrentBottle());
        run(() -> store.seaBottles.get(id).pickerUid == 0);
    }

    @Test
    public void aReplyOpensTheDriftChatWhereTextAndPicturesGoBothWays() throws Exception {
        // Chat ids past Long's cache (-128..127), as a live server's are.
        synchronized (store) {
            store.nextId += 1000;
        }
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi thrower");

        // Each message from the other side shows at the foot of the list.
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) chat.getView().findViewById(R.id.contentChatView)).getLayoutManager();
        otherSays(chat.chatId, "hi picker");
        run(() -> rows.findLastVisibleItemPosition() == 2);
        assertEquals("hi picker", chat.messages.get(2).name);

        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        LocalMedia media = new LocalMedia();
        media.setCompressPath(jpg.getPath());
        // The picture comes back from the gallery after a garbage collection.
        assertTrue(chat.chatId > 127);
        chat.getView().findViewById(R.id.img_add_pic).performClick();
        System.gc();
        System.gc();
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        JSONObject pic = other.await("notifychatdriftbottle");
        assertEquals(1, pic.getInt("msgtype"));
        synchronized (store) {
            assertTrue(store.objects.containsKey(pic.getString("msg")));
            // The other side's upload.
            store.objects.put("chat/theirs.jpg", store.objects.get(pic.getString("msg")));
        }

        other.send("chatdriftbottle", new JSONObject().put("chatid", chat.chatId).put("bottleid", 0).put("touid", me().getUid())
                .put("clientmsgid", "o" + System.nanoTime()).put("type", 1).put("content", "chat/theirs.jpg")
                .put("width", 40).put("height", 30).put("thumbwidth", 40).put("thumbheight", 30));
        run(() -> rows.findLastVisibleItemPosition() == 4);
        assertEquals(1, chat.messages.get(4).state);
        assertEquals("chat/theirs.jpg", chat.messages.get(4).summary);
        // Both pictures are in before the test ends, so no late load reaches the next test.
        for (int i = 3; i <= 4; i++) {
            ImageView shown = chat.recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageView38);
            run(() -> shown.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void ownMessagesAreWithdrawnAndDeleted() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("first");
        send(chat, "second");
        other.await("notifychatdriftbottle");
        run(() -> chat.messages.get(2).replyTime != 0);

        BottleInfo first = chat.messages.get(1);
        chat.showMessageMenu(chat.getView(), first);
        chat.getView().findViewById(R.id.layout_chat_opt_own).findViewById(R.id.textView90).performClick();
        assertEquals(first.replyTime, other.await("notifychatdriftwidthdraw").getLong("msgid"));
        run(() -> first.status == 1 && fragment("wait_for_data_frag") == null);

        BottleInfo second = chat.messages.get(2);
        chat.showMessageMenu(chat.getView(), second);
        chat.getView().findViewById(R.id.layout_chat_opt_own).findViewById(R.id.textView93).performClick();
        // The app takes the row out of its list on the socket's thread and tells the adapter on
        // the main one after: no layout runs before the row is out.
        waitWithoutLooper(() -> chat.messages.size() == 2);
        run(() -> fragment("wait_for_data_frag") == null);
        assertEquals(1, DriftBottleManager.getInstance().getMsgList(chat.chatId).size());
    }

    /**
     * Blocking from the chat's menu: the blocker's sends come back 601, the blocked one's 600;
     * unblocking lets messages through again.
     */
    @Test
    public void aBlockedDriftChatRefusesBothSidesUntilUnblocked() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        block(chat);

        send(chat, "are you there");
        BottleInfo mine = chat.messages.get(2);
        run(() -> mine.kind == 5 && mine.likeCount != 0);
        // Stamped in seconds, as the server's times are.
        assertEquals(System.currentTimeMillis() / 1000, mine.likeCount, 60);
        otherSays(chat.chatId, "hello?");
        JSONObject refused = null;
        while (refused == null) {
            JSONObject r = other.replies.poll(5, java.util.concurrent.TimeUnit.SECONDS);
            assertNotNull(r);
            if (r.getString("head").equals("chatdriftbottle")) {
                refused = r;
            }
        }
        assertEquals(600, refused.getInt("errcode"));

        chat.getView().findViewById(R.id.imageView39).performClick();
        run(() -> fragment("report_frag") != null && fragment("report_frag").getView() != null);
        TextView toggle = fragment("report_frag").getView().findViewById(R.id.layout_chat).findViewById(R.id.textView85);
        assertEquals("取消拉黑", toggle.getText().toString());
        toggle.performClick();
        run(() -> fragment("report_frag") == null && !DriftBottleManager.getInstance().getBottleByChatId(chat.chatId).isAnonymous);
        send(chat, "back again");
        assertEquals("back again", other.await("notifychatdriftbottle").getString("msg"));
        run(() -> chat.messages.get(3).kind == 0);
    }

    /**
     * Blocks the other side from the drift chat's menu.
     */
    void block(ChatFragment chat) throws Exception {
        run(() -> DriftBottleManager.getInstance().getBottleByChatId(chat.chatId) != null);
        chat.getView().findViewById(R.id.imageView39).performClick();
        run(() -> fragment("report_frag") != null && fragment("report_frag").getView() != null);
        View sheet = fragment("report_frag").getView();
        TextView toggle = sheet.findViewById(R.id.layout_chat).findViewById(R.id.textView85);
        assertEquals("拉黑", toggle.getText().toString());
        toggle.performClick();
        sheet.findViewById(R.id.settinglayout).findViewById(R.id.imageView63).performClick();
        run(() -> fragment("report_frag") == null && DriftBottleManager.getInstance().getBottleByChatId(chat.chatId).isAnonymous);
    }

    /**
     * My bottles, opened from the sea, with its rows laid out.
     */
    RecyclerView myBottles() throws Exception {
        sea.onMyBottleClick(null);
        run(() -> fragment("chat_drfitbottle_dlg_frag") != null && fragment("chat_drfitbottle_dlg_frag").getView() != null);
        RecyclerView rows = fragment("chat_drfitbottle_dlg_frag").getView().findViewById(R.id.contentLoveList);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    /**
     * The blacklist, opened once it shows the given number of rows.
     */
    MyBlackListFragment blacklist(int count) throws Exception {
        sea.showBlackFragment();
        run(() -> fragment("black_frag") != null && ((MyBlackListFragment) fragment("black_frag")).adapter != null
                && ((MyBlackListFragment) fragment("black_frag")).adapter.getItemCount() == count);
        return (MyBlackListFragment) fragment("black_frag");
    }

    /**
     * A block made in a drift chat shows in the blacklist, cached before with an earlier block.
     * Then, refused, the blocked chat opened from my bottles dates its row by the send; removed,
     * it is unblocked from the blacklist by its chat id, and the other side writes in it again.
     */
    @Test
    public void aDriftBlockJoinsTheBlacklistWhichUnblocksItsRemovedChat() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        block(chat);
        chat.handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null);
        blacklist(1).getView().findViewById(R.id.imageView32).performClick();
        run(() -> fragment("black_frag") == null);

        AppRun.User first = other;
        other = AppRun.User.guest();
        otherThrows(0, "another sea", 11);
        pickAndRead();
        chat = replyToPicked("hi again");
        long chatId = chat.chatId;
        block(chat);
        chat.handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null);

        RecyclerView rows = myBottles();
        int pos = DriftBottleManager.getInstance().bottles.get(0).id == chatId ? 0 : 1;
        rows.findViewHolderForAdapterPosition(pos).itemView.performClick();
        run(() -> fragment("chat_driftbottle_frag") != null && fragment("chat_driftbottle_frag").getView() != null);
        ChatFragment history = (ChatFragment) fragment("chat_driftbottle_frag");
        send(history, "still there?");
        List<BottleInfo> msgs = DriftBottleManager.getInstance().getMsgList(chatId);
        BottleInfo refused = msgs.get(msgs.size() - 1);
        run(() -> refused.kind == 5 && refused.likeCount != 0);
        assertEquals(System.currentTimeMillis() / 1000, refused.likeCount, 60);
        assertEquals(System.currentTimeMillis() / 1000, DriftBottleManager.getInstance().getBottleByChatId(chatId).likes, 60);
        history.handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null && rows.findViewHolderForAdapterPosition(pos) != null);
        rows.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        run(() -> fragment("report_frag") != null && fragment("report_frag").getView() != null);
        fragment("report_frag").getView().findViewById(R.id.layout_chat_dialog).findViewById(R.id.textView79).performClick();
        run(() -> rows.getAdapter().getItemCount() == 1 && store.chats.get(chatId).gone.contains(me().getUid()));

        MyBlackListFragment black = blacklist(2);
        long uid = other.getUid();
        int row = black.adapter.blackList.get(0).uid == uid ? 0 : 1;
        run(() -> black.recyclerView.findViewHolderForAdapterPosition(row) != null);
        black.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        run(() -> black.adapter.getItemCount() == 1 && !store.blocked(me().getUid(), uid));
        otherSays(chatId, "hello again");
        other.await("chatdriftbottle");
        first.close();
    }

    /**
     * With two drift chats unread, the drift dot stays on until both are read from my bottles.
     */
    @Test
    public void theDriftDotStaysOnWhileAnyDriftChatIsUnread() throws Exception {
        AppRun.User[] throwers = {other, AppRun.User.guest()};
        long[] chats = new long[2];
        for (int i = 0; i < 2; i++) {
            other = throwers[i];
            otherThrows(0, "hello sea", 9);
            pickAndRead();
            ChatFragment chat = replyToPicked("hi");
            chats[i] = chat.chatId;
            run(() -> DriftBottleManager.getInstance().getBottleByChatId(chat.chatId) != null);
            chat.handleBack();
            run(() -> fragment("chat_driftbottle_frag") == null);
        }
        for (int i = 0; i < 2; i++) {
            other = throwers[i];
            otherSays(chats[i], "an answer");
        }
        run(() -> DriftBottleManager.getInstance().getBottleByChatId(chats[0]).views > 0
                && DriftBottleManager.getInstance().getBottleByChatId(chats[1]).views > 0);
        throwers[0].close();

        RecyclerView rows = myBottles();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(() -> fragment("chat_driftbottle_frag") != null && fragment("chat_driftbottle_frag").getView() != null);
        assertTrue(DriftBottleManager.getInstance().isPending());
        assertEquals(View.VISIBLE, view(R.id.imageView55).getVisibility());
        ((ChatFragment) fragment("chat_driftbottle_frag")).handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null && rows.findViewHolderForAdapterPosition(1) != null);

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        run(() -> fragment("chat_driftbottle_frag") != null && view(R.id.imageView55).getVisibility() != View.VISIBLE);
        assertFalse(DriftBottleManager.getInstance().isPending());
    }

    /**
     * With one drift chat open, a message of another drift chat stays out of it: it counts as
     * unread in its own chat, and the open chat keeps its id.
     */
    @Test
    public void aMessageOfAnotherDriftChatStaysOutOfTheOpenOne() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        long firstChat = chat.chatId;
        run(() -> DriftBottleManager.getInstance().getBottleByChatId(firstChat) != null);
        chat.handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null);

        // A second thrower's bottle, whose chat stays open while the first thrower writes.
        AppRun.User first = other;
        other = AppRun.User.guest();
        otherThrows(0, "another sea", 11);
        pickAndRead();
        ChatFragment open = replyToPicked("hi again");
        long openChat = open.chatId;
        other.close();
        other = first;
        Record firstRow = DriftBottleManager.getInstance().getBottleByChatId(firstChat);
        otherSays(firstChat, "still there?");
        run(() -> firstRow.views > 0 || open.chatId != openChat);
        assertEquals(openChat, open.chatId);
        assertEquals(2, open.messages.size());
    }

    /**
     * A history opened from my bottles over the answers the app holds: the older rows that the
     * server gives after the first frame go above them, each row showing its own message.
     */
    @Test
    public void aLateHistoryGoesAboveTheHeldAnswersRowByRow() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        long chatId = chat.chatId;
        chat.handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null);
        otherSays(chatId, "one");
        otherSays(chatId, "two");
        List<BottleInfo> held = DriftBottleManager.getInstance().getMsgList(chatId);
        run(() -> held.size() == 3);

        CountDownLatch reply = holdReplies("getoldchatdriftbottle");
        RecyclerView bottles = myBottles();
        bottles.getChildAt(0).performClick();
        run(() -> fragment("chat_driftbottle_frag") != null && ((ChatFragment) fragment("chat_driftbottle_frag")).recyclerView.getChildCount() == 3);
        RecyclerView rows = ((ChatFragment) fragment("chat_driftbottle_frag")).recyclerView;
        reply.countDown();
        run(() -> held.size() == 4 && showsInOrder(rows, held));
        assertEquals("hello sea", held.get(0).name);
    }

    /**
     * The rows, top to bottom, show the messages in order, one each.
     */
    static boolean showsInOrder(RecyclerView rows, List<BottleInfo> messages) {
        if (rows.getChildCount() != messages.size()) {
            return false;
        }
        for (int i = 0; i < messages.size(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.txt_msg);
            if (!messages.get(i).name.equals(text.getText().toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A pull in the drift chat loads its history without a row the list does not have: the bottle
     * shows once.
     */
    @Test
    public void aPullInTheDriftChatShowsTheBottleOnce() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        List<BottleInfo> held = DriftBottleManager.getInstance().getMsgList(chat.chatId);
        run(() -> held.size() == 1 && held.get(0).replyTime != 0);

        chat.refreshLayout.listener.onRefresh(chat.refreshLayout);
        run(() -> held.size() == 2);
        RecyclerView rows = chat.recyclerView;
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals(chat.messages.size(), rows.getAdapter().getItemCount());
        assertEquals(2, rows.getChildCount());
        int bottles = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.txt_msg);
            bottles += text != null && text.getText().toString().equals("hello sea") ? 1 : 0;
        }
        assertEquals(1, bottles);
    }

    /**
     * A drift message the server refuses gets its failure mark, whose tap sends it again.
     */
    @Test
    public void aRefusedDriftMessageIsSentAgainFromItsFailureMark() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        run(() -> DriftBottleManager.getInstance().getBottleByChatId(chat.chatId) != null);
        // The server loses the chat for a moment.
        Store.Chat lost;
        synchronized (store) {
            lost = store.chats.remove(chat.chatId);
        }
        send(chat, "again");
        run(() -> chat.recyclerView.findViewHolderForAdapterPosition(2) != null
                && chat.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView43).isClickable());
        // Its delete is refused too, and the bottle's row stays.
        BottleInfo bottle = chat.messages.get(0);
        chat.showMessageMenu(chat.getView(), chat.messages.get(2));
        chat.getView().findViewById(R.id.layout_chat_opt_own).findViewById(R.id.textView93).performClick();
        run(() -> "操作失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(bottle, chat.messages.get(0));
        // A picture fails too: its row shows the failure mark that sends it again.
        new ChatFragment.PhotoSelectCallback(chat.chatId).onResult(Collections.singletonList(VoiceFateJobsTest.picture(sea)));
        run(() -> chat.messages.size() == 4 && chat.messages.get(3).kind == 3 && chat.recyclerView.findViewHolderForAdapterPosition(3) != null
                && chat.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imageView42).isClickable());
        synchronized (store) {
            store.chats.put(chat.chatId, lost);
        }
        chat.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView43).performClick();
        assertEquals("again", other.await("notifychatdriftbottle").getString("msg"));
        run(() -> chat.messages.get(2).kind == 0 && chat.messages.get(2).replyTime != 0);
    }

    /**
     * My bottles: the list of drift chats, with the badge of an unread answer; a row opens its
     * history, and a row is removed from the list.
     */
    @Test
    public void myBottlesListsTheDriftChatsWithTheirBadgeHistoryAndRemoval() throws Exception {
        otherThrows(0, "hello sea", 9);
        pickAndRead();
        ChatFragment chat = replyToPicked("hi");
        long chatId = chat.chatId;
        chat.getView().findViewById(R.id.imageView21).performClick();
        run(() -> fragment("chat_driftbottle_frag") == null);

        otherSays(chatId, "an answer");
        run(() -> view(R.id.imageView55).getVisibility() == View.VISIBLE);

        // A new start: the list and the history come from the server.
        AppRun.closeApp();
        enterSea();
        run(() -> view(R.id.imageView55).getVisibility() == View.VISIBLE);
        RecyclerView rows = myBottles();
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        run(() -> view(R.id.imageView55).getVisibility() != View.VISIBLE && fragment("chat_driftbottle_frag") != null);
        run(() -> DriftBottleManager.getInstance().getMsgList(chatId).size() == 3);
        assertEquals("hello sea", DriftBottleManager.getInstance().getMsgList(chatId).get(0).name);
        assertEquals("an answer", DriftBottleManager.getInstance().getMsgList(chatId).get(2).name);
        ((ChatFragment) fragment("chat_driftbottle_frag")).handleBack();
        run(() -> fragment("chat_driftbottle_frag") == null);

        rows.getChildAt(0).performLongClick();
        run(() -> fragment("report_frag") != null && fragment("report_frag").getView() != null);
        fragment("report_frag").getView().findViewById(R.id.layout_chat_dialog).findViewById(R.id.textView79).performClick();
        run(() -> rows.getAdapter().getItemCount() == 0 && store.chats.get(chatId).gone.contains(me().getUid()));
    }

    /**
     * My bottles opened with no drift chat shows its empty hint; the picker of my bottle answers
     * while it is open, and the hint goes as the new chat's row comes.
     */
    @Test
    public void theEmptyHintOfMyBottlesGoesWhenADriftChatArrives() throws Exception {
        sea.onThrowClick(null);
        ((TextView) view(R.id.editText2)).setText("a letter to the sea");
        view(R.id.imageButton).performClick();
        run(() -> seaBottleOf(me().getUid()) != null && view(R.id.layout_throw).getVisibility() != View.VISIBLE);

        sea.onMyBottleClick(null);
        run(() -> fragment("chat_drfitbottle_dlg_frag") != null && fragment("chat_drfitbottle_dlg_frag").getView() != null);
        View list = fragment("chat_drfitbottle_dlg_frag").getView();
        RecyclerView rows = list.findViewById(R.id.contentLoveList);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_none).getVisibility());

        other.send("getdriftbottle", new JSONObject());
        long bottleId = other.await("getdriftbottle").getLong("bottleid");
        other.send("chatdriftbottle", new JSONObject().put("chatid", 0).put("bottleid", bottleId).put("touid", me().getUid())
                .put("clientmsgid", "o" + System.nanoTime()).put("type", 0).put("content", "found it"));
        run(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(list.findViewById(R.id.layout_none).getVisibility() != View.VISIBLE);
    }

    /**
     * Only Pro chooses the sex of the bottles he meets; a Pro picker who wants girls meets only
     * girls.
     */
    @Test
    public void theSexFilterIsForProAndPicksOnlyThatSex() throws Exception {
        view(R.id.imageView141).performClick();
        run(() -> fragment("popup_sex_option_frag") != null && fragment("popup_sex_option_frag").getView() != null);
        fragment("popup_sex_option_frag").getView().findViewById(R.id.imgGirl).performClick();
        run(() -> fragment("popup_pro_frag") != null);
        assertEquals(0, store.users.get(me().getUid()).sexOptionDrift);

        synchronized (store) {
            store.users.get(me().getUid()).proMemberEndAt = Store.formatTime(System.currentTimeMillis() + 86400000L);
            store.users.get(other.getUid()).sex = 1;
        }
        AppRun.closeApp();
        enterSea();
        view(R.id.imageView141).performClick();
        run(() -> fragment("popup_sex_option_frag") != null && fragment("popup_sex_option_frag").getView() != null);
        fragment("popup_sex_option_frag").getView().findViewById(R.id.imgGirl).performClick();
        run(() -> store.users.get(me().getUid()).sexOptionDrift == 2);
        assertEquals(2, me().getRadius());

        otherThrows(0, "from a boy", 10);
        sea.onPickClick(null);
        run(() -> sea.pickState == 0);
        assertNull(app.base.DriftManager.getInstance().getCurrentBottle());
    }

    @Test
    public void theMusicSwitchPausesAndPlaysAndIsKept() throws Exception {
        File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.mp3");
        BackgroundMusicPlayer.getInstance().playUrl(mp3.getPath());
        assertTrue(BackgroundMusicPlayer.getInstance().isPlaying());

        view(R.id.btn_music).performClick();
        assertFalse(BackgroundMusicPlayer.getInstance().isPlaying());
        assertEquals(0, BackgroundMusicPlayer.getInstance().getMode());
        // Switched off, the music stays off when the throw panel closes.
        sea.onThrowClick(null);
        view(R.id.layout_throw).performClick();
        assertFalse(BackgroundMusicPlayer.getInstance().isPlaying());

        view(R.id.btn_music).performClick();
        assertTrue(BackgroundMusicPlayer.getInstance().isPlaying());
        assertEquals(1, BackgroundMusicPlayer.getInstance().getMode());
    }
}
