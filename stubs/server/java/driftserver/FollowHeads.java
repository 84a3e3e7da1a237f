/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its social graph heads (FocusManager, AppManager):
 * following and unfollowing a user, the lists of those one follows, one's followers and mutual
 * follows, the new-follower notices, and the blacklist.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FollowHeads {
    // A page of getoldfocus, getoldfocused and getblackuser.
    public static final int PAGE = 20;

    public static void register(Hall hall) {
        Store store = hall.store;

        // focus {uid} -> the follow as the follower's list shows it {id, uid, faceurl, nickname,
        // friend (he follows back), createtime}. The followed user gets a new-follower notice
        // (notify_focused_unread_num at his next login) and, when online, checkfriend: his counts
        // and the new follower for his followers list.
        hall.register("focus", (c, data) -> {
            Store.User to = store.users.get(data.getLong("uid"));
            if (to == null || to.deleted || to.uid == c.uid) {
                c.reply("focus", 1, "用户不存在");
                return;
            }
            if (store.follows(c.uid, to.uid)) {
                c.reply("focus", 1, "已经关注过了");
                return;
            }
            Store.Follow f = new Store.Follow();
            f.id = store.newId();
            f.uid = c.uid;
            f.toUid = to.uid;
            f.createTime = Store.now();
            store.follows.add(f);
            to.notifyFocusedUnread++;
            c.reply("focus", record(store, f, c.uid));
            JSONArray follower = new JSONArray().put(record(store, f, to.uid));
            hall.push(to.uid, "checkfriend", counts(store, to.uid).put("focused_records", follower.toString()));
        });

        // cancelfocus {uid} -> {id (of the follow), focus_uid}. The user no longer followed gets
        // checkfriend with his counts.
        hall.register("cancelfocus", (c, data) -> {
            long toUid = data.getLong("uid");
            Store.Follow f = null;
            for (Store.Follow each : store.follows) {
                if (each.uid == c.uid && each.toUid == toUid) {
                    f = each;
                }
            }
            if (f == null) {
                c.reply("cancelfocus", 1, "还没有关注对方");
                return;
            }
            store.follows.remove(f);
            c.reply("cancelfocus", new JSONObject().put("id", f.id).put("focus_uid", toUid));
            hall.push(toUid, "checkfriend", counts(store, toUid));
        });

        // getoldfocus {minid} -> the page of the users this one follows older than minid (the
        // newest when 0), "" when there are none; getoldfocused {minid}: his followers.
        hall.register("getoldfocus", (c, data) -> {
            List<Store.Follow> page = page(store, c.uid, true, data.optLong("minid"));
            c.reply("getoldfocus", page.size() == 0 ? "" : records(store, page, c.uid));
        });

        hall.register("getoldfocused", (c, data) -> {
            List<Store.Follow> page = page(store, c.uid, false, data.optLong("minid"));
            c.reply("getoldfocused", page.size() == 0 ? "" : records(store, page, c.uid));
        });

        // getoldfriend {} -> the users this one and who follow each other (the app has no
        // handler for the reply yet).
        hall.register("getoldfriend", (c, data) -> {
            List<Store.Follow> friends = new ArrayList<>();
            for (Store.Follow f : store.follows) {
                if (f.uid == c.uid && store.follows(f.toUid, c.uid)) {
                    friends.add(0, f);
                }
            }
            c.reply("getoldfriend", friends.size() == 0 ? "" : records(store, friends, c.uid));
        });

        // enterfocused {}: the new-follower notices are seen. No reply is read.
        hall.register("enterfocused", (c, data) -> c.user().notifyFocusedUnread = 0);

        // getblackuser {minchatcreate_time, minchat_drift_create_time} -> [{uid, nickname, imgurl,
        // type_src 0 chat / 1 drift bottle chat, chatid, create_time}]: whom this user blocked, one
        // row per block, with the chat it was made in, the latest first. Both 0 asks for the first
        // page; otherwise each kind goes on below its own time, and a kind at 0 had nothing on the
        // first page.
        hall.register("getblackuser", (c, data) -> {
            long[] min = {data.optLong("minchatcreate_time"), data.optLong("minchat_drift_create_time")};
            boolean first = min[0] == 0 && min[1] == 0;
            JSONArray rows = new JSONArray();
            for (int typeSrc = 0; typeSrc <= 1; typeSrc++) {
                if (!first && min[typeSrc] == 0) {
                    continue;
                }
                List<Store.Black> latest = new ArrayList<>();
                for (Store.Black b : store.blacks) {
                    if (b.uid != c.uid || b.typeSrc != typeSrc || (!first && b.createTime >= min[typeSrc])) {
                        continue;
                    }
                    latest.add(b);
                }
                latest.sort((x, y) -> Long.compare(y.createTime, x.createTime));
                for (int i = 0; i < latest.size() && i < PAGE; i++) {
                    Store.Black b = latest.get(i);
                    Store.User u = store.users.get(b.toUid);
                    rows.put(new JSONObject().put("uid", u.uid).put("nickname", u.nickname).put("imgurl", u.imgurl)
                            .put("type_src", b.typeSrc).put("chatid", b.chatId).put("create_time", b.createTime));
                }
            }
            c.reply("getblackuser", rows);
        });
    }

    /**
     * A follow as viewer's lists show it: the other user of the follow, and friend when the two
     * follow each other.
     */
    public static JSONObject record(Store store, Store.Follow f, long viewer) throws Exception {
        Store.User u = store.users.get(f.uid == viewer ? f.toUid : f.uid);
        JSONObject o = new JSONObject();
        o.put("id", f.id);
        o.put("uid", u.uid);
        o.put("faceurl", u.imgurl);
        o.put("nickname", u.nickname);
        o.put("friend", store.follows(f.uid, f.toUid) && store.follows(f.toUid, f.uid));
        o.put("createtime", f.createTime);
        return o;
    }

    public static JSONArray records(Store store, List<Store.Follow> follows, long viewer) throws Exception {
        JSONArray array = new JSONArray();
        for (Store.Follow f : follows) {
            array.put(record(store, f, viewer));
        }
        return array;
    }

    /**
     * uid's follows (mine) or follows of him, below minid when it is not 0, the newest first.
     */
    public static List<Store.Follow> page(Store store, long uid, boolean mine, long minId) {
        List<Store.Follow> page = new ArrayList<>();
        for (int i = store.follows.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Store.Follow f = store.follows.get(i);
            if ((mine ? f.uid : f.toUid) == uid && (minId == 0 || f.id < minId)) {
                page.add(f);
            }
        }
        return page;
    }

    /**
     * checkfriend as FocusManager.onFocusInfo reads it: the counts, and the records it appends
     * to the lists as JSON strings (none here; focus adds the new follower).
     */
    public static JSONObject counts(Store store, long uid) throws Exception {
        int focus = 0;
        int focused = 0;
        for (Store.Follow f : store.follows) {
            if (f.uid == uid) {
                focus++;
            }
            if (f.toUid == uid) {
                focused++;
            }
        }
        return new JSONObject().put("focus_count", focus).put("focused_count", focused)
                .put("focus_records", "[]").put("focused_records", "[]");
    }
}
