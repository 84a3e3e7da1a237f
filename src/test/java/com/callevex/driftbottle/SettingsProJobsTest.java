/*
 * Robolectric tests that drive the app's island screen through its settings, account, Pro and
 * scene fragments, then check what reached the server's store and hall, the toasts and the
 * client's current user. Each test launches the app into the island field, and the helpers find
 * fragments by tag in that activity: settings() opens the settings menu, click() taps a view in a
 * fragment, and back() pops the back stack, each letting queued main-looper work run before the
 * test looks. setUp resets two app statics and starts the server; tearDown stops it. The payment
 * tests read orders from the hall in the order they arrive.
 */
package com.callevex.driftbottle;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.base.AppManager;
import app.base.ShareManager;
import app.storage.ToastUtil;
import app.storage.UserPrefs;
import app.ui.fragment.InputCodeFragment;
import app.ui.fragment.MyBlackListFragment;

import com.callevex.driftbottle.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import driftserver.PayHeads;
import driftserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.callevex.driftbottle.AppRun.me;
import static com.callevex.driftbottle.ProfileJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings (about, privacy, blacklist, account), Pro and the island
 * scene, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProJobsTest {
    /**
     * The activity every helper looks fragments up in; each test assigns it from AppRun.launch or
     * AppRun.follow before calling frag, back or settings, and reassigns it whenever a flow lands
     * on a new IslandActivity.
     */
    IslandActivity island;

    @Before
    public void setUp() throws Exception {
        // The app's statics outlive a test: the payment choice and the island scene.
        ToastUtil.payType = 0;
        UserPrefs.sceneOption = 0;
        // order(1) in the payment tests expects the hall's order list to hold no orders from
        // another test when this one starts.
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.stop();
    }

    Fragment frag(String tag) throws Exception {
        // Depends on island pointing at the activity now on screen; a stale activity would not
        // hold the fragment just opened.
        return FoundJobsTest.frag(island, tag);
    }

    void click(Fragment f, int id) throws Exception {
        // getView() is null until the fragment's view exists, so this throws if the fragment has
        // not been laid out yet.
        f.getView().findViewById(id).performClick();
        // Passes a condition that already holds, as back() does, so work queued by the click runs
        // before the caller checks the result.
        AppRun.idleUntil(() -> true);
    }

    void back() throws Exception {
        // popBackStack is asynchronous in FragmentManager; without the idle below, the popped
        // fragment would still be attached when the test checks.
        island.getSupportFragmentManager().popBackStack();
        AppRun.idleUntil(() -> true);
    }

    /**
     * From the island through my profile's settings button to the settings menu.
     */
    Fragment settings() throws Exception {
        island.onHeadPortraitClick(null);
        // imageView7 is the settings button on my profile page.
        click(frag("user_my_info_frag"), R.id.imageView7);
        return frag("setup_frag");
    }

    @Test
    public void aboutShowsTheUpdateAndDownloadsIt() throws Exception {
        // A latest version of 2 with a description makes the settings menu show img_dot_update and
        // the about page show the text.
        AppRun.server.store.latestVersionCode = 2;
        AppRun.server.store.updateDesc = "新的岛屿场景";
        island = AppRun.launch();
        Fragment setup = settings();
        assertEquals(View.VISIBLE, setup.getView().findViewById(R.id.img_dot_update).getVisibility());
        click(setup, R.id.layout_about_app);
        Fragment about = frag("about_app_frag");
        assertEquals("新的岛屿场景", text(about, R.id.textView49));
        // textView37 starts a DownloadManager request whose id is kept in
        // AppManager.apkDownloadId; the test reads that request back and compares its URI with the
        // store's apk media URL.
        click(about, R.id.textView37);
        DownloadManager dm = (DownloadManager) island.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(AppRun.server.store.mediaUrl("apk/driftbottle.apk"),
                shadowOf(shadowOf(dm).getRequest(AppManager.getInstance().apkDownloadId)).getUri().toString());
        // textView60 on the about page leads on to privacy_frag.
        click(about, R.id.textView60);
        frag("privacy_frag");
    }

    @Test
    public void privacySettingsAreSentOnLeaving() throws Exception {
        island = AppRun.launch();
        click(settings(), R.id.layout_private);
        Fragment priv = frag("private_frag");
        assertEquals("所有人", text(priv, R.id.textView87));
        // Two taps on imageView110 move the label from "所有人" to "相互关注的人"; the server's
        // chatPrivateType ends at 2.
        click(priv, R.id.imageView110);
        click(priv, R.id.imageView110);
        assertEquals("相互关注的人", text(priv, R.id.textView87));
        // One tap on imgSwitch gives the server's locationPrivateType 1.
        click(priv, R.id.imgSwitch);
        back();
        // The client's current user carries the same values, chat type in maxRetries and location
        // type in priority, and the reply toast "操作成功" must be the latest one.
        assertTrue(AppRun.idleUntil(() -> me().chatPrivateType == 2 && me().locationPrivateType == 1
                && AppManager.getInstance().getCurrentUser().getMaxRetries() == 2
                && AppManager.getInstance().getCurrentUser().getPriority() == 1
                && "操作成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aPhoneIsBoundWithTheCodeSentToIt() throws Exception {
        island = AppRun.launch();
        click(settings(), R.id.layout_acount_safe);
        click(frag("account_manager_frag"), R.id.imageView46);
        Fragment tel = frag("account_bind_tel");
        ((EditText) tel.getView().findViewById(R.id.editText4)).setText("1380000");
        click(tel, R.id.imageView54);
        assertEquals("手机输入不合法", ShadowToast.getTextOfLatestToast());
        ((EditText) tel.getView().findViewById(R.id.editText4)).setText("13800000000");
        click(tel, R.id.imageView54);
        Fragment code = frag("account_input_code");
        assertEquals("13800000000", text(code, R.id.textView57));
        Store.User u = me();
        // The server keeps the code it sent in telCode; it is six characters once sent.
        assertTrue(AppRun.idleUntil(() -> u.telCode.length() == 6));

        // A wrong code is refused; after the countdown a new code is sent, and it binds.
        ((EditText) code.getView().findViewById(R.id.editText5)).setText("x");
        click(code, R.id.imageView54);
        // A wrong code leaves tel empty on the server.
        assertTrue(AppRun.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", u.tel);
        click(code, R.id.textView56);
        // Tapping textView56 restarts the countdown at 300.
        assertEquals(300, ((InputCodeFragment) code).countdown);
        // Clearing the code makes the later wait for six characters pass only once a new code has
        // been sent.
        u.telCode = "";
        // Advances the main looper one second at a time until the label reads "重新发送"; 400 steps
        // leave room above the 300-second countdown.
        for (int i = 0; i < 400 && !text(code, R.id.textView56).equals("重新发送"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(0, ((InputCodeFragment) code).countdown);
        click(code, R.id.textView56);
        assertTrue(AppRun.idleUntil(() -> u.telCode.length() == 6));
        ((EditText) code.getView().findViewById(R.id.editText5)).setText(u.telCode);
        click(code, R.id.imageView54);
        island = AppRun.follow(IslandActivity.class);
        assertEquals("13800000000", u.tel);
        // After binding, the client's current user returns the phone from getToken.
        assertEquals("13800000000", AppManager.getInstance().getCurrentUser().getToken());
    }

    @Test
    public void qqIsBound() throws Exception {
        island = AppRun.launch();
        click(settings(), R.id.layout_acount_safe);
        // The QQ bind uses the openid of ShareManager's Tencent instance; the client user holds it
        // in getRegion, and no WeChat openid is set.
        click(frag("account_manager_frag"), R.id.layout_qq);
        island = AppRun.follow(IslandActivity.class);
        Store.User u = me();
        assertEquals(ShareManager.getInstance().tencent.getOpenId(), u.qqOpenid);
        assertEquals(u.qqOpenid, AppManager.getInstance().getCurrentUser().getRegion());
        assertEquals("", u.wechatOpenid);
    }

    /**
     * The answer the WeChat app sends to WXEntryActivity after a sign-in, with the extras the
     * SDK's handleIntent checks.
     */
    static Intent wechatAnswer(String code) {
        // Only the code is set on the response; toBundle writes its fields into the extras that
        // WXEntryActivity reads.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The component points at WXEntryActivity so Robolectric.buildActivity can start it with
        // these extras, and the package extra names the WeChat app.
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(bundle)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(null, Build.SDK_INT, "com.tencent.mm"));
    }

    /**
     * The test plays the WeChat app: its answer binds the openid of the code to the account;
     * the same answer to another account logs in to the one it is bound to.
     */
    @Test
    public void wechatIsBoundAndLogsInToTheAccountItIsBoundTo() throws Exception {
        island = AppRun.launch();
        click(settings(), R.id.layout_acount_safe);
        click(frag("account_manager_frag"), R.id.layout_wechat);
        // Tapping layout_wechat starts an activity in the com.tencent.mm package;
        // getNextStartedActivity also takes it off the queue.
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // The test then starts WXEntryActivity itself with code "c1", as the WeChat app would.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("c1")).setup();
        island = AppRun.follow(IslandActivity.class);
        Store.User u = me();
        assertTrue(u.wechatOpenid.length() > 0);
        // The client user holds the bound openid in getCity.
        assertEquals(u.wechatOpenid, AppManager.getInstance().getCurrentUser().getCity());

        AppRun.User other = AppRun.User.guest();
        other.closeBlocking();
        AppRun.closeApp();
        // Storing the other guest's token and uid makes the next launch log in as that guest.
        UserPrefs.saveLoginInfo(RuntimeEnvironment.getApplication(), other.login.getString("token"), other.getUid());
        island = AppRun.launch();
        // The same code "c1" now maps to an openid already bound to u, so the client logs in as u.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("c1")).setup();
        AppRun.follow(IslandActivity.class);
        assertEquals(u.uid, AppManager.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void theAccountIsDeletedOnTheThirdTap() throws Exception {
        island = AppRun.launch();
        click(settings(), R.id.layout_acount_safe);
        Fragment account = frag("account_manager_frag");
        click(account, R.id.textView4);
        // Each tap on imageView62 is counted; after two the label reads "2/3" and the server has
        // not deleted the user.
        click(account, R.id.imageView62);
        click(account, R.id.imageView62);
        assertEquals("2/3", text(account, R.id.textView29));
        Store.User u = me();
        assertEquals(false, u.deleted);
        // The third tap deletes the account on the server and returns to LoginActivity.
        click(account, R.id.imageView62);
        AppRun.follow(LoginActivity.class);
        assertTrue(u.deleted);
        assertEquals("注销账号成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBlacklistOfTheSettingsUnblocks() throws Exception {
        AppRun.User me = AppRun.User.guest();
        AppRun.User other = AppRun.User.guest();
        // Blocking needs a chat id, so a chat is created first and its id is passed to
        // chatsetblack.
        me.send("createchatinfov2", new JSONObject().put("touid", other.getUid()));
        long chatId = me.await("createchatinfov2").getLong("chatid");
        me.send("chatsetblack", new JSONObject().put("chatid", chatId).put("touid", other.getUid()));
        me.await("chatsetblack");
        me.closeBlocking();
        // Logs the app in as the user who blocked, so the settings blacklist lists the other
        // guest.
        UserPrefs.saveLoginInfo(RuntimeEnvironment.getApplication(), me.login.getString("token"), me.getUid());
        island = AppRun.launch();
        long meUid = me.getUid();
        long otherUid = other.getUid();
        assertTrue(AppRun.server.store.blocked(meUid, otherUid));

        click(settings(), R.id.layout_private);
        click(frag("private_frag"), R.id.layout_black);
        MyBlackListFragment black = (MyBlackListFragment) frag("black_frag");
        assertTrue(AppRun.idleUntil(() -> black.recyclerView.getChildCount() == 1));
        // Tapping the only row unblocks on the server and removes the row.
        black.recyclerView.getChildAt(0).performClick();
        assertTrue(AppRun.idleUntil(() -> !AppRun.server.store.blocked(meUid, otherUid)
                && black.recyclerView.getChildCount() == 0));
    }

    PayHeads.Order order(int n) throws Exception {
        // Waits until exactly n orders exist and returns the n-th, counted from 1.
        assertTrue(AppRun.idleUntil(() -> AppRun.server.hall.pay.orders.size() == n));
        return AppRun.server.hall.pay.orders.get(n - 1);
    }

    @Test
    public void theProPageTakesAPlanAndAPaymentThatStaysUnpaid() throws Exception {
        // With payments open, my profile shows imgPro.
        AppRun.server.store.payOpen = true;
        island = AppRun.launch();
        island.onHeadPortraitClick(null);
        Fragment info = frag("user_my_info_frag");
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.imgPro).getVisibility());
        click(info, R.id.imgPro);
        Fragment pro = frag("pro_frag");
        // The month plan shows ￥26 and gives an order of 2600 fen with plan 0.
        click(pro, R.id.layout_mouth);
        assertEquals("￥26 立即升级pro版", text(pro, R.id.textView100));

        // WeChat: the order goes to the WeChat SDK, which finds no WeChat app here to pay it.
        click(pro, R.id.layout_pay);
        click(frag("popup_pay_option_frag"), R.id.layout_wechat);
        // payType holds the chosen provider: 1 for WeChat, 0 for Alipay.
        assertEquals(1, ToastUtil.payType);
        click(pro, R.id.img_pay_bg);
        PayHeads.Order wechat = order(1);
        assertEquals("wechat", wechat.provider);
        assertEquals(2600, wechat.totalFen);
        assertEquals(0, wechat.plan);

        // Alipay, the year.
        click(pro, R.id.layout_pay);
        click(frag("popup_pay_option_frag"), R.id.layout_zfb);
        assertEquals(0, ToastUtil.payType);
        // The year plan gives 9800 fen with plan 2.
        click(pro, R.id.layout_year);
        click(pro, R.id.img_pay_bg);
        PayHeads.Order alipay = order(2);
        assertEquals("alipay", alipay.provider);
        assertEquals(9800, alipay.totalFen);
        assertEquals(2, alipay.plan);
        assertFalse(wechat.paid || alipay.paid);
        // Neither order is paid, so the client user's isOnline stays false and the server user is
        // not Pro.
        assertFalse(AppManager.getInstance().getCurrentUser().isOnline());
        assertFalse(me().isPro());
    }

    @Test
    public void theIslandSceneIsForProAndOthersSeeAPreview() throws Exception {
        island = AppRun.launch();
        island.findViewById(R.id.img_change_scene).performClick();
        click(frag("popup_change_island_frag"), R.id.layout_zhongqiu);
        // Choosing layout_zhongqiu opens scene_frag with island_type 3 and the Pro prompt;
        // imageView62 closes both.
        assertEquals(3, frag("scene_frag").getArguments().getSerializable("island_type"));
        click(frag("popup_change_pro_go_frag"), R.id.imageView62);
        assertTrue(AppRun.idleUntil(() -> island.getSupportFragmentManager().findFragmentByTag("scene_frag") == null));

        // Again, to the Pro popup; Alipay answers unpaid (its SDK finds no Alipay here) and the
        // wait ends.
        click(frag("popup_change_island_frag"), R.id.layout_zhongqiu);
        assertEquals(3, frag("scene_frag").getArguments().getSerializable("island_type"));
        // imageView63 on the prompt opens popup_pro_frag with pos 8.
        click(frag("popup_change_pro_go_frag"), R.id.imageView63);
        Fragment popup = frag("popup_pro_frag");
        assertEquals(8, popup.getArguments().getSerializable("pos"));
        click(popup, R.id.img_pay_bg);
        frag("wait_for_data_frag");
        PayHeads.Order alipay = order(1);
        assertEquals("alipay", alipay.provider);
        assertTrue(AppRun.idleUntil(() -> island.getSupportFragmentManager().findFragmentByTag("wait_for_data_frag") == null));
        assertFalse(alipay.paid);
        assertFalse(AppManager.getInstance().getCurrentUser().isOnline());
        assertEquals(0, me().sceneOption);
        // The server keeps the rule too: a client without Pro is refused a festival scene.
        AppRun.User other = AppRun.User.guest();
        other.send("select_scene_option", new JSONObject().put("scene_option", 2));
        // The server answers errcode 1 and leaves sceneOption at 0.
        assertEquals(1, VoiceFateJobsTest.reply(other, "select_scene_option").getInt("errcode"));
        assertEquals(0, AppRun.server.store.users.get(other.getUid()).sceneOption);

        // Made Pro by the test: the Pro page takes no second payment; the scene is switched, and
        // the island comes back in it.
        synchronized (AppRun.server.store) {
            // Sets the Pro end one day ahead (86400000 ms) while holding the store's lock.
            me().proMemberEndAt = Store.formatTime(System.currentTimeMillis() + 86400000L);
        }
        AppRun.closeApp();
        island = AppRun.launch();
        island.showProFragment();
        Fragment pro = frag("pro_frag");
        // The Pro page shows the first ten characters of the end time after "截止日期".
        assertEquals("截止日期" + me().proMemberEndAt.substring(0, 10), text(pro, R.id.textView97));
        click(pro, R.id.img_pay_bg);
        assertEquals("您已升级到Pro，无需重复支付。", ShadowToast.getTextOfLatestToast());
        // The first Alipay order is still the only one; no new order was made.
        assertEquals(1, AppRun.server.hall.pay.orders.size());
        back();
        island.findViewById(R.id.img_change_scene).performClick();
        click(frag("popup_change_island_frag"), R.id.layout_zhongqiu);
        // As Pro, choosing layout_zhongqiu brings back a new IslandActivity, and the server's
        // sceneOption becomes 1.
        island = AppRun.follow(IslandActivity.class);
        assertTrue(AppRun.idleUntil(() -> me().sceneOption == 1));
        assertEquals(3, ToastUtil.getTimeSlot());
    }
}
