/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is the state of its found feed heads (FeedHeads,
 * CommentHeads): the comments, loves and praises, how far each user has read the feeds, and the
 * bottle as those heads write it. The bottles themselves and the followed topics are in Store.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * One instance per hall, made by FeedHeads.register; the hall locks the Store around every
 * request, which covers this state too.
 */
public class FeedStore {
    // Items of one page of a list; a page ends only where the key of its cursor changes.
    public static final int PAGE = 20;

    // What a deleted comment shows, as the app writes it in its place (CommentManager).
    public static final String DELETED_COMMENT = "该评论已被删除";

    /**
     * 评论: tocmtid 0 for a comment on the bottle, else the comment it answers; rootId is the
     * comment on the bottle that heads its thread (0 for that one itself). recipients are the
     * users it was pushed to: the bottle's owner and the author of the answered comment.
     */
    public static class Comment {
        public long id;
        public long bottleId;
        public long uid;
        public String clientId = "";
        public String msg = "";
        public long toCmtId;
        public long toUid;
        public long rootId;
        public long createTime;
        public boolean deleted = false;
        public Set<Long> recipients = new HashSet<>();
    }

    /**
     * 心弹: uid loved the bottle.
     */
    public static class Love {
        public long id;
        public long bottleId;
        public long uid;
        public long createTime;
    }

    /**
     * 点赞: uid praised the comment.
     */
    public static class Praise {
        public long id;
        public long commentId;
        public long uid;
        public long createTime;
    }

    /**
     * recordlengthextra: a short post too long to send, as the app reports it.
     */
    public static class LengthReport {
        public long uid;
        public int length;
        public int type;
        public long createTime;
    }

    public Store store;
    public Map<Long, Comment> comments = new HashMap<>();
    public Map<Long, Love> loves = new HashMap<>();
    public Map<Long, Praise> praises = new HashMap<>();
    public List<LengthReport> lengthReports = new ArrayList<>();

    // The newest bottle id each user has been given in the found feed (getnewpick) and in the
    // topic feed (gettopicbottle): the requests carry no cursor for "newer".
    public Map<Long, Long> pickTop = new HashMap<>();
    public Map<Long, Long> topicTop = new HashMap<>();

    // Views of each sub tag's page (scannnum).
    public Map<Long, Long> tagScans = new HashMap<>();

    public FeedStore(Store store) {
        this.store = store;
    }

    /**
     * A bottle the viewer may see: not deleted, its owner still there, and public unless it is
     * his own.
     */
    public boolean visible(Store.Bottle b, long viewer) {
        if (b == null || b.deleted) {
            return false;
        }
        Store.User owner = store.users.get(b.uid);
        if (owner == null || owner.deleted) {
            return false;
        }
        return b.systemOpen == 0 || b.uid == viewer;
    }

    /**
     * The public bottles of the feeds, newest first, without those of users the viewer has a
     * block with.
     */
    public List<Store.Bottle> publicBottles(long viewer) {
        List<Store.Bottle> list = new ArrayList<>();
        for (Store.Bottle b : store.bottles.values()) {
            if (visible(b, viewer) && b.systemOpen == 0 && !store.blocked(viewer, b.uid)) {
                list.add(b);
            }
        }
        list.sort((x, y) -> Long.compare(y.id, x.id));
        return list;
    }

    /**
     * The first PAGE items of a sorted list, and after them those that share the last one's key,
     * so a cursor on that key (a time in seconds) passes over none.
     */
    public static <T> List<T> page(List<T> sorted, ToLongFunction<T> key) {
        List<T> out = new ArrayList<>();
        for (T item : sorted) {
            if (out.size() >= PAGE && key.applyAsLong(item) != key.applyAsLong(out.get(out.size() - 1))) {
                break;
            }
            out.add(item);
        }
        return out;
    }

    /**
     * The viewer's love of the bottle, or 0.
     */
    public long loveId(long bottleId, long uid) {
        for (Love l : loves.values()) {
            if (l.bottleId == bottleId && l.uid == uid) {
                return l.id;
            }
        }
        return 0;
    }

