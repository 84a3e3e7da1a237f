/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is what its three chats share (the direct chat, the
 * drift bottle chat and the service chat): the messages, the rows of the chat lists, the pages
 * of history, the deletions and the blocks, and the lists it hands over at the hall login.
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
 * One per hall. The chats, their messages, unread counts and the conversations a user removed
 * are Store's (Store.chats, Chat.unread, Chat.gone), as are the blocks (Store.blacks, typeSrc 0
 * direct chat, 1 drift bottle chat); a message deleted by one side is hidden from that side only,
 * and that is kept here.
 */
public class ChatBook {
    public static final int DIRECT = 0;
    public static final int DRIFT = 1;
    public static final int KEFU = 3;

    // A page of history (getoldchat, getoldchatdriftbottle, getoldchatkefu).
    public static final int PAGE = 20;

    public Store store;
    public Hall hall;
    // message id -> the uids that deleted it (delchat, delchatdrif)
    public Map<Long, Set<Long>> hidden = new HashMap<>();

    public ChatBook(Hall hall) {
        this.hall = hall;
        this.store = hall.store;
    }

    /**
     * The chats and the follows of DriftServer.start: one line there. The wrapped loginhall (of
     * UserHeads, registered before) hands over the chat lists after its own reply.
     */
    public static void register(Hall hall) {
        ChatBook book = new ChatBook(hall);
        ChatHeads.register(hall, book);
        DriftChatHeads.register(hall, book);
        KefuHeads.register(hall, book);
        FollowHeads.register(hall);

        // After the login: checkmychatv2msg (direct chats), checkmychatv3msg (drift bottle chats)
        // and checkmychatmsg (the service chat), each the full list of the user's conversations,
        // so that the app's lists, which it loads only when they are empty, are whole. Every
        // loginhall follows an HTTP login, after which the app has cleared its lists.
        Hall.Handler login = hall.handlers.get("loginhall");
        hall.register("loginhall", (c, data) -> {
            login.handle(c, data);
            if (c.uid == 0 || c.uid != data.getLong("uid")) {
                return;
            }
            JSONArray direct = book.rows(c.uid, DIRECT);
            if (direct.length() > 0) {
                c.reply("checkmychatv2msg", direct);
            }
            JSONArray drift = book.rows(c.uid, DRIFT);
            if (drift.length() > 0) {
                c.reply("checkmychatv3msg", drift);
            }
            JSONArray kefu = book.rows(c.uid, KEFU);
            if (kefu.length() > 0) {
                c.reply("checkmychatmsg", kefu);
            }
        });
    }

    /**
     * The chat with this id of this kind that uid takes part in, or null.
     */
    public Store.Chat chat(long chatId, int kind, long uid) {
        Store.Chat chat = store.chats.get(chatId);
        if (chat == null || chat.kind != kind || (chat.uid1 != uid && chat.uid2 != uid)) {
            return null;
        }
        return chat;
    }

    public Store.Chat newChat(int kind, long uid1, long uid2) {
        Store.Chat chat = new Store.Chat();
        chat.id = store.newId();
        chat.kind = kind;
        chat.uid1 = uid1;
        chat.uid2 = uid2;
        chat.createTime = Store.now();
        store.chats.put(chat.id, chat);
        return chat;
    }

    public static long peer(Store.Chat chat, long uid) {
        return chat.uid1 == uid ? chat.uid2 : chat.uid1;
    }

    /**
     * A new message of uid: the other side has one more unread, and the conversation comes back
     * for both if either had removed it.
     */
    public Store.Message add(Store.Chat chat, long uid, int msgType, String msg, JSONObject sizes) {
        Store.Message m = new Store.Message();
        m.id = store.newId();
        m.chatId = chat.id;
        m.uid = uid;
        m.msgType = msgType;
        m.msg = msg;
        if (sizes != null) {
            m.width = sizes.optInt("width");
            m.height = sizes.optInt("height");
            m.thumbWidth = sizes.optInt("thumbwidth");
            m.thumbHeight = sizes.optInt("thumbheight");
        }
        m.createTime = Store.now();
        chat.messages.add(m);
        long other = peer(chat, uid);
        chat.unread.put(other, chat.unread.getOrDefault(other, 0) + 1);
        chat.gone.clear();
        return m;
    }

    public Store.Message message(Store.Chat chat, long msgId) {
        for (Store.Message m : chat.messages) {
            if (m.id == msgId) {
                return m;
            }
        }
        return null;
    }

