/*
 * Keeps a client-side cache of hit-love records and bottle comments, and exchanges it with the
 * server through SessionManager messages. The request methods send a lasttime cursor worked out
 * from what is already cached. The handle methods parse JSON text, merge it into the shared lists
 * and maps, and call into whichever fragment or activity is current so it redraws. sendHitLove and
 * cancelHitLove change a bottle's love count in IslandManager before any reply arrives.
 * handleAddLove and handleDeleteLove later update the current user's records and the love id
 * stored on the bottle. Lookups check the current user's cached records first, then that stored
 * love id.
 */
package app.base;

import androidx.fragment.app.FragmentManager;

import app.model.Topic;
import app.model2.LocationInfo;
import app.model2.Place;
import app.session.SessionManager;
import app.ui.fragment.CommentFragment;
import app.ui.fragment.MyLoveFragment;
import app.ui.fragment.OtherUserFragment;

import com.callevex.driftbottle.MessageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 瓶子点赞管理器。
 *
 * <p>处理瓶子的心弹（hit love）功能：记录点赞、评论、用户点赞记录的获取和缓存。
 * 单例模式，提供对瓶子点赞状态的集中管理。
 */
public class BottleLoveManager {
    /**
     * Created eagerly as the one shared instance; every list and map below lives on it, so all
     * screens read and write the same cache.
     */
    public static final BottleLoveManager instance = new BottleLoveManager();

    public static BottleLoveManager getInstance() {
        return instance;
    }

    /**
     * Raised by handlePushLove when a love arrives from another user, and lowered through
     * setHitLoveEnabled(false), which also messages the server.
     */
    public boolean hitLoveEnabled = false;
    /**
     * Flat list filled by handleNewLoveRecords and handlePushLove and deduplicated by record id.
     * Pages are appended at the end and pushes inserted at the front, so the order is mixed until
     * getSortedLoveRecords sorts it.
     */
    public List<Topic> loveRecords = new ArrayList();
    /**
     * Love records per user uid. handleUserRecords fills it page by page, and for the current user
     * handleAddLove and handleDeleteLove also change it.
     */
    public Map<Long, List<Topic>> recordsByUser = new HashMap();
    /**
     * Comments per bottle id, filled by handleCommentList; clearCache leaves this map untouched.
     */
    public Map<Long, List<Topic>> commentsByBottle = new HashMap();

