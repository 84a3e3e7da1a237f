/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its direct chat heads (ChatManager): starting a
 * chat with a user, the chat list and its rows, the history, sending, withdrawing and deleting
 * a message, blocking, and removing a conversation.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHeads {

    public static void register(Hall hall, ChatBook book) {
        Store store = hall.store;

        // createchatinfov2 {touid} -> {chatid, touid, toname, tofaceurl}: the chat with that
        // user, made on first sight if his privacy lets this user write to him.
        hall.register("createchatinfov2", (c, data) -> {
            Store.User to = store.users.get(data.getLong("touid"));
            if (to == null || to.deleted || to.uid == c.uid) {
                c.reply("createchatinfov2", 1, "用户不存在");
                return;
            }
            Store.Chat chat = null;
            for (Store.Chat each : store.chats.values()) {
                if (each.kind == ChatBook.DIRECT && ChatBook.peer(each, c.uid) == to.uid && (each.uid1 == c.uid || each.uid2 == c.uid)) {
                    chat = each;
                }
            }
            if (chat == null) {
                if (!UserHeads.canChatPrivate(store, c.uid, to)) {
                    if (to.chatPrivateType == 1) {
                        c.reply("createchatinfov2", 1, "对方设置需要[关注]才可私信");
                    } else if (to.chatPrivateType == 2) {
                        c.reply("createchatinfov2", 1, "对方设置[相互关注]才可私信");
                    } else {
                        c.reply("createchatinfov2", 1, "无法私信对方");
                    }
                    return;
                }
                chat = book.newChat(ChatBook.DIRECT, c.uid, to.uid);
            }
            chat.gone.remove(c.uid);
            c.reply("createchatinfov2", new JSONObject().put("chatid", chat.id).put("touid", to.uid)
                    .put("toname", to.nickname).put("tofaceurl", to.imgurl));
        });

        // getchatdlginfo {} -> the rows of the user's chats, "null" when he has none.
        hall.register("getchatdlginfo", (c, data) -> {
            JSONArray rows = book.rows(c.uid, ChatBook.DIRECT);
            c.reply("getchatdlginfo", rows.length() == 0 ? "null" : rows);
        });

        // getchatinfo {chatid} -> the row of one chat (for a message of a chat the app does not
        // know yet).
        hall.register("getchatinfo", (c, data) -> {
            Store.Chat chat = book.chat(data.getLong("chatid"), ChatBook.DIRECT, c.uid);
            if (chat == null) {
                c.reply("getchatinfo", 1, "会话不存在");
                return;
            }
            c.reply("getchatinfo", book.row(chat, c.uid));
        });

        // getoldchat {chatid, oldmsgid} -> {chatid, hasdata, records}.
        hall.register("getoldchat", (c, data) -> {
            Store.Chat chat = book.chat(data.getLong("chatid"), ChatBook.DIRECT, c.uid);
            if (chat == null) {
                c.reply("getoldchat", 1, "会话不存在");
                return;
            }
            c.reply("getoldchat", book.history(chat, c.uid, data.optLong("oldmsgid")));
        });

        // chat {chatid, touid, clientmsgid, type 0 text / 1 picture (the object key), content
        // [, width, height, thumbwidth, thumbheight]} -> {clientmsgid, chatid, msgid, create_at},
        // and the message goes to the other side as notifychat. A failure answers
        // {clientmsgid, chatid}: 601 this user blocked the other side, 600 the other side blocked
        // him, 1 anything else.
        hall.register("chat", (c, data) -> {
            String clientMsgId = data.getString("clientmsgid");
            long chatId = data.getLong("chatid");
            JSONObject fail = new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chatId);
            Store.Chat chat = book.chat(chatId, ChatBook.DIRECT, c.uid);
            int type = data.getInt("type");
            String content = data.getString("content");
            if (chat == null || (type != 0 && type != 1) || content.trim().length() == 0) {
                c.reply("chat", 1, fail);
                return;
            }
            int code = book.blockCode(chat, c.uid);
            if (code != 0) {
                c.reply("chat", code, fail);
                return;
            }
            Store.Message m = book.add(chat, c.uid, type, content, type == 1 ? data : null);
            c.reply("chat", new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chat.id)
                    .put("msgid", m.id).put("create_at", m.createTime));
            long other = ChatBook.peer(chat, c.uid);
            hall.push(other, "notifychat", ChatBook.record(m, other));
        });

        // chatwidthdraw, delchat, chatsetblack, chatcancelsetblack, chatsetgone,
        // clearchatunreadcount: as ChatBook.registerMessageHeads gives them.
        book.registerMessageHeads(ChatBook.DIRECT, "chatwidthdraw", "delchat", "chatsetblack",
                "chatcancelsetblack", "chatsetgone", "clearchatunreadcount");
    }
}
