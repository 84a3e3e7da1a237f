/*
 * Holds the client-side state of the drift-bottle chats in one shared instance and moves it
 * between the server and two fragments. Outgoing calls build a JSON object and pass it with a
 * command name to SessionManager.sendMessage. The handle methods and onChatFailed parse the
 * server's messages and update the session list bottles, the per-chat lists in messagesByChat and
 * the unacknowledged pendingMsgs. They then look up ChatFragment by tag "chat_driftbottle_frag" or
 * ChatDialogFragment by "chat_drfitbottle_dlg_frag" and, when it is attached, tell it what
 * changed. A sent message is matched to its acknowledgement or failure by its client message id,
 * which it carries in content, and each session's unread count in views decides the pending flag
 * through setPendingState.
 */
package app.base;

import app.base.PictureUploader.Size;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.LocationInfo;
import app.session.SessionManager;
import app.storage.ToastUtil;
import app.ui.fragment.ChatDialogFragment;
import app.ui.fragment.ChatFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drift-bottle chats: the chats that start from a picked bottle. A session is a Record kept as
 * VoiceFateManager2 keeps the voice-fate ones (ownerId the other user, title his name, address his
 * face url, avatar/gender/likes the last message, its type and time, views the unread count,
 * isAnonymous the black state, level the last operation, createdTime the last message id), with
 * the bottle's id in fromId.
 */
public class DriftBottleManager
{

	/**
	 * The single shared instance that getInstance returns; every caller reads and writes the same
	 * lists and flags.
	 */
	public static final DriftBottleManager										instance		= new DriftBottleManager();

	/**
	 * True while some session has unread messages or a caller has just set it; setPendingState
	 * recomputes it from every session's views, and reset clears it.
	 */
	public boolean																pending			= false;
	/**
	 * Set true by handleChatDialogInfo only when bottles is non-empty after a list arrives; a
	 * "null" answer leaves it as it was.
	 */
	public boolean																listLoaded		= false;

	/**
	 * 0 while ChatFragment shows a freshly picked bottle (its messages wait in pendingMsgs until
	 * the server gives the chat an id), 1 while it shows a chat of the list.
	 */
	public int																	mode			= 0;

	/**
	 * Messages of each chat keyed by chat id, in the order they were added. getMsgList creates and
	 * stores a missing list, so lists reached through it are never null; removeMsg reads the map
	 * directly and creates nothing.
	 */
	public Map<Long, List<BottleInfo>>								messagesByChat	= new TreeMap<Long, List<BottleInfo>>();
	/**
	 * Sessions shared with ChatDialogFragment, which edits this list itself when attached.
	 * handleChatInfo inserts at index 0, handleCheckMyMsg and handleChatDialogInfo append, and
	 * getSortedBottles reorders it in place; lookups walk it and return the first match.
	 */
	public List<Record>													bottles			= new ArrayList<Record>();
	/**
	 * Messages of a freshly picked bottle whose chat id is not known yet. handleChat moves one
	 * into its chat's list when the acknowledgement with the matching client id arrives;
	 * onChatFailed only marks it, so a failed one stays here.
	 */
	public List<BottleInfo>												pendingMsgs		= new ArrayList<BottleInfo>();

