/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its voice fate chat heads: the chats that open
 * when someone sings along with a voice (followvoicefate), their messages, withdrawals,
 * deletions, blocks and unread counts.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chats are Store.chats of kind 2 (uid1 the singer, uid2 who sang along), their blocks
 * Store.blacks of typeSrc 2 for one chat. VoiceFateHeads.register registers these heads.
 */
public class VoiceFateChatHeads {
    public static final int MESSAGE_PAGE = 20;

    // The head of a new message pushed to the other user. The app has no notifychatvoicefate;
    // notifyfollowvoicefate is the one that reaches VoiceFateManager2.onNewMessage, which reads
    // any voice fate chat message.
    public static final String PUSH_MESSAGE = "notifyfollowvoicefate";

    public static void register(Hall hall, VoiceFateHeads.State state) {
        Store store = hall.store;

        // getchatdlginfovoicefate {} -> the user's voice fate chats, or "null" when he has none.
        hall.register("getchatdlginfovoicefate", (c, data) -> {
            JSONArray sessions = sessionsJson(store, state, c.uid, true);
            c.reply("getchatdlginfovoicefate", sessions.length() == 0 ? "null" : sessions);
        });

        // getchatinfovoicefate {chatid} -> one chat, asked for when a message of a chat the app
        // does not hold arrives.
        hall.register("getchatinfovoicefate", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            if (chat == null) {
                c.reply("getchatinfovoicefate", 1, "会话不存在");
                return;
            }
            c.reply("getchatinfovoicefate", sessionJson(store, state, chat, c.uid, false));
        });

