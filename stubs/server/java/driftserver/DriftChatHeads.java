/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its drift bottle chat heads (DriftBottleManager):
 * the chat that starts when the picker of a sea bottle answers it, with the bottle as its first
 * message; the list and its rows, the history, sending, withdrawing and deleting a message,
 * blocking, and removing a conversation.
 */
package driftserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriftChatHeads {

    public static void register(Hall hall, ChatBook book) {
        Store store = hall.store;

        // getchatdlginfodriftbottle {} -> the rows (with bottleid) of the user's drift bottle
        // chats, "null" when he has none.
        hall.register("getchatdlginfodriftbottle", (c, data) -> {
            JSONArray rows = book.rows(c.uid, ChatBook.DRIFT);
            c.reply("getchatdlginfodriftbottle", rows.length() == 0 ? "null" : rows);
        });

        // getchatinfodriftbottle {chatid} -> the row of one chat.
        hall.register("getchatinfodriftbottle", (c, data) -> {
            Store.Chat chat = book.chat(data.getLong("chatid"), ChatBook.DRIFT, c.uid);
            if (chat == null) {
                c.reply("getchatinfodriftbottle", 1, "会话不存在");
                return;
            }
            c.reply("getchatinfodriftbottle", book.row(chat, c.uid));
        });

        // getoldchatdriftbottle {chatid, oldmsgid} -> {chatid, hasdata, records}; the first
        // record is the bottle (msgtype 0 text, or 2 voice with its URL as msg and its length in
        // seconds as width).
        hall.register("getoldchatdriftbottle", (c, data) -> {
            Store.Chat chat = book.chat(data.getLong("chatid"), ChatBook.DRIFT, c.uid);
            if (chat == null) {
                c.reply("getoldchatdriftbottle", 1, "会话不存在");
                return;
            }
            c.reply("getoldchatdriftbottle", book.history(chat, c.uid, data.optLong("oldmsgid")));
        });

        // chatdriftbottle {chatid, bottleid, touid, clientmsgid, type 0 text / 1 picture,
        // content [, sizes]} -> {clientmsgid, chatid, msgid, create_at}, and the message goes to
        // the other side as notifychatdriftbottle. chatid 0 is the picker's first answer to the
        // bottle he holds (BottleHeads keeps the picker on each sea bottle): the chat between him
        // and the thrower is made then. A failure answers {clientmsgid, chatid}: 601 this user
        // blocked the other side, 600 the other side blocked him, 1 anything else.
        hall.register("chatdriftbottle", (c, data) -> {
            String clientMsgId = data.getString("clientmsgid");
            long chatId = data.getLong("chatid");
            JSONObject fail = new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chatId);
            int type = data.getInt("type");
            String content = data.getString("content");
            if ((type != 0 && type != 1) || content.trim().length() == 0) {
                c.reply("chatdriftbottle", 1, fail);
                return;
            }
            Store.Chat chat = null;
            if (chatId != 0) {
                chat = book.chat(chatId, ChatBook.DRIFT, c.uid);
            } else {
                long bottleId = data.getLong("bottleid");
                for (Store.Chat each : store.chats.values()) {
                    if (each.kind == ChatBook.DRIFT && each.bottleId == bottleId && each.uid2 == c.uid) {
                        chat = each;
                    }
                }
                Store.SeaBottle b = store.seaBottles.get(bottleId);
                if (chat == null && b != null && b.pickerUid == c.uid && !store.users.get(b.uid).deleted) {
                    chat = book.newChat(ChatBook.DRIFT, b.uid, c.uid);
                    chat.bottleId = b.id;
                    Store.Message first = new Store.Message();
                    first.id = store.newId();
                    first.chatId = chat.id;
                    first.uid = b.uid;
                    if (b.msgType == 1) {
                        first.msgType = 2;
                        first.msg = store.objectUrl(b.voiceUrl);
                        first.width = b.msgLen;
                    } else {
                        first.msg = b.msg;
                    }
                    first.createTime = b.createTime;
                    chat.messages.add(first);
                }
            }
            if (chat == null) {
                c.reply("chatdriftbottle", 1, fail);
                return;
            }
            int code = book.blockCode(chat, c.uid);
            if (code != 0) {
                c.reply("chatdriftbottle", code, fail);
                return;
            }
            Store.Message m = book.add(chat, c.uid, type, content, type == 1 ? data : null);
            c.reply("chatdriftbottle", new JSONObject().put("clientmsgid", clientMsgId).put("chatid", chat.id)
                    .put("msgid", m.id).put("create_at", m.createTime));
            long other = ChatBook.peer(chat, c.uid);
            hall.push(other, "notifychatdriftbottle", ChatBook.record(m, other));
        });

        // chatdriftwidthdraw, delchatdrif, chatdriftsetblack, chatcanceldriftsetblack,
        // chatdriftsetgone, clearchatunreadcountdrift: as ChatBook.registerMessageHeads gives them.
        book.registerMessageHeads(ChatBook.DRIFT, "chatdriftwidthdraw", "delchatdrif", "chatdriftsetblack",
                "chatcanceldriftsetblack", "chatdriftsetgone", "clearchatunreadcountdrift");
    }
}
