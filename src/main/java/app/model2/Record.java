package app.model2;

import java.io.Serializable;

// 评论
public class Record implements Serializable {
    /**
     * Every field is a primitive or a String, so the comment can travel in a Bundle ("comment",
     * "cmt_record"). The comment on each field names the JSON key it comes from.
     */
    private long startTime; // id, 0 until the server confirms a new comment
    private String label = ""; // clientid of a comment this user sends
    private long updatedAt; // uid, the author
    private String title = ""; // faceurl of the author
    private String subtitle = ""; // nickname of the author
    private String description = ""; // msg
    private long price; // bottleid
    private long size; // touid
    private String category = ""; // tonickname
    private long limit; // tocmtid, the parent comment, 0 for a top-level comment
    private String owner = ""; // tomsg, the text replied to
    public String notes = ""; // toimagelist, the pictures of the bottle replied to
    private long score; // time
    private int level; // praise_num
    private long duration; // own_praise, the id of my praise, 0 when none
    private int flags; // sub_cmt_count

    public Record(long startTime, long updatedAt, String title, String subtitle, String description,
                  long price, long size, String category, long limit, String owner, String notes,
                  long score, int level, long duration) {
        this.startTime = startTime;
        this.updatedAt = updatedAt;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.price = price;
        this.size = size;
        this.category = category;
        this.limit = limit;
        this.owner = owner;
        this.notes = notes;
        this.score = score;
        this.level = level;
        this.duration = duration;
    }

    /**
     * A comment this user sends (CommentFragment, PopupSubCommentFragment); the id and time come
     * with the server's answer.
     */
    public Record(String label, long updatedAt, String title, String subtitle, String description,
                  long price, long size, String category, long limit, String owner, String notes,
                  int level) {
        this.label = label;
        this.updatedAt = updatedAt;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.price = price;
        this.size = size;
        this.category = category;
        this.limit = limit;
        this.owner = owner;
        this.notes = notes;
        this.level = level;
    }

    public Record copy() {
        Record record = new Record(startTime, updatedAt, title, subtitle, description, price, size,
                category, limit, owner, notes, score, level, duration);
        record.label = label;
        record.flags = flags;
        return record;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getLabel() {
        return label;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPrice() {
        return price;
    }

    public long getSize() {
        return size;
    }

    public String getCategory() {
        return category;
    }

    public long getLimit() {
        return limit;
    }

    public String getOwner() {
        return owner;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
