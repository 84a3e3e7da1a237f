/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its voice fate heads (声音缘分): publishing a sung
 * first part of a song, other users' voices to listen to, loving one, singing the second part
 * along, the song list, the own lyrics and the background pictures.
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

/**
 * register also registers the voice fate chat (VoiceFateChatHeads), which shares this group's
 * state, and billing (PayHeads), so DriftServer.start needs one line for them.
 */
public class VoiceFateHeads {
    // Voices handed out by one getvoicefate; the app asks again while it holds fewer than 30.
    public static final int FATE_PAGE = 20;
    public static final int SONG_PAGE = 20;
    public static final int LOVE_PAGE = 20;
    // The publish page has five slots for backgrounds: the own picture and four of the history.
    public static final int PICBG_SLOTS = 4;
    // A sung part lasts 5 to 60 seconds (the app stops recording at 25 or 59).
    public static final int VOICE_SEC_MIN = 5;
    public static final int VOICE_SEC_MAX = 60;

    /**
     * 声音缘分: the first part of a song, sung by uid over a background picture. type 0 is a song
     * of the list, 1 the singer's own lyrics (finisheditsong).
     */
    public static class VoiceFate {
        public long id;
        public long uid;
        public String clientId = "";
        public int type = 0;
        public long songId;
        public String songTitle = "";
        public String songAuthor = "";
        public String part1 = "";
        public String part2 = "";
        public String voiceUrl = "";
        public int voiceSec = 0;
        public String picUrl = "";
        public long createTime;
        // Who has seen it (addpickrecordvf), loved it and sung along with it.
        public Set<Long> seenBy = new HashSet<>();
        public Set<Long> lovedBy = new HashSet<>();
        public Set<Long> followedBy = new HashSet<>();
    }

    /**
     * 自己写的歌词 (finisheditsong): only its writer sings it.
     */
    public static class Song {
        public long id;
        public long uid;
        public String title = "";
        public String author = "";
        public String part1 = "";
        public String part2 = "";
    }

    /**
     * 喜欢: uid loved the voice fate fateId of ownerUid.
     */
    public static class Love {
        public long id;
        public long fateId;
        public long uid;
        public long ownerUid;
        public long createTime;
    }

    /**
     * A background picture a user has published with. createTime is in milliseconds, as the
     * publish page compares it with System.currentTimeMillis to find the oldest slot.
     */
    public static class PicBg {
        public long id;
        public String picUrl = "";
        public long createTime;
    }

    /**
     * The group's state, one per hall.
     */
    public static class State {
        public Map<Long, VoiceFate> fates = new HashMap<>();
        public Map<Long, Song> songs = new HashMap<>();
        public List<Love> loves = new ArrayList<>();
        public Map<Long, List<PicBg>> picBgs = new HashMap<>();
        // Voice fate chat messages a user has deleted for himself (delchatvoicefate).
        public Map<Long, Set<Long>> hiddenMessages = new HashMap<>();
        // Own lyrics get ids far above the seed songs', so the song list (paged by maxid) never
        // meets them.
        public long nextSongId = 1000001;
    }

