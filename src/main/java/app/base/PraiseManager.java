/*
 * Keeps the client-side praise state and turns user actions and server replies into session
 * messages. praise and cancelPraise adjust the cached comment's count and send commentpraise or
 * cancelpraise. The replies arrive through onNewPraise and onPraiseCancelled, which update the
 * per-user list from getPraiseItems and the comment's myPraiseId. History is paged with
 * requestOldPraiseRecords and handleOldPraises, and lookups such as hasPraised check the per-user
 * list before falling back to CommentManager.
 */
package app.base;

import app.model.Topic;
import app.model2.LocationInfo;
import app.model2.Record;
import app.session.SessionManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.MessageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for praise records: praiseItems for the loaded history, and praiseItemsByUser for the
 * user's own praises keyed by uid.
 */
public class PraiseManager {

    public static final PraiseManager instance = new PraiseManager();

    public boolean hitLoveMode = false;
	public Map<Long, List<Topic>> praiseItemsByUser = new HashMap<>();
	public List<Topic> praiseItems = new ArrayList<>();

	public static PraiseManager getInstance() {
		return instance;
	}

	/**
	 * Returns early when the mode is unchanged, so repeated calls send nothing. Only switching the
	 * mode off sends enterhitlove, while both directions notify the current activity through
	 * onChatStarted.
	 */
	public void setHitLoveMode(boolean mode) {

	    if (hitLoveMode == mode) {
	        return;
        }
		hitLoveMode = mode;
		if (!mode) {
            SessionManager.getInstance().sendMessage("enterhitlove", "{}");
        }
        ActivityHolder.getInstance().getActivity().onChatStarted();
	}

	/**
	 * Linear search by topicId that returns null when nothing matches; handleOldPraises relies on
	 * that null to skip duplicates.
	 */
	public Topic findPraiseItem(long id) {
        Topic item = null;
        for (Topic record : praiseItems) {
            if (record.topicId == id) {
                item = record;
                break;
            }
        }
        return item;
    }

