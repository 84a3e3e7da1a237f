/*
 * Robolectric tests that drive the found screen end to end against the local server that AppRun
 * starts for each test, then check both the app's state and what the server stored. Static helpers
 * post as a second user, open the screen from the island, wait on a condition, click, build
 * picture lists, send touches and read the latest toast. Each test first starts from the island
 * screen, then pages the feeds, writes a short post with pictures and a topic, or tries refused
 * and long posts.
 */
package com.callevex.driftbottle;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.IslandManager;
import app.session.SessionManager;
import app.storage.ToastUtil;
import app.ui.fragment.PostEditFragment;
import app.ui.fragment.SelectTagFragment;
import app.ui.fragment.WritePostFragment;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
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
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The found feed, posts, comments and topics, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FoundJobsTest {
    /**
     * A fresh server before every test means the store starts empty, which later checks such as an
     * empty bottle map or taking the first stored bottle rely on.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        // Stopping after each test keeps one test's posts out of the next.
        AppRun.stop();
    }

    /**
     * A post by a second user, as the app throws it (no pictures), in topic tagId (0 for none).
     */
    static long post(AppRun.User user, String msg, long tagId) throws Exception {
        // The client id joins the uid with System.nanoTime, so repeated posts by the same user
        // still get distinct ids.
        JSONObject data = new JSONObject().put("msg", msg).put("imglist", "").put("title", "").put("msglen", msg.length())
                .put("msgtype", 0).put("msgstatus", 1).put("clientid", user.getUid() + "_" + System.nanoTime());
        if (tagId != 0) {
            // The big tag id is the topic id divided by 100, so topic 101 goes out with big id 1.
            data.put("seltag_id", tagId).put("seltag_name", "").put("seltag_bigid", tagId / 100);
        }
        user.send("throwbottle", data);
        // Blocks until the server's reply to the throw arrives and returns the new bottle's id
        // from it.
        return user.await("throwbottle").getLong("bottleid");
    }

    static FoundActivity openFound() throws Exception {
        IslandActivity island = AppRun.launch();
        island.onFoundClick(null);
        return AppRun.follow(FoundActivity.class);
    }

    static void until(String what, java.util.function.BooleanSupplier done) {
        try {
            assertTrue(what, AppRun.idleUntil(done));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The fragment under tag once its view is up.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T frag(app.base.MainActivity a, String tag) throws Exception {
        Fragment[] f = new Fragment[1];
        // The array gives the lambda a slot it may write to; the wait holds until the fragment
        // exists and its view has been created.
        until("no " + tag, () -> (f[0] = a.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null);
        return (T) f[0];
    }

    static void click(View v) {
        // Zeroing lastClickTime before each click keeps a click that follows closely on the last
        // one from being ignored.
        ToastUtil.lastClickTime = 0;
        assertTrue(v.performClick());
        // An always-true condition lets idleUntil take one turn so work queued by the click runs
        // before the caller checks.
        until("", () -> true);
    }

    /**
     * Pictures as PictureSelector hands them over: a PNG of the given size each, compressed.
     */
    static List<LocalMedia> pictures(int n) throws Exception {
        List<LocalMedia> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + i + ".png");
            // Widths run 40 + i by 30 pixels, so picture 3 is 43 wide, which lets a later check
            // tell the pictures apart.
            ImageIO.write(new BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            LocalMedia m = new LocalMedia();
            // Ids start at 1, giving ids 1 to n.
            m.setId(i + 1);
            m.setPath(f.getPath());
            m.setCompressPath(f.getPath());
            m.setCompressed(true);
            m.setMimeType("image/png");
            list.add(m);
        }
        return list;
    }

    /**
     * A touch at (x, y) of the view's coordinates.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched.
        e.recycle();
    }

    static boolean toast(String text) {
        // Only the newest toast is compared; with no toast yet the result is false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedTabsLoadRefreshPageAndShowTheNewPickDot() throws Exception {
        AppRun.User other = AppRun.User.guest();
        // Twenty-one posts fill one page of 20 and leave exactly one for the next page.
        for (int i = 0; i < 21; i++) {
            post(other, "帖子" + i, 101);
        }
        FoundActivity found = openFound();
        IslandManager im = IslandManager.getInstance();
        // The topic tab opens first: the strip row, then a page of 20.
        until("topic page", () -> im.getTopicList().size() == 21);
        TwinklingRefreshLayout topics = found.topicFragment.refreshLayout;
        topics.listener.onLoadMore(topics);
        until("topic more", () -> im.getTopicList().size() == 22);
        topics.listener.onLoadMore(topics);
        // The third load finds nothing left and says so by toast.
        until("topic end", () -> toast("暂无消息，请稍后重试~"));

        // Tabs switch without animation: index 0 is hot, 2 is new.
        found.viewPager.setCurrentItem(0, false);
        until("hot page", () -> im.getRankList().size() == 20);
        found.hotFragment.refreshLayout.listener.onLoadMore(found.hotFragment.refreshLayout);
        until("hot more", () -> im.getRankList().size() == 21);

        found.viewPager.setCurrentItem(2, false);
        until("new page", () -> im.getRecords().size() == 20 && found.newFragment.recyclerView.getAdapter().getItemCount() == 20);
        found.newFragment.refreshLayout.listener.onLoadMore(found.newFragment.refreshLayout);
        until("new more", () -> im.getRecords().size() == 21);
        // Cleared so an earlier toast cannot satisfy the next wait.
        ShadowToast.reset();
        found.newFragment.refreshLayout.listener.onRefresh(found.newFragment.refreshLayout);
        until("nothing newer", () -> toast("暂无最新消息，请稍后重试~"));

        // Someone posts: the two-minute check lights the dot on the new tab; a refresh takes the post and clears it.
        long id = post(other, "新的一条", 0);
        // A last check time of 1 lies far in the past, so the two-minute check is due at once.
        SessionManager.lastCheckTime = 1;
        until("new pick dot", () -> im.isNewPick());
        found.newFragment.refreshLayout.listener.onRefresh(found.newFragment.refreshLayout);
        // The newest post comes first in the records.
        until("new pick", () -> im.getRecords().get(0).bottle.getBottleId() == id && !im.isNewPick());
    }

    @Test
    public void shortPostWithFourPicturesReorderedOneDeletedAndATopic() throws Exception {
        FoundActivity found = openFound();
        click(found.closeButton);
        WritePostFragment write = frag(found, "record_frag");

        // The topic picker: a tab per big tag, the first tab's sub tags, one picked.
        click(write.getView().findViewById(R.id.layout_tag));
        SelectTagFragment select = frag(found, "select_tag_frag");
        // Three big-tag tabs are expected.
        assertEquals(3, select.tagNames.length);
        until("sub tags", () -> select.subFragments[0] != null && select.subFragments[0].recyclerView.getChildCount() == 2);
        // The first sub tag is the one whose id, 101, the stored bottle carries.
        click(select.subFragments[0].recyclerView.getChildAt(0));
        until("picker closed", () -> found.getSupportFragmentManager().findFragmentByTag("select_tag_frag") == null);
        assertEquals("#失眠的夜  ×", ((TextView) write.getView().findViewById(R.id.textView45)).getText().toString());

        // Four pictures picked: no add tile is left.
        RecyclerView strip = write.getView().findViewById(R.id.recycler_pic);
        // With no pictures yet the strip shows only the add tile, whose tap starts the library's
        // picker.
        click(strip.getChildAt(0).findViewById(R.id.fiv));
        assertEquals("com.luck.picture.lib.PictureSelectorActivity",
                shadowOf(found).getNextStartedActivity().getComponent().getClassName());
        List<LocalMedia> picked = pictures(4);
        // The picked list is handed straight to the library's result listener, as the picker would
        // on return.
        PictureSelectionConfig.listener.onResult(picked);
        until("four pictures", () -> strip.getChildCount() == 4);
        // A tap previews the picture (the library takes no second tap within 800 ms).
        Thread.sleep(800);
        click(strip.getChildAt(1));
        assertEquals("com.luck.picture.lib.PictureExternalPreviewActivity",
                shadowOf(found).getNextStartedActivity().getComponent().getClassName());
        // The 4th is dragged to the front.
        RecyclerView.ViewHolder last = strip.findViewHolderForAdapterPosition(3);
        // The touch starts 5 pixels inside the last tile's top-left corner.
        float x0 = last.itemView.getLeft() + 5, y = last.itemView.getTop() + 5;
        touch(strip, MotionEvent.ACTION_DOWN, x0, y);
        last.itemView.performLongClick();
        for (int i = 1; i <= 12; i++) {
            // Twelve steps move x from x0 down to -40: at step 12, x0 - (x0 + 40) = -40, past the
            // strip's left edge.
            touch(strip, MotionEvent.ACTION_MOVE, x0 - (x0 + 40) * i / 12, y);
            until("", () -> true);
        }
        touch(strip, MotionEvent.ACTION_UP, -40, y);
        // Compared by identity, so the picture object itself must have moved to position 0.
        until("dragged", () -> write.adapter.getPictures().get(0) == picked.get(3));
        // The second is deleted: three go out, in the order shown.
        click(strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_del));
        // After the delete both the adapter and the manager's throw list hold 3 pictures.
        assertEquals(3, write.adapter.getPictures().size());
        assertEquals(3, IslandManager.getInstance().throwList.size());

        ((EditText) write.getView().findViewById(R.id.editText2)).setText("海边的一天");
        click(write.getView().findViewById(R.id.imageButton2));
        until("posted", () -> toast("发布成功") && found.getSupportFragmentManager().findFragmentByTag("record_frag") == null);
        // The store held nothing before, so its first bottle is this post.
        Store.Bottle b = AppRun.server.store.bottles.values().iterator().next();
        assertEquals("海边的一天", b.msg);
        assertEquals(101, b.subTagId);
        // Pictures are stored as "|"-separated items whose first comma field is a key into the
        // server's objects.
        String[] items = b.imageList.split("\\|");
        assertEquals(3, items.length);
        for (String item : items) {
            assertNotNull(AppRun.server.store.objects.get(item.split(",")[0]));
        }
        // The first item's second field is 43, the width of picture 3 (40 + 3), which shows the
        // dragged order went out.
        assertEquals("43", items[0].split(",")[1]);
    }

    @Test
    public void emptyAndOverlongShortPostsAreRefusedAndALongPrivatePostGoesOut() throws Exception {
        FoundActivity found = openFound();
        click(found.closeButton);
        WritePostFragment write = frag(found, "record_frag");
        EditText text = write.getView().findViewById(R.id.editText2);
        View send = write.getView().findViewById(R.id.imageButton2);
        // Text of spaces only counts as blank and is refused.
        text.setText("   ");
        click(send);
        assertTrue(toast("不能发布空白信息"));
        StringBuilder sb = new StringBuilder();
        // 1001 characters are more than a short post takes.
        for (int i = 0; i < 1001; i++) {
            sb.append('浪');
        }
        text.setText(sb);
        click(send);
        assertTrue(toast("内容超过一定长度，请切换长文模式发送"));
        // Neither refused attempt reached the server.
        assertTrue(AppRun.server.store.bottles.isEmpty());

        // Past 50 characters the counter leads to the long post, which takes the text along.
        click(write.countView);
        PostEditFragment edit = frag(found, "record_long_frag");
        EditText content = edit.getView().findViewById(R.id.editTextTextPersonName4);
        // The long editor opens holding the short editor's text.
        assertEquals(sb.toString(), content.getText().toString());
        ((EditText) edit.getView().findViewById(R.id.editTextTextPersonName3)).setText("一封长信");
        // Appending the builder to itself doubles it to 2002 characters, the length checked on the
        // stored bottle.
        content.setText(sb.append(sb));
        // The privacy button is what yields systemOpen 4 on the stored bottle, with msgType 1 for
        // a long post.
        click(edit.privacyButton);
        ShadowToast.reset();
        click(edit.getView().findViewById(R.id.imageView90));
        // Both editors close, and the posted text is no longer a draft.
        until("posted", () -> toast("发布成功") && found.getSupportFragmentManager().findFragmentByTag("record_long_frag") == null
                && found.getSupportFragmentManager().findFragmentByTag("record_frag") == null);
        // One notice, from the short editor beneath.
        assertEquals(1, ShadowToast.shownToastCount());
        // The manager's last client id is emptied once the post is sent.
        assertEquals("", IslandManager.getInstance().lastClientId);
        Store.Bottle b = AppRun.server.store.bottles.values().iterator().next();
        assertEquals("一封长信", b.title);
        assertEquals(2002, b.msg.length());
        assertEquals(1, b.msgType);
        assertEquals(4, b.systemOpen);
    }
}