	public static DriftBottleManager getInstance()
	{
		return instance;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Only sends the request; the local list and the fragment change when handleDeleteChat
	 * receives the chat and message ids.
	 */
	public void deleteMsg(long chatId, long msgId)
	{
		try {
			JSONObject obj = new JSONObject();
			obj.put("chatid", chatId);
			obj.put("msgid", msgId);

			SessionManager.getInstance().sendMessage("delchatdrif", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only sends the request; the message is marked withdrawn (status 1) by handleWithdraw or
	 * handleNotifyWithdraw.
	 */
	public void withdrawMsg(long chatId, long msgId)
	{
		try {

			JSONObject obj = new JSONObject();
			obj.put("chatid", chatId);
			obj.put("msgid", msgId);

			SessionManager.getInstance().sendMessage("chatdriftwidthdraw", obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The session must be in bottles because touid comes from its ownerId; otherwise a toast is
	 * shown and nothing is sent.
	 */
	public void setBlack(long chatId)
	{
		Record session = getBottleByChatId(chatId);

		if (session == null) {
			ToastUtil.showToast("数据错误", false);
			return;
		}

		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);
			root.put("touid", session.ownerId);

			SessionManager.getInstance().sendMessage("chatdriftsetblack", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Code 0 and 1 show different toasts and any other code shows none, but in every case a known
	 * session is marked black and the open list is redrawn.
	 */
	public void handleSetBlack(String data)
	{
		try {
			JSONObject root = new JSONObject(data);

			long code = root.optLong("code");
			if (code == 0)
				ToastUtil.showToast("操作成功", false);
			else if (code == 1)
				ToastUtil.showToast("对方已送给你一个小黑屋", false);

			// A missing chatid reads as 0, which finds a session only if one has id 0.
			long chatId = root.optLong("chatid");

			Record session = getBottleByChatId(chatId);

			if (session != null) {
				session.isAnonymous = true;
				AppManager.getInstance().getCurrentUser().setReady(true);
				// 黑名单缓存作废, 下次打开时重新拉取
				AppManager.getInstance().getBlackUsers().clear();
			}

			// getActivity is used without a null check here and in the other handlers, so an
			// activity must be held whenever the server's message arrives.
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");
			if (frag != null)
				frag.redrawAdapter();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setListLoaded(boolean listLoaded)
	{
		this.listLoaded = listLoaded;
	}

	/**
	 * A session unknown locally gets a toast and no request; otherwise the row is removed before
	 * chatdriftsetgone is sent.
	 */
	public void removeBottle(long chatId)
	{
		Record session = getBottleByChatId(chatId);
		if (session == null) {
			ToastUtil.showToast("数据错误", false);
			return;
		}

		// the open list removes the row from the shared list itself
		androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
		ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");
		if (frag != null) {
			frag.removeItem(chatId);
		} else {
			// The iterator's remove keeps the walk valid while deleting, and the break stops after
			// the first session with this id.
			Iterator<Record> iter = bottles.iterator();
			while (iter.hasNext()) {
				Record item = iter.next();
				if (item.id == chatId) {
					iter.remove();
					break;
				}
			}
		}

		try {

			JSONObject obj = new JSONObject();
			obj.put("chatid", chatId);

			SessionManager.getInstance().sendMessage("chatdriftsetgone", obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * pending takes the argument but is then forced true by any session with unread messages, so
	 * false only sticks once every count is zero. Example: with sessions at views 0 and 3,
	 * setPendingState(false, idOfFirst) clears the first, meets the 3 and leaves pending true.
	 * chatId is used only when pending is false; callers passing true give 0.
	 */
	public void setPendingState(boolean pending, long chatId)
	{
		this.pending = pending;

		if (pending == false)
			clearUnread(chatId);
		for (Record session : bottles)
			if (session.views > 0)
				this.pending = true;

		androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
		ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");
		if (frag != null)
			frag.refreshAdapter();

		ActivityHolder.getInstance().getActivity().onChatStarted();
	}

	/**
	 * Copies a new last message into the session's summary fields and does nothing for a chat
	 * missing from bottles. isClosed goes back to false, and level takes the operation type, where
	 * 1 is what markLastWithdrawn writes.
	 */
	public void updateSession(long chatId, long lastUid, String lastMsg, int lastMsgType, long lastTime, long lastMsgId, int lastOperType)
	{
		Record session = getBottleByChatId(chatId);

		if (session != null) {
			session.distance = lastUid;
			session.avatar = lastMsg;
			session.gender = lastMsgType;
			session.likes = lastTime;
			session.isClosed = false;
			session.createdTime = lastMsgId;
			session.level = lastOperType;
		}
	}

	public void addPendingMsg(BottleInfo msg)
	{
		pendingMsgs.add(msg);
	}

	/**
	 * The chat must already be in bottles, since the session's fields are written without a null
	 * check. The message's name, time and state fill the same summary fields updateSession writes
	 * as text, sender id and type.
	 */
	public void addMsgToBottle(BottleInfo msg)
	{
		getMsgList(msg.bottleId).add(msg);

		Record session = getBottleByChatId(msg.bottleId);

		session.avatar = msg.name;
		session.distance = msg.time;
		session.gender = msg.state;
		// the row shows the send time (seconds) until the acknowledgement brings the server's
		session.likes = System.currentTimeMillis() / 1000;
	}

	public void cancelBlack(long chatId)
	{
		Record session = getBottleByChatId(chatId);

		if (session == null) {
			ToastUtil.showToast("数据错误", false);
			return;
		}

		// Nothing is sent for a chat that is not black.
		if (session.isAnonymous == false)
			return;

		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);

			SessionManager.getInstance().sendMessage("chatcanceldriftsetblack", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the black state of a known session, and shows the success toast even when the chat is
	 * unknown locally.
	 */
	public void handleCancelSetBlack(String data)
	{
		try {

			JSONObject root = new JSONObject(data);
			long chatId = root.optLong("chatid");

			Record session = getBottleByChatId(chatId);
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");

			if (session != null)
				session.isAnonymous = false;

			if (frag != null)
				frag.redrawAdapter();

			ToastUtil.showToast("操作成功", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void handleDeleteChat(String data)
	{
		try {
			JSONObject root = new JSONObject(data);

			long chatId = root.optLong("chatid");
			long msgId = root.optLong("msgid");

			// removeMsg gives the message's position in the chat's list before removal, which is
			// the index the fragment removes; -1 leaves the fragment untouched.
			int idx = removeMsg(chatId, msgId);
			if (idx >= 0) {
				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				ChatFragment chatFrag = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
				if (chatFrag != null)
					chatFrag.removeMessage(idx, 0, msgId);
			}

			// show the now last message in the session
			{
				Record session = getBottleByChatId(chatId);
				if (session != null) {
					List<BottleInfo> list = getMsgList(chatId);
					// The arguments carry the last message's sender (time), text (name), type
					// (state), server time (likeCount), server id (replyTime) and status; when no
					// messages remain, the summary keeps showing the deleted one.
					if (list.size() > 0) {
						BottleInfo msg = list.get(list.size() - 1);

						updateSession(chatId, msg.time, msg.name, msg.state, msg.likeCount, msg.replyTime, msg.status);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the acknowledgement of a sent message. clientmsgid, chatid, msgid and create_at are
	 * required: a missing one throws, the catch prints it, and nothing is changed.
	 */
	public void handleChat(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject root = new JSONObject(data);
			String clientMsgId = root.getString("clientmsgid");
			long chatId = root.getLong("chatid");
			long msgId = root.getLong("msgid");
			long timestamp = root.getLong("create_at");

			// Searching the chat's list first also stores an empty list for a new chat id through
			// getMsgList.
			BottleInfo sent = findMsg(chatId, clientMsgId);

			// the first answer for a picked bottle gives its chat an id: the message joins the chat
			if (sent == null) {
				Iterator<BottleInfo> iter = pendingMsgs.iterator();
				while (iter.hasNext()) {
					BottleInfo msg = iter.next();
					if (msg.content.equals(clientMsgId)) {
						iter.remove();
						msg.bottleId = chatId;
						getMsgList(chatId).add(msg);
						sent = msg;
						break;
					}
				}
			}

			// The server's id and time replace the local ones, kind is reset to 0, and the session
			// summary shows this message with operation type 0.
			if (sent != null) {
				sent.replyTime = msgId;
				sent.likeCount = timestamp;
				sent.kind = 0;

				updateSession(chatId, sent.time, sent.name, sent.state, timestamp, msgId, 0);
			}

			if (getBottleByChatId(chatId) == null) {
				// unknown chat: ask the server for its info
				JSONObject param = new JSONObject();
				param.put("chatid", chatId);
				SessionManager.getInstance().sendMessage("getchatinfodriftbottle", param.toString());
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment chatFrag = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
			if (chatFrag != null) {
				// In mode 0 the fragment gets the chat id, message id, client id and time to
				// attach; in mode 1 it gets only the chat and message ids.
				if (mode == 0)
					chatFrag.onMessageSent(chatId, msgId, clientMsgId, timestamp);
				else
					chatFrag.updateMessageProgress(chatId, msgId);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * kind becomes 3 for state 1 and 2 otherwise; errcode 600 and 601 instead give kind 4 and 5,
	 * stamp likeCount with the local time in seconds and report error false. Example: errcode 601
	 * gives kind 5 and onSendResult(false, clientMsgId, 601).
	 */
	public void onChatFailed(String data, int errcode)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject root = new JSONObject(data);
			String clientMsgId = root.getString("clientmsgid");
			// chatid may be absent and read as 0, while clientmsgid is required; pendingMsgs is
			// searched when the chat's list has no match.
			long chatId = root.optLong("chatid");

			boolean error = true;

			BottleInfo msg = findMsg(chatId, clientMsgId);
			if (msg == null) {
				for (BottleInfo item : pendingMsgs) {
					if (item.content.equals(clientMsgId)) {
						msg = item;
						break;
					}
				}
			}

			if (msg != null) {
				msg.kind = msg.state == 1 ? 3 : 2;
				if (errcode == 600) {
					msg.kind = 4;
					msg.likeCount = System.currentTimeMillis() / 1000;
					error = false;
				} else if (errcode == 601) {
					msg.kind = 5;
					msg.likeCount = System.currentTimeMillis() / 1000;
					error = false;
				}
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment chatFrag = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
			if (chatFrag != null)
				chatFrag.onSendResult(error, clientMsgId, errcode);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets status 1 on the message with this server id and, only when found, gives the fragment
	 * its position; the session row changes only if it was the chat's last message.
	 */
	public void handleNotifyWithdraw(String data)
	{
		try {
			JSONObject root = new JSONObject(data);
			long chatId = root.optLong("chatid");
			long msgId = root.optLong("msgid");

			List<BottleInfo> list = getMsgList(chatId);

			int idx = 0;
			for (BottleInfo msg : list) {
				if (msg.replyTime == msgId) {
					msg.status = 1;

					androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
					ChatFragment chatFrag = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
					if (chatFrag != null)
						chatFrag.markMessageWithdrawn(idx, 0, msgId);

					break;
				}

				idx++;
			}

			markLastWithdrawn(chatId, msgId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The chat list's row shows the withdrawn state when msgId was its chat's last message.
	 */
	private void markLastWithdrawn(long chatId, long msgId)
	{
		Record session = getBottleByChatId(chatId);
		if (session != null) {
			if (session.createdTime == msgId) {
				session.level = 1;

				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");
				if (frag != null)
					frag.redrawAdapter();
			}
		}
	}

	/**
	 * Each entry is appended as a new session even when its id is already in bottles, and each one
	 * with unread messages triggers a full setPendingState pass.
	 */
	public void handleCheckMyMsg(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONArray arr = new JSONArray(data);

			for (int i = 0; i < arr.length(); ++i) {
				JSONObject item = arr.getJSONObject(i);

				Record session = parseSession(item);

				bottles.add(session);

				if (session.views > 0)
					setPendingState(true, 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empties all three collections and restores the flags to their initial values; the shared
	 * instance itself stays.
	 */
	public void reset()
	{
		bottles.clear();
		messagesByChat.clear();
		pendingMsgs.clear();

		pending = false;
		listLoaded = false;
		mode = 0;
	}

	/**
	 * The local count is zeroed only for a known session, but the request is sent for any chat id.
	 */
	public void clearUnread(long chatId)
	{
		Record session = getBottleByChatId(chatId);

		if (session != null)
			session.views = 0;

		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);

			SessionManager.getInstance().sendMessage("clearchatunreadcountdrift", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the index the removed message had. Example: server ids [5, 7, 9] with msgId 7 give 1
	 * and leave [5, 9]; an unknown chat or id gives -1.
	 */
	public int removeMsg(long chatId, long msgId)
	{
		List<BottleInfo> list = messagesByChat.get(chatId);

		if (list == null)
			return -1;

		int idx = 0;

		Iterator<BottleInfo> iter = list.iterator();
		while (iter.hasNext()) {
			BottleInfo item = iter.next();
			if (item.replyTime == msgId) {
				iter.remove();
				return idx;
			}

			idx++;
		}

		return -1;
	}

	/**
	 * Matches by content, which holds the client message id; for an unknown chat it leaves an
	 * empty list stored behind.
	 */
	public BottleInfo findMsg(long chatId, String clientMsgId)
	{
		for (BottleInfo msg : getMsgList(chatId)) {
			if (msg.content.equals(clientMsgId))
				return msg;
		}

		return null;
	}

	public List<BottleInfo> getMsgList(long chatId)
	{
		List<BottleInfo> list = messagesByChat.get(chatId);

		if (list == null) {
			list = new ArrayList<BottleInfo>();
			messagesByChat.put(chatId, list);
		}

		return list;
	}

	/**
	 * optLong, optString, optInt and optBoolean turn missing keys into 0, "", 0 and false, so a
	 * partial entry still yields a session; the bottle id goes into fromId after construction.
	 */
	public Record parseSession(JSONObject item)
	{
		long id = item.optLong("id");
		long toUid = item.optLong("touid");
		String toName = item.optString("toname");
		String toFaceUrl = item.optString("tofaceurl");
		long lastMsgId = item.optLong("last_msg_id");
		long lastMsgUid = item.optLong("lastuid");
		String lastMsg = item.optString("last_msg");
		int lastMsgType = item.optInt("last_msg_type");
		long unreadCount = item.optLong("unread_count");
		long count = item.optLong("count");
		long lastMsgTime = item.optLong("last_time");
		long bottleId = item.optLong("bottleid");

		boolean isBlack = item.optBoolean("is_black");
		int historyStatus = item.optInt("last_oper_type");

		Record session = new Record(id, toUid, toName, toFaceUrl, lastMsgUid, lastMsg, lastMsgType, lastMsgTime, unreadCount, count, isBlack, historyStatus, lastMsgId);
		session.fromId = bottleId;

		return session;
	}

	public void handleChatDialogInfo(String data)
	{
		// The literal string "null" means there are no chats: the open list is refreshed and
		// listLoaded stays as it was.
		if (data.equals("null")) {
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");
			if (frag != null)
				frag.refreshList();

			return;
		}

		try {

			// Sessions are appended to what bottles already holds, without clearing it first.
			JSONArray arr = new JSONArray(data);

			for (int i = 0; i < arr.length(); ++i) {
				JSONObject item = arr.getJSONObject(i);

				Record session = parseSession(item);

				bottles.add(session);

				if (session.views > 0)
					setPendingState(true, 0);
			}

			// Sessions held before this call count too, so listLoaded can turn true for an answer
			// with no entries.
			if (bottles.size() > 0) {

				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");
				if (frag != null)
					frag.refreshList();

				listLoaded = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds the session of a chat bottles did not hold, with level 0. If two messages of the same
	 * new chat each asked for its info, the second answer finds the session and is dropped.
	 */
	public void handleChatInfo(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject item = new JSONObject(data);

			Record session = parseSession(item);
			session.level = 0;

			if (getBottleByChatId(session.id) != null)
				return;

			// the open list puts the row on top of the shared list itself
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatDialogFragment frag = (ChatDialogFragment) fm.findFragmentByTag("chat_drfitbottle_dlg_frag");

			if (frag != null)
				frag.updateItem(session);
			else
				bottles.add(0, session);

			if (session.views > 0)
				setPendingState(true, 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the shared list itself by the keys ToastUtil.toSortKey makes from likes, largest first
	 * because rhs is compared with lhs; the returned object is bottles.
	 */
	public List<Record> getSortedBottles()
	{
		Collections.sort(bottles, new Comparator<Record>()
		{
			@Override
			public int compare(Record lhs, Record rhs)
			{
				return ToastUtil.toSortKey(rhs.likes).compareTo(ToastUtil.toSortKey(lhs.likes));
			}
		});

		return bottles;
	}

	public void requestChatDlgInfo()
	{
		SessionManager.getInstance().sendMessage("getchatdlginfodriftbottle", "{}");
	}

	public boolean isListLoaded()
	{
		return listLoaded;
	}

	public boolean isPending()
	{
		return pending;
	}

	/**
	 * Chooses oldmsgid: an empty list sends 0; a first message with isRead false sends its server
	 * id, or nothing while that id is still 0; one with isRead true sends the second message's id,
	 * or 0 when it is alone. Example: [isRead message, message with id 42] sends 42.
	 */
	public void requestOldMsgs(long chatId)
	{
		try {

			// find first msg
			List<BottleInfo> list = getMsgList(chatId);

			long firstMsgId = 0;

			if (list.size() > 0) {
				BottleInfo firstMsg = list.get(0);
				if (!firstMsg.isRead) {
					firstMsgId = firstMsg.replyTime;

					if (firstMsgId == 0)
						return;
				} else {
					if (list.size() > 1) {
						firstMsg = list.get(1);
						firstMsgId = firstMsg.replyTime;
					}
				}
			}

			JSONObject root = new JSONObject();
			root.put("chatid", chatId);
			root.put("oldmsgid", firstMsgId);

			SessionManager.getInstance().sendMessage("getoldchatdriftbottle", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * An empty answer only refreshes the fragment, and a records value of "null" reports no
	 * messages with the hasdata flag. History goes only to the fragment and is not stored in
	 * messagesByChat.
	 */
	public void handleOldChat(String data)
	{
		if (data.length() == 0) {
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment fragment = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
			if (fragment != null)
				fragment.refreshView();
			return;
		}

		try {
			LocationInfo currentUser = AppManager.getInstance().getCurrentUser();
			JSONObject root = new JSONObject(data);
			long chatId = root.getLong("chatid");
			Boolean hasData = root.getBoolean("hasdata");
			String records = root.getString("records");

			if (records.equals("null")) {
				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				ChatFragment fragment = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
				if (fragment != null)
					fragment.onHistoryLoaded(chatId, null, hasData);
				return;
			}

			JSONArray array = new JSONArray(records);

			int count = array.length();

			List<BottleInfo> infos = new ArrayList<BottleInfo>();

			for (int i = 0; i < count; ++i) {
				JSONObject item = array.getJSONObject(i);
				long msgId = item.optLong("id");
				// chatId is overwritten by each record, so the callback receives the chatid of the
				// last record.
				chatId = item.optLong("chatid");
				long msgUid = item.optLong("uid");
				String content = item.optString("msg");
				int type = item.optInt("msgtype");
				int width = item.optInt("width");
				int height = item.optInt("height");
				int thumbWidth = item.optInt("thumbwidth");
				int thumbHeight = item.optInt("thumbheight");

				long ts = item.optLong("create_time");

				int kind = item.optInt("opertype");

				BottleInfo info = null;

				long currentUid = currentUser.getUid();
				int read = 0;

				// read is 1 for messages this user sent and 0 for the other user's.
				if (msgUid != currentUid)
					read = 0;
				else
					read = 1;

				if (type == 0) {
					info = new BottleInfo(chatId, content, read, type, msgUid, 0, kind);
				} else if (type == 1) {
					Size size = new Size(width, height);
					Size thumb = new Size(thumbWidth, thumbHeight);
					info = new BottleInfo(chatId, read, type, content, msgUid, 0, size, thumb, kind);
				} else if (type == 2) {
					info = new BottleInfo(chatId, content, width, read, type, msgUid, 0, kind);
				}

				info.replyTime = msgId;
				info.likeCount = ts;

				// Inserting at 0 reverses the server's order: records [c, b, a] become [a, b, c].
				infos.add(0, info);
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment fragment = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
			if (fragment != null)
				fragment.onHistoryLoaded(chatId, infos, hasData);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search by chat id; null when the chat is not in bottles.
	 */
	public Record getBottleByChatId(long chatId)
	{
		for (Record session : bottles) {
			if (session.id == chatId)
				return session;
		}

		return null;
	}

	/**
	 * The same search by the bottle id kept in fromId.
	 */
	public Record getBottleByBottleId(long bottleId)
	{
		for (Record session : bottles) {
			if (session.fromId == bottleId)
				return session;
		}

		return null;
	}

	/**
	 * Unlike handleNotifyWithdraw, the fragment is called even without a match, and then idx
	 * equals the list's size.
	 */
	public void handleWithdraw(String data)
	{
		try {
			JSONObject root = new JSONObject(data);
			long chatId = root.optLong("chatid");
			long msgId = root.optLong("msgid");

			List<BottleInfo> list = getMsgList(chatId);

			int idx = 0;
			for (BottleInfo msg : list) {
				if (msg.replyTime == msgId) {
					msg.status = 1;
					break;
				}

				idx++;
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment fragment = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");
			if (fragment != null) {
				fragment.markMessageWithdrawn(idx, 0, msgId);
			}

			markLastWithdrawn(chatId, msgId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a message from the other user. id, chatid, uid, msg, msgtype, the four sizes and
	 * create_time are required, while opertype defaults to 0; the message joins the chat's list
	 * before the session is looked up.
	 */
	public void handleNotifyChat(String data)
	{
		if (data.length() == 0)
			return;

		try {

			JSONObject root = new JSONObject(data);

			long msgId = root.getLong("id");
			long chatId = root.getLong("chatid");
			long fromUid = root.getLong("uid");
			String msg = root.getString("msg");
			int type = root.getInt("msgtype");
			int width = root.getInt("width");
			int height = root.getInt("height");
			int thumbWidth = root.getInt("thumbwidth");
			int thumbHeight = root.getInt("thumbheight");
			long ts = root.getLong("create_time");
			int kind = root.optInt("opertype");

			BottleInfo info = null;

			if (type == 0) {
				info = new BottleInfo(chatId, msg, 0, type, fromUid, 0, kind);
			} else if (type == 1) {
				Size size = new Size(width, height);
				Size thumb = new Size(thumbWidth, thumbHeight);
				info = new BottleInfo(chatId, 0, type, msg, fromUid, 0, size, thumb, kind);
			} else if (type == 2) {
				info = new BottleInfo(chatId, msg, width, 0, type, fromUid, 0, kind);
			}

			info.replyTime = msgId;
			info.likeCount = ts;

			List<BottleInfo> messages = getMsgList(chatId);
			messages.add(info);

			// update chat sessions
			Record session = getBottleByChatId(chatId);
			if (session == null) {
				// unknown chat: ask the server for its info
				JSONObject param = new JSONObject();
				param.put("chatid", chatId);
				SessionManager.getInstance().sendMessage("getchatinfodriftbottle", param.toString());

			} else {
				updateSession(chatId, fromUid, msg, type, ts, msgId, 0);
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment fragment = (ChatFragment) fm.findFragmentByTag("chat_driftbottle_frag");

			// When the open chat is this one, its unread count is cleared and the message shown.
			// Otherwise a known session gains one unread and pending is set; an unknown chat gets
			// its count from unread_count in the info requested above.
			if (fragment != null && fragment.chatId == chatId) {
				setPendingState(false, chatId);
				fragment.onReceiveMessage(info);
			} else {
				if (session != null)
					session.views++;
				setPendingState(true, 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * size and thumbSize are read only for kind 1, so other kinds may pass null. handleChat and
	 * onChatFailed find the message again by clientMsgId.
	 */
	public void sendMsg(long chatId, String clientMsgId, long bottleId, long touid, int kind, String msg, Size size, Size thumbSize)
	{
		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);
			root.put("bottleid", bottleId);
			root.put("touid", touid);
			root.put("clientmsgid", clientMsgId);
			root.put("type", kind);
			root.put("content", msg);

			if (kind == 1) {
				root.put("width", size.getWidth2());
				root.put("height", size.getHeight());
				root.put("thumbwidth", thumbSize.getWidth2());
				root.put("thumbheight", thumbSize.getHeight());
			}

			SessionManager.getInstance().sendMessage("chatdriftbottle", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
