/*
 * Plain data holder for a topic tag: record and tag ids, name, icon, description, summary, three
 * counters and an order value, all filled through the single constructor.
 */
package app.model;

public class Topic {
    public long topicId = 0; // 记录ID
    public long tagId = 0; // 标签ID
    public String tagIcon = "";
    public String description = ""; // 标签描述
    public String summary = ""; // 标签摘要

    public long bottleCount = 0;
    public long followCount = 0; // 关注数量
    public long postCount = 0; // 贴子数量

    public int order = 0;

    public String tagName = "";
    /**
     * The parameter record goes to topicId and topic goes to tagId; bottle, focus and post fill
     * bottleCount, followCount and postCount in that order.
     */
    public Topic(long record, long topic, String tagName, String tagIcon, String desc, String summary, long bottle, long focus, long post, int order){
        this.topicId = record;
        this.tagId = topic;
        this.tagName = tagName;
        this.tagIcon = tagIcon;
        this.description = desc;
        this.summary = summary;

        this.bottleCount = bottle;
        this.followCount = focus;
        this.postCount = post;

        this.order = order;
    }
}
