/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is its state: users and their accounts, the bottles on
 * the sea, the objects of the object store and the seed data. Every reply of the heads is
 * computed from this state and the request.
 */
package driftserver;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * One instance per server. The hall and the HTTP side lock it (synchronized (store)) around
 * every request, so the heads need no locking of their own.
 */
public class Store {
    // Daily allowances; a new day (refreshDay) sets them again.
    public static final int THROW_PER_DAY = 10;
    public static final int PICK_PER_DAY = 10;
    public static final int PUBLISH_VOICE_PER_DAY = 3;
    public static final int FOLLOW_VOICE_PER_DAY = 10;
    public static final int PICBG_PER_DAY = 3;

    // The bucket the app uploads into (ServerLoginApi); path-style URLs start with it.
    public static final String BUCKET = "knowlegeimage";

    // Where the app finds the rest of the server, set by DriftServer.start:
    // hall "127.0.0.1:<hallPort>", objectBase "http://127.0.0.1:<httpPort>/knowlegeimage/",
    // mediaBase "http://127.0.0.1:<httpPort>/media/".
    public String hall = "";
    public String objectBase = "";
    public String mediaBase = "";

    // pay_open of the login: the app shows its Pro entries only when it is set. Off, as the
    // other switches of the login (update, ads) below.
    public boolean payOpen = false;

    // The newest version of the app: a login from an older version_code is told to update (its
    // text updateDesc, the apk under the media base), and must first when updateForce is set.
    public int latestVersionCode = 1;
    public String updateDesc = "";
    public boolean updateForce = false;

    // The ad switches of the login (csj_open, csj_open_splash, csj_open_stream).
    public boolean csjOpen = false;
    public boolean csjOpenSplash = false;
    public boolean csjOpenStream = false;

    // The WeChat app id and secret the login hands over; no real WeChat app stands behind them.
    public String wxAppId = "wx0000000000000000";
    public String wxAppSecret = "00000000000000000000000000000000";

    /**
     * 用户: the account, the profile, the day's counts and the counters of the notices.
     */
    public static class User {
        public long uid;
        public String token = "";
        public String nickname = "";
        public int sex = 0; // 0 未设置, 1 男, 2 女
        public String imgurl = "";
        public long birthday = 0;
        public String tel = "";
        // The last code sent to a number to bind (getmobilecode), and that number.
        public String telCode = "";
        public String codeTel = "";
        public String guestUuid = "";
        public String qqOpenid = "";
        public String wechatOpenid = "";
        public String wechatUnionid = "";
        public String regId = "";
        public int regType = 0;
        public String hobby = "";
        public String constellation = "";
        public String latitude = "";
        public String longitude = "";
        public int chatPrivateType = 0; // 0 everyone, 1 my followers, 2 mutual follows
        public int locationPrivateType = 0; // 0 shown, 1 hidden
        public int sexOptionDrift = 0; // 0 any, 1 boys, 2 girls (Pro only)
        public int sexOptionVoiceFate = 0;
        public int sceneOption = 0;
        public String channel = "";
        public int versionCode = 0;
        public String versionName = "";
        public long useTime = 0;
        public long createTime = 0;
        public boolean deleted = false;

        // The day's counts, set again by refreshDay.
        public String countDay = "";
        public int throwCount = 0;
        public int pickCount = 0;
        public int publishVoiceCount = 0;
        public int followVoiceCount = 0;
        public int voicefatePicbgCount = 0;

        // Pro: never bought here (nothing is ever paid), so these stay empty.
        public int proProduct = 0;
        public String proMemberCreateAt = "";
        public String proMemberEndAt = "";

        // Counters the feed, comment, love, praise and voice fate heads keep.
        public int loveNum = 0;
        public int praiseNum = 0;
        public int commentNum = 0;
        public int answerNum = 0;
        public int notifyLoveNum = 0;
        public int notifyCommentNum = 0;
        public int notifyPraiseNum = 0;
        public int notifyLoveNumVf = 0;
        public int notifyLoveUnread = 0;
        public int notifyCommentUnread = 0;
        public int notifyPraiseUnread = 0;
        public int notifyFocusedUnread = 0;
        public int notifyLoveUnreadVf = 0;

        public boolean isPro() {
            return proMemberEndAt.length() > 0 && proMemberEndAt.compareTo(formatTime(System.currentTimeMillis())) > 0;
        }
    }

    /**
     * 海上的漂流瓶 (driftbottle/getdriftbottle): text or a voice key. pickerUid is 0 while it
     * floats; pickedBy keeps everyone who has picked it, so nobody picks it twice.
     */
    public static class SeaBottle {
        public long id;
        public long uid;
        public String clientId = "";
        public int msgType = 0; // 0 text, 1 voice
        public String msg = "";
        public String voiceUrl = "";
        public int msgLen = 0;
        public long createTime = 0;
        public long pickerUid = 0;
        public Set<Long> pickedBy = new HashSet<>();
    }

    /**
     * 岛上的瓶子 (throwbottle, the found feed), kept for the feed heads.
     */
    public static class Bottle {
        public long id;
        public long uid;
        public String clientId = "";
        public String msg = "";
        public String imageList = "";
        public String title = "";
        public int msgType = 0;
        public int msgStatus = 0;
        public int msgLen = 0;
        public int systemOpen = 0;
        public long subTagId = 0;
        public String subTagName = "";
        public long bigTagId = 0;
        public int scanneNum = 0;
        public int loveNum = 0;
        public int commentNum = 0;
        public long createTime = 0;
        public boolean deleted = false;
    }

