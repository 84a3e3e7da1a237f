/*
 * Keeps the client-side state for voice-fate chats and keeps it in step with the server through
 * JSON requests and response handlers. Outgoing actions build a JSON object and pass it to
 * `SessionManager.sendMessage` under a command name. Server replies arrive as raw strings in the
 * `on...` methods, which parse them, update the shared session list and per-chat message lists,
 * and then look up the friend-list, chat or publish fragment by tag to refresh whatever is
 * showing. Most handlers locate a session with `findSession` and a message list with
 * `getMessages`, so both collections must already hold the chat for an update to take effect.
 * `clearAll` resets every collection and flag.
 */
package app.base;

import app.base.PictureUploader.Size;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.LocationInfo;
import app.model2.Listing;
import app.session.SessionManager;
import app.storage.ToastUtil;
import app.ui.fragment.ChatFragment4;
import app.ui.fragment.MyFriendFragment;
import app.ui.fragment.VoiceFatePublishFragment;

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

public class VoiceFateManager2
{

	/**
	 * Eagerly created single shared instance, so every caller reads and writes the same sessions
	 * and message lists.
	 */
	public static final VoiceFateManager2										instance		= new VoiceFateManager2();

	/**
	 * True while any voice-fate chat has unread activity; `updateVoiceFateOpen` recomputes it and
	 * the publish fragment's notice dot reads it.
	 */
	public boolean																voiceFateOpen	= false;
	/**
	 * Set only by `onSessionsLoaded` when at least one session exists afterwards, or through the
	 * setter; `clearAll` resets it.
	 */
	public boolean																voiceFateLoaded	= false;

	/**
	 * Messages per chat id, created lazily by `getMessages`; message-level handlers look entries
	 * up here by server message id (`replyTime`).
	 */
	public Map<Long, List<BottleInfo>>								messagesByChat	= new TreeMap<Long, List<BottleInfo>>();
	/**
	 * Chat sessions in insertion order; `getSortedSessions` re-sorts this list in place, and
	 * `findSession` scans it linearly.
	 */
	public List<Record>													chatSessions	= new ArrayList<Record>();

	public static VoiceFateManager2 getInstance()
	{
		return instance;
	}

