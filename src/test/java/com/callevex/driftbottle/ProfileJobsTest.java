package com.callevex.driftbottle;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.AppManager;
import app.base.BottleLoveManager;
import app.base.ChatManager;
import app.base.CommentManager;
import app.base.FocusManager;
import app.base.IslandManager;
import app.base.TagManager;
import app.session.SessionManager;
import app.storage.UserPrefs;
import app.ui.fragment.FoundListFragment;
import app.ui.fragment.FriendTabFragment;
import app.ui.fragment.MyRecordFragment;
import app.ui.fragment.OtherCommentFragment;
import app.ui.fragment.OtherUserFragment;

import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own profile and its lists, the profile edits, another user's profile, the
 * settings, Pro and the island scene, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    IslandActivity island;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // The topic lists outlive a login, and the server's uids start anew with each test.
        TagManager.getInstance().focusRecordsByUserId.clear();
    }

    @After
    public void tearDown() {
        AppRun.stop();
    }

    /**
     * Logs the app in as the raw user u (by the token it stored) and brings it to the island.
     */
    IslandActivity launchAs(AppRun.User u) throws Exception {
        u.closeBlocking();
        UserPrefs.saveLoginInfo(RuntimeEnvironment.getApplication(), u.login.getString("token"), u.getUid());
        island = AppRun.launch();
        return island;
    }

    long throwBottle(AppRun.User u, String msg) throws Exception {
        u.send("throwbottle", new JSONObject().put("msg", msg).put("imglist", "").put("title", "")
                .put("msglen", msg.length()).put("msgtype", 0).put("msgstatus", 1).put("clientid", u.getUid() + "_" + System.nanoTime()));
        return u.await("throwbottle").getLong("bottleid");
    }

    Fragment frag(String tag) throws Exception {
        return FoundJobsTest.frag(island, tag);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    void back() throws Exception {
        island.getSupportFragmentManager().popBackStack();
        AppRun.idleUntil(() -> true);
    }

    @Test
    public void myProfileShowsTheCountsAndOpensItsLists() throws Exception {
        AppRun.User other = AppRun.User.guest();
        AppRun.User me = AppRun.User.guest();
        throwBottle(me, "my own bottle");
        long theirs = throwBottle(other, "their bottle");
        me.send("comment", new JSONObject().put("bottleid", theirs).put("msg", "nice").put("tocmtid", 0)
                .put("touid", other.getUid()).put("clientid", "c1"));
        me.await("comment");
        me.send("hitlove", new JSONObject().put("bottleid", theirs).put("bottleuid", other.getUid()).put("hitlove", 1));
        me.await("hitlove");
        me.send("tagfocus", new JSONObject().put("bigid", 1).put("subid", 101).put("name", "失眠的夜"));
        me.await("tagfocus");
        me.send("focus", new JSONObject().put("uid", other.getUid()));
        me.await("focus");
        other.send("focus", new JSONObject().put("uid", me.getUid()));
        other.await("focus");
        long uid = me.getUid();
        launchAs(me);

        island.onHeadPortraitClick(null);
        Fragment info = frag("user_my_info_frag");
        assertEquals("1人关注我\n已关注1人", text(info, R.id.txt_frd_num));
        assertEquals("关注1个话题", text(info, R.id.txt_topic_num));
        assertEquals("发布了1条记录", text(info, R.id.txt_record_num));
        assertEquals("发布了1条评论", text(info, R.id.txt_comment_num));
        assertEquals("送出1个爱心", text(info, R.id.txt_love_num));

        info.getView().findViewById(R.id.layout_frd).performClick();
        FriendTabFragment friends = (FriendTabFragment) frag("friend_frag");
        assertTrue(AppRun.idleUntil(() -> FocusManager.getInstance().getFocusList().records.size() == 2));
        friends.viewPager.setCurrentItem(1);
        assertTrue(AppRun.idleUntil(() -> FocusManager.getInstance().getFocusedList().records.size() == 2));
        assertEquals(other.getUid(), FocusManager.getInstance().getFocusedList().records.get(1).uid);
        back();
        info.getView().findViewById(R.id.layout_topic).performClick();
        frag("my_topic_frag");
        assertTrue(AppRun.idleUntil(() -> TagManager.getInstance().getFocusRecords(uid).size() == 1));
        back();
        info.getView().findViewById(R.id.layout_comment).performClick();
        frag("my_comment_frag");
        assertTrue(AppRun.idleUntil(() -> CommentManager.getInstance().getUserComments(uid).size() == 1));
        back();
        info.getView().findViewById(R.id.layout_love).performClick();
        frag("my_love_frag");
        assertTrue(AppRun.idleUntil(() -> BottleLoveManager.getInstance().getRecordsForUser(uid).size() == 1));
    }

    @Test
    public void myFollowSummaryShowsTheLiveCounts() throws Exception {
        island = AppRun.launch();
        long uid = AppManager.getInstance().getCurrentUser().getUid();
        AppRun.User other = AppRun.User.guest();
        AppRun.User leaver = AppRun.User.guest();
        other.send("focus", new JSONObject().put("uid", uid));
        other.await("focus");
        leaver.send("focus", new JSONObject().put("uid", uid));
        leaver.await("focus");
        // Followed back, as his profile's button does.
        SessionManager.getInstance().sendMessage("focus", new JSONObject().put("uid", other.getUid()).toString());
        assertTrue(AppRun.idleUntil(() -> FocusManager.getInstance().getFocusList().count == 1
                && FocusManager.getInstance().getFocusedList().count == 2));
        island.onHeadPortraitClick(null);
        Fragment info = frag("user_my_info_frag");
        assertEquals("2人关注我\n已关注1人", text(info, R.id.txt_frd_num));
        assertEquals("2人", text(info, R.id.txt_get_focus));

        // One unfollows: the followers tab, opened then, lists only the other under the live count.
        leaver.send("cancelfocus", new JSONObject().put("uid", uid));
        leaver.await("cancelfocus");
        assertTrue(AppRun.idleUntil(() -> FocusManager.getInstance().getFocusedList().count == 1));
        info.getView().findViewById(R.id.layout_frd).performClick();
        FriendTabFragment friends = (FriendTabFragment) frag("friend_frag");
        friends.viewPager.setCurrentItem(1);
        List<FocusManager.FocusRecord> followers = FocusManager.getInstance().getFocusedList().records;
        long stays = other.getUid();
        assertTrue(AppRun.idleUntil(() -> followers.size() == 2 && followers.get(1).uid == stays
                && followers.get(0).position == 1 && friends.fragments[1] != null && friends.fragments[1].recyclerView.getChildCount() == 2));

        // Rebuilt by the system, as after a turn of the screen: the followers tab lists them again.
        island = AppRun.recreate();
        FoundListFragment tab = (FoundListFragment) frag("friend_frag").getChildFragmentManager().getFragments().stream()
                .filter(f -> ((FoundListFragment) f).type == 2).findFirst().get();
        assertTrue(AppRun.idleUntil(() -> tab.recyclerView.getChildCount() == 2));
    }

    @Test
    public void myBottlesAreHiddenAndDeleted() throws Exception {
        AppRun.User me = AppRun.User.guest();
        long first = throwBottle(me, "first");
        long second = throwBottle(me, "second");
        long uid = me.getUid();
        launchAs(me);
        island.onHeadPortraitClick(null);
        View info = frag("user_my_info_frag").getView();
        // The profile page fetches the bottles; the record page only asks while none are here.
        assertTrue(AppRun.idleUntil(() -> IslandManager.getInstance().userBottles.getOrDefault(uid, List.of()).size() == 2));
        info.findViewById(R.id.layout_record).performClick();
        MyRecordFragment records = (MyRecordFragment) frag("my_record_frag");
        assertTrue(AppRun.idleUntil(() -> records.bottleList.getChildCount() == 2));

        // The newest first: the row's action icon opens the options; hide it, then delete the other.
        records.bottleList.getChildAt(0).findViewById(R.id.imageView57).performClick();
        records.getView().findViewById(R.id.textView26).performClick();
        assertTrue(AppRun.idleUntil(() -> IslandManager.getInstance().getUserBottles(uid).get(0).getSystemOpen() == 4));
        assertEquals(4, AppRun.server.store.bottles.get(second).systemOpen);
        records.bottleList.getChildAt(1).findViewById(R.id.imageView57).performClick();
        assertEquals("仅自己可见", text(records, R.id.textView26));
        records.getView().findViewById(R.id.textView22).performClick();
        assertTrue(AppRun.idleUntil(() -> IslandManager.getInstance().getUserBottles(uid).size() == 1
                && records.bottleList.getChildCount() == 1));
        assertTrue(AppRun.server.store.bottles.get(first).deleted);
    }

    @Test
    public void anotherUsersProfileShowsHisInfoAndLists() throws Exception {
        AppRun.User he = AppRun.User.guest();
        AppRun.User shy = AppRun.User.guest();
        he.send("modifysex", new JSONObject().put("sex", 1));
        he.send("updateconstellation", new JSONObject().put("constellation", "狮子座"));
        he.send("updatehobby", new JSONObject().put("hobby", "1,2,"));
        long his = throwBottle(he, "his bottle");
        he.send("comment", new JSONObject().put("bottleid", his).put("msg", "mine too").put("tocmtid", 0)
                .put("touid", he.getUid()).put("clientid", "c2"));
        he.send("hitlove", new JSONObject().put("bottleid", his).put("bottleuid", he.getUid()).put("hitlove", 1));
        he.send("tagfocus", new JSONObject().put("bigid", 1).put("subid", 101).put("name", "失眠的夜"));
        he.await("tagfocus");
        he.send("createchatinfov2", new JSONObject().put("touid", shy.getUid()));
        he.await("createchatinfov2");
        shy.send("changechatprivatetype", new JSONObject().put("type", 1));
        shy.await("changechatprivatetype");
        island = AppRun.launch();
        long uid = he.getUid();
        long shyUid = shy.getUid();
        Store.User him = AppRun.server.store.users.get(uid);

        island.showUserInfo(uid);
        OtherUserFragment profile = (OtherUserFragment) frag("user_other_info_frag");
        assertTrue(AppRun.idleUntil(() -> text(profile, R.id.txt_username).equals(him.nickname)));
        assertEquals("狮子座", text(profile, R.id.textView15));
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.imageView29).getVisibility());
        assertEquals(island.getResources().getStringArray(R.array.hobby)[2], text(profile, R.id.txthobby2));
        // His chats are his: my own "has chats" flag stays as my login set it.
        assertFalse(ChatManager.getInstance().isDataLoaded());

        // His lists, a page each.
        assertTrue(AppRun.idleUntil(() -> IslandManager.getInstance().userBottles.getOrDefault(uid, List.of()).size() == 1));
        for (int page = 1; page < 4; page++) {
            profile.viewPager.setCurrentItem(page);
            AppRun.idleUntil(() -> true);
        }
        assertTrue(AppRun.idleUntil(() -> CommentManager.getInstance().getUserComments(uid).size() == 1
                && BottleLoveManager.getInstance().getRecordsForUser(uid).size() == 1
                && TagManager.getInstance().getFocusRecords(uid).size() == 1));

        // Follow and unfollow; he lets everyone chat, so the chat opens.
        profile.getView().findViewById(R.id.imageButton14).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.follows(AppManager.getInstance().getCurrentUser().getUid(), uid)));
        profile.getView().findViewById(R.id.imageButton14).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.server.store.follows.isEmpty()));
        profile.getView().findViewById(R.id.imageView34).performClick();
        frag("chat_frag");
        back();
        back();

        // The shy one lets only his followers chat.
        island.showUserInfo(shyUid);
        OtherUserFragment shyProfile = (OtherUserFragment) frag("user_other_info_frag");
        // The page takes his info in a post, and only then listens on the chat button.
        assertTrue(AppRun.idleUntil(() -> shyProfile.getView().findViewById(R.id.imageView34).hasOnClickListeners()));
        shyProfile.getView().findViewById(R.id.imageView34).performClick();
        assertEquals("对方设置需要[关注]才可私信", ShadowToast.getTextOfLatestToast());
        assertEquals(null, island.getSupportFragmentManager().findFragmentByTag("chat_frag"));

        // Rebuilt by the system, as after a turn of the screen: each of his pages keeps his uid.
        for (int page = 1; page < 4; page++) {
            shyProfile.viewPager.setCurrentItem(page);
            AppRun.idleUntil(() -> true);
        }
        island = AppRun.recreate();
        List<Fragment> pages = frag("user_other_info_frag").getChildFragmentManager().getFragments();
        assertFalse(pages.isEmpty());
        for (Fragment page : pages) {
            assertEquals(shyUid, page.getClass().getField(page instanceof OtherCommentFragment ? "userId" : "targetId").getLong(page));
        }
    }

    /**
     * The wheel of the options picker stand-in, and its confirm button.
     */
    NumberPicker wheel() {
        return (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> true);
    }

    /**
     * A Geocoder that knows one place.
     */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address place = new Address(Locale.CHINA);
            place.setLocality("杭州市");
            return Arrays.asList(place);
        }
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void myInfoIsEdited() throws Exception {
        island = AppRun.launch();
        Store.User u = AppRun.me();
        island.onHeadPortraitClick(null);
        frag("user_my_info_frag").getView().findViewById(R.id.layout_3).performClick();
        Fragment mine = frag("mine_frag");

        // The nickname: an empty one is refused, a new one is sent and the name page closes.
        mine.getView().findViewById(R.id.textView46).performClick();
        Fragment name = frag("frag_modify_name");
        EditText edit = name.getView().findViewById(R.id.editText);
        edit.setText("");
        name.getView().findViewById(R.id.imageView5).performClick();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        edit.setText("岛主");
        name.getView().findViewById(R.id.imageView5).performClick();
        assertTrue(AppRun.idleUntil(() -> island.getSupportFragmentManager().findFragmentByTag("frag_modify_name") == null));
        assertEquals("岛主", u.nickname);
        assertEquals("岛主", text(mine, R.id.textView46));

        // Sex and constellation through the picker.
        mine.getView().findViewById(R.id.textView50).performClick();
        wheel().setValue(1);
        confirm();
        mine.getView().findViewById(R.id.textView52).performClick();
        wheel().setValue(2);
        confirm();
        assertTrue(AppRun.idleUntil(() -> u.sex == 2 && u.constellation.equals("白羊座") && AppManager.getInstance().getSex() == 2));

        // Hobbies: a fourth is refused; leaving the page sends the three.
        mine.getView().findViewById(R.id.imageView108).performClick();
        Fragment hobby = frag("frag_modify_hobby");
        ViewGroup icons = hobby.getView().findViewById(R.id.hobby_layout);
        for (int i = 0; i < 8; i += 2) {
            icons.getChildAt(i).performClick();
        }
        assertEquals("标签数最多选择3个", ShadowToast.getTextOfLatestToast());
        hobby.getView().findViewById(R.id.imageView21).performClick();
        assertTrue(AppRun.idleUntil(() -> u.hobby.split(",").length == 3));
        assertEquals(3, text(mine, R.id.textView17).split(" \\| ").length);

        // The avatar: picked (and cropped) in the picture selector, uploaded, set.
        mine.getView().findViewById(R.id.imageView100).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PictureSelectorActivity.class.getName(), picker.getComponent().getClassName());
        File png = File.createTempFile("head", ".png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        LocalMedia media = new LocalMedia();
        media.setCompressPath(png.getPath());
        PictureSelectionConfig.listener.onResult(new ArrayList<>(Arrays.asList(media)));
        assertTrue(AppRun.idleUntil(() -> u.imgurl.length() > 0 && u.imgurl.equals(AppManager.getInstance().getCurrentUser().getFaceUrl())));

        // Locate me: the fix shows as the place on this page and on the profile under it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.17);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        mine.getView().findViewById(R.id.imageView110).performClick();
        assertTrue(AppRun.idleUntil(() -> text(mine, R.id.textView19).equals("杭州市")));
        assertEquals("杭州市", text(frag("user_my_info_frag"), R.id.textView10));
    }
}
