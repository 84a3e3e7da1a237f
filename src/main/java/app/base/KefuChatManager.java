/*
 * Keeps chat sessions and message lists for the "kefu" chat in one shared instance, with both maps
 * keyed by chat id. JSON strings from the server enter through the load, on-event and prepend
 * methods, which parse them, change the stored lists in place and then look up the fragment tagged
 * "chat_kefu_frag" on the current activity to redraw. Outgoing requests are built as JSON and
 * handed to SessionManager under a command name. Within a message, content holds the client
 * message id used for matching, replyTime the server id, likeCount the creation time and kind the
 * delivery status. A chat's list must exist, through getMessages, addMessage or onSessionAdded,
 * before the read, failure, prepend and resend paths touch it.
 */
package app.base;

import app.model.BottleInfo;
import app.model2.LocationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KefuChatManager {
    /**
     * Created eagerly when the class loads; getInstance returns this same object, and no lock
     * guards the maps it holds.
     */
    public static final KefuChatManager INSTANCE = new KefuChatManager();

    /**
     * TreeMap keeps sessions in ascending id order, which fixes which match findSessionId returns
     * first.
     */
    public Map<Long, SessionInfo> sessions = new TreeMap<Long, SessionInfo>();
    /**
     * Each list is ordered oldest first: new messages are appended and history is inserted at the
     * front.
     */
    public Map<Long, List<BottleInfo>> messages = new TreeMap<Long, List<BottleInfo>>();

    public static KefuChatManager getInstance() {
        return INSTANCE;
    }

    /**
     * The message's bottleId is the chat id; the first message of a chat creates and stores its
     * list.
     */
    public void addMessage(BottleInfo bottleInfo) {
        List<BottleInfo> bottleInfos = this.messages.get(Long.valueOf(bottleInfo.bottleId));
        if (bottleInfos == null) {
            bottleInfos = new ArrayList<BottleInfo>();
            bottleInfos.add(bottleInfo);
            this.messages.put(Long.valueOf(bottleInfo.bottleId), bottleInfos);
        } else {
            bottleInfos.add(bottleInfo);
        }
    }

    /**
     * Handles the server's acknowledgement of a sent message. Example:
     * {"clientmsgid":"c1","chatid":7,"msgid":90,"create_at":500} finds the message in chat 7 whose
     * content is "c1", sets replyTime 90, likeCount 500 and kind 0, and updates session 7. A
     * missing key throws JSONException, so nothing is changed or redrawn.
     */
    public void onMessageAcked(String str) {
        if (str.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(str);
            String clientmsgid = json.getString("clientmsgid");
            long chatid = json.getLong("chatid");
            long msgid = json.getLong("msgid");
            long create_at = json.getLong("create_at");
            List<BottleInfo> bottleInfos = this.messages.get(Long.valueOf(chatid));
            // An unknown chat marks nothing, but the fragment below is still refreshed.
            if (bottleInfos != null) {
                Iterator<BottleInfo> it = bottleInfos.iterator();
                while (true) {
                    if (it.hasNext()) {
                        BottleInfo bottleInfo = it.next();
                        // Only the first message with this client id is updated.
                        if (bottleInfo.content.equals(clientmsgid)) {
                            bottleInfo.replyTime = msgid;
                            bottleInfo.likeCount = create_at;
                            bottleInfo.kind = 0;
                            // name and state are passed as the session's last text and type.
                            updateSession(chatid, bottleInfo.name, bottleInfo.state, create_at);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            // The fragment is found by tag, so a null result, when the chat screen is not shown,
            // just skips the redraw.
            app.ui.fragment.ChatFragment3 chatfrag = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
            if (chatfrag != null) {
                chatfrag.refreshChatList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the client id from the "clientid" key and sets kind 2 on the first matching message of
     * the chat.
     */
    public void onMessageRead(String str) {
        if (str.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(str);
            String msgid = json.getString("clientid");
            long chatid = json.getLong("chatid");
            List<BottleInfo> bottleInfos = this.messages.get(Long.valueOf(chatid));
            // i counts the messages passed before the match; with no match it ends equal to the
            // list size.
            int i = 0;
            Iterator<BottleInfo> it = bottleInfos.iterator();
            while (true) {
                if (it.hasNext()) {
                    BottleInfo bottleInfo = it.next();
                    if (bottleInfo.content.equals(msgid)) {
                        bottleInfo.kind = 2;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            app.ui.fragment.ChatFragment3 chatfrag = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
            if (chatfrag != null) {
                chatfrag.onSendFailed(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The upload task's bottleId is the chat id and its extraText the client message id; the match
     * gets kind 3.
     */
    public void markSendFailed(PictureUploader.UploadTask chatAck) {
        int i = 0;
        Iterator<BottleInfo> it = this.messages.get(Long.valueOf(chatAck.bottleId)).iterator();
        while (true) {
            if (it.hasNext()) {
                BottleInfo next = it.next();
                if (next.content.equals(chatAck.extraText)) {
                    next.kind = 3;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        app.ui.fragment.ChatFragment3 chatfrag = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
        if (chatfrag != null) {
            chatfrag.onSendFailed(i);
        }
    }

    /**
     * Each array element replaces any session with the same id; sessions with other ids are kept.
     * Missing numeric keys default to 0.
     */
    public void loadSessions(String str) {
        if (str.length() == 0) {
            return;
        }
        try {
            JSONArray json_array = new JSONArray(str);
            for (int i = 0; i < json_array.length(); i++) {
                JSONObject cell = json_array.getJSONObject(i);
                // last_time is read as an int and then widened to long.
                SessionInfo item = new SessionInfo(cell.optLong("id"), cell.optLong("uid1"), cell.optLong("uid2"), cell.optLong("touid"), cell.optString("toname"), cell.optString("tofaceurl"), cell.optLong("lastuid"), cell.optString("last_msg"), cell.optInt("last_msg_type"), (long) cell.optInt("last_time"), cell.optLong("unread_count"), cell.optLong("count"));
                this.sessions.put(Long.valueOf(item.id), item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the message lists are dropped; sessions stay.
     */
    public void clear() {
        this.messages.clear();
    }

    /**
     * Sends "createchatinfo" with the other user's id; nothing is stored locally here.
     */
    public void requestChatInfo(long id) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("touid", id);
            app.session.SessionManager.getInstance().sendMessage("createchatinfo", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the session from the payload and seeds its message list with the last message when
     * that message is text.
     */
    public void onSessionAdded(String data) {
        if (data.length() == 0) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            long id = jsonObject.optLong("id");
            long touid = jsonObject.optLong("touid");
            long lastMsgId = jsonObject.optLong("last_msg_id");
            String lastMsg = jsonObject.optString("last_msg");
            int lastMsgType = jsonObject.optInt("last_msg_type");
            long lastTime = jsonObject.optInt("last_time");
            SessionInfo si = new SessionInfo(id, jsonObject.optLong("uid1"), jsonObject.optLong("uid2"), touid, jsonObject.optString("toname"), jsonObject.optString("tofaceurl"), jsonObject.optLong("lastuid"), lastMsg, lastMsgType, lastTime, jsonObject.optLong("unread_count"), jsonObject.optLong("count"));
            this.sessions.put(Long.valueOf(id), si);
            BottleInfo bi = null;
            // Only type 0 (text) gets a seed entry; for other types the new list stays empty.
            if (lastMsgType == 0) {
                bi = new BottleInfo(id, lastMsg, 0, lastMsgType, touid, 0, 0);
                bi.replyTime = lastMsgId;
                bi.likeCount = lastTime;
            }
            // An existing list is left as it is, so the seed entry is added only for a chat with
            // no list yet.
            if (this.messages.get(Long.valueOf(id)) == null) {
                List<BottleInfo> bottleInfos = new ArrayList<BottleInfo>();
                if (bi != null) {
                    bottleInfos.add(bi);
                }
                this.messages.put(Long.valueOf(id), bottleInfos);
            }
            app.ui.fragment.ChatFragment3 chatfrag = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
            if (chatfrag != null) {
                // Tells the fragment to switch to this chat id and reload.
                chatfrag.setUserIdAndReload(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: sessions 3 (uids 10, 20) and 5 (uids 20, 30) with id 20 return 3, the lower id; an
     * unknown uid returns 0.
     */
    public long findSessionId(long id) {
        Iterator<SessionInfo> itera = this.sessions.values().iterator();
        while (itera.hasNext()) {
            SessionInfo chatSessionInfo = itera.next();
            if (chatSessionInfo.uid1 == id || chatSessionInfo.uid2 == id) {
                return chatSessionInfo.id;
            }
        }
        return 0;
    }

    /**
     * The returned list is the one stored in the map, so adding to it changes the stored messages.
     */
    public List<BottleInfo> getMessages(long chatid) {
        List<BottleInfo> bottleInfos = this.messages.get(Long.valueOf(chatid));
        if (bottleInfos == null) {
            bottleInfos = new ArrayList<BottleInfo>();
            this.messages.put(Long.valueOf(chatid), bottleInfos);
        }
        return bottleInfos;
    }

    /**
     * Asks for messages older than the oldest one held. Example: a list whose first message has
     * likeCount 500 sends oldtime 500; an empty or missing list sends 0.
     */
    public void requestHistory(long id) {
        try {
            long oldtime = 0;
            List<BottleInfo> bottleInfos = this.messages.get(Long.valueOf(id));
            if (bottleInfos != null && bottleInfos.size() > 0) {
                oldtime = bottleInfos.get(0).likeCount;
            }
            JSONObject jo = new JSONObject();
            jo.put("chatid", id);
            jo.put("oldtime", oldtime);
            app.session.SessionManager.getInstance().sendMessage("getoldchatkefu", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty reply means no older messages; the fragment only reloads its layout.
     */
    public void prependMessages(String str) {
        long chatId = 0;
        if (str.length() == 0) {
            app.ui.fragment.ChatFragment3 chatfrag = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
            if (chatfrag != null) {
                chatfrag.reloadLayout();
            }
            return;
        }
        try {
            LocationInfo currentUser = AppManager.getInstance().getCurrentUser();
            JSONArray json_array = new JSONArray(str);
            int len = json_array.length();
            // Each element is inserted at index 0, so the array must run newest first to keep the
            // list oldest first. Example: [m3, m2, m1] gives m1, m2, m3 ahead of the existing
            // messages.
            for (int j = 0; j < len; j++) {
                JSONObject cell = json_array.getJSONObject(j);
                long msgId = cell.optLong("id");
                // chatId is overwritten per element, so reloadAt gets the chat id of the last
                // element.
                chatId = cell.optLong("chatid");
                long uid = cell.optLong("uid");
                String msg = cell.optString("msg");
                int msgtype = cell.optInt("msgtype");
                int width = cell.optInt("width");
                int height = cell.optInt("height");
                int thumbwidth = cell.optInt("thumbwidth");
                int thumbheight = cell.optInt("thumbheight");
                long createTime = cell.optLong("create_time");
                BottleInfo bottleInfo = null;
                // Messages sent by the current user are flagged with 1
                boolean flag = uid == currentUser.getUid();
                // Type 0 builds a text entry and type 1 a picture entry with full and thumbnail
                // sizes.
                if (msgtype == 0) {
                    bottleInfo = new BottleInfo(chatId, msg, flag ? 1 : 0, msgtype, uid, 0, 0);
                } else if (msgtype == 1) {
                    bottleInfo = new BottleInfo(chatId, flag ? 1 : 0, msgtype, msg, uid, 0, new PictureUploader.Size(width, height), new PictureUploader.Size(thumbwidth, thumbheight), 0);
                }
                bottleInfo.replyTime = msgId;
                bottleInfo.likeCount = createTime;
                // The chat's list must already exist in the map here.
                this.messages.get(Long.valueOf(chatId)).add(0, bottleInfo);
            }
            app.ui.fragment.ChatFragment3 chatfrag2 = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
            if (chatfrag2 != null) {
                // len tells the fragment how many entries were added at the front.
                chatfrag2.reloadAt(chatId, len);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key is read with a get method, so one missing key drops the whole message through
     * JSONException, unlike the opt reads in prependMessages.
     */
    public void onNewMessage(String str) {
        if (str.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(str);
            long msgId = json.getLong("id");
            long chatid = json.getLong("chatid");
            long uid = json.getLong("uid");
            String msg = json.getString("msg");
            int msgtype = json.getInt("msgtype");
            int width = json.getInt("width");
            int height = json.getInt("height");
            int thumbwidth = json.getInt("thumbwidth");
            int thumbheight = json.getInt("thumbheight");
            long createTime = json.getLong("create_time");
            BottleInfo bi = null;
            // The sender flag is always 0 here, whichever uid sent the message.
            if (msgtype == 0) {
                bi = new BottleInfo(chatid, msg, 0, msgtype, uid, 0, 0);
            } else if (msgtype == 1) {
                bi = new BottleInfo(chatid, 0, msgtype, msg, uid, 0, new PictureUploader.Size(width, height), new PictureUploader.Size(thumbwidth, thumbheight), 0);
            }
            bi.replyTime = msgId;
            bi.likeCount = createTime;
            // New messages go at the end, which keeps the list oldest first. A missing list for
            // chatid is created.
            getMessages(chatid).add(bi);
            // The session's last text, type and time follow this message, and the activity is told
            // through updateSession.
            updateSession(chatid, bi.name, bi.state, bi.likeCount);
            app.ui.fragment.ChatFragment3 chatfrag = (app.ui.fragment.ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
            if (chatfrag != null) {
                chatfrag.refreshChatList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A message with this client id must exist in the chat's list. state holds the type. name is
     * sent as content for type 0 and summary for type 1. sender and receiver hold the full and
     * thumbnail sizes of a picture, and are sent for a picture only.
     */
    public void resendMessage(long chatid, String clientmsgid) {
        // Stays null when no message in the chat has this client id.
        BottleInfo chatMessageInfo = null;
        Iterator<BottleInfo> it = this.messages.get(Long.valueOf(chatid)).iterator();
        while (true) {
            if (it.hasNext()) {
                BottleInfo next = it.next();
                if (next.content.equals(clientmsgid)) {
                    chatMessageInfo = next;
                    break;
                }
            } else {
                break;
            }
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("chatid", chatMessageInfo.bottleId);
            // The same client id is sent again, so the later acknowledgement matches the same
            // stored entry.
            jo.put("clientmsgid", clientmsgid);
            jo.put("type", chatMessageInfo.state);
            if (chatMessageInfo.state == 0) {
                jo.put("content", chatMessageInfo.name);
            } else if (chatMessageInfo.state == 1) {
                jo.put("content", chatMessageInfo.summary);
            }
            // Pictures are detected by a non-null sender size rather than by state.
            if (chatMessageInfo.sender != null) {
            jo.put("width", chatMessageInfo.sender.getWidth2());
            jo.put("height", chatMessageInfo.sender.getHeight());
            jo.put("thumbwidth", chatMessageInfo.receiver.getWidth2());
            jo.put("thumbheight", chatMessageInfo.receiver.getHeight());
            }
            // Uses the same "chatkefu" command as sendMessage, so the server sees both in the same
            // form.
            app.session.SessionManager.getInstance().sendMessage("chatkefu", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sends the request; the message must also be stored with addMessage, with its client id
     * as content, for onMessageAcked to find it.
     */
    public void sendMessage(long chatid, String clientmsgid, int type, String content, PictureUploader.Size requestedSize, PictureUploader.Size thumbSize) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("chatid", chatid);
            jo.put("clientmsgid", clientmsgid);
            jo.put("type", type);
            jo.put("content", content);
            // The two sizes are read only for type 1, so text messages may pass null for them.
            if (type == 1) {
                jo.put("width", requestedSize.getWidth2());
                jo.put("height", requestedSize.getHeight());
                jo.put("thumbwidth", thumbSize.getWidth2());
                jo.put("thumbheight", thumbSize.getHeight());
            }
            app.session.SessionManager.getInstance().sendMessage("chatkefu", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a chat id with no session; otherwise stores the last message fields and
     * notifies the activity with the chat id.
     */
    public void updateSession(long chatid, String msg, int msgtype, long lastTime) {
        SessionInfo s = this.sessions.get(Long.valueOf(chatid));
        if (s != null) {
            s.lastMsgType = msgtype;
            s.lastMsg = msg;
            s.lastTime = lastTime;
            ActivityHolder.getInstance().getActivity().onSessionUpdated(chatid);
        }
    }

    /**
     * An inner class, so each instance is tied to the KefuChatManager that created it.
     */
    public class SessionInfo {
        public String lastMsg;
        public int lastMsgType;
        public long lastTime;
        public long id;
        public long uid1;
        public long uid2;

        // Only the ids are stored here; the last message fields are set by updateSession.
        public SessionInfo(long id, long uid1, long uid2, long toUid, String toName, String toFaceUrl, long lastUid, String lastMsg, int lastMsgType, long lastTime, long unreadCount, long count) {
            this.id = id;
            this.uid1 = uid1;
            this.uid2 = uid2;
        }
    }

}
