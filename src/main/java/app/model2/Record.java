package app.model2;

import java.io.Serializable;

// 评论
public class Record implements Serializable {
    /**
     * Every field is a primitive or a String, so the comment can travel in a Bundle ("comment",
     * "cmt_record"). The comment on each field names the JSON key it comes from.
     */
    private long commentId; // id, 0 until the server confirms a new comment
    private String clientId = ""; // clientid of a comment this user sends
    private long authorId; // uid, the author
    private String authorFaceUrl = ""; // faceurl of the author
    private String authorName = ""; // nickname of the author
    private String text = ""; // msg
    private long bottleId; // bottleid
    private long toUid; // touid
    private String toName = ""; // tonickname
    private long parentId; // tocmtid, the parent comment, 0 for a top-level comment
    private String toText = ""; // tomsg, the text replied to
    public String toImages = ""; // toimagelist, the pictures of the bottle replied to
    private long time; // time
    private int praiseCount; // praise_num
    private long myPraiseId; // own_praise, the id of my praise, 0 when none
    private int subCommentCount; // sub_cmt_count

    public Record(long commentId, long authorId, String authorFaceUrl, String authorName, String text,
                  long bottleId, long toUid, String toName, long parentId, String toText, String toImages,
                  long time, int praiseCount, long myPraiseId) {
        this.commentId = commentId;
        this.authorId = authorId;
        this.authorFaceUrl = authorFaceUrl;
        this.authorName = authorName;
        this.text = text;
        this.bottleId = bottleId;
        this.toUid = toUid;
        this.toName = toName;
        this.parentId = parentId;
        this.toText = toText;
        this.toImages = toImages;
        this.time = time;
        this.praiseCount = praiseCount;
        this.myPraiseId = myPraiseId;
    }

    /**
     * A comment this user sends (CommentFragment, PopupSubCommentFragment); the id and time come
     * with the server's answer.
     */
    public Record(String clientId, long authorId, String authorFaceUrl, String authorName, String text,
                  long bottleId, long toUid, String toName, long parentId, String toText, String toImages,
                  int praiseCount) {
        this.clientId = clientId;
        this.authorId = authorId;
        this.authorFaceUrl = authorFaceUrl;
        this.authorName = authorName;
        this.text = text;
        this.bottleId = bottleId;
        this.toUid = toUid;
        this.toName = toName;
        this.parentId = parentId;
        this.toText = toText;
        this.toImages = toImages;
        this.praiseCount = praiseCount;
    }

    public Record copy() {
        Record record = new Record(commentId, authorId, authorFaceUrl, authorName, text, bottleId, toUid,
                toName, parentId, toText, toImages, time, praiseCount, myPraiseId);
        record.clientId = clientId;
        record.subCommentCount = subCommentCount;
        return record;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public String getClientId() {
        return clientId;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public String getAuthorFaceUrl() {
        return authorFaceUrl;
    }

    public void setAuthorFaceUrl(String authorFaceUrl) {
        this.authorFaceUrl = authorFaceUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getBottleId() {
        return bottleId;
    }

    public long getToUid() {
        return toUid;
    }

    public String getToName() {
        return toName;
    }

    public long getParentId() {
        return parentId;
    }

    public String getToText() {
        return toText;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public long getMyPraiseId() {
        return myPraiseId;
    }

    public void setMyPraiseId(long myPraiseId) {
        this.myPraiseId = myPraiseId;
    }

    public int getSubCommentCount() {
        return subCommentCount;
    }

    public void setSubCommentCount(int subCommentCount) {
        this.subCommentCount = subCommentCount;
    }
}