    public boolean visible(Store.Message m, long viewer) {
        Set<Long> by = hidden.get(m.id);
        return by == null || !by.contains(viewer);
    }

    public void hide(Store.Message m, long viewer) {
        hidden.computeIfAbsent(m.id, k -> new HashSet<>()).add(viewer);
    }

    /**
     * The message as notifychat, notifychatdriftbottle, notifychatkefu, the voice fate chat
     * (VoiceFateManager2: type 2 is a voice of the voice fate, msg its URL and width its seconds)
     * and the history pages give it: every key, sizes 0 for a text. A withdrawn message keeps its
     * text for its sender only (the app offers him to edit it again).
     */
    public static JSONObject record(Store.Message m, long viewer) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("chatid", m.chatId);
        o.put("uid", m.uid);
        o.put("msg", m.operType == 1 && m.uid != viewer ? "" : m.msg);
        o.put("msgtype", m.msgType);
        o.put("width", m.width);
        o.put("height", m.height);
        o.put("thumbwidth", m.thumbWidth);
        o.put("thumbheight", m.thumbHeight);
        o.put("create_time", m.createTime);
        o.put("opertype", m.operType);
        return o;
    }

    /**
     * A conversation as viewer's list shows it (ChatManager, DriftBottleManager.parseSession,
     * KefuChatManager.SessionInfo read these): the other side, the last message viewer still
     * has, his unread count and whether he blocked the other side in it.
     */
    public JSONObject row(Store.Chat chat, long viewer) throws Exception {
        long other = peer(chat, viewer);
        Store.Message last = null;
        int count = 0;
        for (Store.Message m : chat.messages) {
            if (visible(m, viewer)) {
                last = m;
                count++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("id", chat.id);
        o.put("touid", other);
        if (chat.kind == KEFU) {
            o.put("uid1", chat.uid1);
            o.put("uid2", chat.uid2);
            o.put("toname", store.users.get(other).nickname);
            o.put("tofaceurl", "");
        } else {
            Store.User u = store.users.get(other);
            o.put("toname", u.nickname);
            o.put("tofaceurl", u.imgurl);
            o.put("is_black", blackOf(chat, viewer) != null);
        }
        if (chat.kind == DRIFT) {
            o.put("bottleid", chat.bottleId);
        }
        o.put("lastuid", last == null ? 0 : last.uid);
        o.put("last_msg", last == null ? "" : record(last, viewer).getString("msg"));
        o.put("last_msg_type", last == null ? 0 : last.msgType);
        o.put("last_time", last == null ? chat.createTime : last.createTime);
        o.put("last_msg_id", last == null ? 0 : last.id);
        o.put("last_oper_type", last == null ? 0 : last.operType);
        o.put("unread_count", chat.unread.getOrDefault(viewer, 0));
        o.put("count", count);
        return o;
    }

    /**
     * viewer's conversations of this kind that he has not removed, the latest first.
     */
    public JSONArray rows(long viewer, int kind) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Chat chat : store.chats.values()) {
            if (chat.kind == kind && (chat.uid1 == viewer || chat.uid2 == viewer) && !chat.gone.contains(viewer)) {
                rows.add(row(chat, viewer));
            }
        }
        rows.sort((a, b) -> Long.compare(b.optLong("last_time"), a.optLong("last_time")));
        return new JSONArray(rows);
    }

    /**
     * getoldchat and getoldchatdriftbottle: the page of viewer's messages older than oldMsgId
     * (all when 0), newest first, as the app puts each one in front of the last;
     * {chatid, hasdata (older ones remain), records: "null" or the array as a string}.
     */
    public JSONObject history(Store.Chat chat, long viewer, long oldMsgId) throws Exception {
        List<Store.Message> older = new ArrayList<>();
        for (Store.Message m : chat.messages) {
            if (visible(m, viewer) && (oldMsgId == 0 || m.id < oldMsgId)) {
                older.add(m);
            }
        }
        JSONArray records = new JSONArray();
        for (int i = older.size() - 1; i >= 0 && records.length() < PAGE; i--) {
            records.put(record(older.get(i), viewer));
        }
        JSONObject o = new JSONObject();
        o.put("chatid", chat.id);
        o.put("hasdata", older.size() > PAGE);
        o.put("records", records.length() == 0 ? "null" : records.toString());
        return o;
    }

    /**
     * uid's block of the other side in this chat, or null.
     */
    public Store.Black blackOf(Store.Chat chat, long uid) {
        for (Store.Black b : store.blacks) {
            if (b.chatId == chat.id && b.uid == uid) {
                return b;
            }
        }
        return null;
    }

    /**
     * The errcode of a message uid cannot send in this chat: 601 he blocked the other side, 600
     * the other side blocked him; 0 when it can go.
     */
    public int blockCode(Store.Chat chat, long uid) {
        if (blackOf(chat, uid) != null) {
            return 601;
        }
        if (blackOf(chat, peer(chat, uid)) != null) {
            return 600;
        }
        return 0;
    }

    /**
     * chatsetblack and chatdriftsetblack: uid blocks the other side in this chat;
     * {code: 1 when the other side had already blocked him, else 0, chatid}.
     */
    public JSONObject setBlack(Store.Chat chat, long uid, int typeSrc) throws Exception {
        if (blackOf(chat, uid) == null) {
            Store.Black b = new Store.Black();
            b.uid = uid;
            b.toUid = peer(chat, uid);
            b.chatId = chat.id;
            b.typeSrc = typeSrc;
            b.createTime = Store.now();
            store.blacks.add(b);
        }
        int code = blackOf(chat, peer(chat, uid)) != null ? 1 : 0;
        return new JSONObject().put("code", code).put("chatid", chat.id);
    }

    public void cancelBlack(Store.Chat chat, long uid) {
        store.blacks.remove(blackOf(chat, uid));
    }

    /**
     * The withdraw and delete heads answer {chatid, msgid}.
     */
    /**
     * The heads the direct and the drift bottle chat share, under the names of kind's chat (the
     * block's typeSrc is kind):
     * - withdraw {chatid, msgid}: the sender takes back his message -> {chatid, msgid}, and the
     *   other side is told with "notify" + withdraw {chatid, msgid};
     * - del {chatid, msgid}: the message leaves this user's history -> {chatid, msgid};
     * - setBlack {chatid, touid} -> {code, chatid}; cancelBlack {chatid} -> {chatid};
     * - setGone {chatid}: the conversation leaves this user's list until a new message;
     *   clearUnread {chatid}. No reply is read for either.
     */
    public void registerMessageHeads(int kind, String withdraw, String del, String setBlack,
                                     String cancelBlack, String setGone, String clearUnread) {
        hall.register(withdraw, (c, data) -> {
            Store.Chat chat = chat(data.getLong("chatid"), kind, c.uid);
            Store.Message m = chat == null ? null : message(chat, data.getLong("msgid"));
            if (m == null || m.uid != c.uid || m.operType == 1) {
                c.reply(withdraw, 1, "撤回失败");
                return;
            }
            m.operType = 1;
            c.reply(withdraw, ids(chat, m));
            hall.push(peer(chat, c.uid), "notify" + withdraw, ids(chat, m));
        });

        hall.register(del, (c, data) -> {
            Store.Chat chat = chat(data.getLong("chatid"), kind, c.uid);
            Store.Message m = chat == null ? null : message(chat, data.getLong("msgid"));
            if (m == null || !visible(m, c.uid)) {
                c.reply(del, 1, "删除失败");
                return;
            }
            hide(m, c.uid);
            c.reply(del, ids(chat, m));
        });

        hall.register(setBlack, (c, data) -> {
            Store.Chat chat = chat(data.getLong("chatid"), kind, c.uid);
            if (chat == null) {
                c.reply(setBlack, 1, "会话不存在");
                return;
            }
            c.reply(setBlack, setBlack(chat, c.uid, kind));
        });

        hall.register(cancelBlack, (c, data) -> {
            Store.Chat chat = chat(data.getLong("chatid"), kind, c.uid);
            if (chat == null) {
                c.reply(cancelBlack, 1, "会话不存在");
                return;
            }
            cancelBlack(chat, c.uid);
            c.reply(cancelBlack, new JSONObject().put("chatid", chat.id));
        });

        hall.register(setGone, (c, data) -> {
            Store.Chat chat = chat(data.getLong("chatid"), kind, c.uid);
            if (chat != null) {
                chat.gone.add(c.uid);
                chat.unread.remove(c.uid);
            }
        });

        hall.register(clearUnread, (c, data) -> {
            Store.Chat chat = chat(data.getLong("chatid"), kind, c.uid);
            if (chat != null) {
                chat.unread.remove(c.uid);
            }
        });
    }

    public static JSONObject ids(Store.Chat chat, Store.Message m) throws Exception {
        return new JSONObject().put("chatid", chat.id).put("msgid", m.id);
    }
}
