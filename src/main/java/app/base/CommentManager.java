/*
 * Keeps a process-wide, in-memory cache of bottle comments and their replies, and links socket
 * messages to the comment screens. The request methods build JSON and send it through
 * SessionManager. The matching on… handlers parse the server's JSON, update the shared maps and
 * lists, then find fragments by tag on the current activity and refresh them. insertComment is the
 * common indexing path for the loaders and for pushed comments. sendComment has to run before
 * onCommentPosted, because the server reply is matched to its record by client id.
 */
package app.base;

import androidx.fragment.app.FragmentManager;

import app.model2.Place;
import app.model2.Record;
import app.session.SessionManager;
import app.ui.fragment.CommentFragment;
import app.ui.fragment.MyCommentFragment;
import app.ui.fragment.OtherUserFragment;
import app.comment.popup.PopupSubCommentFragment;
import app.storage.ToastUtil;

import com.callevex.driftbottle.MessageActivity;

import java.io.Serializable;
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
 * Process-wide cache of comments. Top-level comment ids are listed per bottle (getBottleId) and
 * reply ids per top-level comment id (getParentId is 0 for a top-level comment).
 */
public class CommentManager {
    /**
     * The single shared instance, which getInstance also returns; all cache state lives in its
     * public fields.
     */
    public static final CommentManager instance = new CommentManager();
    /**
     * Toggled only through setEntered here; onCommentCreated sets it to true.
     */
    public boolean entered = false;
    public Map<Long, Record> commentsById = new HashMap<>();
    /**
     * Records sent by sendComment, keyed by client id, waiting for the server's id. Entries are
     * never removed here except by clear.
     */
    public Map<String, Record> commentsByClientId = new HashMap<>();
    /**
     * Top-level comment ids for each bottle id, in insertion order; requestBottleComments scans it
     * to compute lasttime.
     */
    public Map<Long, List<Long>> bottleCommentIds = new HashMap<>();
    /**
     * One flat list per top-level comment id holding every descendant reply id, including replies
     * to replies.
     */
    public Map<Long, List<Long>> replyIds = new HashMap<>();
    /**
     * Comments pushed to the user: onCommentCreated prepends and onMessageComments appends.
     * getMyComments re-sorts this list in place.
     */
    public List<Record> myComments = new ArrayList<>();
    /**
     * Comment history per user id. onUserCommentsLoaded appends pages to it, and onCommentPosted
     * prepends the current user's new comment.
     */
    public Map<Long, List<Record>> userComments = new HashMap<>();

    public static CommentManager getInstance() {
        return instance;
    }

    public boolean isEntered() {
        return entered;
    }

    /**
     * Returns early when the value is unchanged, so side effects fire only on a real transition.
     * The entercomment message goes out only when switching to false, but onChatStarted runs on
     * both transitions.
     */
    public void setEntered(boolean entered) {
        if (this.entered == entered) {
            return;
        }
        this.entered = entered;
        if (!entered) {
            SessionManager.getInstance().sendMessage("entercomment", "{}");
        }
        ActivityHolder.getInstance().getActivity().onChatStarted();
    }