    /**
     * 取消心弹。
     *
     * <p>发送取消心弹请求，减少瓶子的心弹计数。
     */
    public void cancelHitLove(long bottleId) {
        // A result of 0 means neither a cached record nor the bottle holds a love id, so there is
        // nothing to cancel.
        long loveId = findLoveUid(bottleId);
        if (loveId == 0) {
            app.storage.ToastUtil.showToast("数据错误,请重试", false);
            return;
        }
        Place bottlePlace = IslandManager.getInstance().getBottle(bottleId);
        if (bottlePlace != null) {
            // The count drops locally before the server answers, and the cached record stays until
            // handleDeleteLove removes it. If the bottle is not in IslandManager, no request is
            // sent at all.
            bottlePlace.setLoveCount(bottlePlace.getLoveCount() - 1);
            try {
                JSONObject cancelObj = new JSONObject();
                cancelObj.put("id", loveId);
                cancelObj.put("bottleid", bottleId);
                SessionManager.getInstance().sendMessage("cancelhitlove", cancelObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清空所有缓存数据。
     *
     * <p>清空心弹记录列表和用户缓存。
     */
    public void clearCache() {
        // Only the love lists and the praise data are cleared; commentsByBottle and hitLoveEnabled
        // keep their values.
        loveRecords.clear();
        recordsByUser.clear();
        PraiseManager.getInstance().clearAll();
    }

    /**
     * 发送心弹。
     *
     * <p>向指定瓶子发送心弹，增加计数并发送到服务器。
     */
    public void sendHitLove(long bottleId) {
        Place bottlePlace = IslandManager.getInstance().getBottle(bottleId);
        if (bottlePlace != null) {
            // The count goes up locally before any reply; the cached record and the bottle's love
            // id are set later, when handleAddLove runs.
            bottlePlace.setLoveCount(bottlePlace.getLoveCount() + 1);
            try {
                JSONObject requestObj = new JSONObject();
                // Both ids come from the bottle looked up above: its own id and its author's uid.
                requestObj.put("bottleid", bottlePlace.getBottleId());
                requestObj.put("bottleuid", bottlePlace.getAuthorId());
                requestObj.put("hitlove", 1);
                SessionManager.getInstance().sendMessage("hitlove", requestObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理评论列表数据。
     *
     * <p>接收服务器返回的瓶子评论列表，更新缓存并通知UI更新。
     */
    public void handleCommentList(String commentsData) {
        // An empty payload is ignored, and the comment screen is not refreshed.
        if (commentsData.length() == 0) {
            return;
        }
        try {
            JSONArray commentsArray = new JSONArray(commentsData);
            if (commentsArray.length() > 0) {
                List<Topic> pendingComments = new ArrayList();
                for (int i = 0; i < commentsArray.length(); i++) {
                    JSONObject commentObj = commentsArray.getJSONObject(i);
                    long loveUid = commentObj.getLong("id");
                    long userUid = commentObj.getLong("uid");
                    String faceUrl = commentObj.getString("faceurl");
                    String nickname = commentObj.getString("nickname");
                    long bottleId = commentObj.getLong("bottleid");
                    long bottleUid = commentObj.getLong("bottleuid");
                    long createTime = commentObj.getLong("createtime");
                    // Comments carry no text or image, so both are empty strings; the time and the
                    // bottle id go to the same constructor positions the love records use.
                    Topic loveRecord = new Topic(loveUid, userUid, faceUrl, nickname, "",
                            "", createTime, bottleId, 0L, 0);
                    // Each element is filed under its own bottleid, so one payload may fill
                    // several bottles' lists. Entries are appended without any duplicate check.
                    List<Topic> bottleComments = getCommentsForBottle(bottleId);
                    bottleComments.add(loveRecord);
                }

                // The comment screen refreshes once, after the whole array is merged. A
                // JSONException partway through leaves the earlier elements cached but skips this
                // refresh.
                CommentFragment commentFragment = (CommentFragment) ActivityHolder.getInstance().getActivity()
                        .getSupportFragmentManager().findFragmentByTag("comment_frag");
                if (commentFragment != null) {
                    commentFragment.onDataChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定瓶子的评论列表。
     *
     * <p>若缓存中没有该瓶子的评论，则创建新的空列表。
     */
    public List<Topic> getCommentsForBottle(long bottleId) {
        // The new list is stored in the map on first access, so the returned list is the live
        // cache and anything a caller adds to it stays cached.
        List<Topic> bottleComments = commentsByBottle.get(bottleId);
        if (bottleComments == null) {
            bottleComments = new ArrayList();
            commentsByBottle.put(bottleId, bottleComments);
        }
        return bottleComments;
    }

    /**
     * 请求指定瓶子的点赞和评论数据。
     *
     * <p>以已缓存评论中最新的时间为起点，向服务器请求该瓶子的评论列表。
     */
    public void requestBottleLove(long bottleId) {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("bottleid", bottleId);
            long lastCommentTime = 0L;
            // The cursor is the largest bottleCount among cached comments, or 0 when there are
            // none; cached times 100, 250 and 180 give lasttime 250. This lookup also creates an
            // empty list for a bottle not seen before.
            List<Topic> comments = getCommentsForBottle(bottleId);
            for (int i = 0; i < comments.size(); ++i) {
                Topic comment = comments.get(i);
                if (comment.bottleCount > lastCommentTime) {
                    lastCommentTime = comment.bottleCount;
                }
            }
            requestObj.put("lasttime", lastCommentTime);
            SessionManager.getInstance().sendMessage("getbottlelove", requestObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据瓶子ID查找对应的心弹记录UID。
     *
     * <p>遍历当前用户的心弹记录列表，或从瓶子信息中获取心弹UID。
     */
    public long findLoveUid(long bottleId) {
        // The current user's cached records are checked first; a record whose followCount equals
        // the bottle id yields its topicId.
        List<Topic> myRecords = getRecordsForUser(AppManager.getInstance().getCurrentUser().getUid());
        for (Topic record : myRecords) {
            if (record.followCount == bottleId) {
                return record.topicId;
            }
        }

        // Used when no cached record matches: the love id stored on the bottle, if it is positive.
        // 0 is the not-found value that cancelHitLove checks.
        Place bottlePlace = IslandManager.getInstance().getBottle(bottleId);
        if (bottlePlace != null && bottlePlace.getMyLoveId() > 0L) {
            return bottlePlace.getMyLoveId();
        }

        return 0L;
    }

    /**
     * 获取按时间降序排序的全部心弹记录列表。
     */
    public List<Topic> getSortedLoveRecords() {
        // Sorts the shared list in place and returns it, newest first by the sort key of
        // bottleCount.
        Collections.sort(loveRecords, new Comparator<Topic>() {
            @Override
            public int compare(Topic record1, Topic record2) {
                // Passing record2 first reverses the natural order, so the larger key sorts ahead.
                return app.storage.ToastUtil.toSortKey(record2.bottleCount)
                        .compareTo(app.storage.ToastUtil.toSortKey(record1.bottleCount));
            }
        });
        return loveRecords;
    }

    /**
     * 获取指定用户的心弹记录列表。
     *
     * <p>若缓存中没有该用户的记录，则创建新的空列表。
     */
    public List<Topic> getRecordsForUser(long userUid) {
        // As with comments, the empty list is stored on first access, so callers always get the
        // live cached list and never null.
        List<Topic> userRecords = recordsByUser.get(userUid);
        if (userRecords == null) {
            userRecords = new ArrayList();
            recordsByUser.put(userUid, userRecords);
        }
        return userRecords;
    }

    /**
     * 处理用户记录数据。
     *
     * <p>接收服务器返回的用户心弹记录，更新缓存并通知相应Fragment刷新界面。
     */
    public void handleUserRecords(String recordsData) {
        // An empty reply refreshes the current user's list and hides the love page on another
        // user's profile; if both fragments are attached, both are updated.
        if (recordsData.length() == 0) {
            FragmentManager fragmentManager = ActivityHolder.getInstance()
                    .getActivity().getSupportFragmentManager();
            MyLoveFragment myLoveFragment = (MyLoveFragment) fragmentManager.findFragmentByTag("my_love_frag");
            if (myLoveFragment != null) {
                myLoveFragment.refreshList();
            }
            OtherUserFragment otherUserFragment = (OtherUserFragment) fragmentManager.findFragmentByTag("user_other_info_frag");
            if (otherUserFragment != null) {
                otherUserFragment.hideLovePage();
            }
            return;
        }
        try {
            JSONObject recordsObj = new JSONObject(recordsData);
            long userUid = recordsObj.getLong("uid");
            // The records field holds the array as a string, so it is read with getString and then
            // parsed a second time.
            String dataArray = recordsObj.getString("records");
            JSONArray recordsArray = new JSONArray(dataArray);
            // An empty array changes nothing and notifies no fragment, unlike the empty-string
            // case above.
            if (recordsArray.length() > 0) {
                long userUidFromRecord = 0L;
                List<Topic> userRecords = new ArrayList();
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject recordObj = recordsArray.getJSONObject(i);
                    long loveUid = recordObj.getLong("id");
                    userUidFromRecord = recordObj.getLong("uid");
                    String faceUrl = recordObj.getString("faceurl");
                    String nickname = recordObj.getString("nickname");
                    long bottleId = recordObj.getLong("bottleid");
                    String bottleMessage = recordObj.getString("bottlemsg");
                    long createTime = recordObj.getLong("createtime");
                    String videoUrl = recordObj.getString("imagelist");
                    Topic loveRecord = new Topic(loveUid, userUidFromRecord, faceUrl, nickname,
                            bottleMessage, videoUrl, createTime, bottleId, 0L, 0);
                    userRecords.add(loveRecord);
                }
                // New records go after the cached ones, under the outer uid, so the cache keeps
                // the order in which pages arrive; requestMyLoveRecords reads its cursor from that
                // order.
                List<Topic> cachedRecords = getRecordsForUser(userUid);
                cachedRecords.addAll(cachedRecords.size(), userRecords);
                // The screen to update is picked by the uid of the last parsed record, not the
                // outer uid. If it equals the current user's uid, that user's list refreshes;
                // otherwise the other user's love page is shown.
                if (userUidFromRecord == AppManager.getInstance().getCurrentUser().getUid()) {
                    MyLoveFragment myLoveFragment = (MyLoveFragment) ActivityHolder.getInstance()
                            .getActivity().getSupportFragmentManager().findFragmentByTag("my_love_frag");
                    if (myLoveFragment != null) {
                        myLoveFragment.refreshList();
                    }
                } else {
                    OtherUserFragment otherUserFragment = (OtherUserFragment) ActivityHolder.getInstance()
                            .getActivity().getSupportFragmentManager().findFragmentByTag("user_other_info_frag");
                    if (otherUserFragment != null) {
                        otherUserFragment.showLovePage();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求指定用户的心弹记录。
     *
     * <p>以已缓存的最后一条记录时间为起点，向服务器请求该用户的心弹记录。
     */
    public void requestMyLoveRecords(long userUid) {
        try {
            JSONObject requestObj = new JSONObject();
            long lastTimestamp = 0L;
            List<Topic> cachedRecords = getRecordsForUser(userUid);
            if (cachedRecords.size() > 0) {
                // The cursor is the bottleCount of the last cached entry, not the largest one;
                // with an empty cache it is 0.
                lastTimestamp = cachedRecords.get(cachedRecords.size() - 1).bottleCount;
            }
            requestObj.put("uid", userUid);
            requestObj.put("lasttime", lastTimestamp);
            SessionManager.getInstance().sendMessage("getmyloverecord", requestObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isHitLoveEnabled() {
        return hitLoveEnabled;
    }

    /**
     * 处理新的心弹记录。
     *
     * <p>接收服务器返回的心弹记录，将未缓存的记录添加到列表并更新消息界面。
     */
    public void handleNewLoveRecords(String recordsData) {
        if (recordsData.length() == 0) {
            return;
        }
        try {
            JSONArray recordsArray = new JSONArray(recordsData);
            if (recordsArray.length() > 0) {
                List<Topic> newRecords = new ArrayList();
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject recordObj = recordsArray.getJSONObject(i);
                    long loveUid = recordObj.getLong("id");
                    // Records whose id is already in loveRecords are skipped, so a page received
                    // twice adds nothing.
                    Topic existingRecord = findLoveRecord(loveUid);
                    if (existingRecord == null) {
                        long userUid = recordObj.getLong("uid");
                        String faceUrl = recordObj.getString("faceurl");
                        String nickname = recordObj.getString("nickname");
                        long bottleId = recordObj.getLong("bottleid");
                        String bottleMessage = recordObj.getString("bottlemsg");
                        long createTime = recordObj.getLong("createtime");
                        String videoUrl = recordObj.getString("imagelist");
                        Topic loveRecord = new Topic(loveUid, userUid, faceUrl, nickname,
                                bottleMessage, videoUrl, createTime, bottleId, 0L, 0);
                        // Each new record is added to the end of loveRecords and also collected
                        // for the message screen.
                        loveRecords.add(loveRecords.size(), loveRecord);
                        newRecords.add(loveRecord);
                    }
                }
                // The current activity must be a MessageActivity for this cast. showConversations
                // is called even when every record was a duplicate and the list is empty.
                MessageActivity messageActivity = (MessageActivity) ActivityHolder.getInstance().getActivity();
                messageActivity.showConversations(newRecords);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求旧的心弹记录。
     *
     * <p>向服务器请求分页获取更早的心弹记录。
     */
    public void requestOldLoveRecords() {
        try {
            LocationInfo currentUser = AppManager.getInstance().getCurrentUser();
            JSONObject requestObj = new JSONObject();
            requestObj.put("uid", currentUser.getUid());
            // The cursor starts at the current time in milliseconds and falls to the smallest
            // bottleCount in loveRecords. Records at 500 and 300 give 300; an empty list sends the
            // current time.
            long oldestTime = new Date().getTime();
            for (Topic record : loveRecords) {
                if (record.bottleCount < oldestTime) {
                    oldestTime = record.bottleCount;
                }
            }
            requestObj.put("lasttime", oldestTime);
            SessionManager.getInstance().sendMessage("getoldloverecord", requestObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理删除心弹记录数据。
     *
     * <p>从缓存中删除指定的心弹记录，并更新相关瓶子的心弹状态。
     */
    public void handleDeleteLove(String deleteData) {
        try {
            JSONObject deleteObj = new JSONObject(deleteData);
            long loveUid = deleteObj.getLong("id");
            long bottleId = deleteObj.getLong("bottleid");
            List<Topic> myRecords = getRecordsForUser(AppManager.getInstance().getCurrentUser().getUid());
            // Only the current user's list is searched, and only the first record with the deleted
            // id is removed.
            for (Topic record : myRecords) {
                if (record.topicId == loveUid) {
                    myRecords.remove(record);
                    // Leaving the loop right after remove keeps the for-each iterator from
                    // stepping on after a structural change, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }

            Place bottlePlace = IslandManager.getInstance().getBottle(bottleId);
            if (bottlePlace != null) {
                // With the bottle's love id cleared, hasLove and findLoveUid give false and 0 once
                // no cached record matches the bottle.
                bottlePlace.setMyLoveId(0L);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理添加心弹记录数据。
     *
     * <p>向当前用户的心弹记录列表添加新记录，更新瓶子的心弹状态并通知当前用户对象。
     */
    public void handleAddLove(String addData) {
        try {
            JSONObject addObj = new JSONObject(addData);
            long loveUid = addObj.getLong("id");
            long bottleId = addObj.getLong("bottleid");
            // This payload names its timestamp create_time, while the other handlers read
            // createtime.
            long createTime = addObj.getLong("create_time");
            LocationInfo currentUser = AppManager.getInstance().getCurrentUser();
            Place bottlePlace = IslandManager.getInstance().getBottle(bottleId);
            // Text and image come from the bottle fetched just above, so that bottle must already
            // be in IslandManager; the user fields come from the current user.
            Topic loveRecord = new Topic(loveUid, currentUser.getUid(), currentUser.getFaceUrl(),
                    currentUser.getNickname(), bottlePlace.getText(), bottlePlace.getImageUrl(),
                    createTime, bottleId, 0L, 0);
            List<Topic> myRecords = getRecordsForUser(currentUser.getUid());
            // The record is inserted at the front, whereas handleUserRecords appends pages at the
            // end; requestMyLoveRecords still reads its cursor from the last entry.
            myRecords.add(0, loveRecord);
            Place bottleToUpdate = IslandManager.getInstance().getBottle(bottleId);
            if (bottleToUpdate != null) {
                bottleToUpdate.setMyLoveId(loveUid);
            }
            AppManager.getInstance().getCurrentUser().incrementUpdates();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否已对指定瓶子有心弹。
     *
     * <p>遍历当前用户的心弹记录，或查看瓶子对象的心弹状态。
     */
    public boolean hasLove(long bottleId) {
        // Uses the same lookup order as findLoveUid: a cached record for the bottle first, then a
        // positive love id on the bottle.
        List<Topic> myRecords = getRecordsForUser(AppManager.getInstance().getCurrentUser().getUid());
        for (Topic record : myRecords) {
            if (record.followCount == bottleId) {
                return true;
            }
        }
        Place bottlePlace = IslandManager.getInstance().getBottle(bottleId);
        return bottlePlace != null && bottlePlace.getMyLoveId() > 0L;
    }

    /**
     * 处理推送的心弹通知。
     *
     * <p>接收服务器推送的心弹消息，检查是否已存在；新增则添加到缓存列表，
     * 来自其他用户时启用心弹提示，并通知对应瓶子。
     */
    public void handlePushLove(String pushData) {
        try {
            JSONObject pushObj = new JSONObject(pushData);
            long loveUid = pushObj.getLong("id");
            // A push whose id is already in loveRecords is dropped before any other field is read.
            for (Topic record : loveRecords) {
                if (record.topicId == loveUid) {
                    return;
                }
            }
            long userUid = pushObj.getLong("uid");
            String faceUrl = pushObj.getString("faceurl");
            String nickname = pushObj.getString("nickname");
            long bottleId = pushObj.getLong("bottleid");
            String bottleMessage = pushObj.getString("bottlemsg");
            long createTime = pushObj.getLong("createtime");
            String videoUrl = pushObj.getString("imagelist");
            Topic loveRecord = new Topic(loveUid, userUid, faceUrl, nickname, bottleMessage,
                    videoUrl, createTime, bottleId, 0L, 0);
            // Pushes go to the front of the list, while records from handleNewLoveRecords go to
            // the end.
            loveRecords.add(0, loveRecord);
            // Loves sent by the current user are cached but do not raise the hit-love flag.
            if (userUid != AppManager.getInstance().getCurrentUser().getUid()) {
                setHitLoveEnabled(true);
            }
            IslandManager.getInstance().cancelBottleAction(bottleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置心弹功能的启用状态。
     *
     * <p>若状态不变则不处理，若禁用则向服务器发送 enterhitlove 消息，并更新UI。
     */
    public void setHitLoveEnabled(boolean enabled) {
        // Setting the current value does nothing, so the server message and the UI callback fire
        // only when the value actually changes.
        if (hitLoveEnabled == enabled) {
            return;
        }
        hitLoveEnabled = enabled;
        // Only turning the flag off sends enterhitlove, with an empty JSON object. For example,
        // going from true to false sends it and going from false to true does not; both directions
        // call onChatStarted.
        if (!enabled) {
            SessionManager.getInstance().sendMessage("enterhitlove", "{}");
        }
        ActivityHolder.getInstance().getActivity().onChatStarted();
    }

    /**
     * 根据心弹UID查找心弹记录。
     *
     * <p>遍历心弹记录列表，返回匹配的记录或null。
     */
    public Topic findLoveRecord(long loveUid) {
        // Only loveRecords is searched, not the per-user lists; the first record whose topicId
        // matches is returned.
        for (Topic record : loveRecords) {
            if (record.topicId == loveUid) {
                return record;
            }
        }
        return null;
    }
}
