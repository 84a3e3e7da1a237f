package com.callevex.driftbottle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.csj.CsjAdManager;
import app.base.IslandManager;
import app.base.ShareManager;
import app.base.WeChatManager;
import app.push.manager.PushManager;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.UserPrefs;
import app.ui.fragment.BottleDetailFragment;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.callevex.driftbottle.pushsdk.DemoMessageReceiver;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import driftserver.Hall;
import driftserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.callevex.driftbottle.AppRun.me;
import static com.callevex.driftbottle.FoundJobsTest.click;
import static com.callevex.driftbottle.FoundJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and the push receivers, the splash and feed ads the login
 * reply turns on, and sharing a bottle to WeChat and QQ, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushAdsShareJobsTest {
    public List<String> heads = Collections.synchronizedList(new ArrayList<>());
    public AppRun.User other = null;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // The SDK singletons an earlier test left hold that test's application.
        PushClient.instance = null;
        PushManager.getInstance().regId = "";
        ShareManager.getInstance().tencent = null;
        WeChatManager.getInstance().wxApi = null;
        ServerLoginApi.channel = "yybao";
        ShadowLog.clear();
        resetAds();
        // The hall's updateregid, and a mark the test sends after it, are counted in the order the
        // hall takes them.
        Hall.Handler update = AppRun.server.hall.handlers.get("updateregid");
        AppRun.server.hall.register("updateregid", (c, data) -> {
            update.handle(c, data);
            heads.add("updateregid");
        });
        AppRun.server.hall.register("mark", (c, data) -> heads.add("mark"));
    }

    @After
    public void tearDown() {
        ServerLoginApi.channel = "yybao";
        if (other != null) {
            other.close();
        }
        AppRun.stop();
        // The next test's app starts with no ad SDK and no feed ad held.
        resetAds();
    }

    public static void resetAds() {
        CsjAdManager ads = CsjAdManager.getInstance();
        CsjAdManager.sdkInitialized = false;
        TTAdSdk.initSuccess = false;
        ads.adNative = null;
        ads.expressAd = null;
        ads.adView = null;
    }

    /**
     * What a new process starts with: the singletons the earlier start left are cleared, then
     * App.onCreate runs again.
     */
    public static void startProcess() {
        resetAds();
        AppJobsTest.startProcess();
    }


    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static DemoMessageReceiver miReceiver() {
        return (DemoMessageReceiver) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof DemoMessageReceiver).findFirst().get().getBroadcastReceiver();
    }

    @Test
    public void pushRegistersThroughXiaomiThenVivoAndSendsAKnownIdNoMore() throws Exception {
        // Any channel but vivo registers with the Xiaomi SDK; its receiver uploads the id.
        AppRun.launch();
        String miId = app().getSharedPreferences("mipush", 0).getString("YOUR_MI_PUSH_APP_ID", null);
        until("xiaomi id", () -> me().regId.equals(miId));
        assertEquals(1, me().regType);
        assertEquals(miId, miReceiver().mRegId);

        // The vivo channel turns vivo push on; state 0 uploads the vivo id.
        AppRun.closeApp();
        ServerLoginApi.channel = "vivo";
        AppRun.launch();
        String vivoId = app().getSharedPreferences("vivo_push", 0).getString("regid", null);
        until("vivo id", () -> me().regId.equals(vivoId));
        assertEquals(0, me().regType);
        assertEquals(" onReceiveRegId= " + vivoId, ShadowLog.getLogsForTag("devuser").get(0).msg);

        // The next start: the hall already has this id, so it is not sent again.
        AppRun.closeApp();
        PushManager.getInstance().regId = "";
        heads.clear();
        AppRun.launch();
        until("vivo on", () -> PushManager.getInstance().regId.equals(vivoId));
        SessionManager.getInstance().sendMessage("mark", "");
        until("mark", () -> heads.contains("mark"));
        assertEquals(Collections.singletonList("mark"), heads);
    }

    @Test
    public void pushReceiversTakeTheirMessages() throws Exception {
        AppRun.launch();
        // Xiaomi: a shown notification keeps its content and topic; a pass-through message its
        // alias, the topic staying.
        MiPushClient.sendToReceivers(app(), new Intent(PushMessageReceiver.ACTION)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("新瓶子", "news", null, null))
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_KIND, PushMessageReceiver.KIND_ARRIVED));
        AppRun.idleUntil(() -> true);
        DemoMessageReceiver mi = miReceiver();
        assertEquals("新瓶子", mi.mMessage);
        assertEquals("news", mi.mTopic);
        MiPushClient.sendToReceivers(app(), new Intent(PushMessageReceiver.ACTION)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("私信", null, "alias1", null)));
        AppRun.idleUntil(() -> true);
        assertEquals("私信", mi.mMessage);
        assertEquals("alias1", mi.mAlias);
        assertEquals("news", mi.mTopic);

        // vivo: a pass-through message and a tapped notification are shown as toasts.
        PushClient vivo = PushClient.getInstance(app());
        vivo.sendToReceivers(new Intent(OpenClientPushMessageReceiver.ACTION)
                .putExtra(OpenClientPushMessageReceiver.EXTRA_TRANSMISSION, new UnvarnishedMessage("透传")));
        until("transmission", () -> " 收到透传通知： 透传".equals(ShadowToast.getTextOfLatestToast()));
        vivo.sendToReceivers(new Intent(OpenClientPushMessageReceiver.ACTION)
                .putExtra(OpenClientPushMessageReceiver.EXTRA_NOTIFICATION_CLICKED, new UPSNotificationMessage("心岛", "有人回复")));
        until("clicked", () -> ShadowToast.getTextOfLatestToast().contains("content=有人回复"));
    }

    @Test
    public void splashAndFeedAdsComeOnTheStartAfterTheLoginReplyTurnsThemOn() throws Exception {
        Store store = AppRun.server.store;
        store.csjOpen = true;
        store.csjOpenSplash = true;
        store.csjOpenStream = true;
        other = AppRun.User.guest();
        FoundJobsTest.post(other, "一条帖子", 0);
        FoundJobsTest.post(other, "又一条", 0);

        // The first start knows nothing of ads yet: no splash; the reply stores the switches.
        SplashActiviy splash = Robolectric.buildActivity(SplashActiviy.class).setup().get();
        assertEquals(0, splash.splashLayout.getChildCount());
        AppRun.follow(LoginActivity.class);
        AppRun.follow(IslandActivity.class);
        assertTrue(UserPrefs.isOpenCsj() && UserPrefs.isSplashCsj() && UserPrefs.isStreamCsj());

        // The next start: the SDK is set up; the splash shows three seconds, then the login.
        AppRun.closeApp();
        startProcess();
        splash = Robolectric.buildActivity(SplashActiviy.class).setup().get();
        SplashActiviy shown = splash;
        until("splash", () -> shown.splashLayout.getChildCount() == 1);
        assertTrue(((TextView) splash.splashLayout.getChildAt(0)).getText().toString().startsWith("广告"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppRun.follow(LoginActivity.class);
        IslandActivity island = AppRun.follow(IslandActivity.class);

        // The feed ad sits among the newest posts; its dislike takes it out.
        island.onFoundClick(null);
        FoundActivity found = AppRun.follow(FoundActivity.class);
        found.viewPager.setCurrentItem(2, false);
        until("new tab", () -> found.newFragment != null && found.newFragment.recyclerView != null);
        RecyclerView list = found.newFragment.recyclerView;
        until("ad in the feed", () -> IslandManager.getInstance().getRecords().size() == 3 && list.getChildCount() == 3);
        FrameLayout ad = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == R.id.express_container) {
                ad = (FrameLayout) list.getChildAt(i);
            }
        }
        ViewGroup banner = (ViewGroup) ad.getChildAt(0);
        click(banner.getChildAt(1));
        AlertDialog dislike = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dislike).clickOnItem(0);
        until("ad gone", () -> IslandManager.getInstance().getRecords().size() == 2 && list.getChildCount() == 2);
        for (IslandManager.RecordItem item : IslandManager.getInstance().getRecords()) {
            assertEquals(1, item.type);
        }
    }

    @Test
    public void adsTheLoginReplyTurnsOffStayOffFromTheNextStart() throws Exception {
        Store store = AppRun.server.store;
        store.csjOpen = true;
        store.csjOpenSplash = true;
        store.csjOpenStream = true;
        AppRun.launch();
        AppRun.closeApp();

        // This start still shows the splash; its login reply turns the ads off.
        store.csjOpen = false;
        startProcess();
        SplashActiviy splash = Robolectric.buildActivity(SplashActiviy.class).setup().get();
        until("splash", () -> splash.splashLayout.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppRun.follow(LoginActivity.class);
        AppRun.follow(IslandActivity.class);
        assertFalse(UserPrefs.isOpenCsj());

        // The next start sets up no ad SDK and goes straight to the login.
        AppRun.closeApp();
        startProcess();
        assertFalse(CsjAdManager.sdkInitialized);
        AppRun.launch();
        assertNull(CsjAdManager.getInstance().adNative);
    }

    @Test
    public void aBottleSharedToWeChatFailsQuietlyAndToQqReportsDone() throws Exception {
        other = AppRun.User.guest();
        FoundJobsTest.post(other, "分享这一条", 0);
        IslandActivity island = AppRun.launch();
        island.onFoundClick(null);
        FoundActivity found = AppRun.follow(FoundActivity.class);
        found.viewPager.setCurrentItem(2, false);
        until("new tab", () -> found.newFragment != null && found.newFragment.recyclerView != null);
        RecyclerView list = found.newFragment.recyclerView;
        until("post", () -> list.getChildCount() == 1);
        click(list.getChildAt(0).findViewById(R.id.imageView66));
        BottleDetailFragment sheet = (BottleDetailFragment) found.getSupportFragmentManager().findFragmentByTag("report_frag");
        until("sheet", () -> sheet.getView() != null);
        click(sheet.bottleLayout.findViewById(R.id.textView66));
        assertEquals(View.VISIBLE, sheet.shareLayout.getVisibility());

        // No WeChat app here (nothing answers its activity): the SDK's hand-over fails, nothing
        // opens, and the sheet stays as it was.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(sheet.shareLayout.findViewById(R.id.imageView58));
        click(sheet.shareLayout.findViewById(R.id.imageView59));
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.MMessageAct").stream()
                .filter(l -> l.msg.startsWith("send fail")).count());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(View.VISIBLE, sheet.shareLayout.getVisibility());

        // QQ (friend, then Qzone): each share completes through its listener.
        click(sheet.shareLayout.findViewById(R.id.imageView72));
        click(sheet.shareLayout.findViewById(R.id.imageView70));
        until("qq done", () -> ShadowLog.getLogsForTag("onComplete").size() == 2);
        assertFalse(ShadowLog.getLogsForTag("onError:").size() > 0);
    }
}