    /**
     * imglist as the app sends it ("key,width,height,index|...") with each key made into the URL
     * the app loads (ToastUtil.parseTips reads "url,width,height,index").
     */
    public String imageUrls(String imageList) {
        if (imageList.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] items = imageList.split("\\|");
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].split(",");
            if (i > 0) {
                sb.append('|');
            }
            sb.append(store.objectUrl(parts[0]));
            for (int j = 1; j < parts.length; j++) {
                sb.append(',').append(parts[j]);
            }
        }
        return sb.toString();
    }

    /**
     * The bottle as IslandManager.parseBottle reads it (getmybottleincomment, getolduserbottle).
     * The owner's place is left out when he hides it.
     */
    public JSONObject bottleJson(Store.Bottle b, long viewer) throws Exception {
        Store.User owner = store.users.get(b.uid);
        boolean showLocation = owner.uid == viewer || owner.locationPrivateType == 0;
        JSONObject o = new JSONObject();
        o.put("bottleid", b.id);
        o.put("uid", b.uid);
        o.put("nickname", owner.nickname);
        o.put("faceurl", owner.imgurl);
        o.put("msg", b.msg);
        o.put("imagelist", imageUrls(b.imageList));
        o.put("title", b.title);
        o.put("scannenum", b.scanneNum);
        o.put("lovenum", b.loveNum);
        o.put("commentnum", b.commentNum);
        o.put("create_time", b.createTime);
        // Only its presence is read.
        o.put("tag", "");
        o.put("system_open", b.systemOpen);
        o.put("subtagname", b.subTagName);
        o.put("subtagid", b.subTagId);
        o.put("latitude", showLocation ? owner.latitude : "");
        o.put("longitude", showLocation ? owner.longitude : "");
        return o;
    }

    /**
     * The bottle as IslandManager.parseRecord reads it (the feeds and the topic pages): the
     * avatar under imgurl, and hitlove, the viewer's love of it (0 for none).
     */
    public JSONObject recordJson(Store.Bottle b, long viewer) throws Exception {
        JSONObject o = bottleJson(b, viewer);
        o.put("imgurl", o.remove("faceurl"));
        o.put("hitlove", loveId(b.id, viewer));
        return o;
    }

    /**
     * A sub tag of seed.json or one a post added (customTag), or null.
     */
    public JSONObject subTag(long id) throws Exception {
        for (int i = 0; i < store.seed.getJSONArray("subtags").length(); i++) {
            JSONObject t = store.seed.getJSONArray("subtags").getJSONObject(i);
            if (t.getLong("id") == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * The topic a post names itself (seltag_id 0): the sub tag of that name under the big tag, or
     * a new one added to the sub tags, numbered after the big tag's others as seed.json numbers
     * them, so it has its page and can be followed. Null when the big tag is unknown or the name
     * is blank.
     */
    public JSONObject customTag(long bigId, String name) throws Exception {
        name = name.trim();
        boolean bigFound = false;
        JSONArray bigTags = store.seed.getJSONArray("bigtags");
        for (int i = 0; i < bigTags.length(); i++) {
            bigFound |= bigTags.getJSONObject(i).getLong("id") == bigId;
        }
        if (!bigFound || name.length() == 0) {
            return null;
        }
        JSONArray subTags = store.seed.getJSONArray("subtags");
        int count = 0;
        for (int i = 0; i < subTags.length(); i++) {
            JSONObject t = subTags.getJSONObject(i);
            if (t.getLong("bigid") == bigId) {
                if (t.getString("name").equals(name)) {
                    return t;
                }
                count++;
            }
        }
        JSONObject t = new JSONObject().put("id", bigId * 100 + count + 1).put("name", name).put("sortid", count + 1)
                .put("bigid", bigId).put("pic_url", "").put("recommend", false).put("intro", "");
        subTags.put(t);
        return t;
    }

    public Store.TopicFocus topicFocus(long uid, long subId) {
        for (Store.TopicFocus t : store.topicFocuses) {
            if (t.uid == uid && t.subId == subId) {
                return t;
            }
        }
        return null;
    }

    /**
     * A sub tag as TagManager reads it (getsubtag, gettagnewbottle), counted from the bottles
     * and the follows, with the viewer's follow of it.
     */
    public JSONObject subTagJson(JSONObject t, long viewer) throws Exception {
        long id = t.getLong("id");
        int contentNum = 0;
        Set<Long> users = new HashSet<>();
        for (Store.Bottle b : store.bottles.values()) {
            if (b.subTagId == id && visible(b, 0)) {
                contentNum++;
                users.add(b.uid);
            }
        }
        int focusedNum = 0;
        for (Store.TopicFocus f : store.topicFocuses) {
            if (f.subId == id) {
                focusedNum++;
            }
        }
        Store.TopicFocus mine = topicFocus(viewer, id);
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", t.getString("name"));
        o.put("sortid", t.getInt("sortid"));
        o.put("bigid", t.getInt("bigid"));
        o.put("scannnum", tagScans.getOrDefault(id, 0L));
        o.put("contentnum", contentNum);
        o.put("focusednum", focusedNum);
        o.put("usernum", users.size());
        o.put("isfocus", mine != null);
        o.put("focustime", mine != null ? mine.createTime : 0);
        o.put("pic_url", store.mediaUrl(t.getString("pic_url")));
        o.put("recommend", t.getBoolean("recommend"));
        o.put("intro", t.getString("intro"));
        return o;
    }
}
