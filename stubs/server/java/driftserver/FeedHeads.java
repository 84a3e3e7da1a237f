/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its island heads: posting to the found feed
 * (short posts with pictures, long posts with a title, public or private), the found, hot and
 * topic feeds, a user's own posts, and the topics (big tags, sub tags, their pages and follows).
 * The comment, love and praise heads are in CommentHeads.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedHeads {

    public static void register(Hall hall) {
        Store store = hall.store;
        FeedStore feed = new FeedStore(store);

        // throwbottle {msg, imglist ("key,width,height,index|..."), title, msglen, msgtype 0 short /
        // 1 long, msgstatus 1 public / 2 private, clientid, [seltag_id, seltag_name, seltag_bigid]}
        // -> {bottleid, clientid, time, subtagid}. The picture keys must be in the object store;
        // a private post gets system_open 4, as the app sets it on its own copy. seltag_id 0 is a
        // topic of the user's own words (seltag_name) under the big tag seltag_bigid.
        hall.register("throwbottle", (c, data) -> {
            String msg = data.getString("msg");
            String imgList = data.optString("imglist");
            int msgType = data.getInt("msgtype");
            int msgStatus = data.getInt("msgstatus");
            if (msgType < 0 || msgType > 1 || msgStatus < 1 || msgStatus > 2) {
                c.reply("throwbottle", 1, "发布类型无效");
                return;
            }
            if (msg.trim().length() == 0 && imgList.length() == 0) {
                c.reply("throwbottle", 1, "不能发布空白信息");
                return;
            }
            if (msgType == 0 && msg.length() > 1000) {
                c.reply("throwbottle", 1, "内容超过一定长度，请切换长文模式发送");
                return;
            }
            if (imgList.length() > 0) {
                for (String item : imgList.split("\\|")) {
                    String[] parts = item.split(",");
                    if (parts.length != 4 || !parts[1].matches("\\d+") || !parts[2].matches("\\d+")
                            || !store.objects.containsKey(parts[0])) {
                        c.reply("throwbottle", 1, "图片上传失败,请重试");
                        return;
                    }
                }
            }
            JSONObject tag = null;
            if (data.has("seltag_id")) {
                tag = data.getLong("seltag_id") == 0 ? feed.customTag(data.getLong("seltag_bigid"), data.getString("seltag_name"))
                        : feed.subTag(data.getLong("seltag_id"));
                if (tag == null) {
                    c.reply("throwbottle", 1, "话题不存在");
                    return;
                }
            }
            Store.Bottle b = new Store.Bottle();
            b.id = store.newId();
            b.uid = c.uid;
            b.clientId = data.getString("clientid");
            b.msg = msg;
            b.imageList = imgList;
            b.title = data.optString("title");
            b.msgType = msgType;
            b.msgStatus = msgStatus;
            b.msgLen = data.optInt("msglen");
            b.systemOpen = msgStatus == 2 ? 4 : 0;
            if (tag != null) {
                b.subTagId = tag.getLong("id");
                b.subTagName = tag.getString("name");
                b.bigTagId = tag.getLong("bigid");
            }
            b.createTime = Store.now();
            store.bottles.put(b.id, b);
            c.reply("throwbottle", new JSONObject().put("bottleid", b.id).put("clientid", b.clientId)
                    .put("time", b.createTime).put("subtagid", b.subTagId));
        });

        // recordlengthextra {length, type}: a short post too long to send; kept, no reply is read.
        hall.register("recordlengthextra", (c, data) -> {
            FeedStore.LengthReport r = new FeedStore.LengthReport();
            r.uid = c.uid;
            r.length = data.getInt("length");
            r.type = data.getInt("type");
            r.createTime = Store.now();
            feed.lengthReports.add(r);
        });

        // getnewpick {uid, client_new_none} -> {pickrecords: [record]}, newest first: the public
        // posts newer than the newest this user has been given, or the newest page when the app
        // has none (client_new_none). "" when there is nothing new (onScrollEnd).
        hall.register("getnewpick", (c, data) -> {
            long top = data.getBoolean("client_new_none") ? 0 : feed.pickTop.getOrDefault(c.uid, 0L);
            List<Store.Bottle> found = new ArrayList<>();
            for (Store.Bottle b : feed.publicBottles(c.uid)) {
                if (b.id > top) {
                    found.add(b);
                }
            }
            if (found.size() == 0) {
                c.reply("getnewpick", "");
                return;
            }
            List<Store.Bottle> page = FeedStore.page(found, b -> b.id);
            feed.pickTop.put(c.uid, page.get(0).id);
            c.reply("getnewpick", new JSONObject().put("pickrecords", recordArray(feed, page, c.uid)));
        });

        // getoldpick {uid, oldbid} -> {pickrecords}: the public posts older than oldbid, the oldest
        // the app holds; "" at the end (onPublishDone).
        hall.register("getoldpick", (c, data) -> {
            long oldBid = data.getLong("oldbid");
            List<Store.Bottle> found = new ArrayList<>();
            for (Store.Bottle b : feed.publicBottles(c.uid)) {
                if (b.id < oldBid) {
                    found.add(b);
                }
            }
            if (found.size() == 0) {
                c.reply("getoldpick", "");
                return;
            }
            List<Store.Bottle> page = FeedStore.page(found, b -> b.id);
            c.reply("getoldpick", new JSONObject().put("pickrecords", recordArray(feed, page, c.uid)));
        });

        // checknewpick {} (SessionManager, every two minutes) -> {new_pick}: someone else has
        // posted since the newest post this user was given.
        hall.register("checknewpick", (c, data) -> {
            long top = feed.pickTop.getOrDefault(c.uid, 0L);
            boolean newPick = false;
            for (Store.Bottle b : feed.publicBottles(c.uid)) {
                if (b.uid != c.uid && b.id > top) {
                    newPick = true;
                    break;
                }
            }
            c.reply("checknewpick", new JSONObject().put("new_pick", newPick));
        });

        // gethotbottle {rankid (the highest the app holds), dir 0 more / 1 refresh} -> {dir,
        // records: [record + rankid]}: the public posts ranked by loves and comments, the next page
        // after rankid. A refresh of a list the app already holds has nothing above rank 1, so it
        // gets "" as the end of the list does (onSearchCleared).
        hall.register("gethotbottle", (c, data) -> {
            int rankId = data.getInt("rankid");
            int dir = data.getInt("dir");
            List<Store.Bottle> ranked = feed.publicBottles(c.uid);
            ranked.sort((x, y) -> x.loveNum + x.commentNum != y.loveNum + y.commentNum
                    ? Integer.compare(y.loveNum + y.commentNum, x.loveNum + x.commentNum) : Long.compare(y.id, x.id));
            JSONArray records = new JSONArray();
            if (dir == 0 || rankId == 0) {
                for (int i = rankId; i < ranked.size() && records.length() < FeedStore.PAGE; i++) {
                    records.put(feed.recordJson(ranked.get(i), c.uid).put("rankid", i + 1));
                }
            }
            if (records.length() == 0) {
                c.reply("gethotbottle", "");
                return;
            }
            c.reply("gethotbottle", new JSONObject().put("dir", dir).put("records", records));
        });

        // gettopicbottle {bottleid (the smallest id the app holds, 0 for none), dir 0 more /
        // 1 refresh} -> {dir, records}: the public posts in a topic, newest first; more gives those
        // older than bottleid, a refresh those newer than the newest this user was given. ""
        // when there are none (onVoiceStopped).
        hall.register("gettopicbottle", (c, data) -> {
            long bid = data.getLong("bottleid");
            int dir = data.getInt("dir");
            long top = feed.topicTop.getOrDefault(c.uid, 0L);
            List<Store.Bottle> found = new ArrayList<>();
            for (Store.Bottle b : feed.publicBottles(c.uid)) {
                if (b.subTagId == 0) {
                    continue;
                }
                if (bid == 0 || (dir == 0 && b.id < bid) || (dir != 0 && b.id > top)) {
                    found.add(b);
                }
            }
            if (found.size() == 0) {
                c.reply("gettopicbottle", "");
                return;
            }
            List<Store.Bottle> page = FeedStore.page(found, b -> b.id);
            if (bid == 0 || page.get(0).id > top) {
                feed.topicTop.put(c.uid, page.get(0).id);
            }
            c.reply("gettopicbottle", new JSONObject().put("dir", dir).put("records", recordArray(feed, page, c.uid)));
        });

        // getolduserbottle {uid, lasttime (the earliest the app holds, 0 for none)} -> {bottles:
        // [bottle]}: the user's posts older than lasttime, newest first; his private ones only to
        // himself. "" when there are no more.
        hall.register("getolduserbottle", (c, data) -> {
            long uid = data.getLong("uid");
            long lastTime = data.getLong("lasttime");
            List<Store.Bottle> found = new ArrayList<>();
            for (Store.Bottle b : store.bottles.values()) {
                if (b.uid == uid && feed.visible(b, c.uid) && (lastTime == 0 || b.createTime < lastTime)) {
                    found.add(b);
                }
            }
            found.sort((x, y) -> x.createTime != y.createTime ? Long.compare(y.createTime, x.createTime) : Long.compare(y.id, x.id));
            if (found.size() == 0) {
                c.reply("getolduserbottle", "");
                return;
            }
            JSONArray bottles = new JSONArray();
            for (Store.Bottle b : FeedStore.page(found, b -> b.createTime)) {
                bottles.put(feed.bottleJson(b, c.uid));
            }
            c.reply("getolduserbottle", new JSONObject().put("bottles", bottles));
        });

        // getmybottleincomment {bottleid} -> the bottle, for the comment page of a bottle the app
        // does not hold.
        hall.register("getmybottleincomment", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            if (!feed.visible(b, c.uid)) {
                c.reply("getmybottleincomment", 1, "该内容已被删除");
                return;
            }
            c.reply("getmybottleincomment", feed.bottleJson(b, c.uid));
        });

        // setbottlesystemopen {bottleid, system_open 0 everyone / 4 only me} -> {bottleid,
        // system_open}, for the owner only.
        hall.register("setbottlesystemopen", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            int systemOpen = data.getInt("system_open");
            if (b == null || b.deleted || b.uid != c.uid) {
                c.reply("setbottlesystemopen", 1, "只能设置自己发布的内容");
                return;
            }
            if (systemOpen != 0 && systemOpen != 4) {
                c.reply("setbottlesystemopen", 1, "设置无效");
                return;
            }
            b.systemOpen = systemOpen;
            c.reply("setbottlesystemopen", new JSONObject().put("bottleid", b.id).put("system_open", b.systemOpen));
        });

        // delmybottle {bottleid} -> {bottleid}, for the owner only. The post leaves every feed,
        // and its comments and loves every list.
        hall.register("delmybottle", (c, data) -> {
            Store.Bottle b = store.bottles.get(data.getLong("bottleid"));
            if (b == null || b.deleted || b.uid != c.uid) {
                c.reply("delmybottle", 1, "只能删除自己发布的内容");
                return;
            }
            b.deleted = true;
            c.reply("delmybottle", new JSONObject().put("bottleid", b.id));
        });

        // getbigtag {} -> [{id, name, sortid}] of seed.json.
        hall.register("getbigtag", (c, data) -> {
            JSONArray tags = new JSONArray();
            JSONArray seed = store.seed.getJSONArray("bigtags");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject t = seed.getJSONObject(i);
                tags.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")).put("sortid", t.getInt("sortid")));
            }
            c.reply("getbigtag", tags);
        });

        // getsubtag {bigid} -> [sub tag] of that big tag, with the counts and this user's follow.
        hall.register("getsubtag", (c, data) -> {
            long bigId = data.getLong("bigid");
            JSONArray tags = new JSONArray();
            JSONArray seed = store.seed.getJSONArray("subtags");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject t = seed.getJSONObject(i);
                if (t.getLong("bigid") == bigId) {
                    tags.put(feed.subTagJson(t, c.uid));
                }
            }
            c.reply("getsubtag", tags);
        });

        // getsubtagrecommend {} -> [sub tag] of the recommended topics (the found screen's strip),
        // with the counts and this user's follow.
        hall.register("getsubtagrecommend", (c, data) -> {
            JSONArray tags = new JSONArray();
            JSONArray seed = store.seed.getJSONArray("subtags");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject t = seed.getJSONObject(i);
                if (t.getBoolean("recommend")) {
                    tags.put(feed.subTagJson(t, c.uid));
                }
            }
            c.reply("getsubtagrecommend", tags);
        });

        // gettagnewbottle {subtagid, oldtime} -> the sub tag and pickrecords, its public posts
        // newer than oldtime, newest first ("null" for none). Opening the topic's page counts as a
        // view of it.
        hall.register("gettagnewbottle", (c, data) -> {
            JSONObject tag = feed.subTag(data.getLong("subtagid"));
            if (tag == null) {
                c.reply("gettagnewbottle", 1, "话题不存在");
                return;
            }
            feed.tagScans.merge(tag.getLong("id"), 1L, Long::sum);
            List<Store.Bottle> page = tagBottles(feed, tag.getLong("id"), c.uid, data.getLong("oldtime"), 0);
            JSONObject o = feed.subTagJson(tag, c.uid);
            o.put("pickrecords", page.size() == 0 ? "null" : recordArray(feed, page, c.uid));
            c.reply("gettagnewbottle", o);
        });

        // gettagnewbottlev2 {subtagid, oldtime (the newest the app holds)} -> {id, name,
        // pickrecords}: as gettagnewbottle for a page the app holds already.
        hall.register("gettagnewbottlev2", (c, data) -> {
            JSONObject tag = feed.subTag(data.getLong("subtagid"));
            if (tag == null) {
                c.reply("gettagnewbottlev2", 1, "话题不存在");
                return;
            }
            feed.tagScans.merge(tag.getLong("id"), 1L, Long::sum);
            List<Store.Bottle> page = tagBottles(feed, tag.getLong("id"), c.uid, data.getLong("oldtime"), 0);
            c.reply("gettagnewbottlev2", new JSONObject().put("id", tag.getLong("id")).put("name", tag.getString("name"))
                    .put("pickrecords", recordArray(feed, page, c.uid)));
        });

        // gettagoldbottle {id, name, oldbottleid (the smallest the app holds)} -> {id, name,
        // oldrecords}: the topic's public posts older than that, newest first; [] at the end.
        hall.register("gettagoldbottle", (c, data) -> {
            JSONObject tag = feed.subTag(data.getLong("id"));
            if (tag == null) {
                c.reply("gettagoldbottle", 1, "话题不存在");
                return;
            }
            List<Store.Bottle> page = tagBottles(feed, tag.getLong("id"), c.uid, 0, data.getLong("oldbottleid"));
            c.reply("gettagoldbottle", new JSONObject().put("id", tag.getLong("id")).put("name", tag.getString("name"))
                    .put("oldrecords", recordArray(feed, page, c.uid)));
        });

        // tagfocus {bigid, subid, name} -> {bigid, subid, name, createtime}.
        hall.register("tagfocus", (c, data) -> {
            JSONObject tag = feed.subTag(data.getLong("subid"));
            if (tag == null) {
                c.reply("tagfocus", 1, "话题不存在");
                return;
            }
            if (feed.topicFocus(c.uid, tag.getLong("id")) != null) {
                c.reply("tagfocus", 1, "已经关注了该话题");
                return;
            }
            Store.TopicFocus f = new Store.TopicFocus();
            f.uid = c.uid;
            f.bigId = tag.getLong("bigid");
            f.subId = tag.getLong("id");
            f.name = tag.getString("name");
            f.createTime = Store.now();
            store.topicFocuses.add(f);
            c.reply("tagfocus", new JSONObject().put("bigid", f.bigId).put("subid", f.subId).put("name", f.name)
                    .put("createtime", f.createTime));
        });

        // tagfocuscancel {bigid, subid, name} -> {bigid, subid, name}.
        hall.register("tagfocuscancel", (c, data) -> {
            Store.TopicFocus f = feed.topicFocus(c.uid, data.getLong("subid"));
            if (f == null) {
                c.reply("tagfocuscancel", 1, "还没有关注该话题");
                return;
            }
            store.topicFocuses.remove(f);
            c.reply("tagfocuscancel", new JSONObject().put("bigid", f.bigId).put("subid", f.subId).put("name", f.name));
        });

        // getuserfocusrecord {uid, lasttime (the focustime of the last the app holds, 0 for none)}
        // -> [{uid, sub tag, focustime}]: the topics the user follows, newest follow first; ""
        // when there are no more.
        hall.register("getuserfocusrecord", (c, data) -> {
            long uid = data.getLong("uid");
            long lastTime = data.getLong("lasttime");
            List<Store.TopicFocus> found = new ArrayList<>();
            for (Store.TopicFocus f : store.topicFocuses) {
                if (f.uid == uid && (lastTime == 0 || f.createTime < lastTime) && feed.subTag(f.subId) != null) {
                    found.add(f);
                }
            }
            if (found.size() == 0) {
                c.reply("getuserfocusrecord", "");
                return;
            }
            // topicFocuses is in the order of following, so the newest is last.
            List<Store.TopicFocus> newest = new ArrayList<>();
            for (int i = found.size() - 1; i >= 0; i--) {
                newest.add(found.get(i));
            }
            JSONArray records = new JSONArray();
            for (Store.TopicFocus f : FeedStore.page(newest, f -> f.createTime)) {
                JSONObject o = feed.subTagJson(feed.subTag(f.subId), uid);
                o.remove("scannnum");
                o.remove("isfocus");
                o.put("uid", uid);
                records.put(o);
            }
            c.reply("getuserfocusrecord", records);
        });

        CommentHeads.register(hall, feed);
    }

    public static JSONArray recordArray(FeedStore feed, List<Store.Bottle> bottles, long viewer) throws Exception {
        JSONArray records = new JSONArray();
        for (Store.Bottle b : bottles) {
            records.put(feed.recordJson(b, viewer));
        }
        return records;
    }

    /**
     * A page of the public posts of a sub tag, newest first: those after newerThan (a time), or
     * those before olderThan (an id), 0 leaving either open.
     */
    public static List<Store.Bottle> tagBottles(FeedStore feed, long subTagId, long viewer, long newerThan, long olderThan) {
        List<Store.Bottle> found = new ArrayList<>();
        for (Store.Bottle b : feed.publicBottles(viewer)) {
            if (b.subTagId == subTagId && b.createTime > newerThan && (olderThan == 0 || b.id < olderThan)) {
                found.add(b);
            }
        }
        return FeedStore.page(found, b -> b.id);
    }
}
