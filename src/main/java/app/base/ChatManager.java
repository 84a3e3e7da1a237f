/*
 * Holds the app's chat state in one shared instance: a list of conversation Records and a map from
 * chat id to that chat's message list, plus an open/unread flag. Server payloads enter through the
 * on... handlers, which parse JSON, update these shared collections and then notify the current
 * activity or the fragment tagged "chat_frag". Outgoing requests are built as small JSON objects
 * and passed to SessionManager.sendMessage under a command name. A message sent from this client
 * is found again through the client message id kept in its content field. Positions passed to the
 * fragment are indexes into getMessages(chatId), so the fragment must list messages in the same
 * order.
 */
package app.base;

import app.model.BottleInfo;
import app.model.Record;
import app.session.SessionManager;
import app.ui.fragment.ChatFragment2;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.MessageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
    /**
     * Created eagerly when the class loads; getInstance and direct field access reach this same
     * object, so every handler shares one chat list and one message map.
     */
    public static final ChatManager instance = new ChatManager();

    public static ChatManager getInstance() {
        return instance;
    }

    // ==========================================
    // 状态变量
    // ==========================================

    public boolean chatOpen = false;
    /**
     * Set true by onChatListLoaded only when the list holds at least one Record, and set directly
     * by setDataLoaded; clearAll resets it and isDataLoaded reads it.
     */
    public boolean hasChatList = false;

    /**
     * onNewChat inserts at the front and getSortedChatList reorders this list in place by the
     * likes field. findChatById and findChatByUid scan it linearly and return the first match, so
     * a duplicate id hides any later entry.
     */
    public List<Record> chatList = new ArrayList<>();            // 会话列表组
    /**
     * getMessages creates an empty list the first time a chat id is asked for, so reads through it
     * never see null; removeMessage reads the map directly and returns -1 when no list exists.
     */
    public Map<Long, List<BottleInfo>> messagesByChat = new TreeMap<>(); // 聊天记录（按 chatId 索引）

    // ==========================================
    // 事件监听分发系统 (处理服务端接收事件)
    // ==========================================

    public void onChatListLoaded(String payload) {
        // The server sends the literal text "null" when there are no chats; the activity is still
        // told the list is ready, but hasChatList is left unchanged.
        if (payload.equals("null")) {
            ((MessageActivity) ActivityHolder.getInstance().getActivity()).onChatListReady();
            return;
        }
        try {
            // Parsed rows are appended to whatever chatList already holds; nothing here clears it
            // first, that is left to clearAll.
            JSONArray chats = new JSONArray(payload);
            for (int i = 0; i < chats.length(); i++) {
                JSONObject chatInfo = chats.getJSONObject(i);
                long unreadCount = chatInfo.optLong("unread_count");
                // Every field uses an opt getter, so a missing key becomes 0, "" or false instead
                // of throwing; last_time is read as an int while the other ids are longs.
                Record record = new Record(
                        chatInfo.optLong("id"),
                        chatInfo.optLong("touid"),
                        chatInfo.optString("toname"),
                        chatInfo.optString("tofaceurl"),
                        chatInfo.optLong("lastuid"),
                        chatInfo.optString("last_msg"),
                        chatInfo.optInt("last_msg_type"),
                        chatInfo.optInt("last_time"),
                        unreadCount,
                        chatInfo.optLong("count"),
                        chatInfo.optBoolean("is_black"),
                        chatInfo.optInt("last_oper_type"),
                        chatInfo.optLong("last_msg_id")
                );
                chatList.add(record);

                // Each row with unread messages calls setChatOpen(true, 0), which sets the flag
                // and also calls onChatStarted on the activity once per such row.
                if (unreadCount > 0) {
                    setChatOpen(true, 0);
                }
            }

            // When the array parses to no rows, onChatListReady is not called and hasChatList
            // stays false; only the literal "null" path signals readiness with an empty list.
            if (chatList.size() > 0) {
                ((MessageActivity) ActivityHolder.getInstance().getActivity()).onChatListReady();
                hasChatList = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onChatHistoryLoaded(String payload) {
        // An empty payload only asks the open chat fragment to redraw; nothing is parsed or
        // stored.
        if (payload.length() == 0) {
            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            if (frag != null) {
                frag.refreshView();
            }
            return;
        }

        try {
            LocationInfo myInfo = AppManager.getInstance().getCurrentUser();
            JSONObject jsonObject = new JSONObject(payload);

            // getLong, getBoolean and getString throw JSONException when the key is missing, which
            // skips all fragment updates and only prints the stack trace.
            long chatId = jsonObject.getLong("chatid");
            Boolean hasData = jsonObject.getBoolean("hasdata");

            String recordStr = jsonObject.getString("records");
            // A "null" records value still reaches the fragment, as a null list together with the
            // hasdata flag, so the fragment can tell whether more history exists.
            if (recordStr.equals("null")) {
                ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                if (frag != null) {
                    frag.prependMessages(chatId, null, hasData);
                }
                return;
            }

            JSONArray records = new JSONArray(recordStr);
            int count = records.length();
            List<BottleInfo> msgList = new ArrayList<BottleInfo>();

            // 逐条头插，结果顺序与服务端返回的相反
            for (int i = 0; i < count; i++) {
                JSONObject recordInfo = records.getJSONObject(i);
                long id = recordInfo.optLong("id");
                // chatId is overwritten by each record, so the id finally passed to
                // prependMessages is the last record's chatid, or 0 if that record has none,
                // rather than the envelope value.
                chatId = recordInfo.optLong("chatid");
                long uid = recordInfo.optLong("uid");

                String content = recordInfo.optString("msg");
                int type = recordInfo.optInt("msgtype");

                int width = recordInfo.optInt("width");
                int height = recordInfo.optInt("height");
                int thumbWidth = recordInfo.optInt("thumbwidth");
                int thumbHeight = recordInfo.optInt("thumbheight");

                long createTime = recordInfo.optLong("create_time");
                int operateType = recordInfo.optInt("opertype");
                int isLeft = 0;
                // isLeft is 1 only when the sender uid equals the current user's uid; pushed
                // messages in onNewMessage always get 0 for this argument.
                if (uid == myInfo.getUid()) {
                    isLeft = 1;
                }

                BottleInfo msgInfo = null;
                // Type 0 builds a message from the content alone; type 1 also carries the full
                // size from width/height and the thumbnail size from thumbwidth/thumbheight.
                if (type == 0) {
                    msgInfo = new BottleInfo(chatId, content, isLeft, type, uid, 0, operateType);
                } else if (type == 1) {
                    PictureUploader.Size pictureWidth = new PictureUploader.Size(width, height);
                    PictureUploader.Size thumbSize = new PictureUploader.Size(thumbWidth, thumbHeight);
                    msgInfo = new BottleInfo(chatId, isLeft, type, content, uid, 0, pictureWidth, thumbSize, operateType);
                }
                // The server message id goes into replyTime and create_time into likeCount;
                // removeMessage, onReadReceipt, onMessageRead and loadOldMessages all look
                // messages up by replyTime.
                msgInfo.replyTime = id;
                msgInfo.likeCount = createTime;
                msgList.add(0, msgInfo);
            }

            // The parsed page is not stored in messagesByChat here; it reaches only the fragment's
            // prependMessages together with the hasdata flag.
            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            if (frag != null) {
                frag.prependMessages(chatId, msgList, hasData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onChatCreated(String payload) {
        try {
            JSONObject chatInfo = new JSONObject(payload);
            long chatId = chatInfo.optLong("chatid");
            long toUid = chatInfo.optLong("touid");
            String toName = chatInfo.optString("toname");
            String toAvatarUrl = chatInfo.optString("tofaceurl");

            // A minimal Record is added only when this chat id is not already listed, so a
            // repeated create for the same chat keeps the existing row and its fields; the
            // fragment is then told to load that chat.
            Record chatRecord = findChatById(chatId);
            if (chatRecord == null) {
                chatRecord = new Record(chatId, toUid, toName, toAvatarUrl);
                chatList.add(chatRecord);
            }

            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            if (frag != null) {
                frag.loadChat(chatId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onNewChat(String payload) {
        if (payload.length() == 0) {
            return;
        }
        try {
            JSONObject chatInfo = new JSONObject(payload);
            long unreadCount = chatInfo.optLong("unread_count");
            Record record = new Record(
                    chatInfo.optLong("id"),
                    chatInfo.optLong("touid"),
                    chatInfo.optString("toname"),
                    chatInfo.optString("tofaceurl"),
                    chatInfo.optLong("lastuid"),
                    chatInfo.optString("last_msg"),
                    chatInfo.optInt("last_msg_type"),
                    chatInfo.optInt("last_time"),
                    unreadCount,
                    chatInfo.optLong("count"),
                    chatInfo.optBoolean("is_black"),
                    chatInfo.optInt("last_oper_type"),
                    chatInfo.optLong("last_msg_id")
            );
            // The new row goes to the front so it shows first until getSortedChatList reorders by
            // time; unlike onChatCreated there is no check for an existing row with the same id.
            chatList.add(0, record);

            if (unreadCount > 0) {
                setChatOpen(true, 0);
            }

            ActivityHolder.getInstance().getActivity().onChatInfoChanged(record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onNewMessage(String payload) {
        if (payload.length() == 0) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(payload);

            long msgId = jsonObj.getLong("id");
            long chatId = jsonObj.getLong("chatid");
            long uid = jsonObj.getLong("uid");
            String content = jsonObj.getString("msg");

            // These getters throw when a key is absent, which aborts the whole handler, while
            // opertype uses optInt and falls back to 0.
            int type = jsonObj.getInt("msgtype");
            int width = jsonObj.getInt("width");
            int height = jsonObj.getInt("height");
            int thumbWidth = jsonObj.getInt("thumbwidth");
            int thumbHeight = jsonObj.getInt("thumbheight");
            long createTime = jsonObj.getLong("create_time");
            int operateType = jsonObj.optInt("opertype");

            BottleInfo newBottle = null;
            if (type == 0) {
                // Pushed messages always get 0 for the side flag, unlike history, where the flag
                // depends on comparing the sender uid with the current user.
                newBottle = new BottleInfo(chatId, content, 0, type, uid, 0, operateType);
            } else if (type == 1) {
                PictureUploader.Size pictureWidth = new PictureUploader.Size(width, height);
                PictureUploader.Size thumbSize = new PictureUploader.Size(thumbWidth, thumbHeight);
                newBottle = new BottleInfo(chatId, 0, type, content, uid, 0, pictureWidth, thumbSize, operateType);
            }

            newBottle.replyTime = msgId;
            newBottle.likeCount = createTime;
            // Live messages are appended, so the newest is last; onMessageDeleted relies on this
            // when it takes the last element as the chat's latest message.
            getMessages(chatId).add(newBottle);

            Record chatInfo = findChatById(chatId);
            // For an unknown chat the message is stored first and a "getchatinfo" request is sent
            // for the chat id; the list row is not changed until that reply arrives.
            if (chatInfo == null) {
                JSONObject msg = new JSONObject();
                msg.put("chatid", chatId);
                SessionManager.getInstance().sendMessage("getchatinfo", msg.toString());
            } else {
                // Same mapping as updateChatInfo: gender takes the type, avatar the content, likes
                // the create time, createdTime the message id, distance the sender uid, and level
                // 0, which the read handlers later set to 1.
                chatInfo.gender = type;
                chatInfo.avatar = content;
                chatInfo.likes = newBottle.likeCount;
                chatInfo.isClosed = false;
                chatInfo.level = 0;
                chatInfo.createdTime = msgId;
                chatInfo.distance = uid;
                ActivityHolder.getInstance().getActivity().onChatInfoChanged(chatInfo);
            }

            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            // When the open fragment shows this chat, setChatOpen(false, chatId) zeroes its unread
            // count locally and on the server and recomputes the flag; otherwise the row's views
            // count grows and the flag is forced on.
            if (frag != null && frag.chatId == chatId) {
                setChatOpen(false, chatId);
                frag.appendMessage(newBottle);
            } else {
                incrementUnread(chatId);
                setChatOpen(true, 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==========================================
    // 网络帧回调结果数据处理分发
    // ==========================================

    public void onMessageSendResult(String payload, int resultCode) {
        if (payload.length() == 0) {
            return;
        }
        try {
            JSONObject ackRes = new JSONObject(payload);
            // Messages created on this client keep their client message id in content until the
            // server replies, which is why matching is done on content.
            String msgFingerprint = ackRes.getString("clientmsgid");

            List<BottleInfo> contents = getMessages(ackRes.getLong("chatid"));
            boolean isFailed = true;
            // msgPos counts entries until the match. If none matches it ends equal to the list
            // size and isFailed stays true; for example three messages and no match give
            // onSendResult(3, true).
            int msgPos = 0;
            for (BottleInfo ct : contents) {
                if (ct.content.equals(msgFingerprint)) {
                    // A matched message gets kind 3 when its state is 1 and 2 otherwise; result
                    // codes 600 and 601 instead give kinds 4 and 5, stamp likeCount with the
                    // current epoch seconds and clear the failure flag.
                    ct.kind = ct.state == 1 ? 3 : 2;
                    if (resultCode == 600) {
                        ct.kind = 4;
                        ct.likeCount = System.currentTimeMillis() / 1000;
                        isFailed = false;
                    } else if (resultCode == 601) {
                        ct.kind = 5;
                        ct.likeCount = System.currentTimeMillis() / 1000;
                        isFailed = false;
                    }
                    break;
                }
                msgPos++;
            }
            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            if (frag != null) {
                frag.onSendResult(msgPos, isFailed);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onMessageAck(String payload) {
        if (payload.length() == 0) {
            return;
        }
        try {
            JSONObject ackRes = new JSONObject(payload);
            String clientMsgId = ackRes.getString("clientmsgid");
            long chatId = ackRes.getLong("chatid");
            long serverMsgId = ackRes.getLong("msgid");
            long createTime = ackRes.getLong("create_at");

            List<BottleInfo> contents = getMessages(chatId);
            if (contents != null) {
                for (BottleInfo ct : contents) {
                    // On a match the server id and create_at replace the local values and kind
                    // returns to 0; the row is then updated with name as content, state as type,
                    // read flag 0 and time as the uid argument.
                    if (ct.content.equals(clientMsgId)) {
                        ct.replyTime = serverMsgId;
                        ct.likeCount = createTime;
                        ct.kind = 0;
                        updateChatInfo(chatId, ct.name, ct.state, createTime, serverMsgId, 0, ct.time);
                        break;
                    }
                }
            }

            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            if (frag != null) {
                // The fragment is called even when no message matched, with the chat id and the
                // server message id.
                frag.onUploadProgress(chatId, serverMsgId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onMessageStatusChanged(PictureUploader.UploadTask msgInfo) {
        // The upload task's bottleId names the chat and extraText holds the client message id; the
        // matched message gets kind 3 and its index is reported to the fragment as failed.
        List<BottleInfo> contents = getMessages(msgInfo.bottleId);
        int msgPos = 0;
        for (BottleInfo ct : contents) {
            if (ct.content.equals(msgInfo.extraText)) {
                ct.kind = 3;
                break;
            }
            msgPos++;
        }
        ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
        if (frag != null) {
            frag.onSendResult(msgPos, true);
        }
    }

    public void onReadReceipt(String payload) {
        try {
            JSONObject ackRes = new JSONObject(payload);
            long chatId = ackRes.optLong("chatid");
            long myMsgId = ackRes.optLong("msgid");
            int msgPos = 0;
            List<BottleInfo> contents = getMessages(chatId);
            for (BottleInfo ct : contents) {
                // Matching here uses the server id in replyTime, so it works only for messages
                // that onMessageAck or history have already given a server id.
                if (ct.replyTime == myMsgId) {
                    ct.status = 1; // 变成对方已读取

                    ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                    if (frag != null) {
                        // In this handler the fragment is told only when a message matched, from
                        // inside the loop.
                        frag.onStatusChanged(msgPos, 0);
                    }

                    break;
                }
                msgPos++;
            }

            Record chatInfo = findChatById(chatId);
            if (chatInfo != null) {
                // The row's read flag changes only when the receipt refers to the row's last
                // message id; unlike onMessageRead, no activity refresh follows.
                if (chatInfo.createdTime == myMsgId) {
                    chatInfo.level = 1;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onMessageRead(String payload) {
        // 处理远端发来的自己发出的信息被读取的回执
        try {
            JSONObject msgInfo = new JSONObject(payload);
            long chatId = msgInfo.optLong("chatid");
            long msgId = msgInfo.optLong("msgid");
            int msgPos = 0;
            List<BottleInfo> contents = getMessages(chatId);
            for (BottleInfo ct : contents) {
                if (ct.replyTime == msgId) {
                    ct.status = 1; // 变成对方已读取
                    break;
                }
                msgPos++;
            }
            ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
            // Unlike onReadReceipt, the fragment is told even without a match; msgPos then equals
            // the list size.
            if (frag != null) {
                frag.onStatusChanged(msgPos, 0);
            }

            Record chatInfo = findChatById(chatId);
            if (chatInfo != null) {
                // Only a receipt for the row's last message marks the row read and asks the
                // activity to redraw its read state.
                if (chatInfo.createdTime == msgId) {
                    chatInfo.level = 1;
                    ActivityHolder.getInstance().getActivity().updateReadState();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==========================================
    // 主动请求集合
    // ==========================================

    public void requestChatDialogInfo() {
        SessionManager.getInstance().sendMessage("getchatdlginfo", "{}");
    }

    public void loadOldMessages(long chatId) {
        try {
            long msgOldId = 0;
            List<BottleInfo> contents = getMessages(chatId);
            // Picks the oldest known id: the first message when its isRead is false, otherwise the
            // second. With [a(isRead=true), b(replyTime=57)] the request carries oldmsgid 57; an
            // empty list or a single entry with isRead true leaves it at 0.
            if (contents.size() > 0) {
                BottleInfo myBottle = contents.get(0);
                if (myBottle.isRead == false) {
                    msgOldId = myBottle.replyTime;
                } else {
                    if (contents.size() > 1) { //取第二条
                        msgOldId = contents.get(1).replyTime;
                    }
                }
            }

            JSONObject msgInfo = new JSONObject();
            msgInfo.put("chatid", chatId);
            msgInfo.put("oldmsgid", msgOldId);
            SessionManager.getInstance().sendMessage("getoldchat", msgInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the block request with the other user's uid from ownerId; local state changes only
     * when onSetBlackResult arrives.
     */
    public void setBlack(long chatId) {
        Record record = findChatById(chatId);
        if (record == null) {
            ToastUtil.showToast("数据错误", false);
            return;
        }

        try {
            JSONObject info = new JSONObject();
            info.put("chatid", chatId);
            info.put("touid", record.ownerId); // 对方 uid

            SessionManager.getInstance().sendMessage("chatsetblack", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelBlack(long chatId) {
        Record record = findChatById(chatId);
        if (record == null) {
            ToastUtil.showToast("数据错误", false);
            return;
        }

        // isAnonymous is set by onSetBlackResult and cleared by onCancelBlackResult; when it is
        // false no request is sent and the call returns silently.
        if (record.isAnonymous == false) {
            return;
        }

        try {
            JSONObject info = new JSONObject();
            info.put("chatid", chatId);

            SessionManager.getInstance().sendMessage("chatcancelsetblack", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setChatOpen(boolean isChatOpen, long chatId) {
        // The true path, called with chatId 0 by the list handlers, only sets the flag. The false
        // path clears that chat's unread count, also sending clearchatunreadcount, and turns the
        // flag back on if any row still has views above 0; with rows at views 0 and 2, closing the
        // first leaves chatOpen true.
        this.chatOpen = isChatOpen;

        if (!isChatOpen) {
            ChatManager.getInstance().clearUnreadCount(chatId);
            for (Record chat : chatList)
                if (chat.views > 0)
                    this.chatOpen = true;
        }

        // The activity is notified on every call, whichever path ran.
        ActivityHolder.getInstance().getActivity().onChatStarted();
    }

    // ==========================================
    // 服务端确认/回执处理事件
    // ==========================================

    public void onSetBlackResult(String payload) {
        try {
            JSONObject info = new JSONObject(payload);
            long result = info.optLong("code");
            // Codes other than 0 and 1 show no toast, but the row and the activity are still
            // updated below.
            if (result == 0) {
                ToastUtil.showToast("操作成功", false);
            } else if (result == 1) {
                ToastUtil.showToast("对方已送给你一个小黑屋", false);
            }

            long chatId = info.optLong("chatid");
            Record record = findChatById(chatId);
            if (record != null) {
                record.isAnonymous = true;
                // Marks the current user with setReady(true) and empties the cached black user
                // list so it is rebuilt later.
                AppManager.getInstance().getCurrentUser().setReady(true);
                // 黑名单缓存作废, 下次打开时重新拉取
                AppManager.getInstance().getBlackUsers().clear();
            }
            ActivityHolder.getInstance().getActivity().refreshBlackState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onCancelBlackResult(String payload) {
        try {
            JSONObject info = new JSONObject(payload);

            long chatId = info.optLong("chatid");
            Record record = findChatById(chatId);
            if (record != null) {
                record.isAnonymous = false;
            }

            ActivityHolder.getInstance().getActivity().refreshBlackState();
            // The success toast is shown whatever the payload contains, once the JSON parses.
            ToastUtil.showToast("操作成功", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onMessageDeleted(String payload) {
        try {
            JSONObject myInfo = new JSONObject(payload);
            long chatId = myInfo.optLong("chatid");
            long messageId = myInfo.optLong("msgid");

            // removeMessage returns the index the message had before removal, which is the
            // position the fragment must drop; -1 means it was not in the local list.
            int pos = removeMessage(chatId, messageId);
            if (pos >= 0) {
                ChatFragment2 frag = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                if (frag != null) {
                    frag.onDeleteResult(pos, 0);
                }
            }

            Record chatInfo = findChatById(chatId);
            // The row's last-message fields are rebuilt from the message now last in the list, the
            // reverse of updateChatInfo's mapping; an empty list leaves the row's old values.
            if (chatInfo != null) {
                List<BottleInfo> msgList = getMessages(chatId);
                if (msgList != null && !msgList.isEmpty()) {
                    BottleInfo lastMsgInfo = msgList.get(msgList.size()-1);
                    chatInfo.distance = lastMsgInfo.time;
                    chatInfo.level = lastMsgInfo.status;
                    chatInfo.createdTime = lastMsgInfo.replyTime;
                    chatInfo.avatar = lastMsgInfo.name;
                    chatInfo.gender = lastMsgInfo.state;
                    chatInfo.likes = lastMsgInfo.likeCount;
                    chatInfo.isClosed = false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==========================================
    // 获取数据集合
    // ==========================================

    public List<Record> getSortedChatList() {
        // likes holds each row's last message time; comparing b with a gives newest first. The
        // list is sorted in place and the same object returned, so callers hold the live list.
        Collections.sort(chatList, (a, b) -> ToastUtil.toSortKey(b.likes).compareTo(ToastUtil.toSortKey(a.likes)));
        return chatList;
    }

    /**
     * 按聊天 ID 取消息列表，不存在时新建并保存
     */
    public List<BottleInfo> getMessages(long chatId) {
        // Even a plain lookup adds an empty list to the map for an unknown chat id, so the map can
        // hold ids that have no Record.
        List<BottleInfo> contents = messagesByChat.get(chatId);
        if (contents == null) {
            contents = new ArrayList<>();
            messagesByChat.put(chatId, contents);
        }
        return contents;
    }

    // ==========================================
    // 消息请求与本地数据更新
    // ==========================================

    public void deleteMessage(long chatId, long msgId) {
        // Only sends delchat; the local copy is removed when the onMessageDeleted push arrives.
        try {
            JSONObject info = new JSONObject();
            info.put("chatid", chatId);
            info.put("msgid", msgId);
            SessionManager.getInstance().sendMessage("delchat", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void withdrawMessage(long chatId, long msgId) {
        try {
            JSONObject info = new JSONObject();
            info.put("chatid", chatId);
            info.put("msgid", msgId);
            // The command name is sent exactly as spelled; nothing changes locally here.
            SessionManager.getInstance().sendMessage("chatwidthdraw", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resendMessage(long chatId, String clientMsgId) {
        try {
            // Expects both a message whose content equals clientMsgId and a row for chatId to
            // exist, since their fields are read without a null check.
            List<BottleInfo> contents = getMessages(chatId);
            BottleInfo msgInfo = null;
            for (BottleInfo ct : contents) {
                if (ct.content.equals(clientMsgId)) {
                    msgInfo = ct;
                    break;
                }
            }

            JSONObject info = new JSONObject();
            info.put("chatid", msgInfo.bottleId);
            info.put("clientmsgid", clientMsgId);
            info.put("touid", findChatById(chatId).ownerId);
            // state is the message type: 0 sends name as content, 1 sends summary plus sender and
            // receiver sizes as full and thumbnail dimensions.
            info.put("type", msgInfo.state);
            if (msgInfo.state == 0) {
                info.put("content", msgInfo.name);
            } else if (msgInfo.state == 1) {
                info.put("content", msgInfo.summary);
            }
            if (msgInfo.state == 1) {
            info.put("width", msgInfo.sender.getWidth2());
            info.put("height", msgInfo.sender.getHeight());
            info.put("thumbwidth", msgInfo.receiver.getWidth2());
            info.put("thumbheight", msgInfo.receiver.getHeight());
            }

            SessionManager.getInstance().sendMessage("chat", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sends the request; the local message list is updated separately through addMessage.
     * Size fields are added only for type 1, and pictureWidth holds the full image size.
     */
    public void sendMessage(long chatId, String clientMsgId, long toUid, int type, String content, PictureUploader.Size pictureWidth, PictureUploader.Size thumbSize) {
        try {
            JSONObject info = new JSONObject();
            info.put("chatid", chatId);
            info.put("touid", toUid);
            info.put("clientmsgid", clientMsgId);
            info.put("type", type);
            info.put("content", content);
            if (type == 1) {
                info.put("width", pictureWidth.getWidth2());
                info.put("height", pictureWidth.getHeight());
                info.put("thumbwidth", thumbSize.getWidth2());
                info.put("thumbheight", thumbSize.getHeight());
            }

            SessionManager.getInstance().sendMessage("chat", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the row's last-message fields: gender for type, avatar for content, likes for time,
     * createdTime for message id, level for the read flag and distance for sender uid; does
     * nothing when the chat is not listed.
     */
    public void updateChatInfo(long chatId, String content, int type, long time, long lastId, int flag, long uid) {
        Record chatInfo = findChatById(chatId);
        if (chatInfo != null) {
            chatInfo.gender = type;
            chatInfo.avatar = content;
            chatInfo.likes = time;
            chatInfo.isClosed = false;
            chatInfo.createdTime = lastId;
            chatInfo.level = flag;
            chatInfo.distance = uid;
        }
    }

    /**
     * Resets memory only; no activity or fragment is notified and no request is sent.
     */
    public void clearAll() {
        chatList.clear();
        messagesByChat.clear();
        hasChatList = false;
        chatOpen = false;
    }

    public void clearUnreadCount(long chatId) {
        // The local count is zeroed only if the row exists, but the server request is sent in
        // either case.
        Record chatRecord = findChatById(chatId);
        if (chatRecord != null) {
            chatRecord.views = 0;
        }

        try {
            JSONObject msgInfo = new JSONObject();
            msgInfo.put("chatid", chatId);
            SessionManager.getInstance().sendMessage("clearchatunreadcount", msgInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the target uid; no local Record is created here.
     */
    public void createChat(long uid) {
        try {
            JSONObject msgInfo = new JSONObject();
            msgInfo.put("touid", uid);
            SessionManager.getInstance().sendMessage("createchatinfov2", msgInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the same row format as onChatListLoaded but neither checks for the "null" text nor
     * calls the activity or sets hasChatList; rows are appended.
     */
    public void loadChatList(String payload) {
        if (payload.length() == 0) {
            return;
        }
        try {
            JSONArray chats = new JSONArray(payload);
            for (int i = 0; i < chats.length(); i++) {
                JSONObject chatInfo = chats.getJSONObject(i);
                long unreadCount = chatInfo.optLong("unread_count");
                Record record = new Record(
                        chatInfo.optLong("id"),
                        chatInfo.optLong("touid"),
                        chatInfo.optString("toname"),
                        chatInfo.optString("tofaceurl"),
                        chatInfo.optLong("lastuid"),
                        chatInfo.optString("last_msg"),
                        chatInfo.optInt("last_msg_type"),
                        chatInfo.optInt("last_time"),
                        unreadCount,
                        chatInfo.optLong("count"),
                        chatInfo.optBoolean("is_black"),
                        chatInfo.optInt("last_oper_type"),
                        chatInfo.optLong("last_msg_id")
                );
                chatList.add(record);
                if (unreadCount > 0) {
                    setChatOpen(true, 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int removeMessage(long chatId, long msgId) {
        List<BottleInfo> contents = messagesByChat.get(chatId);
        if (contents == null) {
            return -1;
        }

        // Returns the index the removed message held; for replyTimes [10, 11, 12] and msgId 11 the
        // second entry is removed and 1 is returned, otherwise -1.
        int pos = 0;
        Iterator<BottleInfo> iter = contents.iterator();
        while (iter.hasNext()) {
            BottleInfo ct = iter.next();
            if (ct.replyTime == msgId) {
                iter.remove(); // 移除当前对象
                return pos;
            }
            pos++;
        }

        return -1;
    }

    public Record findChatByUid(long uid) {
        for (Record chat : chatList) {
            if (chat.ownerId == uid) {
                return chat;
            }
        }
        return null;
    }

    public Record findChatById(long chatId) {
        for (Record chat : chatList) {
            if (chat.id == chatId) {
                return chat;
            }
        }
        return null;
    }

    /**
     * 设置数据加载完成标记
     */
    public void setDataLoaded(boolean loaded) {
        this.hasChatList = loaded;
    }

    public void addMessage(BottleInfo info) {
        // Stores the message under its bottleId and expects a row for that id to exist, since the
        // row is written without a null check.
        List<BottleInfo> messages = getMessages(info.bottleId);
        messages.add(info);

        Record chatInfo = findChatById(info.bottleId);
        // Updates content, sender and type like updateChatInfo, but leaves createdTime and the
        // read flag until the acknowledgement.
        chatInfo.avatar = info.name;
        chatInfo.distance = info.time;
        chatInfo.gender = info.state;
        // the row shows the send time (seconds) until the acknowledgement brings the server's
        chatInfo.likes = System.currentTimeMillis() / 1000;
    }

    /**
     * 增加当前聊天未读数量
     */
    public void incrementUnread(long chatId) {
        Record chat = findChatById(chatId);
        if (chat != null) {
            // views is the unread counter that setChatOpen scans and clearUnreadCount resets.
            chat.views++;
        }
    }

    public void removeChat(long chatId) {
        Record chat = findChatById(chatId);
        if (chat == null) {
            ToastUtil.showToast("数据错误", false);
            return;
        }

        // After the existence check, the first row with this id is removed from the list, then the
        // activity drops its item and the server gets chatsetgone; the chat's messages stay in
        // messagesByChat.
        Iterator<Record> iter = chatList.iterator();
        while (iter.hasNext()) {
            Record list = iter.next();
            if (list.id == chatId) {
                iter.remove(); // 移除当前对象
                break;
            }
        }

        MessageActivity messageActivity = ((MessageActivity) ActivityHolder.getInstance().getActivity());
        messageActivity.removeChatItem(chatId);

        try {
            JSONObject info = new JSONObject();
            info.put("chatid", chatId);
            SessionManager.getInstance().sendMessage("chatsetgone", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 布尔属性存取接口
     */
    public boolean isDataLoaded() {
        return hasChatList;
    }

    public boolean isChatOpen() {
        return chatOpen;
    }
}