    public static void register(Hall hall) {
        Store store = hall.store;
        State state = new State();
        hall.voiceFates = state;

        // getsonglist {maxid} -> the songs of seed.json after maxid, a page at a time; "" when
        // the app has them all.
        hall.register("getsonglist", (c, data) -> {
            long maxId = data.optLong("maxid");
            List<JSONObject> songs = new ArrayList<>();
            JSONArray seedSongs = store.seed.getJSONArray("songs");
            for (int i = 0; i < seedSongs.length(); i++) {
                if (seedSongs.getJSONObject(i).getLong("id") > maxId) {
                    songs.add(seedSongs.getJSONObject(i));
                }
            }
            songs.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
            if (songs.size() == 0) {
                c.reply("getsonglist", "");
                return;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < songs.size() && i < SONG_PAGE; i++) {
                JSONObject s = songs.get(i);
                arr.put(new JSONObject().put("id", s.getLong("id")).put("title", s.getString("title"))
                        .put("singer", s.getString("singer")).put("part1_lyrics", s.getString("part1_lyrics"))
                        .put("part2_lyrics", s.getString("part2_lyrics")));
            }
            c.reply("getsonglist", arr);
        });

        // finisheditsong {title, author, part1, part2}: the user's own lyrics become a song he can
        // publish -> {song_id, title, author, part1, part2}. The limits are the publish page's.
        hall.register("finisheditsong", (c, data) -> {
            Song s = new Song();
            s.title = data.getString("title").trim();
            s.author = data.getString("author").trim();
            s.part1 = data.getString("part1").trim();
            s.part2 = data.getString("part2").trim();
            if (s.title.length() == 0 || s.author.length() == 0 || s.part1.length() == 0 || s.part2.length() == 0) {
                c.reply("finisheditsong", 1, "歌名、歌手和歌词都不能为空");
                return;
            }
            if (s.title.length() > 15 || s.author.length() > 8 || s.part1.length() > 50 || s.part2.length() > 50) {
                c.reply("finisheditsong", 1, "歌名或歌词太长");
                return;
            }
            s.id = state.nextSongId++;
            s.uid = c.uid;
            state.songs.put(s.id, s);
            c.reply("finisheditsong", new JSONObject().put("song_id", s.id).put("title", s.title)
                    .put("author", s.author).put("part1", s.part1).put("part2", s.part2));
        });

        // publishvoicefate {voice_url (object key), song_id, voice_sec, clientid, pic_url, pic_type}
        // -> {id, clientid}. pic_type 1: pic_url is the key of a picture just uploaded; 0: the URL
        // of a slot, or "" for the own picture. Each publish spends one of publish_voice_count;
        // the picture joins the user's background history.
        hall.register("publishvoicefate", (c, data) -> {
            Store.User u = c.user();
            store.refreshDay(u);
            if (u.publishVoiceCount <= 0) {
                c.reply("publishvoicefate", 1, "今日次数已用完");
                return;
            }
            VoiceFate f = new VoiceFate();
            long songId = data.getLong("song_id");
            JSONObject seedSong = seedSong(store, songId);
            Song own = state.songs.get(songId);
            if (seedSong != null) {
                f.type = 0;
                f.songTitle = seedSong.getString("title");
                f.songAuthor = seedSong.getString("singer");
                f.part1 = seedSong.getString("part1_lyrics");
                f.part2 = seedSong.getString("part2_lyrics");
            } else if (own != null && own.uid == u.uid) {
                f.type = 1;
                f.songTitle = own.title;
                f.songAuthor = own.author;
                f.part1 = own.part1;
                f.part2 = own.part2;
            } else {
                c.reply("publishvoicefate", 1, "歌曲不存在");
                return;
            }
            String voiceKey = data.getString("voice_url");
            f.voiceSec = data.getInt("voice_sec");
            if (!store.objects.containsKey(voiceKey)) {
                c.reply("publishvoicefate", 1, "声音上传失败,请重试");
                return;
            }
            if (f.voiceSec < VOICE_SEC_MIN || f.voiceSec > VOICE_SEC_MAX) {
                c.reply("publishvoicefate", 1, "录制时间需为5到60秒");
                return;
            }
            String pic = data.optString("pic_url");
            if (data.optInt("pic_type") == 1) {
                if (!store.objects.containsKey(pic)) {
                    c.reply("publishvoicefate", 1, "背景图片上传失败,请重试");
                    return;
                }
                f.picUrl = store.objectUrl(pic);
            } else if (pic.length() > 0) {
                f.picUrl = store.objectUrl(pic);
            } else {
                f.picUrl = u.imgurl.length() > 0 ? u.imgurl : defaultPicBg(store);
            }
            u.publishVoiceCount--;
            f.id = store.newId();
            f.uid = u.uid;
            f.clientId = data.getString("clientid");
            f.songId = songId;
            f.voiceUrl = store.objectUrl(voiceKey);
            f.createTime = Store.now();
            state.fates.put(f.id, f);
            addPicBg(store, state, u, f.picUrl);
            c.reply("publishvoicefate", new JSONObject().put("id", f.id).put("clientid", f.clientId));
        });

        // getvoicefate {} -> voices of others to listen to, newest first: not seen, loved or sung
        // along by this user, of the sex he chose (sex_option_voice_fate), none of someone
        // blocked either way; "" when there are none.
        hall.register("getvoicefate", (c, data) -> {
            List<VoiceFate> found = fatesFor(store, state, c.user());
            if (found.size() == 0) {
                c.reply("getvoicefate", "");
                return;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < found.size() && i < FATE_PAGE; i++) {
                arr.put(fateJson(store, found.get(i)));
            }
            c.reply("getvoicefate", arr);
        });

        // addpickrecordvf {voice_fate_id}: the user has seen it; getvoicefate leaves it out from
        // now on. No reply is read.
        hall.register("addpickrecordvf", (c, data) -> {
            VoiceFate f = state.fates.get(data.getLong("voice_fate_id"));
            if (f != null) {
                f.seenBy.add(c.uid);
            }
        });

        // hitlovevoicefate {voice_fate_id}: one love per user and voice; the singer's counters go
        // up and he gets notifyhitlovevoicefate with the love record. The app reads no reply.
        hall.register("hitlovevoicefate", (c, data) -> {
            VoiceFate f = state.fates.get(data.getLong("voice_fate_id"));
            if (f == null || f.uid == c.uid || store.users.get(f.uid).deleted) {
                c.reply("hitlovevoicefate", 1, "数据错误");
                return;
            }
            if (f.lovedBy.contains(c.uid)) {
                c.reply("hitlovevoicefate", 1, "已经喜欢过了");
                return;
            }
            f.lovedBy.add(c.uid);
            f.seenBy.add(c.uid);
            Love l = new Love();
            l.id = store.newId();
            l.fateId = f.id;
            l.uid = c.uid;
            l.ownerUid = f.uid;
            l.createTime = Store.now();
            state.loves.add(l);
            Store.User owner = store.users.get(f.uid);
            owner.notifyLoveNumVf++;
            owner.notifyLoveUnreadVf++;
            c.reply("hitlovevoicefate", new JSONObject());
            hall.push(owner.uid, "notifyhitlovevoicefate", loveJson(store, state, l));
        });

        // getoldloverecordvf {uid, lasttime}: the loves of the user's voices older than lasttime
        // (seconds, or the app's milliseconds when it holds none), newest first; "" when there
        // are no more.
        hall.register("getoldloverecordvf", (c, data) -> {
            long lastTime = data.optLong("lasttime");
            List<Love> found = new ArrayList<>();
            for (Love l : state.loves) {
                if (l.ownerUid == c.uid && l.createTime < lastTime && !store.users.get(l.uid).deleted) {
                    found.add(l);
                }
            }
            if (found.size() == 0) {
                c.reply("getoldloverecordvf", "");
                return;
            }
            found.sort((a, b) -> Long.compare(b.id, a.id));
            JSONArray arr = new JSONArray();
            for (int i = 0; i < found.size() && i < LOVE_PAGE; i++) {
                arr.put(loveJson(store, state, found.get(i)));
            }
            c.reply("getoldloverecordvf", arr);
        });

        // enterhitlovevf {}: the user has looked at his loves; notify_love_unread_num_vf is 0 again.
        hall.register("enterhitlovevf", (c, data) -> c.user().notifyLoveUnreadVf = 0);

        // getpicbgdata {} -> the backgrounds of the publish page: the user's history, newest
        // first, then the backgrounds of seed.json, four at most.
        hall.register("getpicbgdata", (c, data) -> {
            Store.User u = c.user();
            JSONArray arr = new JSONArray();
            List<String> urls = new ArrayList<>();
            List<PicBg> history = new ArrayList<>(state.picBgs.getOrDefault(u.uid, new ArrayList<>()));
            history.sort((a, b) -> Long.compare(b.createTime, a.createTime));
            for (PicBg p : history) {
                if (arr.length() < PICBG_SLOTS && !p.picUrl.equals(u.imgurl)) {
                    arr.put(new JSONObject().put("id", p.id).put("picurl", p.picUrl).put("default", false)
                            .put("create_time", p.createTime));
                    urls.add(p.picUrl);
                }
            }
            JSONArray seedBgs = store.seed.getJSONArray("picbgs");
            for (int i = 0; i < seedBgs.length() && arr.length() < PICBG_SLOTS; i++) {
                JSONObject s = seedBgs.getJSONObject(i);
                String url = store.mediaUrl(s.getString("picurl"));
                if (!urls.contains(url)) {
                    arr.put(new JSONObject().put("id", s.getLong("id")).put("picurl", url)
                            .put("default", s.getBoolean("default")).put("create_time", 0));
                }
            }
            c.reply("getpicbgdata", arr);
        });

        // followvoicefate {voice_fate_id, voice_url (object key), voice_sec, clientid}: the user
        // sings the second part along. A voice fate chat between the two opens with both voices,
        // the singer's first and this one; the reply is {clientmsgid, chatid, msgid, create_at} of
        // this voice, and the singer gets it as notifyfollowvoicefate. Each follow spends one of
        // follow_voice_count.
        hall.register("followvoicefate", (c, data) -> {
            Store.User u = c.user();
            store.refreshDay(u);
            VoiceFate f = state.fates.get(data.getLong("voice_fate_id"));
            if (f == null || f.uid == u.uid || store.users.get(f.uid).deleted) {
                c.reply("followvoicefate", 1, "数据错误");
                return;
            }
            if (store.blocked(u.uid, f.uid)) {
                c.reply("followvoicefate", 1, "无法接唱");
                return;
            }
            if (f.followedBy.contains(u.uid)) {
                c.reply("followvoicefate", 1, "你已经接唱过了");
                return;
            }
            if (u.followVoiceCount <= 0) {
                c.reply("followvoicefate", 1, "今日次数已用完");
                return;
            }
            String voiceKey = data.getString("voice_url");
            int sec = data.getInt("voice_sec");
            if (!store.objects.containsKey(voiceKey)) {
                c.reply("followvoicefate", 1, "声音上传失败,请重试");
                return;
            }
            if (sec < VOICE_SEC_MIN || sec > VOICE_SEC_MAX) {
                c.reply("followvoicefate", 1, "录制时间需为5到60秒");
                return;
            }
            u.followVoiceCount--;
            f.followedBy.add(u.uid);
            f.seenBy.add(u.uid);
            Store.Chat chat = new Store.Chat();
            chat.id = store.newId();
            chat.kind = 2;
            chat.uid1 = f.uid;
            chat.uid2 = u.uid;
            chat.voiceFateId = f.id;
            chat.createTime = Store.now();
            store.chats.put(chat.id, chat);
            VoiceFateChatHeads.addMessage(store, chat, f.uid, f.voiceUrl, 2, f.voiceSec, 0, 0, 0, f.createTime);
            Store.Message m = VoiceFateChatHeads.addMessage(store, chat, u.uid, store.objectUrl(voiceKey), 2, sec, 0, 0, 0, Store.now());
            chat.unread.put(f.uid, 1);
            c.reply("followvoicefate", new JSONObject().put("clientmsgid", data.getString("clientid"))
                    .put("chatid", chat.id).put("msgid", m.id).put("create_at", m.createTime));
            hall.push(f.uid, "notifyfollowvoicefate", ChatBook.record(m, f.uid));
        });

        VoiceFateChatHeads.register(hall, state);
        PayHeads.register(hall);

        // After loginhall: checkmyvoicefatemsg, a page of the voices waiting for the user, and
        // checkmychatv4msg, the full list of his voice fate chats (the app loads the list only
        // while it holds none). Every loginhall follows an HTTP login, after which the app has
        // cleared both.
        Hall.Handler loginhall = hall.handlers.get("loginhall");
        hall.register("loginhall", (c, data) -> {
            loginhall.handle(c, data);
            if (c.uid == 0 || c.uid != data.getLong("uid")) {
                return;
            }
            List<VoiceFate> found = fatesFor(store, state, c.user());
            JSONArray fates = new JSONArray();
            for (int i = 0; i < found.size() && i < FATE_PAGE; i++) {
                fates.put(fateJson(store, found.get(i)));
            }
            if (fates.length() > 0) {
                c.reply("checkmyvoicefatemsg", fates);
            }
            JSONArray sessions = VoiceFateChatHeads.sessionsJson(store, state, c.uid, true);
            if (sessions.length() > 0) {
                c.reply("checkmychatv4msg", sessions);
            }
        });
    }

