/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its heads around a post of the found feed:
 * comments and their threads, loves (心弹) of a post, praises of a comment, and the lists of
 * them a user has made or received. State in FeedStore; registered by FeedHeads.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CommentHeads {
    // A thread shows at most this many answers under its comment; with more, the first stands
    // for them with their count, which the app opens with getsubcommentless (up to 7) or
    // getsubcommentmore.
    public static final int INLINE_ANSWERS = 4;

    public static void register(Hall hall, FeedStore feed) {
        Store store = hall.store;

        // comment {bottleid, msg, tocmtid (0 for the post itself), touid, clientid} -> {cmtid,
        // clientid, create_at}. The comment is pushed as notifycomment to the post's owner and to
        // the author of the answered comment, each once and never to the writer.
        hall.register("comment", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            String msg = data.getString("msg");
            long toCmtId = data.getLong("tocmtid");
            if (!feed.visible(b, c.uid)) {
                c.reply("comment", 1, "该内容已被删除");
                return;
            }
            if (msg.trim().length() == 0) {
                c.reply("comment", 1, "不能发布空白信息");
                return;
            }
            if (msg.length() > 1000) {
                c.reply("comment", 1, "内容超过一定长度，请分段发送");
                return;
            }
            FeedStore.Comment to = null;
            if (toCmtId != 0) {
                to = feed.comments.get(toCmtId);
                if (to == null || to.deleted || to.bottleId != b.id) {
                    c.reply("comment", 1, "该评论已被删除");
                    return;
                }
            }
            FeedStore.Comment cm = new FeedStore.Comment();
            cm.id = store.newId();
            cm.bottleId = b.id;
            cm.uid = c.uid;
            cm.clientId = data.getString("clientid");
            cm.msg = msg;
            cm.toCmtId = toCmtId;
            cm.toUid = to != null ? to.uid : b.uid;
            cm.rootId = to == null ? 0 : (to.rootId == 0 ? to.id : to.rootId);
            cm.createTime = Store.now();
            feed.comments.put(cm.id, cm);
            b.commentNum++;
            c.user().commentNum++;
            c.reply("comment", new JSONObject().put("cmtid", cm.id).put("clientid", cm.clientId).put("create_at", cm.createTime));

            Set<Long> recipients = new LinkedHashSet<>();
            recipients.add(b.uid);
            recipients.add(cm.toUid);
            recipients.remove(c.uid);
            for (long uid : recipients) {
                Store.User u = store.users.get(uid);
                u.notifyCommentNum++;
                u.notifyCommentUnread++;
                cm.recipients.add(uid);
                hall.push(uid, "notifycomment", commentJson(store, feed, cm, uid));
            }
        });

        // commentdel {commentid, bottleid} -> {commentid, bottleid}, by its writer or the post's
        // owner. A deleted comment that has answers stays in its thread as 该评论已被删除.
        hall.register("commentdel", (c, data) -> {
            FeedStore.Comment cm = feed.comments.get(data.getLong("commentid"));
            Store.Bottle b = cm == null ? null : store.bottles.get(cm.bottleId);
            if (cm == null || cm.deleted || cm.bottleId != data.getLong("bottleid") || b == null) {
                c.reply("commentdel", 1, "该评论已被删除");
                return;
            }
            if (cm.uid != c.uid && b.uid != c.uid) {
                c.reply("commentdel", 1, "只能删除自己的评论");
                return;
            }
            cm.deleted = true;
            b.commentNum--;
            store.users.get(cm.uid).commentNum--;
            c.reply("commentdel", new JSONObject().put("commentid", cm.id).put("bottleid", cm.bottleId));
        });

        // getbottlecommentv2 {bottleid, maxcmtid (a comment to show, or 0), lasttime (the newest
        // comment on the post the app holds)} -> {bottleid, commentnum, records}: the comments on the
        // post after lasttime, oldest first and as far as maxcmtid, each followed by its answers
        // (all of up to INLINE_ANSWERS, else the first with the count of the rest in
        // sub_cmt_count). "" when there are no more. The first page counts as a view of the post.
        hall.register("getbottlecommentv2", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            long lastTime = data.getLong("lasttime");
            if (!feed.visible(b, c.uid)) {
                c.reply("getbottlecommentv2", 1, "该内容已被删除");
                return;
            }
            if (lastTime == 0 && b.uid != c.uid) {
                b.scanneNum++;
            }
            List<FeedStore.Comment> roots = new ArrayList<>();
            for (FeedStore.Comment cm : feed.comments.values()) {
                if (cm.bottleId == b.id && cm.toCmtId == 0 && cm.createTime > lastTime && shown(feed, cm)) {
                    roots.add(cm);
                }
            }
            roots.sort((x, y) -> Long.compare(x.id, y.id));
            List<FeedStore.Comment> page = FeedStore.page(roots, cm -> cm.createTime);
            FeedStore.Comment target = feed.comments.get(data.getLong("maxcmtid"));
            if (target != null && target.bottleId == b.id) {
                FeedStore.Comment root = feed.comments.get(target.rootId == 0 ? target.id : target.rootId);
                for (int i = page.size(); i < roots.size() && roots.contains(root) && !page.contains(root); i++) {
                    page.add(roots.get(i));
                }
            }
            if (page.size() == 0) {
                c.reply("getbottlecommentv2", "");
                return;
            }
            JSONArray records = new JSONArray();
            for (FeedStore.Comment root : page) {
                List<FeedStore.Comment> answers = thread(feed, root.id, 0);
                records.put(postListJson(store, feed, root, c.uid, answers.size()));
                if (answers.size() <= INLINE_ANSWERS) {
                    for (FeedStore.Comment a : answers) {
                        records.put(postListJson(store, feed, a, c.uid, 0));
                    }
                } else {
                    records.put(postListJson(store, feed, answers.get(0), c.uid, answers.size() - 1));
                }
            }
            c.reply("getbottlecommentv2", new JSONObject().put("bottleid", b.id).put("commentnum", b.commentNum)
                    .put("records", records));
        });

        // getsubcommentless / getsubcommentmore {cmtid (the answer shown), parent_cmtid (its
        // comment)} -> {cmtid, parent_cmtid, records}: the rest of the thread, oldest first.
        hall.register("getsubcommentless", (c, data) -> subComments(store, feed, c, "getsubcommentless", data));
        hall.register("getsubcommentmore", (c, data) -> subComments(store, feed, c, "getsubcommentmore", data));

        // getcommenrecord {uid, lasttime (of the last the app holds, 0 for none)} -> {uid,
        // records}: the comments the user wrote, newest first; "" when there are no more.
        hall.register("getcommenrecord", (c, data) -> {
            long uid = data.getLong("uid");
            long lastTime = data.getLong("lasttime");
            List<FeedStore.Comment> found = new ArrayList<>();
            for (FeedStore.Comment cm : feed.comments.values()) {
                if (cm.uid == uid && !cm.deleted && feed.visible(store.bottles.get(cm.bottleId), c.uid)
                        && (lastTime == 0 || cm.createTime < lastTime)) {
                    found.add(cm);
                }
            }
            if (found.size() == 0) {
                c.reply("getcommenrecord", "");
                return;
            }
            found.sort((x, y) -> Long.compare(y.id, x.id));
            JSONArray records = new JSONArray();
            for (FeedStore.Comment cm : FeedStore.page(found, cm -> cm.createTime)) {
                records.put(commentJson(store, feed, cm, c.uid));
            }
            c.reply("getcommenrecord", new JSONObject().put("uid", uid).put("records", records));
        });

        // getusercommenrecord {lasttime (the oldest the app holds, or now in milliseconds)} ->
        // [comment]: the comments this user received, newest first; "" when there are no more.
        hall.register("getusercommenrecord", (c, data) -> {
            long lastTime = data.getLong("lasttime");
            List<FeedStore.Comment> found = new ArrayList<>();
            for (FeedStore.Comment cm : feed.comments.values()) {
                if (cm.recipients.contains(c.uid) && !cm.deleted && feed.visible(store.bottles.get(cm.bottleId), c.uid)
                        && cm.createTime < lastTime) {
                    found.add(cm);
                }
            }
            if (found.size() == 0) {
                c.reply("getusercommenrecord", "");
                return;
            }
            found.sort((x, y) -> Long.compare(y.id, x.id));
            JSONArray records = new JSONArray();
            for (FeedStore.Comment cm : FeedStore.page(found, cm -> cm.createTime)) {
                records.put(commentJson(store, feed, cm, c.uid));
            }
            c.reply("getusercommenrecord", records);
        });

        // entercomment {}: the user has seen his new comments. No reply is read.
        hall.register("entercomment", (c, data) -> c.user().notifyCommentUnread = 0);

        // hitlove {bottleid, bottleuid, hitlove 1} -> {id, bottleid, create_time}; the love goes
        // to the post's owner as notifyhitlove.
        hall.register("hitlove", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            if (!feed.visible(b, c.uid)) {
                c.reply("hitlove", 1, "该内容已被删除");
                return;
            }
            if (feed.loveId(b.id, c.uid) != 0) {
                c.reply("hitlove", 1, "已经心弹过了");
                return;
            }
            FeedStore.Love l = new FeedStore.Love();
            l.id = store.newId();
            l.bottleId = b.id;
            l.uid = c.uid;
            l.createTime = Store.now();
            feed.loves.put(l.id, l);
            b.loveNum++;
            c.user().loveNum++;
            c.reply("hitlove", new JSONObject().put("id", l.id).put("bottleid", b.id).put("create_time", l.createTime));
            if (b.uid != c.uid) {
                Store.User owner = store.users.get(b.uid);
                owner.notifyLoveNum++;
                owner.notifyLoveUnread++;
                hall.push(owner.uid, "notifyhitlove", loveJson(store, feed, l));
            }
        });

        // cancelhitlove {id, bottleid} -> {id, bottleid}, by the one who loved.
        hall.register("cancelhitlove", (c, data) -> {
            FeedStore.Love l = feed.loves.get(data.getLong("id"));
            if (l == null || l.uid != c.uid || l.bottleId != data.getLong("bottleid")) {
                c.reply("cancelhitlove", 1, "数据错误,请重试");
                return;
            }
            feed.loves.remove(l.id);
            Store.Bottle b = store.bottles.get(l.bottleId);
            b.loveNum--;
            c.user().loveNum--;
            if (b.uid != c.uid) {
                store.users.get(b.uid).notifyLoveNum--;
            }
            c.reply("cancelhitlove", new JSONObject().put("id", l.id).put("bottleid", l.bottleId));
        });

        // getbottlelove {bottleid, lasttime (the newest the app holds)} -> [{id, uid, faceurl,
        // nickname, bottleid, bottleuid, createtime}]: who loved the post after lasttime, oldest
        // first; "" when there are no more.
        hall.register("getbottlelove", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            long lastTime = data.getLong("lasttime");
            if (!feed.visible(b, c.uid)) {
                c.reply("getbottlelove", 1, "该内容已被删除");
                return;
            }
            List<FeedStore.Love> found = new ArrayList<>();
            for (FeedStore.Love l : feed.loves.values()) {
                if (l.bottleId == b.id && l.createTime > lastTime) {
                    found.add(l);
                }
            }
            if (found.size() == 0) {
                c.reply("getbottlelove", "");
                return;
            }
            found.sort((x, y) -> Long.compare(x.id, y.id));
            JSONArray records = new JSONArray();
            for (FeedStore.Love l : FeedStore.page(found, l -> l.createTime)) {
                Store.User u = store.users.get(l.uid);
                records.put(new JSONObject().put("id", l.id).put("uid", u.uid).put("faceurl", u.imgurl)
                        .put("nickname", u.nickname).put("bottleid", b.id).put("bottleuid", b.uid).put("createtime", l.createTime));
            }
            c.reply("getbottlelove", records);
        });

        // getoldloverecord {uid, lasttime (the oldest the app holds, or now in milliseconds)} ->
        // [love]: the loves this user's posts received, newest first; "" when there are no more.
        hall.register("getoldloverecord", (c, data) -> {
            long lastTime = data.getLong("lasttime");
            List<FeedStore.Love> found = new ArrayList<>();
            for (FeedStore.Love l : feed.loves.values()) {
                Store.Bottle b = store.bottles.get(l.bottleId);
                if (b.uid == c.uid && l.uid != c.uid && feed.visible(b, c.uid) && l.createTime < lastTime) {
                    found.add(l);
                }
            }
            if (found.size() == 0) {
                c.reply("getoldloverecord", "");
                return;
            }
            found.sort((x, y) -> Long.compare(y.id, x.id));
            JSONArray records = new JSONArray();
            for (FeedStore.Love l : FeedStore.page(found, l -> l.createTime)) {
                records.put(loveJson(store, feed, l));
            }
            c.reply("getoldloverecord", records);
        });

        // getmyloverecord {uid, lasttime (of the last the app holds, 0 for none)} -> {uid, records:
        // [love]}: the posts the user loved, newest first; "" when there are no more.
        hall.register("getmyloverecord", (c, data) -> {
            long uid = data.getLong("uid");
            long lastTime = data.getLong("lasttime");
            List<FeedStore.Love> found = new ArrayList<>();
            for (FeedStore.Love l : feed.loves.values()) {
                if (l.uid == uid && feed.visible(store.bottles.get(l.bottleId), c.uid) && (lastTime == 0 || l.createTime < lastTime)) {
                    found.add(l);
                }
            }
            if (found.size() == 0) {
                c.reply("getmyloverecord", "");
                return;
            }
            found.sort((x, y) -> Long.compare(y.id, x.id));
            JSONArray records = new JSONArray();
            for (FeedStore.Love l : FeedStore.page(found, l -> l.createTime)) {
                records.put(loveJson(store, feed, l));
            }
            c.reply("getmyloverecord", new JSONObject().put("uid", uid).put("records", records));
        });

        // enterhitlove {}: sent by both the love and the praise notices when the user has seen
        // them, so both are read. No reply is read.
        hall.register("enterhitlove", (c, data) -> {
            c.user().notifyLoveUnread = 0;
            c.user().notifyPraiseUnread = 0;
        });

        // commentpraise {commentid, commentuid, hitlove 1} -> {id, commentid, Commentuid,
        // create_time}. The app has no head for a praise pushed to the comment's writer: he sees
        // it through notify_praise_unread_num (loginhall, getuserinfo) and getoldpraiserecord.
        hall.register("commentpraise", (c, data) -> {
            FeedStore.Comment cm = feed.comments.get(data.getLong("commentid"));
            if (cm == null || cm.deleted || !feed.visible(store.bottles.get(cm.bottleId), c.uid)) {
                c.reply("commentpraise", 1, "该评论已被删除");
                return;
            }
            if (praiseId(feed, cm.id, c.uid) != 0) {
                c.reply("commentpraise", 1, "已经赞过了");
                return;
            }
            FeedStore.Praise p = new FeedStore.Praise();
            p.id = store.newId();
            p.commentId = cm.id;
            p.uid = c.uid;
            p.createTime = Store.now();
            feed.praises.put(p.id, p);
            c.user().praiseNum++;
            if (cm.uid != c.uid) {
                Store.User author = store.users.get(cm.uid);
                author.notifyPraiseNum++;
                author.notifyPraiseUnread++;
            }
            c.reply("commentpraise", new JSONObject().put("id", p.id).put("commentid", cm.id).put("Commentuid", cm.uid)
                    .put("create_time", p.createTime));
        });

        // cancelpraise {id} -> {id}, by the one who praised.
        hall.register("cancelpraise", (c, data) -> {
            FeedStore.Praise p = feed.praises.get(data.getLong("id"));
            if (p == null || p.uid != c.uid) {
                c.reply("cancelpraise", 1, "数据错误,请重试");
                return;
            }
            feed.praises.remove(p.id);
            c.user().praiseNum--;
            FeedStore.Comment cm = feed.comments.get(p.commentId);
            if (cm.uid != c.uid) {
                store.users.get(cm.uid).notifyPraiseNum--;
            }
            c.reply("cancelpraise", new JSONObject().put("id", p.id));
        });

        // getoldpraiserecord {uid, lasttime (the oldest the app holds, or now in milliseconds)} ->
        // [{id, uid, faceurl, nickname, bottleid, commentmsg, createtime, commentid}]: the praises
        // this user's comments received, newest first; "" when there are no more.
        hall.register("getoldpraiserecord", (c, data) -> {
            long lastTime = data.getLong("lasttime");
            List<FeedStore.Praise> found = new ArrayList<>();
            for (FeedStore.Praise p : feed.praises.values()) {
                FeedStore.Comment cm = feed.comments.get(p.commentId);
                if (cm.uid == c.uid && p.uid != c.uid && !cm.deleted && feed.visible(store.bottles.get(cm.bottleId), c.uid)
                        && p.createTime < lastTime) {
                    found.add(p);
                }
            }
            if (found.size() == 0) {
                c.reply("getoldpraiserecord", "");
                return;
            }
            found.sort((x, y) -> Long.compare(y.id, x.id));
            JSONArray records = new JSONArray();
            for (FeedStore.Praise p : FeedStore.page(found, p -> p.createTime)) {
                FeedStore.Comment cm = feed.comments.get(p.commentId);
                Store.User u = store.users.get(p.uid);
                records.put(new JSONObject().put("id", p.id).put("uid", u.uid).put("faceurl", u.imgurl)
                        .put("nickname", u.nickname).put("bottleid", cm.bottleId).put("commentmsg", cm.msg)
                        .put("createtime", p.createTime).put("commentid", cm.id));
            }
            c.reply("getoldpraiserecord", records);
        });
    }

    public static void subComments(Store store, FeedStore feed, Hall.Conn c, String head, JSONObject data) throws Exception {
        long cmtId = data.getLong("cmtid");
        long parentId = data.getLong("parent_cmtid");
        FeedStore.Comment parent = feed.comments.get(parentId);
        if (parent == null || !feed.visible(store.bottles.get(parent.bottleId), c.uid)) {
            c.reply(head, 1, "该评论已被删除");
            return;
        }
        JSONArray records = new JSONArray();
        for (FeedStore.Comment a : thread(feed, parent.rootId == 0 ? parent.id : parent.rootId, cmtId)) {
            records.put(listJson(store, feed, a, c.uid, 0));
        }
        c.reply(head, new JSONObject().put("cmtid", cmtId).put("parent_cmtid", parentId).put("records", records));
    }

    /**
     * The answers in the thread under a comment on the post, oldest first, but the one left out.
     */
    public static List<FeedStore.Comment> thread(FeedStore feed, long rootId, long leftOut) {
        List<FeedStore.Comment> answers = new ArrayList<>();
        for (FeedStore.Comment cm : feed.comments.values()) {
            if (cm.rootId == rootId && cm.id != leftOut && shown(feed, cm)) {
                answers.add(cm);
            }
        }
        answers.sort((x, y) -> Long.compare(x.id, y.id));
        return answers;
    }

    /**
     * A comment stays in its thread while it is not deleted or something shown answers it.
     */
    public static boolean shown(FeedStore feed, FeedStore.Comment cm) {
        if (!cm.deleted) {
            return true;
        }
        for (FeedStore.Comment a : feed.comments.values()) {
            if (a.toCmtId == cm.id && shown(feed, a)) {
                return true;
            }
        }
        return false;
    }

    public static long praiseId(FeedStore feed, long commentId, long uid) {
        for (FeedStore.Praise p : feed.praises.values()) {
            if (p.commentId == commentId && p.uid == uid) {
                return p.id;
            }
        }
        return 0;
    }

    /**
     * The comment as CommentManager.parseComment reads it (notifycomment, getcommenrecord,
     * getusercommenrecord): what it answers (the post, or the comment) under to*, and the viewer's
     * praise of it in own_praise.
     */
    public static JSONObject commentJson(Store store, FeedStore feed, FeedStore.Comment cm, long viewer) throws Exception {
        Store.User u = store.users.get(cm.uid);
        Store.Bottle b = store.bottles.get(cm.bottleId);
        int praiseNum = 0;
        for (FeedStore.Praise p : feed.praises.values()) {
            if (p.commentId == cm.id) {
                praiseNum++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("id", cm.id);
        o.put("uid", cm.uid);
        o.put("nickname", cm.deleted ? "--" : u.nickname);
        o.put("faceurl", cm.deleted ? "" : u.imgurl);
        o.put("sex", u.sex);
        o.put("msg", cm.deleted ? FeedStore.DELETED_COMMENT : cm.msg);
        o.put("bottleid", cm.bottleId);
        o.put("tocmtid", cm.toCmtId);
        o.put("touid", cm.toUid);
        o.put("tonickname", store.users.get(cm.toUid).nickname);
        if (cm.toCmtId == 0) {
            o.put("tomsg", b.msg);
            o.put("toimagelist", feed.imageUrls(b.imageList));
        } else {
            FeedStore.Comment to = feed.comments.get(cm.toCmtId);
            o.put("tomsg", to.deleted ? FeedStore.DELETED_COMMENT : to.msg);
            o.put("toimagelist", "");
        }
        o.put("time", cm.createTime);
        o.put("praise_num", praiseNum);
        o.put("own_praise", praiseId(feed, cm.id, viewer));
        return o;
    }

    /**
     * The comment as the thread lists read it (getsubcomment*, and getbottlecommentv2): no
     * toimagelist, and sub_cmt_count.
     */
    public static JSONObject listJson(Store store, FeedStore feed, FeedStore.Comment cm, long viewer, int subCount) throws Exception {
        JSONObject o = commentJson(store, feed, cm, viewer);
        o.remove("toimagelist");
        o.put("sub_cmt_count", subCount);
        return o;
    }

    /**
     * The comment as getbottlecommentv2 reads it: the post is named once, above the records.
     */
    public static JSONObject postListJson(Store store, FeedStore feed, FeedStore.Comment cm, long viewer, int subCount) throws Exception {
        JSONObject o = listJson(store, feed, cm, viewer, subCount);
        o.remove("bottleid");
        return o;
    }

    /**
     * A love as BottleLoveManager reads it (notifyhitlove, getoldloverecord, getmyloverecord): who
     * loved, and the post.
     */
    public static JSONObject loveJson(Store store, FeedStore feed, FeedStore.Love l) throws Exception {
        Store.User u = store.users.get(l.uid);
        Store.Bottle b = store.bottles.get(l.bottleId);
        JSONObject o = new JSONObject();
        o.put("id", l.id);
        o.put("uid", u.uid);
        o.put("faceurl", u.imgurl);
        o.put("nickname", u.nickname);
        o.put("bottleid", b.id);
        o.put("bottlemsg", b.msg);
        o.put("createtime", l.createTime);
        o.put("imagelist", feed.imageUrls(b.imageList));
        return o;
    }
}
