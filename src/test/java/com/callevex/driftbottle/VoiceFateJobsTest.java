/*
 * Robolectric tests of the voice fate screens: browsing published voices, singing along from a
 * page, publishing from the island's publish fragment, and the voice fate chats with their likes,
 * blocks and resends. setUp starts the server through AppRun and sets the media and microphone
 * shadows, so every voice reports 30 s and recording reads keep pace with real time. Tests that
 * record call stopTimer first, so recorded seconds advance only through tick. Other users act
 * through AppRun.User sockets, using send and await or reply for refusals, while the app is driven
 * by clicks and main-looper idling. The server's store is changed under its lock, and the static
 * helpers at the end publish, upload, wait and find views for the tests.
 */
package com.callevex.driftbottle;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppManager;
import app.base.VoiceFateManager;
import app.base.VoiceFateManager2;
import app.base.VoicePlayer;
import app.chat.adapter.VoiceFateAdapter;
import app.comment.popup.PopupPro;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.Listing;
import app.session.SessionManager;
import app.storage.ToastUtil;
import app.ui.fragment.BottleDetailFragment;
import app.ui.fragment.ChatFragment4;
import app.ui.fragment.MyFriendFragment;
import app.ui.fragment.VoiceFateFragment;
import app.ui.fragment.VoiceFatePublishFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import driftserver.Store;
import driftserver.VoiceFateHeads;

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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice fate: browsing, singing along, publishing and the voice fate messages, against
 * the server stand-in. The microphone gives real-time silence, every voice plays for 30 s, and
 * the recording seconds are keepAlive's ticks, driven here one call per second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoiceFateJobsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // Every data source reports a duration of 30000 ms and no preparation delay, so players
        // start at once and end after 30 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // 8 kHz, stereo, 16 bit: 32 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Each read sleeps for the real time its bytes would take and reports the
                    // whole request as read; 3200 bytes sleep 100 ms, and reads under 32 bytes
                    // still sleep 1 ms.
                    Thread.sleep(Math.max(1, sizeInBytes / 32));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread that called read can still see it.
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // Granting the permission up front lets recording start without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new process: what a login keeps of the last test's songs is gone.
        VoiceFateManager.getInstance().maxSongId = 0;
        VoiceFateManager.getInstance().selectedSong = null;
    }

    @After
    public void tearDown() {
        AppRun.stop();
    }

    @Test
    public void browsingPlaysAndMarksEachPageLikesReportsAndFiltersBySex() throws Exception {
        // The girl publishes first and the boy second, so the boy's fate is the newest and comes
        // first.
        AppRun.User girl = AppRun.User.guest();
        long girlFate = publish(girl, 2);
        AppRun.User boy = AppRun.User.guest();
        long boyFate = publish(boy, 1);
        IslandActivity island = AppRun.launch();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        List<Listing> fates = VoiceFateManager.getInstance().getFates();
        // Waits for the fate list that the login fetches; the list is live, so the pages show the
        // same objects.
        assertTrue(AppRun.idleUntil(() -> fates.size() == 2));
        island.onVoiceFateClick(null);
        VoiceFateActivity vf = AppRun.follow(VoiceFateActivity.class);
        VoiceFateHeads.State state = AppRun.server.hall.voiceFates;

        // The newest voice is the first page: it plays and is seen.
        assertEquals(boyFate, fates.get(0).sequence);
        // The server records each user who saw a fate in seenBy, so being seen needs a server
        // round trip.
        assertTrue(AppRun.idleUntil(() -> state.fates.get(boyFate).seenBy.contains(me)));
        assertPlaying(fates.get(0).body);

        // A like reaches the fate's owner as notifyhitlovevoicefate with the fate's id.
        page(vf, 0).loveButton.performClick();
        assertEquals(boyFate, boy.await("notifyhitlovevoicefate").getLong("voice_fate_id"));
        // The throw button opens the report sheet; textView22 and then option textView28 report
        // the fate, which the server stores with type 11.
        page(vf, 0).throwButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BottleDetailFragment report = fragment(vf, "report_frag");
        report.driftBottleLayout.findViewById(R.id.textView22).performClick();
        report.optionsLayout.findViewById(R.id.textView28).performClick();
        assertTrue(AppRun.idleUntil(() -> reported(boyFate, 11)));

        // A swipe to the next page: it plays and is seen.
        vf.viewPager.setCurrentItem(1, true);
        // settle advances the clock in 50 ms steps so the paging animation can finish before the
        // second page plays.
        assertTrue(settle(() -> state.fates.get(girlFate).seenBy.contains(me)));
        assertPlaying(fates.get(1).body);

        // Girls only: without Pro the Pro popup opens on the voice fate filter's page.
        vf.findViewById(R.id.imageView146).performClick();
        // Without Pro, choosing girls in the sex filter opened by imageView146 opens the Pro popup
        // instead of changing the filter.
        shadowOf(Looper.getMainLooper()).idle();
        fragment(vf, "popup_sex_option_frag").getView().findViewById(R.id.imgGirl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupPro pro = fragment(vf, "popup_pro_frag");
        assertEquals(6, pro.getArguments().getSerializable("pos"));

        // Paid (set in the server's record, pushed as billing would): the filter takes girls for
        // the voice fate, and leaves the drift bottle's filter alone.
        JSONObject paid = new JSONObject().put("pro_product", 1).put("pro_member_create_at", "2020-01-01 00:00:00")
                .put("pro_member_end_at", "2999-01-01 00:00:00");
        // Writes the three Pro fields together under the store's lock, then pushes paysucceed so
        // the app takes up the paid user as it would after billing.
        synchronized (AppRun.server.store) {
            Store.User u = AppRun.server.store.users.get(me);
            u.proProduct = 1;
            u.proMemberCreateAt = paid.getString("pro_member_create_at");
            u.proMemberEndAt = paid.getString("pro_member_end_at");
        }
        AppRun.server.hall.push(me, "paysucceed", paid);
        // Waits for the user to be online again and for the Pro popup to have closed itself.
        assertTrue(AppRun.idleUntil(() -> AppManager.getInstance().getCurrentUser().isOnline()
                && fragment(vf, "popup_pro_frag") == null));
        vf.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        vf.findViewById(R.id.imageView146).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment(vf, "popup_sex_option_frag").getView().findViewById(R.id.imgGirl).performClick();
        // Choosing girls now reaches the server: sexOptionVoiceFate becomes 2.
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.users.get(me).sexOptionVoiceFate == 2));
        long boyFate2 = publish(AppRun.User.guest(), 1);
        long girlFate2 = publish(AppRun.User.guest(), 2);
        // A new fetch after one boy and one girl have published lists only the girl's fate.
        VoiceFateManager.getInstance().requestFates();
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().findFate(girlFate2) != null));
        assertEquals(null, VoiceFateManager.getInstance().findFate(boyFate2));
        // The drift bottle's filter still reads limit 2 and radius 0 after the voice fate choice.
        assertEquals(2, AppManager.getInstance().getCurrentUser().getLimit());
        assertEquals(0, AppManager.getInstance().getCurrentUser().getRadius());
    }

    @Test
    public void singingAlongRecordsPlaysRecordsAgainAndOpensAChatWithBothVoices() throws Exception {
        AppRun.User singer = AppRun.User.guest();
        long fateId = publish(singer, 2);
        IslandActivity island = AppRun.launch();
        // Stops the periodic keepAlive, so recording seconds advance only through tick.
        stopTimer();
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getFates().size() == 1));
        island.onVoiceFateClick(null);
        VoiceFateActivity vf = AppRun.follow(VoiceFateActivity.class);
        VoiceFateAdapter adapter = vf.adapter;
        // The view holder of the first page, which carries that fate's record, play, restart and
        // publish controls.
        VoiceFateAdapter.VoiceFateViewHolder h = page(vf, 0);

        // A take of 3 s is refused.
        h.playButton.performClick();
        // recordState as these asserts use it: 1 while recording, 2 with a take stopped, 3 while
        // playing it back.
        assertEquals(1, adapter.recordState);
        awaitGif(h.recordWaveImage);
        // Three ticks record three seconds, below the minimum, so publishing is refused with a
        // toast and nothing goes out.
        tick(3);
        h.playButton.performClick();
        assertEquals(2, adapter.recordState);
        h.publishButton.performClick();
        assertTrue(ShadowToast.showedToast("录制时间太短,请重试"));

        // Played back, paused, resumed, to the end.
        h.playButton.performClick();
        assertEquals(3, adapter.recordState);
        // Playback reads the take from voice.wav in the app's files directory.
        assertPlaying(new File(vf.getFilesDir(), "voice.wav").getAbsolutePath());
        awaitGif(h.recordWaveImage);
        h.playButton.performClick();
        assertFalse(VoicePlayer.getInstance().isPlaying());
        h.playButton.performClick();
        awaitGif(h.recordWaveImage);
        // 31 s of looper time is past the 30 s that every voice reports, so playback completes and
        // the state falls back to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, adapter.recordState);

        // Recorded again: at 25 s the take finishes by itself, and goes out.
        h.restartButton.performClick();
        h.playButton.performClick();
        awaitGif(h.recordWaveImage);
        // After 25 ticks the take stops by itself, without a tap: recordState 2 and recordDuration
        // 25.
        tick(25);
        assertEquals(2, adapter.recordState);
        assertEquals(25, adapter.recordDuration);
        h.publishButton.performClick();
        // The fate's owner receives the reply as notifyfollowvoicefate; width carries the seconds
        // and msg the object's URL.
        JSONObject mine = singer.await("notifyfollowvoicefate");
        assertEquals(25, mine.getInt("width"));
        // Stripping the object base from the URL gives the store key; the stored bytes begin with
        // a WAV file's RIFF header.
        String key = mine.getString("msg").substring(AppRun.server.getObjectBase().length());
        synchronized (AppRun.server.store) {
            assertEquals("RIFF", new String(AppRun.server.store.objects.get(key), 0, 4));
        }
        List<Record> sessions = VoiceFateManager2.getInstance().chatSessions;
        // Waits for the single chat session that the reply opens and for the waiting overlay to be
        // gone.
        assertTrue(AppRun.idleUntil(() -> sessions.size() == 1 && fragment(vf, "wait_for_data_frag") == null));
        // The session record keeps the fate's id in its updatedTime field.
        assertEquals(fateId, sessions.get(0).updatedTime);

        // Both voices in the chat that opens from the list.
        vf.findViewById(R.id.imgMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyFriendFragment friends = fragment(vf, "message_voicefate_frag");
        // Listed with its last voice and time, and without the empty hint.
        View row = friends.voiceFragment.messageList.findViewHolderForAdapterPosition(0).itemView;
        // The row's last-message text is the voice label, and its time text is the last message's
        // likeCount formatted by ToastUtil.formatTime.
        assertEquals("[语音]", ((TextView) row.findViewById(R.id.textView76)).getText().toString());
        assertEquals(ToastUtil.formatTime(VoiceFateManager2.getInstance().getMessages(sessions.get(0).id).get(1).likeCount),
                ((TextView) row.findViewById(R.id.textView75)).getText().toString());
        // layout_none, the empty-list hint, stays hidden once a session exists.
        assertEquals(View.INVISIBLE, friends.voiceFragment.rootView.findViewById(R.id.layout_none).getVisibility());
        friends.voiceFragment.messageList.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment4 chat = fragment(vf, "chat_voicefate_frag");
        assertEquals(2, chat.adapter.getItemCount());
        // Message 0 carries the fate's own voice, its body URL; message 1 carries the reply, under
        // the media base with the same key.
        assertEquals(fates(vf).get(0).body, VoiceFateManager2.getInstance().getMessages(chat.targetId).get(0).avatarUrl);
        assertEquals(AppRun.server.getMediaBase() + key, VoiceFateManager2.getInstance().getMessages(chat.targetId).get(1).avatarUrl);
    }

    @Test
    public void publishingAListedSongOverAHistoryPictureAndOwnLyricsOverANewPicture() throws Exception {
        IslandActivity island = AppRun.launch();
        stopTimer();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        // The login fetches three songs; the test waits for them and for three history pictures
        // before choosing.
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getSongs().size() == 3));
        island.onVoiceFateClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        VoiceFatePublishFragment pub = fragment(island, "voice_fate_publish_frag");
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getPicBackgrounds().size() == 3));

        // The song list loads one more song, and that one is chosen.
        synchronized (AppRun.server.store) {
            // Adds a fourth song to the server's seed under its lock; the picker sees it only
            // after a load more.
            AppRun.server.store.seed.getJSONArray("songs").put(new JSONObject().put("id", 4).put("title", "灯塔")
                    .put("singer", "守岛人").put("part1_lyrics", "一盏灯 一片海").put("part2_lyrics", "一个人 一首歌"));
        }
        pub.selectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VoiceFateFragment picker = fragment(island, "voice_fate_select_frag");
        // pullUp drags the list past its end to fire load more; the fourth song lands at position
        // 3 and must be scrolled into view before its row exists to click.
        pullUp(picker.voiceFragment.refreshLayout);
        assertTrue(AppRun.idleUntil(() -> picker.voiceFragment.adapter.getItemCount() == 4));
        picker.voiceFragment.recyclerView.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        picker.voiceFragment.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a song shows its title on the publish page.
        assertEquals("《灯塔》", pub.songTitleView.getText().toString());

        // A take played back and paused: the player stops. 3 s is too short; a take runs out at
        // 59 s and goes out over the second history picture.
        record(pub, 3);
        // On this page a tap during playback stops the player and leaves recordState 4, not 2.
        pub.recordButton.performClick();
        assertPlaying(new File(island.getFilesDir(), "voice.wav").getAbsolutePath());
        pub.recordButton.performClick();
        assertFalse(VoicePlayer.getInstance().isPlaying());
        assertEquals(4, pub.recordState);
        pub.publishButton.performClick();
        assertTrue(ShadowToast.showedToast("录制时间太短,请重试"));
        pub.restartButton.performClick();
        pub.recordButton.performClick();
        awaitGif(pub.recordWaveView);
        // On the publish page a take runs out by itself at 59 ticks and reaches state 2 without a
        // tap.
        tick(59);
        assertEquals(2, pub.recordState);
        String history = VoiceFateManager.getInstance().getPicBackgrounds().get(1).picUrl;
        // imgsel3 chooses the second history picture, index 1, whose URL the published fate must
        // carry.
        pub.rootView.findViewById(R.id.imgsel3).performClick();
        // published waits for the success toast and returns this user's newest fate, checking that
        // it is the first.
        VoiceFateHeads.VoiceFate first = published(pub, me, 1);
        assertEquals(59, first.voiceSec);
        assertEquals(4, first.songId);
        assertEquals(history, first.picUrl);
        // txtThrowCount shows the publishes left for the day: 2 after the first; the last test is
        // refused after its third.
        assertEquals("2", ((TextView) pub.rootView.findViewById(R.id.txtThrowCount)).getText().toString());

        // Own lyrics, sung over a picture of the gallery.
        pub.selectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // imageView18 on the song picker switches to own lyrics; imgFinish takes the four fields,
        // and the page title becomes the entered title.
        fragment(island, "voice_fate_select_frag").getView().findViewById(R.id.imageView18).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pub.titleEdit.setText("岛上");
        pub.authorEdit.setText("我");
        pub.part1Edit.setText("风吹过");
        pub.part2Edit.setText("浪回来");
        pub.rootView.findViewById(R.id.imgFinish).performClick();
        assertTrue(AppRun.idleUntil(() -> pub.songTitleView.getText().toString().equals("《岛上》")));
        record(pub, 5);
        // PickCallback.onResult receives the picture as the gallery would hand it over; it is
        // uploaded, and this second fate carries type 1.
        new VoiceFatePublishFragment.PickCallback(pub).onResult(Collections.singletonList(picture(island)));
        VoiceFateHeads.VoiceFate second = published(pub, me, 2);
        assertEquals(1, second.type);
        assertEquals("风吹过", second.part1);
        // The new picture is stored under the voicefate_bg_picture folder of the object base and
        // joins the history as its fourth entry, index 3, under the media base.
        assertTrue(second.picUrl, second.picUrl.startsWith(AppRun.server.getObjectBase() + "driftbottle/voicefate_bg_picture/"));
        String key = second.picUrl.substring(AppRun.server.getObjectBase().length());
        assertEquals(AppRun.server.getMediaBase() + key, VoiceFateManager.getInstance().getPicBackgrounds().get(3).picUrl);
    }

    @Test
    public void aFingerOnThePublishPageOverTheIslandsButtonsRecords() throws Exception {
        IslandActivity island = AppRun.launch();
        stopTimer();
        // The page shows one of the songs, which come in after the login.
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getSongs().size() > 0));
        island.onVoiceFateClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        VoiceFatePublishFragment pub = fragment(island, "voice_fate_publish_frag");
        // Where an island Button lies beneath the record button, a tap through the window records.
        Rect record = new Rect();
        // Global rects let the island's buttons in the activity's layout be compared with the
        // fragment's record button.
        pub.recordButton.getGlobalVisibleRect(record);
        Rect at = null;
        for (int id : new int[]{R.id.btn_message, R.id.btn_voice_fate}) {
            Rect under = new Rect();
            island.findViewById(id).getGlobalVisibleRect(under);
            // Rect.intersect turns under into the overlap when there is one, so at ends as the
            // overlap with the last of the two buttons under the record button.
            at = under.intersect(record) ? under : at;
        }
        assertNotNull(at);
        View window = island.getWindow().getDecorView();
        // Touches go to the decor view, so they pass through the whole window; the record must
        // start even though an island Button lies under that point.
        FoundJobsTest.touch(window, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        FoundJobsTest.touch(window, MotionEvent.ACTION_UP, at.centerX(), at.centerY());
        awaitGif(pub.recordWaveView);
        assertEquals(1, pub.recordState);
    }

    /**
     * A take stopped at once, before the wave animation has loaded, stops and shows the still frame.
     */
    @Test
    public void aTakeStoppedBeforeItsWaveLoadsStopsOnTheStillFrame() throws Exception {
        // A fresh Glide: one kept from an earlier test would show its cached wave at once.
        Glide.tearDown();
        // Launches only after the tear down, so the wave has to be loaded anew.
        IslandActivity island = AppRun.launch();
        stopTimer();
        // The page shows one of the songs, which come in after the login.
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getSongs().size() > 0));
        island.onVoiceFateClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        VoiceFatePublishFragment pub = fragment(island, "voice_fate_publish_frag");
        pub.recordButton.performClick();
        assertEquals(1, pub.recordState);
        // Right after the tap the drawable is not yet the GIF, since the new Glide has still to
        // load it.
        assertFalse(pub.recordWaveView.getDrawable() instanceof GifDrawable);
        pub.recordButton.performClick();
        assertEquals(2, pub.recordState);
        // The wave that was still loading does not arrive after all.
        tick(2);
        assertFalse(pub.recordWaveView.getDrawable() instanceof GifDrawable);
        // After two ticks the view must keep the still frame voice_fate_recording_wav1 instead of
        // a late GIF.
        assertEquals(R.mipmap.voice_fate_recording_wav1, shadowOf(pub.recordWaveView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void messagesListHistorySendReceiveWithdrawDeleteAndTheLikesWithTheirDot() throws Exception {
        AppRun.User other = AppRun.User.guest();
        AppRun.launch();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        // Uploads first and then publishes through the app's manager; fateOf finds the fate once
        // the server has it.
        upload("driftbottle/voice/mine.wav");
        VoiceFateManager.getInstance().publishVoiceFate("driftbottle/voice/mine.wav", 9, 1, "", 0);
        assertTrue(AppRun.idleUntil(() -> fateOf(me) != null));
        long fateId = fateOf(me).id;
        // Another user likes the fate, and isHitLoveEntered turns true when the app hears of the
        // like.
        other.send("hitlovevoicefate", new JSONObject().put("voice_fate_id", fateId));
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().isHitLoveEntered()));
        upload("driftbottle/voice/other.wav");
        // Chat ids past Long's cache (-128..127), as a live server's are.
        synchronized (AppRun.server.store) {
            AppRun.server.store.nextId += 1000;
        }
        // The other user sings along with a 7 s voice; the reply's chatid is the new chat, and a
        // text then goes into it.
        other.send("followvoicefate", new JSONObject().put("voice_fate_id", fateId).put("voice_url", "driftbottle/voice/other.wav")
                .put("voice_sec", 7).put("clientid", other.getUid() + "_1"));
        long chatId = other.await("followvoicefate").getLong("chatid");
        assertTrue(chatId > 127);
        other.send("chatvoicefate", new JSONObject().put("chatid", chatId).put("voice_fate_id", fateId).put("touid", me)
                .put("clientmsgid", "c1").put("type", 0).put("content", "你好"));
        other.await("chatvoicefate");

        // The next start: the chat and the unread like come with the login.
        AppRun.closeApp();
        // The new start's login brings the session and the unread like, and the island's dot
        // shows.
        IslandActivity island = AppRun.launch();
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager2.getInstance().findSession(chatId) != null
                && VoiceFateManager.getInstance().getSongs().size() > 0));
        assertEquals(View.VISIBLE, island.findViewById(R.id.imgVoiceFateDot).getVisibility());
        island.onVoiceFateClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        fragment(island, "voice_fate_publish_frag").getView().findViewById(R.id.imgMessage2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyFriendFragment friends = fragment(island, "message_voicefate_frag");

        // The likes: the tab clears its dot and the server's unread count, and lists the like.
        friends.viewPager.setCurrentItem(1, false);
        // Tab 1 is the likes: opening it lists the like, clears isHitLoveEntered and the tab's
        // dot, and the server's notifyLoveUnreadVf falls to 0.
        assertTrue(AppRun.idleUntil(() -> friends.loveFragment != null && friends.loveFragment.adapter != null
                && friends.loveFragment.adapter.getItemCount() == 1));
        assertFalse(VoiceFateManager.getInstance().isHitLoveEntered());
        assertEquals(View.INVISIBLE, friends.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.imageView60).getVisibility());
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.users.get(me).notifyLoveUnreadVf == 0));

        // The chat, with its history: both voices and the text.
        friends.viewPager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        friends.voiceFragment.messageList.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment4 chat = fragment(island, "chat_voicefate_frag");
        List<BottleInfo> messages = VoiceFateManager2.getInstance().getMessages(chatId);
        // 3 is both voices and the text, with the text last at index 2.
        assertTrue(AppRun.idleUntil(() -> chat.adapter.getItemCount() == 3));
        assertEquals("你好", messages.get(2).name);

        // Sent: a text and a picture; received: a text.
        ((EditText) chat.rootView.findViewById(R.id.editText3)).setText("晚上好");
        chat.rootView.findViewById(R.id.imageButton13).performClick();
        assertEquals("晚上好", other.await("notifyfollowvoicefate").getString("msg"));
        // The picture comes back from the gallery after a garbage collection.
        chat.rootView.findViewById(R.id.img_add_pic).performClick();
        // Two collections run while the gallery is open; the static listener must still deliver
        // the picture into this chat.
        System.gc();
        System.gc();
        PictureSelectionConfig.listener.onResult(Collections.singletonList(picture(island)));
        JSONObject pic = other.await("notifyfollowvoicefate");
        assertEquals(1, pic.getInt("msgtype"));
        other.send("chatvoicefate", new JSONObject().put("chatid", chatId).put("voice_fate_id", fateId).put("touid", me)
                .put("clientmsgid", "c2").put("type", 0).put("content", "再见"));
        // 6 is the three old messages, the sent text, the picture and the reply; replyTime on the
        // sent text at index 3 is set once the server has taken it.
        assertTrue(AppRun.idleUntil(() -> chat.adapter.getItemCount() == 6 && messages.get(3).replyTime > 0));
        assertEquals("再见", messages.get(5).name);

        // Mine withdrawn, theirs deleted, each from the message's own menu.
        RecyclerView list = chat.recyclerView;
        // Position 3 is my text, withdrawn from the own-message menu (textView90); the other user
        // is told with the id the app kept in replyTime, and status becomes 1.
        longPress(list, 3);
        chat.rootView.findViewById(R.id.layout_chat_opt_own).findViewById(R.id.textView90).performClick();
        assertEquals(messages.get(3).replyTime, other.await("notifychatvoicefatedraw").getLong("msgid"));
        assertTrue(AppRun.idleUntil(() -> messages.get(3).status == 1));
        // Position 5 is their reply, deleted from the other-message menu (textView93); the list
        // drops to five, and the server's visible list for me agrees.
        longPress(list, 5);
        chat.rootView.findViewById(R.id.layout_chat_opt_other).findViewById(R.id.textView93).performClick();
        assertTrue(AppRun.idleUntil(() -> messages.size() == 5 && fragment(island, "wait_for_data_frag") == null));
        synchronized (AppRun.server.store) {
            assertEquals(5, driftserver.VoiceFateChatHeads.visible(AppRun.server.hall.voiceFates,
                    AppRun.server.store.chats.get(chatId), me).size());
        }
    }

    @Test
    public void aBlockedChatRefusesBothWaysUntilUnblockedAndBlankOrLastDeletedMessagesAreHandled() throws Exception {
        AppRun.User other = AppRun.User.guest();
        IslandActivity island = AppRun.launch();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        long chatId;
        synchronized (AppRun.server.store) {
            // Builds a kind 2 chat between me and the other user directly in the server's store,
            // under its lock, with an id from newId.
            Store.Chat c = new Store.Chat();
            c.id = chatId = AppRun.server.store.newId();
            c.kind = 2;
            c.uid1 = me;
            c.uid2 = other.getUid();
            c.createTime = Store.now();
            AppRun.server.store.chats.put(c.id, c);
        }
        other.send("chatvoicefate", new JSONObject().put("chatid", chatId).put("voice_fate_id", 0).put("touid", me)
                .put("clientmsgid", "c1").put("type", 0).put("content", "在吗"));
        other.await("chatvoicefate");
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager2.getInstance().findSession(chatId) != null));
        island.showChatVoicefateFragment(VoiceFateManager2.getInstance().findSession(chatId));
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment4 chat = fragment(island, "chat_voicefate_frag");
        List<BottleInfo> messages = VoiceFateManager2.getInstance().getMessages(chatId);

        // Their only message deleted: the chat stays, empty.
        longPress(chat.recyclerView, 0);
        // Deleting their only message leaves the session in place with an empty list.
        chat.rootView.findViewById(R.id.layout_chat_opt_other).findViewById(R.id.textView93).performClick();
        assertTrue(AppRun.idleUntil(() -> messages.size() == 0 && fragment(island, "wait_for_data_frag") == null));

        EditText input = chat.rootView.findViewById(R.id.editText3);
        input.setText("   ");
        chat.rootView.findViewById(R.id.imageButton13).performClick();
        // Blank text is refused by a toast and adds no message.
        assertTrue(ShadowToast.showedToast("不能发布空白信息"));
        assertEquals(0, messages.size());

        // Blocked from the chat's menu: mine fail with 601, theirs with 600.
        chat.rootView.findViewById(R.id.imageView39).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BottleDetailFragment sheet = fragment(island, "report_frag");
        // textView85 on the chat sheet blocks and imageView63 confirms; the session's isAnonymous
        // then marks the block.
        sheet.chatLayout.findViewById(R.id.textView85).performClick();
        sheet.settingLayout.findViewById(R.id.imageView63).performClick();
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager2.getInstance().findSession(chatId).isAnonymous));
        input.setText("一");
        // The server answers once the row shows its spinner; the refusal redraws the open chat.
        synchronized (AppRun.server.store) {
            chat.rootView.findViewById(R.id.imageButton13).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shows(chat.recyclerView, 0, R.id.imageView43));
        }
        // The refusal turns the row to kind 5 and shows txt_black with the block text.
        assertTrue(AppRun.idleUntil(() -> messages.size() == 1 && messages.get(0).kind == 5 && shows(chat.recyclerView, 0, R.id.txt_black)));
        assertEquals("发送失败, 你已拉黑对方", ((TextView) chat.recyclerView.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_black)).getText().toString());
        // The refusal and the chat's row are stamped in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Both stamps must be in seconds: a millisecond stamp would be about a thousand times now
        // and fail the 60 s check.
        assertTrue(Math.abs(messages.get(0).likeCount - now) < 60);
        assertTrue(Math.abs(VoiceFateManager2.getInstance().findSession(chatId).likes - now) < 60);
        other.send("chatvoicefate", new JSONObject().put("chatid", chatId).put("voice_fate_id", 0).put("touid", me)
                .put("clientmsgid", "c2").put("type", 0).put("content", "二"));
        // reply reads the refusal with errcode 600, the answer to the other user's text into the
        // blocked chat.
        assertEquals(600, reply(other, "chatvoicefate").getInt("errcode"));

        // Unblocked: sending works again.
        chat.rootView.findViewById(R.id.imageView39).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BottleDetailFragment again = fragment(island, "report_frag");
        // The sheet's toggle now reads as unblock; tapping it clears isAnonymous, and the next
        // message goes out with kind 0.
        TextView toggle = again.chatLayout.findViewById(R.id.textView85);
        assertEquals("取消拉黑", toggle.getText().toString());
        toggle.performClick();
        assertTrue(AppRun.idleUntil(() -> !VoiceFateManager2.getInstance().findSession(chatId).isAnonymous));
        input.setText("三");
        chat.rootView.findViewById(R.id.imageButton13).performClick();
        assertEquals("三", other.await("notifyfollowvoicefate").getString("msg"));
        assertTrue(AppRun.idleUntil(() -> messages.get(1).kind == 0));
    }

    /**
     * A message the server refuses shows its failure mark when the chat is opened again; the
     * tap sends it again through the voice fate chat.
     */
    @Test
    public void aRefusedMessageIsSentAgainFromItsFailureMark() throws Exception {
        AppRun.User other = AppRun.User.guest();
        IslandActivity island = AppRun.launch();
        Store.Chat c = new Store.Chat();
        synchronized (AppRun.server.store) {
            c.id = AppRun.server.store.newId();
            c.kind = 2;
            c.uid1 = AppManager.getInstance().getCurrentUser().getUid();
            c.uid2 = other.getUid();
            c.createTime = Store.now();
            AppRun.server.store.chats.put(c.id, c);
        }
        other.send("chatvoicefate", new JSONObject().put("chatid", c.id).put("voice_fate_id", 0).put("touid", c.uid1)
                .put("clientmsgid", "c1").put("type", 0).put("content", "在吗"));
        other.await("chatvoicefate");
        // The session comes after the message is held; the list is taken then, since its getter
        // puts an empty list that would race the socket thread's.
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager2.getInstance().findSession(c.id) != null));
        List<BottleInfo> messages = VoiceFateManager2.getInstance().getMessages(c.id);
        assertEquals(1, messages.size());
        island.showChatVoicefateFragment(VoiceFateManager2.getInstance().findSession(c.id));
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment4 chat = fragment(island, "chat_voicefate_frag");

        // The server loses the chat for a moment.
        synchronized (AppRun.server.store) {
            AppRun.server.store.chats.remove(c.id);
        }
        ((EditText) chat.rootView.findViewById(R.id.editText3)).setText("一");
        chat.rootView.findViewById(R.id.imageButton13).performClick();
        // The text fails while the chat is gone: kind 2.
        assertTrue(AppRun.idleUntil(() -> messages.size() == 2 && messages.get(1).kind == 2));
        // A picture fails too: its row shows the failure mark that sends it again.
        new ChatFragment4.MediaCallback(c.id).onResult(Collections.singletonList(picture(island)));
        // MediaCallback gets only the chat id; the picture's upload fails as well, with kind 3 and
        // imageView42 as its mark.
        assertTrue(AppRun.idleUntil(() -> messages.size() == 3 && messages.get(2).kind == 3 && shows(chat.recyclerView, 2, R.id.imageView42)));
        synchronized (AppRun.server.store) {
            AppRun.server.store.chats.put(c.id, c);
        }
        // imageView21 leaves the chat; opening it again rebuilds the rows from the kept messages,
        // with their failure marks intact.
        chat.rootView.findViewById(R.id.imageView21).performClick();
        island.showChatVoicefateFragment(VoiceFateManager2.getInstance().findSession(c.id));
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment4 again = fragment(island, "chat_voicefate_frag");
        // The mark on row 1 (imageView43) resends the text now the chat is back; the other user
        // receives it and the row turns to kind 0.
        again.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView43).performClick();
        assertEquals("一", other.await("notifyfollowvoicefate").getString("msg"));
        assertTrue(AppRun.idleUntil(() -> messages.get(1).kind == 0));
    }

    /**
     * The first chat to arrive takes the empty list's place; with one singer's chat open, another
     * singer's message stays out of it and unread, and the dot stays on.
     */
    @Test
    public void aNewChatFillsTheEmptyListAndAnotherChatsMessageStaysUnreadBesideTheOpenOne() throws Exception {
        AppRun.User a = AppRun.User.guest();
        AppRun.User b = AppRun.User.guest();
        IslandActivity island = AppRun.launch();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        // The chats begin after the login, which found none.
        assertTrue(AppRun.idleUntil(() -> {
            // Reads the server's online map under the store's lock, so the chats made below arrive
            // after the login, which found none.
            synchronized (AppRun.server.store) {
                return AppRun.server.hall.online.containsKey(me);
            }
        }));
        long[] ids = new long[2];
        AppRun.User[] singers = {a, b};
        synchronized (AppRun.server.store) {
            for (int i = 0; i < 2; i++) {
                Store.Chat c = new Store.Chat();
                c.id = ids[i] = AppRun.server.store.newId();
                c.kind = 2;
                c.uid1 = me;
                c.uid2 = singers[i].getUid();
                c.createTime = Store.now();
                AppRun.server.store.chats.put(c.id, c);
            }
        }
        island.showMessageVoicefateFragment();
        shadowOf(Looper.getMainLooper()).idle();
        MyFriendFragment friends = fragment(island, "message_voicefate_frag");
        View none = friends.voiceFragment.rootView.findViewById(R.id.layout_none);
        // With no sessions the list shows its empty hint.
        assertEquals(View.VISIBLE, none.getVisibility());
        a.send("chatvoicefate", new JSONObject().put("chatid", ids[0]).put("voice_fate_id", 0).put("touid", me)
                .put("clientmsgid", "a1").put("type", 0).put("content", "在吗"));
        // A's message creates the first session: its row appears and the hint hides.
        assertTrue(AppRun.idleUntil(() -> friends.voiceFragment.messageList.findViewHolderForAdapterPosition(0) != null
                && none.getVisibility() != View.VISIBLE));

        b.send("chatvoicefate", new JSONObject().put("chatid", ids[1]).put("voice_fate_id", 0).put("touid", me)
                .put("clientmsgid", "b1").put("type", 0).put("content", "一"));
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager2.getInstance().findSession(ids[1]) != null));
        Record chatB = VoiceFateManager2.getInstance().findSession(ids[1]);
        // views holds the session's unread count, positive after B's first message.
        long unread = chatB.views;
        assertTrue(unread > 0);
        // A's chat opened from its row: the dot stays on for B's.
        int rowA = VoiceFateManager2.getInstance().chatSessions.indexOf(VoiceFateManager2.getInstance().findSession(ids[0]));
        // A's row index comes from the manager's session order, which is the order the list shows.
        assertTrue(AppRun.idleUntil(() -> friends.voiceFragment.messageList.findViewHolderForAdapterPosition(rowA) != null));
        friends.voiceFragment.messageList.findViewHolderForAdapterPosition(rowA).itemView.performClick();
        // isVoiceFateOpen turns true on the click, before the looper runs the fragment
        // transaction.
        assertTrue(VoiceFateManager2.getInstance().isVoiceFateOpen());
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment4 chat = fragment(island, "chat_voicefate_frag");
        assertEquals(ids[0], chat.targetId);

        // B writes again: not into A's chat, and unread.
        b.send("chatvoicefate", new JSONObject().put("chatid", ids[1]).put("voice_fate_id", 0).put("touid", me)
                .put("clientmsgid", "b2").put("type", 0).put("content", "二"));
        // B's second message raises B's unread count by one, while A's chat stays open and keeps
        // only its one message.
        assertTrue(AppRun.idleUntil(() -> chatB.views == unread + 1 && VoiceFateManager2.getInstance().isVoiceFateOpen()));
        assertEquals("二", VoiceFateManager2.getInstance().getMessages(ids[1]).get(1).name);
        assertEquals(1, chat.adapter.getItemCount());
        assertEquals("在吗", VoiceFateManager2.getInstance().getMessages(ids[0]).get(0).name);
    }

    @Test
    public void ownPictureSlotFullHistoryAndTheDaysLastPublish() throws Exception {
        IslandActivity island = AppRun.launch();
        stopTimer();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getSongs().size() == 3));
        island.onVoiceFateClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        VoiceFatePublishFragment pub = fragment(island, "voice_fate_publish_frag");
        List<VoiceFateManager.PicBackground> history = VoiceFateManager.getInstance().getPicBackgrounds();
        assertTrue(AppRun.idleUntil(() -> history.size() == 3));

        // The own picture chosen after a history picture: no slot picture goes out.
        record(pub, 6);
        // imgsel3 and then imgsel1: the own-picture slot chosen after a history picture sends the
        // server's default picture, not the history one.
        pub.rootView.findViewById(R.id.imgsel3).performClick();
        pub.rootView.findViewById(R.id.imgsel1).performClick();
        assertEquals(VoiceFateHeads.defaultPicBg(AppRun.server.store), published(pub, me, 1).picUrl);

        // New pictures fill the history, then take the oldest slot's place.
        record(pub, 6);
        // Three history pictures plus one new one give 4; the next new picture keeps the count at
        // 4 and goes to index 0.
        new VoiceFatePublishFragment.PickCallback(pub).onResult(Collections.singletonList(picture(island)));
        published(pub, me, 2);
        assertEquals(4, history.size());
        record(pub, 6);
        new VoiceFatePublishFragment.PickCallback(pub).onResult(Collections.singletonList(picture(island)));
        String newest = published(pub, me, 3).picUrl.substring(AppRun.server.getObjectBase().length());
        assertEquals(4, history.size());
        assertEquals(AppRun.server.getMediaBase() + newest, history.get(0).picUrl);

        // The day's publishes are spent.
        pub.recordButton.performClick();
        // After three publishes in the day, the record button refuses with a toast and stays at
        // state 0.
        assertTrue(ShadowToast.showedToast("今日次数已用完"));
        assertEquals(0, pub.recordState);
    }

    /**
     * Another user of the given sex publishes a voice to the first seed song; the fate's id.
     */
    public static long publish(AppRun.User u, int sex) throws Exception {
        // Each send is awaited, so the sex is set and the object uploaded before the fate is
        // published to song 1 as an 8 s voice.
        u.send("modifysex", new JSONObject().put("sex", sex));
        u.await("modifysex");
        String key = "driftbottle/voice/" + u.getUid() + ".wav";
        upload(key);
        u.send("publishvoicefate", new JSONObject().put("voice_url", key).put("song_id", 1).put("voice_sec", 8)
                .put("clientid", u.getUid() + "_1").put("pic_url", "").put("pic_type", 0));
        return u.await("publishvoicefate").getLong("id");
    }

    public static void upload(String key) {
        // Three bytes of type audio/wav are enough for a publish or a chat to find an object under
        // key; the lock keeps the server's threads from seeing the two maps half updated.
        synchronized (AppRun.server.store) {
            AppRun.server.store.objects.put(key, new byte[]{1, 2, 3});
            AppRun.server.store.objectTypes.put(key, "audio/wav");
        }
    }

    /**
     * The next message under head, whatever its errcode.
     */
    public static JSONObject reply(AppRun.User u, String head) throws Exception {
        while (true) {
            // Each poll waits up to 5 s; messages under other heads are dropped, so the loop ends
            // only on a match or on the assertion after 5 silent seconds.
            JSONObject r = u.replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + head, r);
            if (r.getString("head").equals(head)) {
                return r;
            }
        }
    }

    /**
     * uid's voice fate on the server, once his publish has arrived.
     */
    public static VoiceFateHeads.VoiceFate fateOf(long uid) {
        synchronized (AppRun.server.store) {
            // Returns the first fate of uid in the map's order, read under the store's lock, or
            // null while none has arrived.
            for (VoiceFateHeads.VoiceFate f : AppRun.server.hall.voiceFates.fates.values()) {
                if (f.uid == uid) {
                    return f;
                }
            }
        }
        return null;
    }

    public static boolean reported(long id, int type) {
        // True once the server's report list holds a report with this id and type; read under the
        // lock.
        synchronized (AppRun.server.store) {
            for (Store.Report r : AppRun.server.store.reports) {
                if (r.id == id && r.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A take of secs seconds on the publish page, stopped by a tap.
     */
    public static void record(VoiceFatePublishFragment pub, int secs) throws Exception {
        // Waits for the wave GIF before ticking, so the take is running, and ends by asserting
        // state 2, a stopped take.
        pub.recordButton.performClick();
        awaitGif(pub.recordWaveView);
        tick(secs);
        pub.recordButton.performClick();
        assertEquals(2, pub.recordState);
    }

    /**
     * Publishes the take and waits for "发布成功"; the user's n-th voice fate on the server.
     */
    public static VoiceFateHeads.VoiceFate published(VoiceFatePublishFragment pub, long me, int n) throws Exception {
        // Clears earlier toasts, so an old success toast cannot satisfy the wait.
        ShadowToast.reset();
        pub.publishButton.performClick();
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast("发布成功")));
        synchronized (AppRun.server.store) {
            VoiceFateHeads.VoiceFate last = null;
            // Counts this user's fates and keeps the one with the largest id; the count must equal
            // n, for example 2 on the second publish.
            int count = 0;
            for (VoiceFateHeads.VoiceFate f : AppRun.server.hall.voiceFates.fates.values()) {
                if (f.uid == me) {
                    count++;
                    if (last == null || f.id > last.id) {
                        last = f;
                    }
                }
            }
            assertEquals(n, count);
            return last;
        }
    }

    /**
     * A picture of the gallery, as PictureSelector hands it over.
     */
    public static LocalMedia picture(Activity activity) throws Exception {
        // nanoTime gives each picture its own file name in the cache directory; the 40 by 30 PNG
        // is set as both path and compressed path.
        File file = new File(activity.getCacheDir(), "pic" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(file.getAbsolutePath());
        media.setCompressPath(file.getAbsolutePath());
        return media;
    }

    /**
     * The keepAlive timer stops; tick calls keepAlive as it would, once a second.
     */
    public static void stopTimer() {
        // Needs keepAliveTimer to be non-null; after the cancel the field is cleared.
        LoginActivity.keepAliveTimer.cancel();
        LoginActivity.keepAliveTimer = null;
    }

    public static void tick(int seconds) {
        // One keepAlive per second of recording, each followed by draining the main looper so its
        // posts run; tick(25) is 25 recorded seconds.
        for (int i = 0; i < seconds; i++) {
            SessionManager.getInstance().keepAlive();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void awaitGif(ImageView view) throws Exception {
        // The record wave shows as a GifDrawable only once Glide has loaded it, and this waits for
        // that.
        assertTrue(AppRun.idleUntil(() -> view.getDrawable() instanceof GifDrawable));
    }

    public static void assertPlaying(String source) {
        assertTrue(VoicePlayer.getInstance().isPlaying());
        // Compares the player's data source with the expected path or URL, wrapped as a shadow
        // DataSource.
        assertEquals(DataSource.toDataSource(source), shadowOf(VoicePlayer.getInstance().player).getDataSource());
    }

    /**
     * Lets the clock run, for animations and scrolls, until done.
     */
    public static boolean settle(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 50 ms of looper time plus 20 ms of real sleep: at most 10 s of clock
        // and about 4 s of wall time, then false.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static List<Listing> fates(VoiceFateActivity vf) {
        return vf.adapter.items;
    }

    public static VoiceFateAdapter.VoiceFateViewHolder page(VoiceFateActivity vf, int position) {
        // The pager's first child is its RecyclerView; the holder is null while that page is not
        // bound.
        RecyclerView pages = (RecyclerView) vf.viewPager.getChildAt(0);
        return (VoiceFateAdapter.VoiceFateViewHolder) pages.findViewHolderForAdapterPosition(position);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(Activity activity, String tag) {
        // The cast is unchecked, so a fragment of another type fails at the caller's assignment; a
        // tag that is not found gives null.
        return (T) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A long press on the bubble of the message at position, as the row's own listener takes it.
     */
    public static void longPress(RecyclerView list, int position) {
        // Scrolls first so the row exists, then long-presses the first visible bubble of text,
        // picture or voice that takes the long click.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        for (int id : new int[]{R.id.txt_msg, R.id.imageView38, R.id.voice_layout}) {
            View bubble = row.findViewById(id);
            if (bubble.getVisibility() == View.VISIBLE && bubble.performLongClick()) {
                return;
            }
        }
        throw new AssertionError("no bubble at " + position);
    }

    /**
     * Whether the row at position shows the view id; false while the row is not laid out.
     */
    public static boolean shows(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        // A null holder means the row is not laid out, so false.
        return h != null && h.itemView.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A finger pulling the list up past its end: the layout's load more.
     */
    public static void pullUp(TwinklingRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        int x = layout.getWidth() / 2;
        // Starts 10 px above the bottom and moves up 60 px every 10 ms for ten moves, 600 px in
        // all, lifting at 120 ms.
        int y = layout.getHeight() - 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 600, 0));
    }
}