    /**
     * Builds one Record from a comment JSON object. Empty input returns null. Any missing or
     * mistyped key makes a getter throw JSONException, which is logged and also yields null, so
     * every caller must null-check. This path keeps toimagelist but leaves the sub-comment count
     * unset, unlike the page loaders below.
     */
    public final Record parseComment(String record) {
        if (record.length() == 0) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(record);
            long commentId = json.getLong("id");
            long userId = json.getLong("uid");
            String nickname = json.getString("nickname");
            String faceurl = json.getString("faceurl");
            int gender = json.getInt("sex");
            String comment = json.getString("msg");
            long targetId = json.getLong("bottleid");
            long replyId = json.getLong("tocmtid");
            long replyUserId = json.getLong("touid");
            String replyUser = json.getString("tonickname");
            String replyComment = json.getString("tomsg");
            String replyImages = json.getString("toimagelist");
            long commentTime = json.getLong("time");
            int likeCount = json.getInt("praise_num");
            long isLiked = json.getLong("own_praise");
            Record commentRecord = new Record(commentId, userId, faceurl, nickname,
                    comment, targetId, replyUserId, replyUser, replyId,
                    replyComment, replyImages, commentTime, likeCount, isLiked);

            return commentRecord;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Indexes the record by id. A reply climbs its parent chain to the top-level comment and is
     * appended to that comment's reply list, so nested replies end up in one flat list. A
     * top-level comment is appended under its bottle instead. The climb stops at the first
     * ancestor not in commentsById (a push can answer a comment not loaded here). Inserting the
     * same id twice adds it to the list twice.
     */
    public void insertComment(Record record) {
        commentsById.put(record.getCommentId(), record);
        if (record.getParentId() != 0) {
            long replyId = record.getParentId();
            // Example: C3 replies to C2, and C2 replies to top-level C1. The loop starts at 2,
            // finds C2 with parent 1, moves to 1, finds C1 with parent 0 and stops, so C3 is added
            // to replyIds[1].
            while (true) {
                Record comment = getComment(replyId);
                if (comment == null || comment.getParentId() == 0) {
                    break;
                }
                replyId = comment.getParentId();
            }

            List<Long> replies = getReplyIds(replyId);
            // A positive sub-comment count on the first reply means that reply is shown in place
            // of the others, so the count is raised by one for the new reply. A count of 0 means
            // all replies are already held, and nothing changes.
            if (replies.size() > 0) {
                Record topReply = getComment(replies.get(0));
                if (topReply != null && topReply.getSubCommentCount() > 0) {
                    topReply.setSubCommentCount(topReply.getSubCommentCount() + 1);
                }
            }
            replies.add(record.getCommentId());
        } else {
            List<Long> comments = getBottleCommentIds(record.getBottleId());
            comments.add(record.getCommentId());
        }
    }
    /**
     * Empties every map and list, including pending client-id entries. The entered flag is left as
     * it is.
     */
    public void clear() {
        commentsById.clear();
        commentsByClientId.clear();
        bottleCommentIds.clear();
        replyIds.clear();
        myComments.clear();
        userComments.clear();
    }
    /**
     * Registers the record under its client id before sending, so that onCommentPosted can match
     * the server reply to it. getBottleId, getParentId and getToUid go out as bottle id, parent
     * comment id and target user id.
     */
    public void sendComment(Record comment) {
        try {
            JSONObject json = new JSONObject();
            json.put("bottleid", comment.getBottleId());
            json.put("msg", comment.getText());
            json.put("tocmtid", comment.getParentId());
            json.put("touid", comment.getToUid());
            json.put("clientid", comment.getClientId());
            // The record is registered before sendMessage, so even a fast reply finds it. If a
            // JSON put throws first, nothing is registered and nothing is sent.
            commentsByClientId.put(comment.getClientId(), comment);
            SessionManager.getInstance().sendMessage("comment", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The server's cmtid and create_at are written into the same Record object the caller passed
     * to sendComment, so every list already holding that object sees the new id. Unknown client
     * ids are ignored. The record is not added to commentsById here. If the reply popup is open,
     * it is refreshed instead of the main comment list.
     */
    public void onCommentPosted(String jsonStr) {
        if (jsonStr.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            long commentId = json.getLong("cmtid");
            String clientId = json.getString("clientid");
            long time = json.getLong("create_at");
            Record comment = commentsByClientId.get(clientId);
            if (comment != null) {
                comment.setCommentId(commentId);
                comment.setTime(time);
                FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                PopupSubCommentFragment popupSubCommentFragment = (PopupSubCommentFragment) fm.findFragmentByTag("popup_sub_comment_frag");
                if (popupSubCommentFragment != null) {
                    popupSubCommentFragment.refreshCommentList(comment);
                } else {
                    CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
                    if (commentFragment != null) {
                        commentFragment.onCommentAdded(comment);
                    }
                }
                // After the UI update, IslandManager's last key is cleared, the record goes to the
                // front of the current user's history, and the user's counts are refreshed.
                IslandManager.getInstance().clearLastKey();
                List<Record> comments = getUserComments(AppManager.getInstance().getCurrentUser().getUid());
                comments.add(0, comment);
                AppManager.getInstance().getCurrentUser().refreshCount();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only sends the request; the cache changes later, in onCommentDeleted, when the server
     * answers.
     */
    public void requestDeleteComment(long commentId, long targetId) {
        try {
            JSONObject json = new JSONObject();
            json.put("commentid", commentId);
            json.put("bottleid", targetId);
            SessionManager.getInstance().sendMessage("commentdel", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deleted comments stay in place, blanked: the text becomes fixed placeholder text, the face
     * url becomes empty, the author id becomes 88 and the name becomes "--". Threads and reply
     * lists therefore keep their shape.
     */
    public void onCommentDeleted(String jsonStr) {
        if (jsonStr.length() == 0) {
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            long commentId = json.getLong("commentid");
            long bottleId = json.getLong("bottleid");
            // The root decides the branch. An id that resolves to itself is either a top-level
            // comment or an id that is not cached.
            long rootId = findRootId(commentId);
            // In this branch an uncached id returns without any change, and the branch always
            // returns before onLoadFinished.
            if (rootId == commentId) {
                Record comment = getComment(commentId);
                if (comment == null) {
                    return;
                }
                comment.setText("该评论已被删除");
                comment.setAuthorFaceUrl("");
                comment.setAuthorId(88L);
                comment.setAuthorName("--");
                FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
                if (commentFragment != null) {
                    commentFragment.onCommentDeleted(comment);
                }
                return;
            } else {
                // A reply is only blanked if its id is in its root's flat list. If it is not
                // found, nothing changes, but onLoadFinished still runs.
                List<Long> replies = getReplyIds(rootId);
                for (int i = 0; i < replies.size(); i++) {
                    // The list holds Long and commentId is a long, so the Long is unboxed and the
                    // values are compared, not references.
                    if (replies.get(i) == commentId) {
                        Record comment = getComment(commentId);
                        comment.setText("该评论已被删除");
                        comment.setAuthorFaceUrl("");
                        comment.setAuthorId(88L);
                        comment.setAuthorName("--");
                        FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                        PopupSubCommentFragment popupSubCommentFragment = (PopupSubCommentFragment) fm.findFragmentByTag("popup_sub_comment_frag");
                        if (popupSubCommentFragment != null) {
                            popupSubCommentFragment.deleteComment(comment);
                        } else {
                            CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
                            if (commentFragment != null) {
                                commentFragment.onCommentDeleted(comment);
                            }
                        }
                        break;
                    }
                }
            }

            ActivityHolder.getInstance().getActivity().onLoadFinished();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes the bottle's top-level records from commentsById and drops its id list. Reply
     * records and their replyIds lists stay cached.
     */
    public void removeBottleComments(long bottleId) {
        List<Long> commentIds = bottleCommentIds.get(bottleId);
        if (commentIds != null) {
            for (Long id : commentIds) {
                commentsById.remove(id);
            }
            bottleCommentIds.remove(bottleId);
        }

        // At most one matching entry leaves myComments. The break right after remove also stops
        // the for-each before it would step over the modified list and throw
        // ConcurrentModificationException.
        for (Record comment : myComments) {
            if (comment.getBottleId() == bottleId) {
                myComments.remove(comment);
                break;
            }
        }

        // The comment fragment, if present, is closed after the cache is pruned.
        FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
        CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
        if (commentFragment != null) {
            commentFragment.onClose();
        }
    }
    /**
     * Creates and stores an empty list on first read, so callers can add to the returned list and
     * keep the change. Merely reading an id leaves an entry in the map.
     */
    public List<Long> getBottleCommentIds(long targetId) {
        List<Long> commentIds = bottleCommentIds.get(targetId);
        if(commentIds == null) {
            commentIds = new ArrayList<Long>();
            bottleCommentIds.put(targetId, commentIds);
        }
        return commentIds;
    }

    /**
     * Same create-on-read contract as getBottleCommentIds, keyed by top-level comment id.
     */
    public List<Long> getReplyIds(long commentId) {
        List<Long> ids = replyIds.get(commentId);
        if (ids == null) {
            ids = new ArrayList<Long>();
            replyIds.put(commentId, ids);
        }

        return ids;
    }

    /**
     * An empty response means no more pages, so the comment fragment is only told to stop
     * refreshing. Otherwise each record is indexed through insertComment, and a copy goes into the
     * list given to the fragment, so the fragment's objects are separate from the cached ones. A
     * JSON error aborts the page after earlier records were already inserted.
     */
    public void onBottleCommentsLoaded(String jsonStr) {
        if (jsonStr.length() == 0) {
            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.stopRefreshIfFull();
            }
            return;
        }

        List<Record> commentList = new ArrayList<Record>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            long targetId = json.getLong("bottleid");
            int total = json.getInt("commentnum");
            String records = json.getString("records");
            JSONArray jsonArray = new JSONArray(records);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject recordJson = jsonArray.getJSONObject(i);
                long commentId = recordJson.getLong("id");
                long userId = recordJson.getLong("uid");
                String nickname = recordJson.getString("nickname");
                String faceurl = recordJson.getString("faceurl");
                int gender = recordJson.getInt("sex");
                String comment = recordJson.getString("msg");
                long replyId = recordJson.getLong("tocmtid");
                long replyUserId = recordJson.getLong("touid");
                String replyUser = recordJson.getString("tonickname");
                String replyComment = recordJson.getString("tomsg");
                long commentTime = recordJson.getLong("time");
                int likeCount = recordJson.getInt("praise_num");
                long isLiked = recordJson.getLong("own_praise");
                int commentCount = recordJson.getInt("sub_cmt_count");

                // For a top-level comment, the quoted author and text come from the cached bottle,
                // replacing tonickname and tomsg. If the bottle is not cached, the server values
                // stay.
                if (replyId == 0) {
                    Place targetRecord = IslandManager.getInstance().getBottle(targetId);
                    if (targetRecord != null) {
                        replyUser = targetRecord.getAuthorName();
                        replyComment = targetRecord.getText();
                    }
                }

                // toimagelist is not read on this path, so the image list is always the empty
                // string.
                Record record = new Record(commentId, userId, faceurl,
                        nickname, comment, targetId, replyUserId, replyUser, replyId, replyComment, "", commentTime, likeCount, isLiked);
                record.setSubCommentCount(commentCount);
                insertComment(record);
                commentList.add(record.copy());
            }

            // commentnum is written both to IslandManager's bottle state and to the cached bottle
            // object.
            IslandManager.getInstance().updateBottleState(targetId, total);
            Place bottle = IslandManager.getInstance().getBottle(targetId);
            if (bottle != null) {
                bottle.setCommentCount(total);
            }
            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.onCommentsLoaded(commentList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Paging request. maxcmtid is passed through as given. lasttime is the newest time among the
     * bottle's cached top-level comments, or 0 if none are cached. Example: cached times 100, 250
     * and 180 send lasttime 250.
     */
    public void requestBottleComments(long bottleId, long commentId) {
        try {
            JSONObject json = new JSONObject();
            json.put("bottleid", bottleId);
            json.put("maxcmtid", commentId);

            List<Long> commentIds = bottleCommentIds.get(bottleId);
            long time = 0;
            if (commentIds != null) {
                for (int i = 0; i < commentIds.size(); i++) {
                    Record record = getComment(commentIds.get(i));
                    if (record != null && record.getParentId() == 0 && record.getTime() > time) {
                        time = record.getTime();
                    }
                }
            }
            json.put("lasttime", time);
            SessionManager.getInstance().sendMessage("getbottlecommentv2", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null for any id that no handler has inserted.
     */
    public Record getComment(long commentId) {
        return commentsById.get(commentId);
    }
    /**
     * Sorts myComments in place in descending order of ToastUtil.toSortKey applied to each time;
     * the comparator compares o2's key against o1's. It returns the live list, not a copy.
     */
    public List<Record> getMyComments() {
        Collections.sort(myComments, (o1, o2) -> {
            Long d1 = ToastUtil.toSortKey(o2.getTime());
            Long d2 = ToastUtil.toSortKey(o1.getTime());
            return d1.compareTo(d2);
        });

        return myComments;
    }
    /**
     * Same create-on-read contract as getBottleCommentIds, keyed by user id.
     */
    public List<Record> getUserComments(long id) {
        List<Record> comments = userComments.get(id);
        if (comments == null) {
            comments = new ArrayList<>();
            userComments.put(id, comments);
        }

        return comments;
    }

    /**
     * lasttime is the time of the last entry in the user's list, where onUserCommentsLoaded
     * appends each page, or 0 when the list is empty.
     */
    public void requestUserComments(long id) {
        try {
            JSONObject json = new JSONObject();
            List<Record> userComments = getUserComments(id);
            long time = 0;
            if (userComments.size() > 0) {
                time = userComments.get(userComments.size() - 1).getTime();
            }
            json.put("uid", id);
            json.put("lasttime", time);
            SessionManager.getInstance().sendMessage("getcommenrecord", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty response ends paging: the own-comments fragment is refreshed and the other-user
     * fragment shows its comment page, if each is present. Otherwise parsed records are appended,
     * and records that fail to parse are skipped. Only the fragment for the uid's owner is then
     * updated. An empty array updates the cache and the UI in no way.
     */
    public void onUserCommentsLoaded(String jsonStr) {
        if (jsonStr.length() == 0) {
            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            MyCommentFragment myCommentFragment = (MyCommentFragment) fm.findFragmentByTag("my_comment_frag");
            if (myCommentFragment != null) {
                myCommentFragment.refreshList();
            }

            OtherUserFragment otherUserFragment = (OtherUserFragment) fm.findFragmentByTag("user_other_info_frag");
            if (otherUserFragment != null) {
                otherUserFragment.showCommentPage();
            }

            return;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            long userId = json.getLong("uid");
            String records = json.getString("records");
            JSONArray jsonArray = new JSONArray(records);

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject recordJson = jsonArray.getJSONObject(i);
                    Record commentRecord = parseComment(recordJson.toString());
                    if (commentRecord != null) {
                        List<Record> comments = getUserComments(userId);
                        // Adding at index size() is a plain append, keeping pages in arrival
                        // order.
                        comments.add(comments.size(), commentRecord);
                    }
                }

                if (userId == AppManager.getInstance().getCurrentUser().getUid()) {
                    FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                    MyCommentFragment myCommentFragment = (MyCommentFragment) fm.findFragmentByTag("my_comment_frag");
                    if (myCommentFragment != null) {
                        myCommentFragment.refreshList();
                    }
                } else {
                    FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                    OtherUserFragment otherUserFragment = (OtherUserFragment) fm.findFragmentByTag("user_other_info_frag");
                    if (otherUserFragment != null) {
                        otherUserFragment.hideCommentPage();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * lasttime starts at the current clock in milliseconds and drops to the smallest time in
     * myComments. Example: with times 500 and 300 and a later clock, it sends 300; with no
     * records, it sends the current clock.
     */
    public void requestMyCommentRecord() {
        try {
            JSONObject json = new JSONObject();
            long time = new Date().getTime();
            for (Record record : myComments) {
                if (record.getTime() < time) {
                    time = record.getTime();
                }
            }
            json.put("lasttime", time);
            SessionManager.getInstance().sendMessage("getusercommenrecord", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes a bare JSON array of comments. Each parsed record is appended to myComments and also
     * collected for display; these records are not passed to insertComment. The current activity
     * is cast to MessageActivity, so this must run only while that screen is current.
     */
    public void onMessageComments(String jsonStr) {
        if (jsonStr.length() == 0) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            if (jsonArray.length() > 0) {
                List<Record> commentList = new ArrayList<Record>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject recordJson = jsonArray.getJSONObject(i);
                    Record commentRecord = parseComment(recordJson.toString());
                    if (commentRecord != null) {
                        myComments.add(myComments.size(), commentRecord);
                        commentList.add(commentRecord);
                    }
                }
                MessageActivity activity = (MessageActivity) ActivityHolder.getInstance().getActivity();
                activity.showSystemMessages(commentList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain serializable pair of start and end values.
     */
    public static class TimeRange implements Serializable {
        public long start;
        public long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Follows parent ids until it reaches a comment with parent 0, or stops at the first id not
     * cached, as insertComment does.
     */
    public long findRootId(long startId) {
        // Example: with 7 replying to 5 and 5 top-level, findRootId(7) returns 5. For an uncached
        // 9, findRootId(9) returns 9.
        long rootId = startId;
        while (true) {
            Record comment = getComment(rootId);
            if (comment == null || comment.getParentId() == 0) {
                return rootId;
            }
            rootId = comment.getParentId();
        }
    }

    // 沿父评论链向上查找，返回父评论为 pid 的那一级评论
    public long findAncestorBelow(long startId, long pid) {
        long rootId = startId;
        while (true) {
            Record comment = getComment(rootId);

            // Example: with the chain 9 to 6 to 2 to top-level, pid 2 returns 6 and pid 0 returns
            // 2. Each id on the way must be cached, and pid must lie on the chain.
            if (comment.getParentId() == pid) {
                return rootId;
            } else {
                rootId = comment.getParentId();
            }
        }
    }

    /**
     * Counts the replies in startId's flat list that sit below pid, where pid is a direct child of
     * startId. Direct replies to startId are skipped. Example: root 1 with 2 and 5 under it, 3
     * under 2, 4 under 3 and 6 under 5. countReplies(1, 2) counts 3 and 4, and 6 climbs through 5
     * to 1 and then parent 0 without a match, giving 2.
     */
    public long countReplies(long startId, long pid) {
        long replyCount = 0;
        List<Long> ids = getReplyIds(startId);
        for (int i = 0; i < ids.size(); i++) {
            Record comment = getComment(ids.get(i));
            if (comment.getParentId() == startId) {
                continue;
            }

            long rootId = comment.getParentId();
            while (true) {
                Record record = getComment(rootId);
                // The climb succeeds only at a record that is pid itself and hangs directly under
                // startId; otherwise it moves up until a parent id of 0.
                if (record != null && record.getCommentId() == pid && record.getParentId() == startId) {
                    replyCount++;
                    break;
                } else {
                    rootId = record.getParentId();
                    if (rootId == 0) {
                        break;
                    }
                }
            }
        }

        return replyCount;
    }

    /**
     * Only sends; both ids are passed through unchanged.
     */
    public void requestSubCommentLess(long commentId, long parentId) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmtid", commentId);
            json.put("parent_cmtid", parentId);
            SessionManager.getInstance().sendMessage("getsubcommentless", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same message shape as requestSubCommentLess, differing only in the message name.
     */
    public void requestSubCommentMore(long commentId, long parentId) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmtid", commentId);
            json.put("parent_cmtid", parentId);
            SessionManager.getInstance().sendMessage("getsubcommentmore", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty response shows an error toast and changes nothing. Each record goes through
     * insertComment, so it joins its top-level comment's flat list; only the ids are collected for
     * the fragment.
     */
    public void onSubCommentsMore(String jsonStr) {
        if (jsonStr.length() == 0) {
            ToastUtil.showToast("数据错误", false);
            return;
        }

        // The trailing braces create an anonymous ArrayList subclass, which behaves like a plain
        // ArrayList here.
        List<Long> ids = new ArrayList<Long>() {};
        try {
            JSONObject json = new JSONObject(jsonStr);
            long cmtId = json.getLong("cmtid");
            long parentId = json.getLong("parent_cmtid");
            String recordStr = json.getString("records");
            JSONArray jsonArray = new JSONArray(recordStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject commment = jsonArray.getJSONObject(i);
                long commentId = commment.getLong("id");
                long userId = commment.getLong("uid");
                String nickname = commment.getString("nickname");
                String faceurl = commment.getString("faceurl");
                int gender = commment.getInt("sex");
                String content = commment.getString("msg");
                long replyId = commment.getLong("tocmtid");
                long replyUserId = commment.getLong("touid");
                String replyUser = commment.getString("tonickname");
                String replyComment = commment.getString("tomsg");
                long commentTime = commment.getLong("time");
                int likeCount = commment.getInt("praise_num");
                long isLiked = commment.getLong("own_praise");
                int commentCount = commment.getInt("sub_cmt_count");
                long targetId = commment.getLong("bottleid");

                Record record = new Record(commentId, userId, faceurl,
                        nickname, content, targetId, replyUserId, replyUser, replyId, replyComment, "", commentTime, likeCount, isLiked);
                record.setSubCommentCount(commentCount);
                ids.add(record.getCommentId());
                insertComment(record);
            }
            // Every answer is held now: the one shown no longer stands for the rest.
            getComment(cmtId).setSubCommentCount(0);

            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            CommentFragment commentFragment = (CommentFragment) fm.findFragmentByTag("comment_frag");
            if (commentFragment != null) {
                commentFragment.onLikesChanged(parentId, cmtId, ids);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes records the same way as onSubCommentsMore. It also resets cmtid's sub-comment count,
     * but refreshes the reply popup's adapter instead of the comment fragment.
     */
    public void onSubCommentsAppended(String jsonStr) {
        if (jsonStr.length() == 0) {
            ToastUtil.showToast("数据错误", false);
            return;
        }

        List<Record> commentList = new ArrayList<Record>() {};
        try {
            JSONObject json = new JSONObject(jsonStr);
            long cmtId = json.getLong("cmtid");
            long parentId = json.getLong("parent_cmtid");
            String recordStr = json.getString("records");
            JSONArray jsonArray = new JSONArray(recordStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject commment = jsonArray.getJSONObject(i);
                long commentId = commment.getLong("id");
                long userId = commment.getLong("uid");
                String nickname = commment.getString("nickname");
                String faceurl = commment.getString("faceurl");
                int gender = commment.getInt("sex");
                String content = commment.getString("msg");
                long replyId = commment.getLong("tocmtid");
                long replyUserId = commment.getLong("touid");
                String replyUser = commment.getString("tonickname");
                String replyComment = commment.getString("tomsg");
                long commentTime = commment.getLong("time");
                int likeCount = commment.getInt("praise_num");
                long isLiked = commment.getLong("own_praise");
                int commentCount = commment.getInt("sub_cmt_count");
                long targetId = commment.getLong("bottleid");

                Record record = new Record(commentId, userId, faceurl,
                        nickname, content, targetId, replyUserId, replyUser, replyId, replyComment, "", commentTime, likeCount, isLiked);
                record.setSubCommentCount(commentCount);
                commentList.add(record);
                insertComment(record);
            }
            // As in onSubCommentsMore, cmtid must already be cached before this call.
            getComment(cmtId).setSubCommentCount(0);

            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            PopupSubCommentFragment popupSubCommentFragment = (PopupSubCommentFragment) fm.findFragmentByTag("popup_sub_comment_frag");
            if (popupSubCommentFragment != null) {
                popupSubCommentFragment.refreshAdapter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 收到服务端推送的新评论
     */
    public void onCommentCreated(String jsonStr) {
        Record record = parseComment(jsonStr);
        if (record != null) {
            // Comes before the cache update. It triggers onChatStarted only when the flag was
            // false, and sends no message, since the value is true.
            setEntered(true);
            // Goes to the front of myComments and is indexed by insertComment. The bottle action
            // and the user's comment count follow.
            myComments.add(0, record);
            insertComment(record);
            IslandManager.getInstance().sendBottleAction(record.getBottleId());
            AppManager.getInstance().getCurrentUser().updateCommentCount();
        }
    }
}