    /**
     * Voices of others for u, newest first (see getvoicefate).
     */
    public static List<VoiceFate> fatesFor(Store store, State state, Store.User u) {
        List<VoiceFate> found = new ArrayList<>();
        for (VoiceFate f : state.fates.values()) {
            Store.User owner = store.users.get(f.uid);
            if (f.uid == u.uid || owner.deleted || store.blocked(u.uid, f.uid)) {
                continue;
            }
            if (f.seenBy.contains(u.uid) || f.lovedBy.contains(u.uid) || f.followedBy.contains(u.uid)) {
                continue;
            }
            if (u.sexOptionVoiceFate != 0 && owner.sex != u.sexOptionVoiceFate) {
                continue;
            }
            found.add(f);
        }
        found.sort((a, b) -> Long.compare(b.id, a.id));
        return found;
    }

    /**
     * A voice fate as VoiceFateManager.parseVoiceFate reads it, with the singer as he is now.
     */
    public static JSONObject fateJson(Store store, VoiceFate f) throws Exception {
        Store.User owner = store.users.get(f.uid);
        JSONObject o = new JSONObject();
        o.put("id", f.id);
        o.put("song_id", f.songId);
        o.put("song_title", f.songTitle);
        o.put("song_author", f.songAuthor);
        o.put("song_part1", f.part1);
        o.put("song_part2", f.part2);
        o.put("part1_uid", f.uid);
        o.put("part1_voice_url", f.voiceUrl);
        o.put("part1_voice_sec", f.voiceSec);
        o.put("part1_nickname", owner.nickname);
        o.put("part1_faceurl", owner.imgurl);
        o.put("part1_create_at", f.createTime);
        o.put("pic_url", f.picUrl);
        return o;
    }