        // getoldchatvoicefate {chatid, oldmsgid} -> {chatid, hasdata, records}: the messages
        // before oldmsgid (all when 0), newest first, a page at a time; records "null" when none.
        hall.register("getoldchatvoicefate", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            if (chat == null) {
                c.reply("getoldchatvoicefate", 1, "会话不存在");
                return;
            }
            long oldMsgId = data.optLong("oldmsgid");
            List<Store.Message> older = new ArrayList<>();
            for (Store.Message m : visible(state, chat, c.uid)) {
                if (oldMsgId == 0 || m.id < oldMsgId) {
                    older.add(m);
                }
            }
            JSONArray records = new JSONArray();
            for (int i = older.size() - 1; i >= 0 && records.length() < MESSAGE_PAGE; i--) {
                records.put(ChatBook.record(older.get(i), c.uid));
            }
            JSONObject o = new JSONObject();
            o.put("chatid", chat.id);
            o.put("hasdata", older.size() > MESSAGE_PAGE);
            o.put("records", records.length() == 0 ? "null" : records.toString());
            c.reply("getoldchatvoicefate", o);
        });

        // chatvoicefate {chatid, voice_fate_id, touid, clientmsgid, type 0 text / 1 picture,
        // content, [width, height, thumbwidth, thumbheight]} -> {clientmsgid, chatid, msgid,
        // create_at}; the other user gets the message. A block in this chat fails it with
        // {clientmsgid, chatid}: 600 when the other blocked the sender, 601 when the sender did.
        hall.register("chatvoicefate", (c, data) -> {
            String clientMsgId = data.getString("clientmsgid");
            long chatId = data.getLong("chatid");
            Store.Chat chat = chatOf(store, c.uid, chatId);
            JSONObject failed = new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chatId);
            if (chat == null) {
                c.reply("chatvoicefate", 1, failed);
                return;
            }
            long other = other(chat, c.uid);
            if (chatBlack(store, chat, other, c.uid) != null) {
                c.reply("chatvoicefate", 600, failed);
                return;
            }
            if (chatBlack(store, chat, c.uid, other) != null) {
                c.reply("chatvoicefate", 601, failed);
                return;
            }
            int type = data.getInt("type");
            String content = data.getString("content");
            if ((type != 0 && type != 1) || content.trim().length() == 0 || store.users.get(other).deleted) {
                c.reply("chatvoicefate", 1, failed);
                return;
            }
            Store.Message m = addMessage(store, chat, c.uid, content, type, data.optInt("width"), data.optInt("height"),
                    data.optInt("thumbwidth"), data.optInt("thumbheight"), Store.now());
            chat.unread.put(other, chat.unread.getOrDefault(other, 0) + 1);
            chat.gone.clear();
            c.reply("chatvoicefate", new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chat.id)
                    .put("msgid", m.id).put("create_at", m.createTime));
            hall.push(other, PUSH_MESSAGE, ChatBook.record(m, other));
        });

        // chatvoicefatewidthdraw {chatid, msgid}: the sender takes his message back -> {chatid,
        // msgid}; the other user gets notifychatvoicefatedraw {chatid, msgid}.
        hall.register("chatvoicefatewidthdraw", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            Store.Message m = chat == null ? null : message(chat, data.getLong("msgid"));
            if (m == null || m.uid != c.uid) {
                c.reply("chatvoicefatewidthdraw", 1, "只能撤回自己的消息");
                return;
            }
            if (m.operType == 1) {
                c.reply("chatvoicefatewidthdraw", 1, "消息已撤回");
                return;
            }
            m.operType = 1;
            JSONObject o = new JSONObject().put("chatid", chat.id).put("msgid", m.id);
            c.reply("chatvoicefatewidthdraw", o);
            hall.push(other(chat, c.uid), "notifychatvoicefatedraw", o);
        });

        // delchatvoicefate {chatid, msgid}: the message is gone from this user's view of the chat
        // -> {chatid, msgid}.
        hall.register("delchatvoicefate", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            Store.Message m = chat == null ? null : message(chat, data.getLong("msgid"));
            if (m == null) {
                c.reply("delchatvoicefate", 1, "消息不存在");
                return;
            }
            state.hiddenMessages.computeIfAbsent(c.uid, k -> new HashSet<>()).add(m.id);
            c.reply("delchatvoicefate", new JSONObject().put("chatid", chat.id).put("msgid", m.id));
        });

        // chatvoicefatesetblack {chatid, touid} -> {code, chatid, touid}: the user blocks the other
        // in this chat; code 1 when the other had already blocked him.
        hall.register("chatvoicefatesetblack", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            if (chat == null || other(chat, c.uid) != data.getLong("touid")) {
                c.reply("chatvoicefatesetblack", 1, "数据错误");
                return;
            }
            long other = other(chat, c.uid);
            if (chatBlack(store, chat, c.uid, other) == null) {
                Store.Black b = new Store.Black();
                b.uid = c.uid;
                b.toUid = other;
                b.chatId = chat.id;
                b.typeSrc = 2;
                b.createTime = Store.now();
                store.blacks.add(b);
            }
            int code = chatBlack(store, chat, other, c.uid) != null ? 1 : 0;
            c.reply("chatvoicefatesetblack", new JSONObject().put("code", code).put("chatid", chat.id).put("touid", other));
        });

        // chatcancelvoicefatesetblack {chatid} -> {chatid}: the user's block in this chat ends.
        hall.register("chatcancelvoicefatesetblack", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            if (chat == null) {
                c.reply("chatcancelvoicefatesetblack", 1, "数据错误");
                return;
            }
            store.blacks.remove(chatBlack(store, chat, c.uid, other(chat, c.uid)));
            c.reply("chatcancelvoicefatesetblack", new JSONObject().put("chatid", chat.id));
        });

        // chatvoicefatesetgone {chatid}: the chat leaves the user's list until a new message.
        // No reply is read.
        hall.register("chatvoicefatesetgone", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            if (chat != null) {
                chat.gone.add(c.uid);
                chat.unread.put(c.uid, 0);
            }
        });

        // clearchatunreadcountvf {chatid}: the user has read the chat. No reply is read.
        hall.register("clearchatunreadcountvf", (c, data) -> {
            Store.Chat chat = chatOf(store, c.uid, data.getLong("chatid"));
            if (chat != null) {
                chat.unread.put(c.uid, 0);
            }
        });
    }

    public static Store.Message addMessage(Store store, Store.Chat chat, long uid, String msg, int type, int width, int height,
                                           int thumbWidth, int thumbHeight, long createTime) {
        Store.Message m = new Store.Message();
        m.id = store.newId();
        m.chatId = chat.id;
        m.uid = uid;
        m.msg = msg;
        m.msgType = type;
        m.width = width;
        m.height = height;
        m.thumbWidth = thumbWidth;
        m.thumbHeight = thumbHeight;
        m.createTime = createTime;
        chat.messages.add(m);
        return m;
    }

    /**
     * A chat as VoiceFateManager2's session parsers read it, seen by viewer: the other user,
     * the last message he can see, his unread count and whether he blocked the other here.
     * getchatinfovoicefate reads no last_oper_type.
     */
    public static JSONObject sessionJson(Store store, VoiceFateHeads.State state, Store.Chat chat, long viewer,
                                         boolean operType) throws Exception {
        Store.User other = store.users.get(other(chat, viewer));
        List<Store.Message> messages = visible(state, chat, viewer);
        Store.Message last = messages.size() > 0 ? messages.get(messages.size() - 1) : null;
        JSONObject o = new JSONObject();
        o.put("id", chat.id);
        o.put("uid1", chat.uid1);
        o.put("uid2", chat.uid2);
        o.put("touid", other.uid);
        o.put("toname", other.nickname);
        o.put("tofaceurl", other.imgurl);
        o.put("last_msg_id", last == null ? 0 : last.id);
        o.put("lastuid", last == null ? 0 : last.uid);
        o.put("last_msg", last == null ? "" : ChatBook.record(last, viewer).getString("msg"));
        o.put("last_msg_type", last == null ? 0 : last.msgType);
        o.put("unread_count", chat.unread.getOrDefault(viewer, 0));
        o.put("count", messages.size());
        o.put("last_time", last == null ? chat.createTime : last.createTime);
        o.put("voice_fate_id", chat.voiceFateId);
        o.put("is_black", chatBlack(store, chat, viewer, other.uid) != null);
        if (operType) {
            o.put("last_oper_type", last == null ? 0 : last.operType);
        }
        return o;
    }

    /**
     * The voice fate chats of uid that he has not set gone, newest message first.
     */
    public static JSONArray sessionsJson(Store store, VoiceFateHeads.State state, long uid, boolean operType) throws Exception {
        List<JSONObject> sessions = new ArrayList<>();
        for (Store.Chat chat : store.chats.values()) {
            if (chat.kind == 2 && (chat.uid1 == uid || chat.uid2 == uid) && !chat.gone.contains(uid)
                    && !store.users.get(other(chat, uid)).deleted) {
                sessions.add(sessionJson(store, state, chat, uid, operType));
            }
        }
        sessions.sort((a, b) -> Long.compare(b.optLong("last_time"), a.optLong("last_time")));
        return new JSONArray(sessions);
    }

    /**
     * The voice fate chat chatId if uid is one of its two users, or null.
     */
    public static Store.Chat chatOf(Store store, long uid, long chatId) {
        Store.Chat chat = store.chats.get(chatId);
        if (chat == null || chat.kind != 2 || (chat.uid1 != uid && chat.uid2 != uid)) {
            return null;
        }
        return chat;
    }

    public static long other(Store.Chat chat, long uid) {
        return chat.uid1 == uid ? chat.uid2 : chat.uid1;
    }

    public static Store.Message message(Store.Chat chat, long msgId) {
        for (Store.Message m : chat.messages) {
            if (m.id == msgId) {
                return m;
            }
        }
        return null;
    }

    /**
     * The messages of the chat that viewer has not deleted, oldest first.
     */
    public static List<Store.Message> visible(VoiceFateHeads.State state, Store.Chat chat, long viewer) {
        Set<Long> hidden = state.hiddenMessages.getOrDefault(viewer, new HashSet<>());
        List<Store.Message> messages = new ArrayList<>();
        for (Store.Message m : chat.messages) {
            if (!hidden.contains(m.id)) {
                messages.add(m);
            }
        }
        return messages;
    }

    /**
     * uid's block of toUid in this chat, or null.
     */
    public static Store.Black chatBlack(Store store, Store.Chat chat, long uid, long toUid) {
        for (Store.Black b : store.blacks) {
            if (b.typeSrc == 2 && b.chatId == chat.id && b.uid == uid && b.toUid == toUid) {
                return b;
            }
        }
        return null;
    }
}
