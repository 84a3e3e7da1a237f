package com.callevex.driftbottle;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ads.csj.CsjAdManager;
import app.base.AppManager;
import app.base.BackgroundMusicPlayer;
import app.base.MainActivity;
import app.base.VoiceFateManager;
import app.lifecycle.ForegroundCallbacks;
import app.push.websocket.WebSocketClient;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import com.callevex.driftbottle.viewgroup.RollImageView;
import com.callevex.driftbottle.wxapi.WXEntryActivity;

import driftserver.Hall;
import driftserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.callevex.driftbottle.AppRun.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app-wide jobs: the island home and its scenes, the background music, the use
 * time, the re-login, quitting, the forced logout and update, and a lost connection, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppJobsTest {
    public Set<Long> downloaded = new HashSet<>();
    public TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        setHour(12);
        startProcess();
        // The system's download ids start at 1: the app takes 0 for "none".
        downloads().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
        downloaded.add(0L);
        // The stand-in decoder: every music file plays for ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        AppRun.stop();
    }

    /**
     * What a new process starts with: the singletons an earlier test left are cleared, then
     * App.onCreate runs again.
     */
    public static void startProcess() {
        App app = (App) RuntimeEnvironment.getApplication();
        if (ForegroundCallbacks.instance != null) {
            app.unregisterActivityLifecycleCallbacks(ForegroundCallbacks.instance);
        }
        ForegroundCallbacks.instance = null;
        AppManager.getInstance().downloadReceiver = null;
        BackgroundMusicPlayer.getInstance().player.reset();
        BackgroundMusicPlayer.getInstance().loaded = false;
        AppManager.getInstance().apkDownloadId = 0;
        AppManager.getInstance().fileDownloadId = 0;
        AppManager.getInstance().pendingDownloadId = 0;
        // The song cache file is gone with the process's files.
        VoiceFateManager.getInstance().maxSongId = 0;
        BackgroundMusicPlayer.getInstance().setMode(1);
        CsjAdManager.sdkInitialized = false;
        ToastUtil.activityCount = 0;
        app.onCreate();
    }

    public static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Does what the system's download service does for each request not done yet: fetches the
     * file to its destination and reports it complete.
     */
    public void finishDownloads() throws Exception {
        ShadowDownloadManager manager = shadowOf(downloads());
        for (long id = 0, seen = 0; seen < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            if (!downloaded.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            File file = new File(shadow.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        AppRun.idleUntil(() -> true);
    }

    public static int visibility(FragmentActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    public static boolean shows(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    public static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The local hour set by the time zone, for the scenes that follow the clock.
     */
    public static void setHour(int hour) {
        int utc = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        int offset = Math.floorMod(hour - utc + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @Test
    public void islandShowsNameAndBadgesAndLeadsToEachScreen() throws Exception {
        IslandActivity island = AppRun.launch();
        assertEquals(me().nickname, ((TextView) island.findViewById(R.id.txtName)).getText().toString());
        // A new guest has no sex yet: the avatar dot; nothing unread.
        assertEquals(View.VISIBLE, visibility(island, R.id.img_dot));
        assertEquals(View.INVISIBLE, visibility(island, R.id.imageView17));
        assertEquals(View.INVISIBLE, visibility(island, R.id.imageView133));
        assertEquals(View.INVISIBLE, visibility(island, R.id.imgVoiceFateDot));

        // A message from another user shows on the notices badge as it comes.
        AppRun.User other = AppRun.User.guest();
        other.send("createchatinfov2", new JSONObject().put("touid", me().uid));
        long chatId = other.await("createchatinfov2").getLong("chatid");
        other.send("chat", new JSONObject().put("chatid", chatId).put("touid", me().uid)
                .put("clientmsgid", "c1").put("type", 0).put("content", "你好"));
        assertTrue(AppRun.idleUntil(() -> visibility(island, R.id.imageView17) == View.VISIBLE));

        island.findViewById(R.id.btn_drift).performClick();
        assertEquals(DriftActivity.class.getName(), nextStarted());
        island.findViewById(R.id.btn_found).performClick();
        assertEquals(FoundActivity.class.getName(), nextStarted());
        island.findViewById(R.id.btn_message).performClick();
        assertEquals(MessageActivity.class.getName(), nextStarted());
        // No voice fate out there yet: the publish page instead of the list, once the songs
        // to sing along to have come.
        assertTrue(AppRun.idleUntil(() -> VoiceFateManager.getInstance().getSongs().size() > 0));
        island.findViewById(R.id.btn_voice_fate).performClick();
        assertTrue(AppRun.idleUntil(() -> shows(island, "voice_fate_publish_frag")));
        island.findViewById(R.id.img_toux).performClick();
        assertTrue(AppRun.idleUntil(() -> shows(island, "user_my_info_frag")));
        island.findViewById(R.id.btn_throw).performClick();
        assertTrue(AppRun.idleUntil(() -> shows(island, "record_frag")));
        other.close();
    }

    /**
     * Another user's post lights the notices badge at login until the found feed has shown it:
     * the next login sends its id (newbottleid) and the badge stays off.
     */
    @Test
    public void newBottleBadgeStaysOffOnceTheFoundFeedShowedThePost() throws Exception {
        long id = FoundJobsTest.post(AppRun.User.guest(), "新的一条", 0);
        IslandActivity island = AppRun.launch();
        assertTrue(AppRun.idleUntil(() -> visibility(island, R.id.imageView17) == View.VISIBLE));
        island.onFoundClick(null);
        AppRun.follow(FoundActivity.class).viewPager.setCurrentItem(2, false);
        assertTrue(AppRun.idleUntil(() -> UserPrefs.getNewBottleId() == id));
        AppRun.closeApp();
        IslandActivity again = AppRun.launch();
        AppRun.idleUntil(() -> true);
        assertEquals(View.INVISIBLE, visibility(again, R.id.imageView17));
    }

    /**
     * The sky and the music follow the hour (day 6-17, dusk 17-19, night), and the festival scene
     * options 1-3 replace them (3 mid-autumn, 4 plum, 5 snow) with their own layouts.
     */
    @Test
    public void sceneFollowsTheHourAndTheSceneOption() throws Exception {
        AppRun.launch();
        int[] hours = {12, 18, 23};
        int[] skies = {R.mipmap.island_day_sky_full, R.mipmap.island_dusk_sky_full, R.mipmap.island_night_sky};
        String[] music = {"day_bg", "dusk_bg", "night_bg"};
        for (int slot = 0; slot < 3; slot++) {
            setHour(hours[slot]);
            assertEquals(slot, ToastUtil.getTimeSlot());
            IslandActivity island = Robolectric.buildActivity(IslandActivity.class).setup().get();
            assertEquals(skies[slot], ((RollImageView) island.findViewById(R.id.img_big_roll)).imageResId);
            assertTrue(lastDownload().endsWith("music/" + music[slot] + ".mp3"));
        }
        int[] marks = {R.id.img_change, R.id.img_meihua, R.id.layout_snow};
        String[] festivalMusic = {"night_bg", "dusk_bg", "dusk_bg"};
        for (int option = 1; option <= 3; option++) {
            UserPrefs.saveSceneOption(RuntimeEnvironment.getApplication(), option);
            assertEquals(option + 2, ToastUtil.getTimeSlot());
            // Created only: the plum and snow particles animate without end once laid out.
            IslandActivity island = Robolectric.buildActivity(IslandActivity.class).create().get();
            for (int k = 0; k < 3; k++) {
                assertEquals(k == option - 1, island.findViewById(marks[k]) != null);
            }
            assertTrue(lastDownload().endsWith("music/" + festivalMusic[option - 1] + ".mp3"));
        }
    }

    /**
     * The island as the start brings it up, with its controller for the lifecycle steps.
     */
    public static ActivityController<IslandActivity> launchIsland() throws Exception {
        Robolectric.buildActivity(SplashActiviy.class).setup();
        AppRun.follow(LoginActivity.class);
        Intent[] next = new Intent[1];
        assertTrue(AppRun.idleUntil(() ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(IslandActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(IslandActivity.class, next[0]).setup();
    }

    /**
     * The music of the slot is fetched once and then plays; the music button stops and starts it;
     * the voice fate screen silences it until it is left.
     */
    @Test
    public void musicIsDownloadedOnceThenPlaysAndTheSwitchAndVoiceFateStopIt() throws Exception {
        setHour(12);
        ActivityController<IslandActivity> islandRun = launchIsland();
        IslandActivity island = islandRun.get();
        BackgroundMusicPlayer music = BackgroundMusicPlayer.getInstance();
        assertTrue(lastDownload().endsWith("music/day_bg.mp3"));
        assertFalse(music.isPlaying());
        assertEquals(View.INVISIBLE, visibility(island, R.id.btn_music));
        finishDownloads();
        assertTrue(music.isPlaying());
        assertEquals(View.VISIBLE, visibility(island, R.id.btn_music));
        // The file is kept: a new island plays it without another download.
        int requests = shadowOf(downloads()).getRequestCount();
        Robolectric.buildActivity(IslandActivity.class).setup();
        assertEquals(requests, shadowOf(downloads()).getRequestCount());
        assertTrue(music.isPlaying());

        island.findViewById(R.id.btn_music).performClick();
        assertFalse(music.isPlaying());
        assertEquals(0, music.getMode());
        assertNotNull(((ImageView) island.findViewById(R.id.btn_music)).getColorFilter());
        island.findViewById(R.id.btn_music).performClick();
        assertTrue(music.isPlaying());
        assertEquals(1, music.getMode());
        assertNull(((ImageView) island.findViewById(R.id.btn_music)).getColorFilter());

        // The voice fate screen pauses the music; out of the app and back there, it stays off.
        islandRun.pause();
        ActivityController<VoiceFateActivity> voiceFate = Robolectric.buildActivity(VoiceFateActivity.class).setup();
        islandRun.stop();
        assertFalse(music.isPlaying());
        voiceFate.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        voiceFate.resume();
        assertFalse(music.isPlaying());
        // Back on the island it plays again.
        voiceFate.pause();
        islandRun.restart().start().resume();
        voiceFate.stop().destroy();
        assertTrue(music.isPlaying());
    }

    /**
     * Going to the background reports the time used since the app came to the front
     * (setusetime) and pauses the music; coming back plays it again.
     */
    @Test
    public void useTimeIsReportedOnLeavingAndTheMusicFollowsTheAppOutAndIn() throws Exception {
        ActivityController<IslandActivity> islandRun = launchIsland();
        finishDownloads();
        BackgroundMusicPlayer music = BackgroundMusicPlayer.getInstance();
        assertTrue(music.isPlaying());
        Store.User me = me();
        assertEquals(0, me.useTime);

        // A switch of screens within 600 ms is no leaving.
        islandRun.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        islandRun.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(music.isPlaying());

        islandRun.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(music.isPlaying());
        assertTrue(AppRun.idleUntil(() -> me.useTime > 0));

        islandRun.restart().start().resume();
        assertTrue(music.isPlaying());
    }

    /**
     * Ten taps on the hidden corner close the session and the island and open the login screen,
     * which does not log in by itself but offers the retry: another login is chosen there, the
     * phone, then WeChat (with no hall connection its answer logs in), then the retry (the
     * stored token).
     */
    @Test
    public void tenTapsOnTheHiddenCornerLogInAgain() throws Exception {
        IslandActivity island = AppRun.launch();
        long uid = me().uid;
        View corner = island.findViewById(R.id.layout_test);
        for (int i = 0; i < 9; i++) {
            corner.performClick();
        }
        assertNull(nextStarted());
        assertNotNull(SessionManager.getInstance().socket);
        corner.performClick();
        assertNull(SessionManager.getInstance().socket);
        assertTrue(ToastUtil.loginState);
        assertTrue(island.isFinishing());
        LoginActivity login = AppRun.follow(LoginActivity.class);
        assertEquals(View.VISIBLE, visibility(login, R.id.img_retry));
        ((EditText) login.findViewById(R.id.edit_tel)).setText("13800000000");
        login.findViewById(R.id.img_tel_login).performClick();
        island = AppRun.follow(IslandActivity.class);
        assertNotEquals(uid, AppManager.getInstance().getCurrentUser().getUid());
        assertEquals(AppRun.server.store.phones.get("13800000000").longValue(), AppManager.getInstance().getCurrentUser().getUid());

        // WeChat: its answer logs in to a new account of its openid.
        for (int i = 0; i < 10; i++) {
            island.findViewById(R.id.layout_test).performClick();
        }
        login = AppRun.follow(LoginActivity.class);
        login.findViewById(R.id.img_wechat_login).performClick();
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        Robolectric.buildActivity(WXEntryActivity.class, SettingsProJobsTest.wechatAnswer("c1")).setup();
        island = AppRun.follow(IslandActivity.class);
        long wechatUid = AppManager.getInstance().getCurrentUser().getUid();
        assertEquals(AppRun.server.store.wechatOpenids.get(me().wechatOpenid).longValue(), wechatUid);

        // The retry logs in to the same account by its stored token.
        for (int i = 0; i < 10; i++) {
            island.findViewById(R.id.layout_test).performClick();
        }
        login = AppRun.follow(LoginActivity.class);
        login.findViewById(R.id.img_retry).performClick();
        AppRun.follow(IslandActivity.class);
        assertEquals(wechatUid, AppManager.getInstance().getCurrentUser().getUid());
        assertNull(nextStarted());
    }

    /**
     * The stored-token login while the server cannot be reached: the failure shows with the
     * retry button, which logs in once the server is back.
     */
    @Test
    public void tokenLoginWithTheServerDownShowsTheRetry() throws Exception {
        AppRun.launch();
        long uid = me().uid;
        AppRun.closeApp();
        // Nothing listens on port 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("login_url", "http://127.0.0.1:0/login").commit();
        Robolectric.buildActivity(SplashActiviy.class).setup();
        LoginActivity login = AppRun.follow(LoginActivity.class);
        assertTrue(AppRun.idleUntil(() -> visibility(login, R.id.img_retry) == View.VISIBLE));
        assertEquals("登录失败,请重试", ShadowToast.getTextOfLatestToast());
        ServerLoginApi.serverUrl = AppRun.server.getLoginUrl();
        login.findViewById(R.id.img_retry).performClick();
        AppRun.follow(IslandActivity.class);
        assertEquals(uid, AppManager.getInstance().getCurrentUser().getUid());
    }

    /**
     * Stands in for the process's end: System.exit is refused and its status kept.
     */
    public static class ExitTrap extends SecurityManager {
        public Integer status = null;

        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Back once warns; back again within two seconds closes every screen, and the last one
     * reports the use time of the stay since the app last came to the front and ends the process.
     */
    @Test
    @SuppressWarnings("removal")
    public void backTwiceClosesEveryScreenAndEndsTheProcess() throws Exception {
        ActivityController<IslandActivity> islandRun = launchIsland();
        IslandActivity island = islandRun.get();
        Store.User me = me();
        islandRun.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(AppRun.idleUntil(() -> me.useTime > 0));
        long away = me.useTime;
        long front = System.currentTimeMillis();
        islandRun.restart().start().resume();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(island.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(island.isFinishing());

        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            assertTrue(island.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException e) {
                // The receiver of the last screen called System.exit.
            }
        } finally {
            System.setSecurityManager(null);
        }
        long stay = System.currentTimeMillis() - front;
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(island.isFinishing());
        assertEquals(0, ToastUtil.activityCount);
        assertTrue(AppRun.idleUntil(() -> me.useTime > away));
        assertTrue(me.useTime - away <= stay);
    }

    /**
     * Five minutes in the background close every screen: the quit reports neither the stay that
     * the background report counted nor the time away.
     */
    @Test
    @SuppressWarnings("removal")
    public void aQuitInTheBackgroundReportsOnlyTheTimeAfterTheLastReport() throws Exception {
        ActivityController<IslandActivity> islandRun = launchIsland();
        List<Long> reports = new CopyOnWriteArrayList<>();
        Hall.Handler report = AppRun.server.hall.handlers.get("setusetime");
        AppRun.server.hall.register("setusetime", (c, data) -> {
            report.handle(c, data);
            reports.add(data.getLong("usetime"));
        });
        // The app came to the front an hour ago.
        ToastUtil.useTimeStart -= 3600000;
        islandRun.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(AppRun.idleUntil(() -> reports.size() == 1));
        assertTrue(reports.get(0) >= 3600000);
        // Five minutes pass: the keepalive's check sends the finish broadcast.
        MainActivity.lastPauseTime -= 300000;
        ToastUtil.useTimeStart -= 300000;
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            AppRun.idleUntil(() -> trap.status != null);
        } catch (SecurityException e) {
            // The receiver of the last screen called System.exit.
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(AppRun.idleUntil(() -> reports.size() == 2));
        assertTrue(reports.get(1) < 1000);
    }

    /**
     * The same user logging in elsewhere: the hall pushes forceclose, and the app closes its
     * session and goes to the login screen with the notice.
     */
    @Test
    public void forceclosePushedByTheServerLogsOut() throws Exception {
        AppRun.launch();
        Store.User me = me();
        AppRun.User elsewhere = new AppRun.User(new JSONObject().put("hall", AppRun.server.store.hall)
                .put("uid", me.uid).put("token", me.token));
        assertTrue(elsewhere.connectBlocking(5, TimeUnit.SECONDS));
        elsewhere.send("loginhall", new JSONObject().put("token", me.token).put("uid", me.uid).put("newbottleid", 0));
        elsewhere.await("loginhall");
        String[] next = new String[1];
        assertTrue(AppRun.idleUntil(() -> (next[0] = nextStarted()) != null));
        assertEquals(LoginActivity.class.getName(), next[0]);
        assertTrue(AppRun.idleUntil(() -> SessionManager.getInstance().socket == null));
        assertTrue(AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("封号")));
        elsewhere.close();
    }

    /**
     * A newer version the server requires: the login stops at the about page with the update's
     * text, and its button fetches the new apk. Not required: the island opens as usual.
     */
    @Test
    public void forcedUpdateStopsAtTheAboutPageAndAnOptionalOneDoesNot() throws Exception {
        Store store = AppRun.server.store;
        store.latestVersionCode = ToastUtil.versionCode + 1;
        store.updateDesc = "新的海岛场景";
        store.updateForce = true;
        Robolectric.buildActivity(SplashActiviy.class).setup();
        LoginActivity login = AppRun.follow(LoginActivity.class);
        assertTrue(AppRun.idleUntil(() -> shows(login, "about_app_frag")));
        assertEquals("新的海岛场景", ((TextView) login.findViewById(R.id.textView49)).getText().toString());
        assertNull(SessionManager.getInstance().socket);
        assertNull(nextStarted());
        TextView download = (TextView) login.findViewById(R.id.textView37);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals(store.mediaUrl("apk/driftbottle.apk"), lastDownload());
        assertEquals(View.INVISIBLE, download.getVisibility());
        // The package comes, and the installer opens on it through the app's FileProvider.
        finishDownloads();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.callevex.driftbottle.fileprovider", install.getData().getAuthority());

        store.updateForce = false;
        AppRun.launch();
        assertTrue(ToastUtil.updateAvailable);
        assertNotNull(SessionManager.getInstance().socket);
    }

    /**
     * The hall drops the connection: the reconnecting overlay shows, the app logs in again by
     * token, and the overlay goes when the hall answers.
     */
    @Test
    public void lostConnectionShowsTheOverlayAndReconnectsByToken() throws Exception {
        IslandActivity island = AppRun.launch();
        Store.User me = me();
        WebSocketClient first = SessionManager.getInstance().socket;
        AppRun.server.hall.online.get(me.uid).ws.close();
        assertTrue(AppRun.idleUntil(() -> shows(island, "lose_net_frag")));
        Fragment overlay = island.getSupportFragmentManager().findFragmentByTag("lose_net_frag");
        assertEquals("断线重连中...", ((TextView) overlay.getView().findViewById(R.id.txt_hint)).getText().toString());

        assertTrue(AppRun.idleUntil(() -> SessionManager.getInstance().socket != first
                && SessionManager.getInstance().socket.state == 2));
        assertTrue(AppRun.idleUntil(() -> !shows(island, "lose_net_frag")));
        assertEquals(me.uid, AppManager.getInstance().getCurrentUser().getUid());
        assertTrue(AppRun.server.hall.online.containsKey(me.uid));

        // A token the server no longer takes: the refusal shows and the overlay stays.
        WebSocketClient second = SessionManager.getInstance().socket;
        me.token = "revoked";
        AppRun.server.hall.online.get(me.uid).ws.close();
        assertTrue(AppRun.idleUntil(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shows(island, "lose_net_frag"));
        assertEquals(second, SessionManager.getInstance().socket);
    }

    public static String lastDownload() {
        ShadowDownloadManager manager = shadowOf(downloads());
        String last = null;
        for (long id = 0, seen = 0; seen < manager.getRequestCount(); id++) {
            if (manager.getRequest(id) != null) {
                seen++;
                last = shadowOf(manager.getRequest(id)).getUri().toString();
            }
        }
        return last;
    }
}