    /**
     * A love record as VoiceFateManager.onMessagesLoaded and onNewMessage read it: the lover and
     * the song he loved; type 0 a song of the list, 1 own lyrics.
     */
    public static JSONObject loveJson(Store store, State state, Love l) throws Exception {
        VoiceFate f = state.fates.get(l.fateId);
        Store.User lover = store.users.get(l.uid);
        JSONObject o = new JSONObject();
        o.put("id", l.id);
        o.put("song_id", f.songId);
        o.put("song_title", f.songTitle);
        o.put("uid", lover.uid);
        o.put("type", f.type);
        o.put("faceurl", lover.imgurl);
        o.put("nickname", lover.nickname);
        o.put("voice_fate_id", f.id);
        o.put("createtime", l.createTime);
        return o;
    }

    public static JSONObject seedSong(Store store, long id) throws Exception {
        JSONArray songs = store.seed.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            if (songs.getJSONObject(i).getLong("id") == id) {
                return songs.getJSONObject(i);
            }
        }
        return null;
    }

    public static String defaultPicBg(Store store) throws Exception {
        JSONArray bgs = store.seed.getJSONArray("picbgs");
        for (int i = 0; i < bgs.length(); i++) {
            if (bgs.getJSONObject(i).getBoolean("default")) {
                return store.mediaUrl(bgs.getJSONObject(i).getString("picurl"));
            }
        }
        return "";
    }

    /**
     * As the publish page keeps its slots: not the own picture, each URL once; publishing with
     * one again makes it the newest.
     */
    public static void addPicBg(Store store, State state, Store.User u, String url) {
        if (url.length() == 0 || url.equals(u.imgurl)) {
            return;
        }
        List<PicBg> history = state.picBgs.computeIfAbsent(u.uid, k -> new ArrayList<>());
        for (PicBg p : history) {
            if (p.picUrl.equals(url)) {
                p.createTime = System.currentTimeMillis();
                return;
            }
        }
        PicBg p = new PicBg();
        p.id = store.newId();
        p.picUrl = url;
        p.createTime = System.currentTimeMillis();
        history.add(p);
    }
}
