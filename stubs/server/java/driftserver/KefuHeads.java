/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its service (kefu) chat heads (KefuChatManager):
 * the feedback chat with the service account, which greets on the first visit; the service
 * account is a user who logs in as any other (by the phone number TEL), and what he writes in a
 * user's service chat reaches that user as the service's answer.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KefuHeads {
    // The service account the app writes to (KefuChatManager.requestChatInfo(1)); no other user
    // of the store has this uid, since theirs start at Store.nextUid. It logs in by TEL.
    public static final long UID = 1;
    public static final String NAME = "客服";
    public static final String TEL = "10000000000";
    public static final String GREETING = "你好,这里是漂流瓶客服。使用中遇到问题或有什么建议,都可以在这里留言~";

    public static void register(Hall hall, ChatBook book) {
        Store store = hall.store;
        Store.User service = new Store.User();
        service.uid = UID;
        service.token = store.newToken();
        service.nickname = NAME;
        service.tel = TEL;
        service.createTime = Store.now();
        store.users.put(UID, service);
        store.phones.put(TEL, UID);

        // createchatinfo {touid: the service} -> the session {id, uid1, uid2, touid, toname,
        // tofaceurl, lastuid, last_msg, last_msg_type, last_time, last_msg_id, unread_count,
        // count}; a new one starts with the greeting, so its last message is a text.
        hall.register("createchatinfo", (c, data) -> {
            if (data.getLong("touid") != UID) {
                c.reply("createchatinfo", 1, "客服不存在");
                return;
            }
            Store.Chat chat = find(store, c.uid);
            if (chat == null) {
                chat = book.newChat(ChatBook.KEFU, c.uid, UID);
                book.add(chat, UID, 0, GREETING, null);
            }
            c.reply("createchatinfo", book.row(chat, c.uid));
        });

        // getoldchatkefu {chatid, oldtime} -> the messages before oldtime (all when 0), newest
        // first as the app puts each one in front of the last; "" when there are none. A page
        // never ends inside a second, since the next asks by time.
        hall.register("getoldchatkefu", (c, data) -> {
            Store.Chat chat = book.chat(data.getLong("chatid"), ChatBook.KEFU, c.uid);
            if (chat == null) {
                c.reply("getoldchatkefu", 1, "会话不存在");
                return;
            }
            chat.unread.remove(c.uid);
            long oldTime = data.optLong("oldtime");
            List<Store.Message> older = new ArrayList<>();
            for (Store.Message m : chat.messages) {
                if (oldTime == 0 || m.createTime < oldTime) {
                    older.add(m);
                }
            }
            JSONArray records = new JSONArray();
            long lastTime = 0;
            for (int i = older.size() - 1; i >= 0; i--) {
                Store.Message m = older.get(i);
                if (records.length() >= ChatBook.PAGE && m.createTime != lastTime) {
                    break;
                }
                JSONObject r = ChatBook.record(m, c.uid);
                r.remove("opertype");
                records.put(r);
                lastTime = m.createTime;
            }
            c.reply("getoldchatkefu", records.length() == 0 ? "" : records);
        });

        // chatkefu {chatid, clientmsgid, type 0 text / 1 picture, content [, sizes]} ->
        // {clientmsgid, chatid, msgid, create_at}; the message goes to the other side (the service
        // account or the user) as notifychatkefu, as getoldchatkefu gives them. A failure answers
        // {clientid, chatid}.
        hall.register("chatkefu", (c, data) -> {
            String clientMsgId = data.getString("clientmsgid");
            long chatId = data.getLong("chatid");
            Store.Chat chat = book.chat(chatId, ChatBook.KEFU, c.uid);
            int type = data.getInt("type");
            String content = data.getString("content");
            if (chat == null || (type != 0 && type != 1) || content.trim().length() == 0) {
                c.reply("chatkefu", 1, new JSONObject().put("clientid", clientMsgId).put("chatid", chatId));
                return;
            }
            Store.Message m = book.add(chat, c.uid, type, content, type == 1 ? data : null);
            c.reply("chatkefu", new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chat.id)
                    .put("msgid", m.id).put("create_at", m.createTime));
            long other = ChatBook.peer(chat, c.uid);
            JSONObject r = ChatBook.record(m, other);
            r.remove("opertype");
            hall.push(other, "notifychatkefu", r);
        });
    }

    /**
     * The user's service chat, or null.
     */
    public static Store.Chat find(Store store, long uid) {
        for (Store.Chat chat : store.chats.values()) {
            if (chat.kind == ChatBook.KEFU && chat.uid1 == uid) {
                return chat;
            }
        }
        return null;
    }
}
