package com.callevex.driftbottle;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.BottleLoveManager;
import app.base.CommentManager;
import app.base.IslandManager;
import app.base.AppManager;
import app.base.PraiseManager;
import app.base.TagManager;
import app.chat.adapter.CommentAdapter;
import app.chat.adapter.FoundAdapter;
import app.comment.popup.PopupSubCommentFragment;
import app.push.websocket.WebSocketClient;
import app.session.SessionManager;
import app.ui.fragment.BottleDetailFragment;
import app.ui.fragment.CommentFragment;
import app.ui.fragment.PhotoPagerFragment;
import app.ui.fragment.PhotoViewFragment;

import driftserver.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import static com.callevex.driftbottle.FoundJobsTest.click;
import static com.callevex.driftbottle.FoundJobsTest.frag;
import static com.callevex.driftbottle.FoundJobsTest.toast;
import static com.callevex.driftbottle.FoundJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bottle's detail: comments, loves, praises, the menu and the photo viewer, against
 * the server stand-in; the bottle's writer is a raw WebSocket client (AppRun.User).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BottleDetailJobsTest {
    AppRun.User other;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        other = AppRun.User.guest();
        // The loves of a bottle outlive a login (BottleLoveManager keeps them by bottle id).
        BottleLoveManager.getInstance().commentsByBottle.clear();
        IslandManager.getInstance().clearLastKey();
        // The download receiver goes to this test's application (App sets it up once a process);
        // the system's download ids start at 1, the app takes 0 for none.
        if (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver == AppManager.getInstance().downloadReceiver)) {
            AppManager.getInstance().downloadReceiver = null;
            AppManager.getInstance().registerDownloadReceiver(RuntimeEnvironment.getApplication());
        }
        downloads().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
        // Ids of downloads an earlier test's application made mean nothing to this one's.
        AppManager.getInstance().apkDownloadId = 0;
        AppManager.getInstance().fileDownloadId = 0;
        AppManager.getInstance().pendingDownloadId = 0;
    }

    @After
    public void tearDown() {
        other.close();
        AppRun.stop();
    }

    /**
     * A comment by user on the bottle, answering the comment toCmtId (0 for the bottle itself).
     */
    static long comment(AppRun.User user, long bottleId, long toCmtId, String msg) throws Exception {
        user.send("comment", new JSONObject().put("bottleid", bottleId).put("msg", msg).put("tocmtid", toCmtId)
                .put("touid", 0).put("clientid", user.getUid() + "_" + System.nanoTime()));
        return user.await("comment").getLong("cmtid");
    }

    /**
     * The found screen on its topic tab, and the card of its first bottle.
     */
    static FoundAdapter.FoundHolder card(FoundActivity found) {
        RecyclerView list = found.topicFragment.recyclerView;
        until("card", () -> list.findViewHolderForAdapterPosition(1) != null);
        return (FoundAdapter.FoundHolder) list.findViewHolderForAdapterPosition(1);
    }

    static CommentAdapter.CommentViewHolder row(CommentFragment detail, int pos) {
        detail.commentList.scrollToPosition(pos);
        until("row " + pos, () -> detail.commentList.findViewHolderForAdapterPosition(pos) != null);
        return (CommentAdapter.CommentViewHolder) detail.commentList.findViewHolderForAdapterPosition(pos);
    }

    @Test
    public void commentsAnsweredPostedAndMyOwnDeleted() throws Exception {
        long bid = FoundJobsTest.post(other, "今晚的海", 101);
        long first = comment(other, bid, 0, "沙发");
        FoundActivity found = FoundJobsTest.openFound();
        click(card(found).rootView);
        CommentFragment detail = frag(found, "comment_frag");
        until("comments", () -> detail.adapter.items.size() == 1);
        assertEquals("今晚的海", row(detail, 0).messageText.getText().toString());
        assertEquals("沙发", row(detail, 1).messageText.getText().toString());

        // An answer to the only comment: a tap on its row makes it the target.
        click(row(detail, 1).itemView);
        assertEquals("回复：" + row(detail, 1).usernameText.getText(), detail.inputEdit.getHint().toString());
        detail.inputEdit.setText("同感");
        click(detail.sendButton);
        until("answered", () -> detail.adapter.items.size() == 2);
        assertTrue(row(detail, 2).messageText.getText().toString().endsWith("同感"));
        JSONObject pushed = other.await("notifycomment");
        assertEquals("同感", pushed.getString("msg"));
        assertEquals(first, pushed.getLong("tocmtid"));
        // The keyboard the reply opened is put away (no IME here: the fragment's layout listener
        // is told it was up), and with it the target.
        detail.keyboardState = 1;
        detail.inputEdit.requestLayout();
        until("target dropped", () -> "请输入评论".equals(detail.inputEdit.getHint().toString()));

        // A comment on the bottle goes to the end; the count in the bar follows.
        detail.inputEdit.setText("我也在看");
        click(detail.sendButton);
        until("posted", () -> detail.adapter.items.size() == 3);
        assertEquals("3", ((TextView) detail.rootView.findViewById(R.id.txt_allcomment)).getText().toString());
        assertEquals(0, other.await("notifycomment").getLong("tocmtid"));

        // My own comment, from its menu (no report there): deleted, the row says so.
        assertTrue(row(detail, 3).itemView.performLongClick());
        BottleDetailFragment menu = frag(found, "report_frag");
        assertEquals(View.GONE, menu.commentLayout.findViewById(R.id.textView22).getVisibility());
        click(menu.commentLayout.findViewById(R.id.textView85));
        until("deleted", () -> toast("删除成功") && found.getSupportFragmentManager().findFragmentByTag("report_frag") == null);
        assertEquals("该评论已被删除", row(detail, 3).messageText.getText().toString());
        assertEquals(2, AppRun.server.store.bottles.get(bid).commentNum);
    }

    @Test
    public void anAnswerPushedToACommentNotLoadedHereIsKept() throws Exception {
        AppRun.launch();
        IslandManager im = IslandManager.getInstance();
        long me = AppManager.getInstance().getCurrentUser().getUid();
        im.throwBottle("我的瓶子", null, null, "", 4, 0, 1);
        // Read without getUserBottles, which would put an empty list in the socket thread's way.
        until("thrown", () -> im.userBottles.getOrDefault(me, List.of()).size() == 1);
        long bid = im.getUserBottles(me).get(0).getBottleId();
        // A comment while the app is closed; after the next start the writer answers it.
        AppRun.closeApp();
        long first = comment(other, bid, 0, "你好");
        AppRun.launch();
        long answer = comment(other, bid, first, "还在吗");
        until("answer", () -> CommentManager.getInstance().getComment(answer) != null);
        assertTrue(CommentManager.getInstance().isEntered());
        // The socket still hears the next one.
        long next = comment(other, bid, 0, "再来一条");
        until("next", () -> CommentManager.getInstance().getComment(next) != null
                && CommentManager.getInstance().getBottleCommentIds(bid).size() == 1);
    }

    /**
     * The hall drops the connection while a post's comments are open: after the login by token,
     * more loads what came meanwhile.
     */
    @Test
    public void commentsLoadedMoreAfterAReconnectWithTheDetailOpen() throws Exception {
        long bid = FoundJobsTest.post(other, "断线的夜", 101);
        FoundActivity found = FoundJobsTest.openFound();
        click(card(found).rootView);
        CommentFragment detail = frag(found, "comment_frag");
        until("bound", () -> detail.sendButton != null);
        WebSocketClient first = SessionManager.getInstance().socket;
        AppRun.server.hall.online.get(AppRun.me().uid).ws.close();
        // The new login empties the caches (the post's too), and the detail stays open.
        until("reconnected", () -> SessionManager.getInstance().socket != first && SessionManager.getInstance().socket.state == 2);
        comment(other, bid, 0, "掉线时写的");
        detail.refreshLayout.listener.onLoadMore(detail.refreshLayout);
        until("loaded", () -> detail.adapter.items.size() == 1);
        assertEquals("掉线时写的", row(detail, 1).messageText.getText().toString());
    }

    @Test
    public void blankOverlongAndRefusedCommentsAreNotAdded() throws Exception {
        long bid = FoundJobsTest.post(other, "会被删掉的", 101);
        FoundActivity found = FoundJobsTest.openFound();
        click(card(found).rootView);
        CommentFragment detail = frag(found, "comment_frag");
        until("bound", () -> detail.sendButton != null);
        detail.inputEdit.setText("   ");
        click(detail.sendButton);
        assertTrue(toast("不能发布空白信息"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 1001; i++) {
            sb.append('浪');
        }
        detail.inputEdit.setText(sb);
        click(detail.sendButton);
        assertTrue(toast("内容超过一定长度，请分段发送"));
        // The writer deletes the bottle meanwhile: the server refuses, the list stays empty.
        other.send("delmybottle", new JSONObject().put("bottleid", bid));
        other.await("delmybottle");
        detail.inputEdit.setText("还在吗");
        click(detail.sendButton);
        until("refused", () -> toast("该内容已被删除"));
        assertEquals(0, detail.adapter.items.size());
        assertEquals(0, AppRun.server.store.bottles.get(bid).commentNum);
    }

    @Test
    public void lovedFromTheCardListedInTheDetailAndUnloved() throws Exception {
        long bid = FoundJobsTest.post(other, "给我点个心", 101);
        AppRun.User third = AppRun.User.guest();
        third.send("hitlove", new JSONObject().put("bottleid", bid).put("bottleuid", other.getUid()).put("hitlove", 1));
        third.await("hitlove");
        FoundActivity found = FoundJobsTest.openFound();
        FoundAdapter.FoundHolder card = card(found);
        assertEquals("1", card.loveCount.getText().toString());
        click(card.loveButton);
        assertEquals("2", card.loveCount.getText().toString());
        until("loved", () -> AppRun.server.store.bottles.get(bid).loveNum == 2 && BottleLoveManager.getInstance().hasLove(bid));

        // The likers' list in the detail: the header's love tab.
        click(card.rootView);
        CommentFragment detail = frag(found, "comment_frag");
        CommentAdapter.CommentViewHolder header = row(detail, 0);
        assertEquals("2", header.allLoveCountText.getText().toString());
        click(header.loveButton);
        assertEquals(2, detail.adapter.getMode());
        until("likers", () -> detail.adapter.getItemCount() == 3);
        assertEquals("所有爱心", row(detail, 0).allLabelText.getText().toString());
        assertEquals(AppRun.server.store.users.get(third.getUid()).nickname, row(detail, 1).usernameText.getText().toString());
        assertEquals(AppManager.getInstance().getCurrentUser().getNickname(), row(detail, 2).usernameText.getText().toString());
        click(row(detail, 0).replyButton);
        assertEquals(1, detail.adapter.getMode());
        third.close();

        // Back on the card: a second tap takes the love back.
        click(detail.rootView.findViewById(R.id.imageView21));
        until("detail closed", () -> found.getSupportFragmentManager().findFragmentByTag("comment_frag") == null);
        click(card.loveButton);
        assertEquals("1", card.loveCount.getText().toString());
        until("unloved", () -> AppRun.server.store.bottles.get(bid).loveNum == 1 && !BottleLoveManager.getInstance().hasLove(bid));
    }

    @Test
    public void aCommentPraisedAndUnpraised() throws Exception {
        long bid = FoundJobsTest.post(other, "夸夸我", 101);
        comment(other, bid, 0, "写得好");
        FoundActivity found = FoundJobsTest.openFound();
        click(card(found).rootView);
        CommentFragment detail = frag(found, "comment_frag");
        until("comments", () -> detail.adapter.items.size() == 1);
        CommentAdapter.CommentViewHolder row = row(detail, 1);
        Store.User author = AppRun.server.store.users.get(other.getUid());
        click(row.loveIcon);
        assertEquals("1", row.loveCountText.getText().toString());
        until("praised", () -> author.notifyPraiseNum == 1 && PraiseManager.getInstance().hasPraised(detail.adapter.items.get(0).getCommentId()));
        click(row.loveIcon);
        assertEquals("0", row.loveCountText.getText().toString());
        until("unpraised", () -> author.notifyPraiseNum == 0 && !PraiseManager.getInstance().hasPraised(detail.adapter.items.get(0).getCommentId()));
    }

    @Test
    public void anotherUsersBottleReportedFromItsMenu() throws Exception {
        long bid = FoundJobsTest.post(other, "不好的内容", 101);
        FoundActivity found = FoundJobsTest.openFound();
        click(card(found).avatarFrame);
        BottleDetailFragment menu = frag(found, "report_frag");
        // Not mine: report, but no hiding or deleting.
        assertEquals(View.GONE, menu.bottleLayout.findViewById(R.id.textView85).getVisibility());
        assertEquals(View.GONE, menu.bottleLayout.findViewById(R.id.textView86).getVisibility());
        click(menu.bottleLayout.findViewById(R.id.textView22));
        assertEquals(View.VISIBLE, menu.optionsLayout.getVisibility());
        TextView reason = menu.optionsLayout.findViewById(R.id.textView31);
        click(reason);
        assertTrue(toast("举报成功,我们会第一时间进行处理"));
        until("reported", () -> AppRun.server.store.reports.size() == 1);
        Store.Report r = AppRun.server.store.reports.get(0);
        assertEquals(bid, r.id);
        assertEquals(0, r.type);
        assertEquals(reason.getText().toString(), r.content);
        assertTrue(found.getSupportFragmentManager().findFragmentByTag("report_frag") == null);
    }

    @Test
    public void myBottlesHiddenAndDeletedFromTheirMenu() throws Exception {
        IslandActivity island = AppRun.launch();
        IslandManager im = IslandManager.getInstance();
        for (String msg : new String[] {"只给自己看", "删掉这条"}) {
            im.throwBottle(msg, null, new TagManager.CurrentTag(101, "失眠的夜", 1), "", msg.length(), 0, 1);
            until("thrown", () -> im.userBottles.getOrDefault(AppManager.getInstance().getCurrentUser().getUid(), List.of()).size() > 0
                    && im.getUserBottles(AppManager.getInstance().getCurrentUser().getUid()).get(0).getText().equals(msg));
        }
        island.onFoundClick(null);
        FoundActivity found = AppRun.follow(FoundActivity.class);
        until("both", () -> im.getTopicList().size() == 3);

        // The newest first: deleted.
        FoundAdapter.FoundHolder card = card(found);
        assertEquals("删掉这条", card.messageText.getText().toString());
        long deleted = im.getTopicList().get(1).bottle.getBottleId();
        click(card.avatarFrame);
        BottleDetailFragment menu = frag(found, "report_frag");
        assertEquals(View.GONE, menu.bottleLayout.findViewById(R.id.textView22).getVisibility());
        click(menu.bottleLayout.findViewById(R.id.textView85));
        until("deleted", () -> im.getTopicList().size() == 2 && found.topicFragment.recyclerView.getAdapter().getItemCount() == 2);
        assertTrue(AppRun.server.store.bottles.get(deleted).deleted);

        // The other: only for me.
        card = card(found);
        assertEquals("只给自己看", card.messageText.getText().toString());
        long hidden = im.getTopicList().get(1).bottle.getBottleId();
        click(card.avatarFrame);
        menu = frag(found, "report_frag");
        click(menu.bottleLayout.findViewById(R.id.textView86));
        until("hidden", () -> im.getTopicList().size() == 1);
        assertEquals(4, AppRun.server.store.bottles.get(hidden).systemOpen);
    }

    @Test
    public void subRepliesExpandInPlaceAndAllOpenInThePopup() throws Exception {
        long bid = FoundJobsTest.post(other, "长长的讨论", 101);
        long a = comment(other, bid, 0, "一楼");
        for (int i = 1; i <= 5; i++) {
            comment(other, bid, a, "一楼的回复" + i);
        }
        long b = comment(other, bid, 0, "二楼");
        long[] bAnswers = new long[9];
        for (int i = 0; i < 9; i++) {
            bAnswers[i] = comment(other, bid, b, "二楼的回复" + (i + 1));
        }
        FoundActivity found = FoundJobsTest.openFound();
        click(card(found).rootView);
        CommentFragment detail = frag(found, "comment_frag");
        // Each comment with its first answer, which stands for the rest.
        until("comments", () -> detail.adapter.items.size() == 4);
        CommentAdapter.CommentViewHolder a1 = row(detail, 2);
        assertEquals("展开更多4个回复  >", a1.expandText.getText().toString());
        click(a1.subCountLayout);
        until("expanded", () -> detail.adapter.items.size() == 8);
        for (int i = 1; i <= 5; i++) {
            assertEquals("一楼的回复" + i, detail.adapter.items.get(i).getText());
        }
        assertEquals(View.GONE, row(detail, 2).subCountLayout.getVisibility());

        CommentAdapter.CommentViewHolder b1 = row(detail, 8);
        assertEquals("查看全部8个回复  >", b1.expandText.getText().toString());
        click(b1.subCountLayout);
        PopupSubCommentFragment popup = frag(found, "popup_sub_comment_frag");
        until("all replies", () -> popup.adapter.comments.size() == 9);
        assertEquals("二楼", popup.adapter.rootComment.getText());

        // An answer to the third reply, from the popup.
        RecyclerView list = popup.commentList;
        until("popup rows", () -> list.findViewHolderForAdapterPosition(3) != null);
        click(list.findViewHolderForAdapterPosition(3).itemView);
        assertEquals("回复：" + AppRun.server.store.users.get(other.getUid()).nickname, popup.inputEditText.getHint().toString());
        popup.inputEditText.setText("说得好");
        click(popup.sendButton);
        until("answered", () -> popup.adapter.comments.size() == 10);
        assertEquals("说得好", popup.adapter.comments.get(3).getText());
        JSONObject pushed = other.await("notifycomment");
        assertEquals(bAnswers[2], pushed.getLong("tocmtid"));

        click(popup.getView().findViewById(R.id.imageView160));
        until("popup closed", () -> found.getSupportFragmentManager().findFragmentByTag("popup_sub_comment_frag") == null);

        // Opened again, the detail shows both threads whole, from what it holds.
        click(detail.rootView.findViewById(R.id.imageView21));
        until("detail closed", () -> found.getSupportFragmentManager().findFragmentByTag("comment_frag") == null);
        click(card(found).rootView);
        CommentFragment again = frag(found, "comment_frag");
        until("whole", () -> again.adapter.items.size() == 17);
        assertEquals(View.GONE, row(again, 2).subCountLayout.getVisibility());
        assertEquals(View.GONE, row(again, 8).subCountLayout.getVisibility());
    }

    /**
     * A touch of one or two fingers on the view, at (x0, y) and (x1, y).
     */
    static void fingers(View v, int action, float x0, float x1, float y) {
        int n = x1 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureOfABottleZoomedSavedAndShared() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        AppRun.server.store.objects.put("bottle/sea.png", Files.readAllBytes(png.toPath()));
        // The sky is narrower than the screen once it fits.
        ImageIO.write(new BufferedImage(30, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        AppRun.server.store.objects.put("bottle/sky.png", Files.readAllBytes(png.toPath()));
        other.send("throwbottle", new JSONObject().put("msg", "看海").put("imglist", "bottle/sea.png,40,30,0|bottle/sky.png,40,30,1")
                .put("title", "").put("msglen", 2).put("msgtype", 0).put("msgstatus", 1).put("clientid", "p1")
                .put("seltag_id", 101).put("seltag_name", "").put("seltag_bigid", 1));
        other.await("throwbottle");
        FoundActivity found = FoundJobsTest.openFound();
        FoundAdapter.FoundHolder card = card(found);
        assertEquals(2, card.imagesLayout.getChildCount());
        click(card.imagesLayout.getChildAt(1));
        PhotoPagerFragment pager = frag(found, "photo_frag");
        assertEquals(1, pager.viewPager.getCurrentItem());
        assertTrue(pager.selectedItem.endsWith("bottle/sky.png"));
        until("page", () -> pager.fragments[1] != null && pager.fragments[1].imageView != null);
        PhotoViewFragment page = pager.fragments[1];
        until("picture", () -> page.imageView.getDrawable() != null);
        float[] m = new float[9];
        page.imageView.getImageMatrix().getValues(m);
        float fit = m[Matrix.MSCALE_X];
        float left = m[Matrix.MTRANS_X];

        // One finger moves it sideways: it stays where it is.
        fingers(page.imageView, MotionEvent.ACTION_DOWN, 100, -1, 300);
        fingers(page.imageView, MotionEvent.ACTION_MOVE, 130, -1, 300);
        fingers(page.imageView, MotionEvent.ACTION_UP, 130, -1, 300);
        page.imageView.getImageMatrix().getValues(m);
        assertTrue(left > 0);
        assertEquals(left, m[Matrix.MTRANS_X], 0.01f);

        // Two fingers spread apart: the picture grows twice as big.
        fingers(page.imageView, MotionEvent.ACTION_DOWN, 100, -1, 300);
        fingers(page.imageView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300);
        fingers(page.imageView, MotionEvent.ACTION_MOVE, 50, 250, 300);
        fingers(page.imageView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250, 300);
        page.imageView.getImageMatrix().getValues(m);
        assertEquals(2 * fit, m[Matrix.MSCALE_X], 0.01f);

        // Save: the system's download service fetches it, and the app says so.
        click(pager.getView().findViewById(R.id.imageView73));
        View panel = pager.getView().findViewById(R.id.set_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(pager.getView().findViewById(R.id.textView2));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        long id = AppManager.getInstance().saveImageDownloadId;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads()).getRequest(id));
        assertEquals(pager.selectedItem, request.getUri().toString());
        File saved = new File(request.getDestination().getPath());
        saved.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, saved.toPath());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        until("saved", () -> toast("保存成功"));

        // Share, to a QQ friend: the share completes.
        click(pager.getView().findViewById(R.id.imageView73));
        click(pager.getView().findViewById(R.id.textView7));
        View share = pager.getView().findViewById(R.id.share_Layout);
        assertEquals(View.VISIBLE, share.getVisibility());
        click(share.findViewById(R.id.imageView72));
        until("shared", () -> ShadowLog.getLogsForTag("onComplete").size() == 1);

        // Rebuilt by the system, as after a turn of the screen: the page shows the same picture,
        // and a tap closes the viewer.
        FoundActivity again = AppRun.recreate();
        PhotoViewFragment shown = (PhotoViewFragment) frag(again, "photo_frag").getChildFragmentManager().getFragments().stream()
                .filter(f -> ((PhotoViewFragment) f).imageUrl.endsWith("bottle/sky.png")).findFirst().get();
        shown.imageView.performClick();
        until("closed", () -> again.getSupportFragmentManager().findFragmentByTag("photo_frag") == null);
    }

    static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
