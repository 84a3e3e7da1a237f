/*
 * Keeps three record lists for follow relations and a focus-mode flag in one shared instance,
 * filled from server JSON replies and shown through the fragment tagged "friend_frag". focusList
 * and focusedList can start with a header record of type 1 whose position mirrors the list's
 * count; handlers that change focusList or load totals rewrite that header when index 0 holds one.
 * Paging requests send the smallest id already held as minid. Follow and unfollow replies also
 * update the friend flag of matching focusedList entries and the enabled state of the cached user
 * with that uid.
 */
package app.base;

import app.model2.LocationInfo;
import app.session.SessionManager;
import app.ui.fragment.FriendTabFragment;

import com.callevex.driftbottle.MessageActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusManager {
    public static final FocusManager instance = new FocusManager();
    /**
     * count holds the total from setupFocusLists, onFocusInfo or the follow handlers, not
     * records.size(); a header record, if present, is itself one of the records.
     */
    public RecordList focusList;
    public RecordList focusedList;
    /**
     * Scanned by loadOldFriends for its largest id.
     */
    public RecordList friendList;
    /**
     * Changed through setFocusMode, which skips repeated values.
     */
    public boolean focusMode;

    public static FocusManager getInstance() {
        return instance;
    }

    /**
     * Removes only the first focusList record with the reply's id and lowers count by one; when no
     * id matches, count stays as it was. It then clears the friend flag of the first focusedList
     * entry with focus_uid and disables the cached user.
     */
    public void onUnfocusResult(String jsonContent) {
        if (jsonContent.length() == 0)
            return;
        try {
            JSONObject root = new JSONObject(jsonContent);
            long id = root.getLong("id");
            long uid = root.getLong("focus_uid");
            List<FocusRecord> list = focusList.records;
            Iterator<FocusRecord> iterator = list.iterator();
            while (iterator.hasNext()) {
                FocusRecord r = iterator.next();
                if (r.id == id) {
                    // Removing through the iterator keeps the traversal valid while the list
                    // shrinks.
                    iterator.remove();
                    focusList.count--;
                    break;
                }
            }
            // The header record at index 0 carries the list's total count
            FocusRecord r = focusList.records.get(0);
            if (r != null && r.type == 1) {
                // Example: with 5 followed and one removed, count becomes 4 and the header's
                // position is set to 4.
                if (r.position != focusList.count)
                    r.position = focusList.count;
            }
            list = focusedList.records;
            for (FocusRecord tmp : list) {
                if (tmp.uid == uid) {
                    tmp.friend = false;
                    break;
                }
            }
            LocationInfo u = AppManager.getInstance().getCachedUser(uid);
            if (u != null) {
                // Values 1 and 2 both disable the user; any other value leaves it unchanged.
                if (u.getMaxRetries() == 1) {
                    u.setEnabled(false);
                } else if (u.getMaxRetries() == 2) {
                    u.setEnabled(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a header to each list, so the lists should be empty first (see clearLists) for the
     * header to land at index 0. Example: (3, 5, 0) adds header (1, 3) to focusList with count 3
     * and header (1, 5) to focusedList with count 5, and leaves focus mode as it was.
     */
    public void setupFocusLists(int focusCount, int focusedCount, int focus) {
        if (focus > 0)
            setFocusMode(true);
        focusList.records.add(new FocusRecord(1, focusCount));
        focusList.count = focusCount;
        focusedList.records.add(new FocusRecord(1, focusedCount));
        focusedList.count = focusedCount;
    }

    /**
     * Headers are removed too, so the header updates in the other handlers find none until
     * setupFocusLists runs again.
     */
    public void clearLists() {
        focusList.count = 0;
        focusList.records.clear();
        focusedList.count = 0;
        focusedList.records.clear();
    }

    /**
     * Appends the followed user to the end of focusList, raises count and marks the matching
     * focusedList entry as a friend. found records whether focusedList held that uid.
     */
    public void onFocusedReceived(String jsonContent) {
        if (jsonContent.length() == 0)
            return;
        try {
            JSONObject root = new JSONObject(jsonContent);
            long id = root.getLong("id");
            long uid = root.getLong("uid");
            String faceurl = root.getString("faceurl");
            String nickname = root.getString("nickname");
            boolean focus = root.getBoolean("friend");
            long createAt = root.getLong("createtime");
            FocusRecord r = new FocusRecord(id, uid, nickname, faceurl, focus, createAt);
            boolean found = false;
            focusList.records.add(r);
            focusList.count++;
            List<FocusRecord> list = focusedList.records;
            for (FocusRecord tmp : list) {
                if (tmp.uid == uid) {
                    tmp.friend = true;
                    found = true;
                    break;
                }
            }
            LocationInfo u = AppManager.getInstance().getCachedUser(uid);
            if (u != null) {
                if (u.getMaxRetries() == 1) {
                    u.setEnabled(true);
                } else if (u.getMaxRetries() == 2) {
                    // For value 2 the user is enabled only when focusedList held the uid; value 1
                    // always enables.
                    u.setEnabled(found);
                }
            }
            // Runs after count++, so a header showing 3 becomes 4.
            r = focusList.records.get(0);
            if (r != null && r.type == 1) {
                if (r.position != focusList.count)
                    r.position = focusList.count;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RecordList getFocusList() {
        return focusList;
    }

    public RecordList getFocusedList() {
        return focusedList;
    }

    public RecordList getFriendList() {
        return friendList;
    }

    public boolean isFocusMode() {
        return focusMode;
    }

    /**
     * An empty reply still notifies the first tab, while an empty array notifies nothing. Records
     * are appended without changing count or the header.
     */
    public void onFriendsLoaded(String content) {
        if (content.length() == 0) {
            FriendTabFragment f = (FriendTabFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("friend_frag");
            if (f != null)
                f.notifyFirstTab();
            return;
        }
        try {
            JSONArray array = new JSONArray(content);
            int count = array.length();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    JSONObject root = array.getJSONObject(i);
                    long id = root.getLong("id");
                    long uid = root.getLong("uid");
                    String faceurl = root.getString("faceurl");
                    String nickname = root.getString("nickname");
                    boolean focus = root.getBoolean("friend");
                    long createAt = root.getLong("createtime");
                    FocusRecord r = new FocusRecord(id, uid, nickname, faceurl, focus, createAt);
                    focusList.records.add(r);
                }
                FriendTabFragment f = (FriendTabFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("friend_frag");
                if (f != null)
                    f.notifyFirstTab();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero ids are skipped: the header record has id 0, and while minid is 0 each record replaces
     * it. Example: ids 0, 12, 9, 15 give minid 9. An empty list sends minid 0.
     */
    public void loadOldFocus() {
        long minid = 0;
        for (FocusRecord r : focusList.records) {
            if (minid == 0)
                minid = r.id;
            if (minid > r.id)
                minid = r.id;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("minid", minid);
            SessionManager.getInstance().sendMessage("getoldfocus", root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each loaded record goes both into focusedList and into this batch. Without the fragment, the
     * activity must be a MessageActivity, which is shown just this batch.
     */
    public void onFocusedListLoaded(String content) {
        if (content.length() == 0) {
            FriendTabFragment f = (FriendTabFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("friend_frag");
            if (f != null)
                f.notifySecondTab();
            return;
        }
        try {
            JSONArray array = new JSONArray(content);
            int count = array.length();
            if (count > 0) {
                List<FocusRecord> focuseds = new ArrayList<>();
                for (int i = 0; i < count; ++i) {
                    JSONObject root = array.getJSONObject(i);
                    long id = root.getLong("id");
                    long uid = root.getLong("uid");
                    String faceurl = root.getString("faceurl");
                    String nickname = root.getString("nickname");
                    boolean focus = root.getBoolean("friend");
                    long createAt = root.getLong("createtime");
                    FocusRecord r = new FocusRecord(id, uid, nickname, faceurl, focus, createAt);
                    focusedList.records.add(r);
                    focuseds.add(r);
                }
                FriendTabFragment f = (FriendTabFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("friend_frag");
                if (f != null)
                    f.notifySecondTab();
                else
                    ((MessageActivity) ActivityHolder.getInstance().getActivity()).showNoticeItems(focuseds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same smallest-nonzero-id scan as loadOldFocus, over focusedList.
     */
    public void loadOldFocused() {
        long minid = 0;
        for (FocusRecord r : focusedList.records) {
            if (minid == 0)
                minid = r.id;
            if (minid > r.id)
                minid = r.id;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("minid", minid);
            SessionManager.getInstance().sendMessage("getoldfocused", root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadOldFriends() {
        long maxid = 0;
        for (FocusRecord r : friendList.records) {
            if (maxid < r.id)
                maxid = r.id;
        }
        // The request body is an empty JSON object.
        SessionManager.getInstance().sendMessage("getoldfriend", "{}");
    }

    /**
     * Only a real change has effects: turning the mode off sends enterfocused, and each change
     * calls onChatStarted on the current activity.
     */
    public void setFocusMode(boolean focus) {
        if (focusMode == focus)
            return;
        focusMode = focus;
        if (!focus)
            SessionManager.getInstance().sendMessage("enterfocused", "{}");
        ActivityHolder.getInstance().getActivity().onChatStarted();
    }

    /**
     * Sets both counts from the server totals even when no records follow, and appends the records
     * of a list only when its total is above zero.
     */
    public void onFocusInfo(String jsonContent) {
        if (jsonContent.length() == 0)
            return;
        try {
            JSONObject root = new JSONObject(jsonContent);
            int focusCount = root.getInt("focus_count");
            int focusedCount = root.getInt("focused_count");
            focusList.count = focusCount;
            focusedList.count = focusedCount;
            if (focusCount > 0) {
                // Read as a string and parsed again, so the field may hold the array as JSON text.
                String s = root.getString("focus_records");
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    long id = object.getLong("id");
                    long uid = object.getLong("uid");
                    String faceurl = object.getString("faceurl");
                    String nickname = object.getString("nickname");
                    boolean focus = object.getBoolean("friend");
                    long createAt = object.getLong("createtime");
                    FocusRecord r = new FocusRecord(id, uid, nickname, faceurl, focus, createAt);
                    focusList.records.add(r);
                }
                // The header is set to the server total, not to the number of records just added;
                // if index 0 holds an ordinary record (type 0), nothing changes.
                FocusRecord r = focusList.records.get(0);
                if (r != null && r.type == 1) {
                    if (r.position != focusCount)
                        r.position = focusCount;
                }
            }
            if (focusedCount > 0) {
                String s = root.getString("focused_records");
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    long id = object.getLong("id");
                    long uid = object.getLong("uid");
                    String faceurl = object.getString("faceurl");
                    String nickname = object.getString("nickname");
                    boolean focus = object.getBoolean("friend");
                    long createAt = object.getLong("createtime");
                    FocusRecord r = new FocusRecord(id, uid, nickname, faceurl, focus, createAt);
                    focusedList.records.add(r);
                }
                FocusRecord r = focusedList.records.get(0);
                if (r != null && r.type == 1) {
                    if (r.position != focusedCount)
                        r.position = focusedCount;
                }
            }
            // The first tab is notified after both lists are filled.
            FriendTabFragment f = (FriendTabFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("friend_frag");
            if (f != null)
                f.notifyFirstTab();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * records is created in the constructor, so it is non-null on every instance made through it.
     */
    public static class RecordList {
        public List<FocusRecord> records;
        public int count;

        public RecordList() {
            if (records == null) {
                records = new ArrayList<>();
            }
        }
    }

    /**
     * Two kinds share this class: type 0 records from the six-argument constructor, and type 1
     * headers from the two-argument one, where position carries a count and id, uid and the
     * strings keep their defaults.
     */
    public static class FocusRecord {
        public int type;
        public int position;
        public long id;
        public long uid;
        public String nickname;
        public String faceUrl;
        public boolean friend;
        public long createTime;

        public FocusRecord(long id, long uid, String nickname, String faceUrl, boolean friend, long createTime) {
            this.id = id;
            this.uid = uid;
            this.nickname = nickname;
            this.faceUrl = faceUrl;
            this.friend = friend;
            this.createTime = createTime;
            type = 0;
            position = 0;
        }

        public FocusRecord(int type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    /**
     * All three lists start empty with count 0, and focus mode starts off.
     */
    public FocusManager() {
        focusList = new RecordList();
        focusedList = new RecordList();
        friendList = new RecordList();
        focusMode = false;
    }
}