    /**
     * An empty string or empty array changes nothing and shows nothing. Entries whose id is
     * already in praiseItems are skipped, so a repeated page adds no duplicates. New entries are
     * appended at the end, and only they go to showConversations; the current activity must be a
     * MessageActivity or the cast throws. A malformed entry throws JSONException mid-loop, leaving
     * the earlier entries of that page added but not shown.
     */
    public void handleOldPraises(String records) {
	    if (records.length() == 0) {
	        return;
        }

	    try {
            JSONArray array = new JSONArray(records);
            if (array.length() > 0) {
                List<Topic> adds = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    long topicId = item.getLong("id");
                    Topic found = findPraiseItem(topicId);
                    if (found != null) {
                        continue;
                    }
                    long currentUserId = item.getLong("uid");
                    String photoUrl = item.getString("faceurl");
                    String nickName = item.getString("nickname");
                    long price = item.getLong("bottleid");
                    String description = item.getString("commentmsg");
                    long createTime = item.getLong("createtime");
                    long postId = item.getLong("commentid");
                    Topic record = new Topic(topicId, currentUserId, photoUrl, nickName, description, "", createTime, price, postId, 1);
                    praiseItems.add(praiseItems.size(), record);
                    adds.add(record);
                }

                MessageActivity activity = (MessageActivity) ActivityHolder.getInstance().getActivity();
                activity.showConversations(adds);
            }
        } catch (JSONException e) {
	        e.printStackTrace();
        }

    }

    /**
     * lasttime is the smallest bottleCount among the loaded items, or the current time in
     * milliseconds when none are loaded. Example: items with 1500 and 1200 send 1200.
     */
    public void requestOldPraiseRecords() {

        try {
            LocationInfo info = AppManager.getInstance().getCurrentUser();
            JSONObject data = new JSONObject();
            data.put("uid", info.getUid());
            long earliest = new Date().getTime();
            for (Topic item : praiseItems) {
                if (item.bottleCount < earliest) {
                    earliest = item.bottleCount;
                }
            }
            data.put("lasttime", earliest);
            SessionManager.getInstance().sendMessage("getoldpraiserecord", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearAll() {
	    praiseItems.clear();
	    praiseItemsByUser.clear();
    }

    public boolean isHitLoveMode() {
        return hitLoveMode;
    }

    /**
     * Checks the user's own list for a topicId equal to commentId first, and the cached comment
     * only if that fails.
     */
    public boolean hasPraised(long commentId) {
        List<Topic> items = getPraiseItems(AppManager.getInstance().getCurrentUser().getUid());
        for (Topic item : items) {
            if (item.topicId == commentId) {
                return true;
            }
        }

        Record record = CommentManager.getInstance().getComment(commentId);
        // The comment's myPraiseId holds the praise id, and 0 means not praised.
        return record != null && record.getMyPraiseId() > 0;
    }

    public List<Topic> sortPraiseItems() {
	    // Sorts praiseItems in place with the largest sort key first, because e2 is compared to
	    // e1, and returns the same list object.
	    Collections.sort(praiseItems, (e1, e2) -> ToastUtil.toSortKey(e2.bottleCount).compareTo(ToastUtil.toSortKey(e1.bottleCount)));
	    return praiseItems;
    }

    /**
     * Makes the same two lookups as hasPraised but returns the id found; 0 means neither source
     * had one, and cancelPraise treats that as an error.
     */
    public long findPraiseId(long commentId) {
        List<Topic> items = getPraiseItems(AppManager.getInstance().getCurrentUser().getUid());
        for (Topic item : items) {
            if (item.topicId == commentId) {
                return item.topicId;
            }
        }
        Record record = CommentManager.getInstance().getComment(commentId);
        if (record != null && record.getMyPraiseId() > 0) {
            return record.getMyPraiseId();
        }
        return 0;
    }

    public void cancelPraise(long postId) {

        long praiseId = findPraiseId(postId);
        if (praiseId == 0) {
            ToastUtil.showToast("数据错误,请重试", false);
            return;
        }

        // The count is lowered locally before the server answers, and only for a cached comment;
        // if the comment is not cached, no cancelpraise is sent even though a praise id was found.
        Record record = CommentManager.getInstance().getComment(postId);
        if (record != null) {
            record.setPraiseCount(record.getPraiseCount() - 1);
            try {
                JSONObject data = new JSONObject();
                data.put("id", praiseId);
                SessionManager.getInstance().sendMessage("cancelpraise", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void praise(long postId) {

        // Same pattern as cancelPraise: the cached comment's count goes up by one before the
        // reply, and nothing is sent when the comment is not cached.
        Record record = CommentManager.getInstance().getComment(postId);
        if (record != null) {
            record.setPraiseCount(record.getPraiseCount() + 1);
            try {
                JSONObject data = new JSONObject();
                data.put("commentid", record.getCommentId());
                data.put("commentuid", record.getAuthorId());
                data.put("hitlove", 1);
                SessionManager.getInstance().sendMessage("commentpraise", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onPraiseCancelled(String records) {

	    try {
            JSONObject data = new JSONObject(records);
            long id = data.getLong("id");
            long postId = 0;
            // Removes the first entry whose topicId matches the reply id and keeps its postCount
            // as the comment id. The break right after remove stops iterating a list that has just
            // changed. If nothing matches, postId stays 0 and getComment is asked for id 0.
            List<Topic> items = getPraiseItems(AppManager.getInstance().getCurrentUser().getUid());
            for (Topic item : items) {
                if (item.topicId == id) {
                    postId = item.postCount;
                    items.remove(item);
                    break;
                }
            }

            Record record = CommentManager.getInstance().getComment(postId);
            if (record != null) {
                record.setMyPraiseId(0);
            }
        } catch (JSONException e) {
	        e.printStackTrace();
        }

    }

    public void onNewPraise(String records) {

	    try {
            JSONObject data = new JSONObject(records);
            long id = data.getLong("id");
            long friendId = data.getLong("commentid");
            // Keys are read exactly as spelled, including the capital in Commentuid; a missing key
            // throws JSONException and the praise is not recorded.
            long currentUserId = data.getLong("Commentuid");
            long createTime = data.getLong("create_time");

            LocationInfo info = AppManager.getInstance().getCurrentUser();
            // The comment must already be cached, because record is used below without a null
            // check.
            Record record = CommentManager.getInstance().getComment(friendId);
            Topic item = new Topic(id, info.getUid(), info.getFaceUrl(), info.getNickname(), record.getText(), "", createTime, record.getBottleId(), friendId, 1);
            // New praises go to the front of the user's list, so the newest stays first.
            getPraiseItems(info.getUid()).add(0, item);
            record.setMyPraiseId(id);
        } catch (JSONException e) {
	        e.printStackTrace();
        }
    }

    /**
     * Creates and stores an empty list on the first lookup, so callers can add to or remove from
     * the returned list and the change stays in praiseItemsByUser.
     */
    public List<Topic> getPraiseItems(long currentUserId) {

		List<Topic> items = praiseItemsByUser.get(currentUserId);
		if (items == null) {
            items = new ArrayList<>();
            praiseItemsByUser.put(currentUserId, items);
        }
		return items;
    }

}