	/**
	 * Sends the delete request only; the local list changes when the server's reply reaches
	 * `onMessageDeleted`.
	 */
	public void deleteVoiceFate(long chatId, long bottleId)
	{
		try {
			JSONObject obj = new JSONObject();
			obj.put("chatid", chatId);
			obj.put("msgid", bottleId);

			SessionManager.getInstance().sendMessage("delchatvoicefate", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a withdraw request for one message; nothing changes locally here.
	 */
	public void withdrawVoiceFate(long chatId, long msgId)
	{
		try {

			JSONObject obj = new JSONObject();
			obj.put("chatid", chatId);
			obj.put("msgid", msgId);

			SessionManager.getInstance().sendMessage("chatvoicefatewidthdraw", obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The session must be known locally because its `ownerId` supplies the `touid` field; an
	 * unknown chat shows an error toast and sends nothing.
	 */
	public void setChatBlack(long chatId)
	{
		Record session = findSession(chatId);

		if (session == null) {
			ToastUtil.showToast("数据错误", false);
			return;
		}

		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);
			root.put("touid", session.ownerId);

			SessionManager.getInstance().sendMessage("chatvoicefatesetblack", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the reply to `setChatBlack`: only codes 0 and 1 show a toast, but the session is
	 * flagged `isAnonymous` for any code, and `cancelBlack` later checks that flag.
	 */
	public void onBlackResult(String data)
	{
		try {
			JSONObject root = new JSONObject(data);

			long code = root.optLong("code");
			if (code == 0)
				ToastUtil.showToast("操作成功", false);
			else if (code == 1)
				ToastUtil.showToast("对方已送给你一个小黑屋", false);

			long chatId = root.optLong("chatid");
			long toUid = root.optLong("touid");

			Record session = findSession(chatId);

			if (session != null) {
				session.isAnonymous = true;
				AppManager.getInstance().getCurrentUser().setReady(true);
			}

			// The friend-list fragment is looked up by tag on each call, so the refresh is skipped
			// when that screen is not attached.
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
			if (frag != null)
				frag.refreshLoveFragment();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setVoiceFateLoaded(boolean voiceFateLoaded)
	{
		this.voiceFateLoaded = voiceFateLoaded;
	}

	/**
	 * The local entry is dropped and the list fragment notified before the server request is sent,
	 * so the row vanishes whatever the server answers.
	 */
	public void removeChatSession(long chatId)
	{
		Record session = findSession(chatId);
		if (session == null) {
			ToastUtil.showToast("数据错误", false);
			return;
		}

		// Removes only the first session with this id; `findSession` above already showed that at
		// least one exists.
		Iterator<Record> iter = chatSessions.iterator();
		while (iter.hasNext()) {
			Record item = iter.next();
			if (item.id == chatId) {
				iter.remove();
				break;
			}
		}

		androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
		MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
		if (frag != null)
			frag.onItemChanged(chatId);

		try {

			JSONObject obj = new JSONObject();
			obj.put("chatid", chatId);

			SessionManager.getInstance().sendMessage("chatvoicefatesetgone", obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the unread flag, then forces it back to true if any session still has `views` above 0.
	 * Example: closing chat 5 (views 3) while chat 7 has views 2 resets chat 5 to 0, but the flag
	 * stays true because of chat 7.
	 */
	public void updateVoiceFateOpen(boolean opened, long chatId)
	{
		this.voiceFateOpen = opened;

		// Closing clears the given chat's counter locally and on the server; when `opened` is
		// true, `chatId` is ignored.
		if (opened == false)
			clearUnread(chatId);
		for (Record session : chatSessions)
			if (session.views > 0)
				this.voiceFateOpen = true;

		// After the flag is settled, the friend list clears its unread marks and the publish
		// fragment redraws its notice dot from the new value.
		androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
		MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
		if (frag != null) {
			frag.clearUnread();
		}

		VoiceFatePublishFragment frag2 = (VoiceFatePublishFragment) fm.findFragmentByTag("voice_fate_publish_frag");
		if (frag2 != null)
			frag2.refreshNoticeDot();

		ActivityHolder.getInstance().getActivity().onChatStarted();
	}

	/**
	 * Copies the last-message summary into an existing session and reopens it (`isClosed` false);
	 * an unknown chat id is ignored and no session is created.
	 */
	public void updateSession(long chatId, long views, String avatar, int gender, long likes, long createdTime, int master, long distance)
	{
		Record session = findSession(chatId);

		if (session != null) {
			session.gender = gender;
			session.avatar = avatar;
			session.likes = likes;
			session.isClosed = false;
			session.createdTime = createdTime;
			session.level = master;
			session.distance = distance;
		}
	}

	/**
	 * Bumps the unread counter that `updateVoiceFateOpen` checks; does nothing for an unknown
	 * chat.
	 */
	public void incrementUnread(long chatId)
	{
		Record session = findSession(chatId);

		if (session != null) {
			session.views++;
		}
	}

	/**
	 * Appends a locally sent message and copies its fields into the session row. The session must
	 * already exist, because `findSession`'s result is written to without a null check.
	 */
	public void applyMessage(BottleInfo msg)
	{
		// Here `bottleId` is used as the chat key, both for the message list and for the session
		// lookup.
		getMessages(msg.bottleId).add(msg);

		Record session = findSession(msg.bottleId);

		session.avatar = msg.name;
		session.distance = msg.time;
		session.gender = msg.state;
		// the row shows the send time (seconds) until the acknowledgement brings the server's
		session.likes = System.currentTimeMillis() / 1000;
	}

	/**
	 * Sends the cancel request only when the session is currently flagged `isAnonymous`; otherwise
	 * it returns silently, and an unknown chat shows an error toast.
	 */
	public void cancelBlack(long chatId)
	{
		Record session = findSession(chatId);

		if (session == null) {
			ToastUtil.showToast("数据错误", false);
			return;
		}

		if (session.isAnonymous == false)
			return;

		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);

			SessionManager.getInstance().sendMessage("chatcancelvoicefatesetblack", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the cancel reply: it clears the flag, refreshes the list and always shows the
	 * success toast, even when the session is no longer known.
	 */
	public void onCancelBlackResult(String data)
	{
		try {

			JSONObject root = new JSONObject(data);
			long chatId = root.optLong("chatid");

			Record session = findSession(chatId);
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");

			if (session != null)
				session.isAnonymous = false;

			if (frag != null)
				frag.refreshLoveFragment();

			ToastUtil.showToast("操作成功", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the delete reply. `findMessageIndex` removes the matching message and returns its
	 * former position, which the open chat fragment uses to drop the same row.
	 */
	public void onMessageDeleted(String data)
	{
		try {
			JSONObject root = new JSONObject(data);

			long chatId = root.optLong("chatid");
			long bottleId = root.optLong("msgid");

			// A negative index means either no list for the chat or no message with this server
			// id; the chat fragment is then not notified.
			int idx = findMessageIndex(chatId, bottleId);
			if (idx >= 0) {
				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				ChatFragment4 chatFrag = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
				if (chatFrag != null)
					chatFrag.onDeleteResult(idx, 0, bottleId);
			}

			// show the now last message in the session
			{
				Record session = findSession(chatId);
				if (session != null) {
					List<BottleInfo> list = getMessages(chatId);
					// If the deleted message was the last one in the list, the session keeps its
					// previous summary.
					if (list.size() > 0) {
						BottleInfo msg = list.get(list.size() - 1);

						session.distance = msg.time;
						session.level = msg.status;
						session.createdTime = msg.replyTime;
						session.avatar = msg.name;
						session.gender = msg.state;
						session.likes = msg.likeCount;
						session.isClosed = false;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the server acknowledgement for a message this client sent, matching it by the client
	 * message id stored in `content` and recording the server id and time.
	 */
	public void onMessageAck(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject root = new JSONObject(data);
			String clientMsgId = root.getString("clientmsgid");
			long chatId = root.getLong("chatid");
			long msgId = root.getLong("msgid");
			long timestamp = root.getLong("create_at");

			// `getMessages` never returns null, so the null check always passes; a chat with no
			// list gets an empty one.
			List<BottleInfo> list = getMessages(chatId);

			if (list != null) {
				for (BottleInfo msg : list) {
					if (msg.content.equals(clientMsgId)) {
						msg.replyTime = msgId;
						msg.likeCount = timestamp;
						msg.kind = 0;

						// Pushes the acknowledged server id (`createdTime`) and timestamp
						// (`likes`) into the session and resets `level` to 0, replacing the local
						// send time set in `applyMessage`.
						updateSession(chatId, msg.time, msg.name, msg.state, timestamp, msgId, 0, msg.time);

						break;
					}
				}
			}

			// The chat fragment is told about progress even when no local message matched the
			// client id.
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment4 chatFrag = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
			if (chatFrag != null) {
				chatFrag.updateProgress(chatId, msgId);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a sent message as finished by this status reply. The base `kind` is 3 when the
	 * message's `state` is 1 and 2 otherwise; the `state` parameter 600 or 601 overrides it with 4
	 * or 5 and stamps the current time in seconds.
	 */
	public void onMessageStatus(String data, int state)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject root = new JSONObject(data);
			String clientMsgId = root.getString("clientmsgid");
			long chatId = root.getLong("chatid");
			List<BottleInfo> list = getMessages(chatId);

			for (BottleInfo msg : list) {
				if (msg.content.equals(clientMsgId)) {
					// Example: a message with `state` 0 and parameter 200 gets `kind` 2; the same
					// message with parameter 601 gets `kind` 5.
					msg.kind = msg.state == 1 ? 3 : 2;
					if (state == 600) {
						msg.kind = 4;
						msg.likeCount = System.currentTimeMillis() / 1000;
					} else if (state == 601) {
						msg.kind = 5;
						msg.likeCount = System.currentTimeMillis() / 1000;
					}
					break;
				}
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment4 chatFrag = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
			if (chatFrag != null)
				chatFrag.onSendResult();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the message whose server id matches as read (`status` 1) and tells the chat fragment
	 * its position; if nothing matches, the fragment is not called.
	 */
	public void onMessageRead(String data)
	{
		try {
			JSONObject root = new JSONObject(data);
			long chatId = root.optLong("chatid");
			long msgId = root.optLong("msgid");

			List<BottleInfo> list = getMessages(chatId);

			int idx = 0;
			for (BottleInfo msg : list) {
				if (msg.replyTime == msgId) {
					msg.status = 1;

					androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
					ChatFragment4 chatFrag = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
					if (chatFrag != null)
						chatFrag.onChangeResult(idx, 0, msgId);

					break;
				}

				idx++;
			}

			// `createdTime` holds the server id of the session's last message, so `level` is set
			// to 1 only when that last message was the one read.
			Record session = findSession(chatId);
			if (session != null) {
				if (session.createdTime == msgId)
					session.level = 1;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each session from a JSON array to `chatSessions` without removing any entries
	 * already present, so the same chat id can appear twice and `findSession` then returns the
	 * first.
	 */
	public void onSessionsReceived(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONArray arr = new JSONArray(data);

			for (int i = 0; i < arr.length(); ++i) {
				JSONObject item = arr.getJSONObject(i);

				long id = item.optLong("id");
				long uid1 = item.optLong("uid1");
				long uid2 = item.optLong("uid2");
				long toUid = item.optLong("touid");
				String toName = item.optString("toname");
				String toFaceUrl = item.optString("tofaceurl");
				long lastMsgId = item.optLong("last_msg_id");
				long lastMsgUid = item.optLong("lastuid");
				String lastMsg = item.optString("last_msg");
				int lastMsgType = item.optInt("last_msg_type");
				long unreadCount = item.optLong("unread_count");
				long count = item.optLong("count");
				// `last_time` is read as an int and widened to long, so values above the int range
				// are not kept.
				long lastMsgTime = item.optInt("last_time");
				long bottleId = item.optInt("voice_fate_id");

				boolean isBlack = item.optBoolean("is_black");
				int historyStatus = item.optInt("last_oper_type");

				Record session = new Record(id, toUid, toName, toFaceUrl, lastMsgUid, lastMsg, lastMsgType, lastMsgTime, unreadCount, count, isBlack, historyStatus, lastMsgId);
				session.updatedTime = bottleId;

				chatSessions.add(session);

				// Called once per unread session, so three unread sessions refresh the fragments
				// three times.
				if (unreadCount > 0)
					updateVoiceFateOpen(true, 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empties both collections and resets both flags; no server request is made.
	 */
	public void clearAll()
	{
		chatSessions.clear();
		messagesByChat.clear();

		voiceFateOpen = false;
		voiceFateLoaded = false;
	}

	/**
	 * Resets the counter locally even if the request cannot be built, then asks the server to
	 * clear its own count.
	 */
	public void clearUnread(long chatId)
	{
		Record session = findSession(chatId);

		if (session != null)
			session.views = 0;

		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);

			SessionManager.getInstance().sendMessage("clearchatunreadcountvf", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Besides finding the position of the message with server id `msgId`, this removes it from the
	 * list; `onMessageDeleted` relies on that removal. Returns -1 and leaves the list unchanged
	 * when the chat or message is absent.
	 */
	public int findMessageIndex(long chatId, long msgId)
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
	 * Records a message sent from the publish flow once its server reply arrives, seeding an empty
	 * chat with the current fate and then appending the matching follow-up fate.
	 */
	public void addLocalMessage(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject root = new JSONObject(data);

			String clientMsgId = root.getString("clientmsgid");
			long chatId = root.getLong("chatid");
			long msgId = root.getLong("msgid");
			long timestamp = root.getLong("create_at");

			List<BottleInfo> list = getMessages(chatId);

			// Only a chat with no messages yet gets the current fate inserted as its first entry;
			// a session built from the same fate is also created when none exists.
			if (list.size() == 0) {
				Listing fate = VoiceFateManager.getInstance().getCurrentFate();

				BottleInfo msg = new BottleInfo(chatId, fate.body, fate.level, 0, 2, fate.createdAt, 0, 0);
				msg.likeCount = timestamp;

				list.add(msg);

				Record session = findSession(chatId);
				if (session == null) {
					session = new Record(chatId, fate.createdAt, fate.title, fate.subtitle);
					session.updatedTime = fate.sequence;

					chatSessions.add(session);
				}
			}

			// The follow-up fate is found by the client message id; if none matches, nothing more
			// is added but the refresh below still runs.
			Listing fate = VoiceFateManager.getInstance().getFollowingFate(clientMsgId);

			if (fate != null) {
				BottleInfo msg = new BottleInfo(chatId, fate.body, fate.level, 1, 2, fate.createdAt, 0, 0);
				msg.replyTime = msgId;
				msg.likeCount = timestamp;

				list.add(msg);
				updateSession(chatId, msg.time, msg.name, msg.state, timestamp, msgId, 0, msg.time);
			}

			// The refresh is started whether or not a message was added.
			ActivityHolder.getInstance().getActivity().onRefreshStarted();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates and stores an empty list on first access, so callers can append without null checks;
	 * a read-only call therefore also creates an entry.
	 */
	public List<BottleInfo> getMessages(long chatId)
	{
		List<BottleInfo> list = messagesByChat.get(chatId);

		if (list == null) {
			list = new ArrayList<BottleInfo>();
			messagesByChat.put(chatId, list);
		}

		return list;
	}

	/**
	 * Loads the initial session list. The literal string `"null"` means the server has no
	 * sessions, and only the fragment refresh runs.
	 */
	public void onSessionsLoaded(String data)
	{
		if (data.equals("null")) {
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
			if (frag != null)
				frag.refreshVoiceFragment();

			return;
		}

		try {

			JSONArray arr = new JSONArray(data);

			for (int i = 0; i < arr.length(); ++i) {
				JSONObject item = arr.getJSONObject(i);

				long id = item.optLong("id");
				long uid1 = item.optLong("uid1");
				long uid2 = item.optLong("uid2");
				long toUid = item.optLong("touid");
				String toName = item.optString("toname");
				String toFaceUrl = item.optString("tofaceurl");
				long lastMsgId = item.optLong("last_msg_id");
				long lastMsgUid = item.optLong("lastuid");
				String lastMsg = item.optString("last_msg");
				int lastMsgType = item.optInt("last_msg_type");
				long unreadCount = item.optLong("unread_count");
				long count = item.optLong("count");
				long lastMsgTime = item.optInt("last_time");
				int voiceFateId = item.optInt("voice_fate_id");

				boolean isBlack = item.optBoolean("is_black");
				int historyStatus = item.optInt("last_oper_type");

				Record session = new Record(id, toUid, toName, toFaceUrl, lastMsgUid, lastMsg, lastMsgType, lastMsgTime, unreadCount, count, isBlack, historyStatus, lastMsgId);
				session.updatedTime = voiceFateId;

				// Entries are appended, so calling this again without `clearAll` keeps the
				// previous sessions as well.
				chatSessions.add(session);

				if (unreadCount > 0)
					updateVoiceFateOpen(true, 0);
			}

			// The loaded flag and the list refresh happen only when sessions exist afterwards; an
			// empty JSON array leaves `voiceFateLoaded` false.
			if (chatSessions.size() > 0) {

				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
				if (frag != null)
					frag.refreshVoiceFragment();

				voiceFateLoaded = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds a single new session pushed by the server. It always starts with history status 0 and
	 * goes first in the list, so it shows on top until the next sort.
	 */
	public void onSessionAdded(String data)
	{
		if (data.length() == 0)
			return;

		try {
			JSONObject item = new JSONObject(data);

			long id = item.optLong("id");
			long uid1 = item.optLong("uid1");
			long uid2 = item.optLong("uid2");
			long toUid = item.optLong("touid");
			String toName = item.optString("toname");
			String toFaceUrl = item.optString("tofaceurl");
			long lastMsgId = item.optLong("last_msg_id");
			long lastMsgUid = item.optLong("lastuid");
			String lastMsg = item.optString("last_msg");
			int lastMsgType = item.optInt("last_msg_type");
			long unreadCount = item.optLong("unread_count");
			long count = item.optLong("count");
			long lastMsgTime = item.optInt("last_time");
			long bottleId = item.optLong("voice_fate_id");

			boolean isBlack = item.optBoolean("is_black");
			int historyStatus = 0;

			Record session = new Record(id, toUid, toName, toFaceUrl, lastMsgUid, lastMsg, lastMsgType, lastMsgTime, unreadCount, count, isBlack, historyStatus, lastMsgId);
			session.updatedTime = bottleId;
			// Inserting at index 0 keeps the newest session first in the unsorted list.
			chatSessions.add(0, session);

			if (unreadCount > 0) {

				updateVoiceFateOpen(true, 0);
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");

			if (frag != null)
				frag.notifyVoiceEvent(session);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the shared list in place, newest first by the sort key derived from `likes`, and
	 * returns that same list object rather than a copy.
	 */
	public List<Record> getSortedSessions()
	{
		Collections.sort(chatSessions, new Comparator<Record>()
		{
			@Override
			public int compare(Record lhs, Record rhs)
			{
				// Comparing `rhs` to `lhs` reverses the natural order, giving a descending sort.
				return ToastUtil.toSortKey(rhs.likes).compareTo(ToastUtil.toSortKey(lhs.likes));
			}
		});

		return chatSessions;
	}

	/**
	 * The reply to this request is expected to arrive at `onSessionsLoaded`.
	 */
	public void requestChatSessions()
	{
		SessionManager.getInstance().sendMessage("getchatdlginfovoicefate", "{}");
	}

	public boolean isVoiceFateLoaded()
	{
		return voiceFateLoaded;
	}

	public boolean isVoiceFateOpen()
	{
		return voiceFateOpen;
	}

	/**
	 * Asks for history older than the oldest stored message; an empty list sends `oldmsgid` 0.
	 */
	public void requestOldMessages(long chatId)
	{
		try {

			// find first msg
			List<BottleInfo> list = getMessages(chatId);

			long firstMsgId = 0;

			// When the first entry's `isRead` is set, the second entry's id is used instead, or 0
			// if there is only one entry.
			if (list.size() > 0) {
				BottleInfo firstMsg = list.get(0);
				if (!firstMsg.isRead) {
					firstMsgId = firstMsg.replyTime;

					// A first entry without a server id yet (0) cancels the request entirely.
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

			SessionManager.getInstance().sendMessage("getoldchatvoicefate", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses a page of history and hands it straight to the chat fragment; these messages are not
	 * added to `messagesByChat` here.
	 */
	public void onMessagesReceived(String data)
	{
		// An empty reply only schedules a fragment refresh.
		if (data.length() == 0) {
			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment4 fragment = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
			if (fragment != null)
				fragment.scheduleRefresh();
			return;
		}

		try {
			LocationInfo currentUser = AppManager.getInstance().getCurrentUser();
			JSONObject root = new JSONObject(data);
			long chatId = root.getLong("chatid");
			Boolean hasData = root.getBoolean("hasdata");
			String records = root.getString("records");

			// A `records` value of the string `"null"` passes a null list to the fragment together
			// with the `hasdata` flag.
			if (records.equals("null")) {
				androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
				ChatFragment4 fragment = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
				if (fragment != null)
					fragment.loadMessages(chatId, null, hasData);
				return;
			}

			JSONArray array = new JSONArray(records);

			int count = array.length();

			List<BottleInfo> infos = new ArrayList<BottleInfo>();

			for (int i = 0; i < count; ++i) {
				JSONObject item = array.getJSONObject(i);
				long msgId = item.optLong("id");
				// `chatId` is overwritten by each record (0 if the field is missing), so the
				// fragment receives the last record's chat id.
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

				// `read` is 1 only for messages the current user sent.
				if (msgUid != currentUid)
					read = 0;
				else
					read = 1;

				// Message type 0, 1 or 2 picks the constructor; type 1 also carries the full and
				// thumbnail image sizes.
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

				// Inserting each record at index 0 reverses the server order: records A, B, C
				// become C, B, A.
				infos.add(0, info);
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment4 fragment = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
			if (fragment != null)
				fragment.loadMessages(chatId, infos, hasData);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan that returns the first session with this id, or null when none matches.
	 */
	public Record findSession(long chatId)
	{
		for (Record session : chatSessions) {
			if (session.id == chatId)
				return session;
		}

		return null;
	}

	/**
	 * Like `onMessageRead`, but the fragment is always called, with the list size as the index
	 * when no message matched, and the friend list is refreshed when the session's last message is
	 * the one read.
	 */
	public void onReadReceipt(String data)
	{
		try {
			JSONObject root = new JSONObject(data);
			long chatId = root.optLong("chatid");
			long msgId = root.optLong("msgid");

			List<BottleInfo> list = getMessages(chatId);

			// `idx` counts the entries passed before the match, so it equals the matching
			// message's position.
			int idx = 0;
			for (BottleInfo msg : list) {
				if (msg.replyTime == msgId) {
					msg.status = 1;
					break;
				}

				idx++;
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment4 fragment = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");
			if (fragment != null) {
				// When the loop ends without a match, `idx` equals the list size at this point.
				fragment.onChangeResult(idx, 0, msgId);
			}

			Record session = findSession(chatId);
			if (session != null) {
				// Only a receipt for the session's last message (`createdTime`) marks the session
				// as read and redraws the list.
				if (session.createdTime == msgId) {
					session.level = 1;

					MyFriendFragment frag = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
					if (frag != null)
						frag.refreshLoveFragment();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles an incoming message: it stores it, updates or requests the session, and either shows
	 * it in the open chat or counts it as unread.
	 */
	public void onNewMessage(String data)
	{
		if (data.length() == 0)
			return;

		try {

			JSONObject root = new JSONObject(data);

			// All fields except `opertype` are required; a missing one throws `JSONException` and
			// the message is dropped.
			long bottleId = root.getLong("id");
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

			info.replyTime = bottleId;
			info.likeCount = ts;

			List<BottleInfo> messages = getMessages(chatId);
			messages.add(info);

			// update chat sessions
			Record session = findSession(chatId);
			// The message is still stored under this chat id even though there is no session yet.
			if (session == null) {
				// unknown chat: ask the server for its info
				JSONObject param = new JSONObject();
				param.put("chatid", chatId);
				SessionManager.getInstance().sendMessage("getchatinfovoicefate", param.toString());

			} else {
				// The session row stores the message type in `gender`, the text in `avatar`, the
				// time in `likes`, the server id in `createdTime` and the sender in `distance`,
				// and `level` 0 marks it as unread by the peer.
				session.gender = type;
				session.avatar = msg;
				session.likes = ts;
				session.isClosed = false;
				session.level = 0;
				session.createdTime = bottleId;
				session.distance = fromUid;
			}

			androidx.fragment.app.FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
			ChatFragment4 fragment = (ChatFragment4) fm.findFragmentByTag("chat_voicefate_frag");

			// If the open chat fragment shows this chat, unread is cleared at once and the message
			// is shown; otherwise the counter rises, which has no effect without a session.
			if (fragment != null && fragment.targetId == chatId) {
				updateVoiceFateOpen(false, chatId);
				fragment.onMessageAdded(info);
			} else {
				incrementUnread(chatId);
				updateVoiceFateOpen(true, 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the send request for any message kind; the server's acknowledgement later arrives at
	 * `onMessageAck` with the same `clientmsgid`.
	 */
	public void sendMessage(long chatId, String clientMsgId, long bottleId, long touid, int kind, String msg, Size size, Size thumbSize)
	{
		try {
			JSONObject root = new JSONObject();
			root.put("chatid", chatId);
			root.put("voice_fate_id", bottleId);
			root.put("touid", touid);
			root.put("clientmsgid", clientMsgId);
			root.put("type", kind);
			root.put("content", msg);

			// Size fields are added only for kind 1, so `size` and `thumbSize` are read only in
			// that case.
			if (kind == 1) {
				root.put("width", size.getWidth2());
				root.put("height", size.getHeight());
				root.put("thumbwidth", thumbSize.getWidth2());
				root.put("thumbheight", thumbSize.getHeight());
			}

			SessionManager.getInstance().sendMessage("chatvoicefate", root.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