    /**
     * 关注: uid follows toUid.
     */
    public static class Follow {
        public long id;
        public long uid;
        public long toUid;
        public long createTime;
    }

    /**
     * 拉黑: uid blocked toUid from a chat of the given kind (typeSrc 0 chat, 1 drift bottle chat,
     * 2 voice fate chat).
     */
    public static class Black {
        public long uid;
        public long toUid;
        public long chatId;
        public int typeSrc;
        public long createTime;
    }

    /**
     * 会话: kind 0 direct chat, 1 drift bottle chat, 2 voice fate chat, 3 service (kefu) chat.
     */
    public static class Chat {
        public long id;
        public int kind;
        public long uid1;
        public long uid2;
        public long bottleId;
        public long voiceFateId;
        public long createTime;
        public List<Message> messages = new ArrayList<>();
        public Map<Long, Integer> unread = new HashMap<>();
        public Set<Long> gone = new HashSet<>();
    }

    public static class Message {
        public long id;
        public long chatId;
        public long uid;
        public String msg = "";
        public int msgType = 0; // 0 text, 1 picture, 2 voice fate extra
        public int width, height, thumbWidth, thumbHeight;
        public long createTime;
        public int operType = 0; // 0 normal, 1 withdrawn
    }

    /**
     * 关注的话题 (tagfocus): uid follows the sub tag subId of the big tag bigId.
     */
    public static class TopicFocus {
        public long uid;
        public long bigId;
        public long subId;
        public String name = "";
        public long createTime;
    }

    public static class Report {
        public long uid;
        public long id;
        public String content = "";
        public int type;
        public long createTime;
    }

    public Map<Long, User> users = new HashMap<>();
    public Map<String, Long> guests = new HashMap<>();
    public Map<String, Long> phones = new HashMap<>();
    public Map<String, Long> qqOpenids = new HashMap<>();
    public Map<String, Long> wechatOpenids = new HashMap<>();

    public Map<Long, SeaBottle> seaBottles = new HashMap<>();
    public Map<Long, Bottle> bottles = new HashMap<>();
    public List<Follow> follows = new ArrayList<>();
    public List<Black> blacks = new ArrayList<>();
    public List<TopicFocus> topicFocuses = new ArrayList<>();
    public Map<Long, Chat> chats = new HashMap<>();
    public List<Report> reports = new ArrayList<>();

    // 对象存储: key (without the bucket) -> bytes and content type; the security tokens /sts gave.
    public Map<String, byte[]> objects = new HashMap<>();
    public Map<String, String> objectTypes = new HashMap<>();
    public Set<String> stsTokens = new HashSet<>();

    // seed.json: the big tags, the sub tags, the songs and the voice fate backgrounds.
    public JSONObject seed;

    public long nextUid = 10001;
    public long nextId = 1;
    public Random random = new SecureRandom();

    public Store() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("driftserver: cannot read seed.json", e);
        }
    }

    /**
     * Ids of everything but users come from one counter, so an id names one thing.
     */
    public long newId() {
        return nextId++;
    }

    public User newUser() {
        User u = new User();
        u.uid = nextUid++;
        u.token = newToken();
        u.nickname = "漂友" + u.uid;
        u.createTime = now();
        refreshDay(u);
        users.put(u.uid, u);
        return u;
    }

    public String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    /**
     * The live user with this uid and token, or null.
     */
    public User userByToken(long uid, String token) {
        User u = users.get(uid);
        if (u == null || u.deleted || !u.token.equals(token)) {
            return null;
        }
        return u;
    }

    /**
     * On the first request of a day the day's counts start again.
     */
    public void refreshDay(User u) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (day.equals(u.countDay)) {
            return;
        }
        u.countDay = day;
        u.throwCount = THROW_PER_DAY;
        u.pickCount = PICK_PER_DAY;
        u.publishVoiceCount = PUBLISH_VOICE_PER_DAY;
        u.followVoiceCount = FOLLOW_VOICE_PER_DAY;
        u.voicefatePicbgCount = PICBG_PER_DAY;
    }

    public boolean follows(long uid, long toUid) {
        for (Follow f : follows) {
            if (f.uid == uid && f.toUid == toUid) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBlack(long uid) {
        for (Black b : blacks) {
            if (b.uid == uid) {
                return true;
            }
        }
        return false;
    }

    /**
     * A block between the two, either way.
     */
    public boolean blocked(long uid, long otherUid) {
        for (Black b : blacks) {
            if ((b.uid == uid && b.toUid == otherUid) || (b.uid == otherUid && b.toUid == uid)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasChat(long uid, int kind) {
        for (Chat chat : chats.values()) {
            if (chat.kind == kind && (chat.uid1 == uid || chat.uid2 == uid) && !chat.gone.contains(uid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An object key as the app stores it (driftbottle/head/....jpg) made into the URL it can load.
     */
    public String objectUrl(String key) {
        if (key.length() == 0 || key.startsWith("http")) {
            return key;
        }
        return objectBase + key;
    }

    public String mediaUrl(String path) {
        if (path.length() == 0 || path.startsWith("http")) {
            return path;
        }
        return mediaBase + path;
    }

    // Times in seconds, as the app's ToastUtil.formatTime reads them.
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
