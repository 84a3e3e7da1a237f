/*
 * A row of the message list. Each row holds a FocusRecord and, for some rows, a comment Record or
 * a Topic. sortValue is copied from whichever object the chosen constructor receives.
 */
package app.model2;

import app.base.FocusManager;
import app.model.Topic;

// 消息列表的一行: 1 评论, 2 喜欢/点赞, 3 关注
public class Slot {
    public int index = 0;
    public Record record = null;
    public Topic source = null;
    public FocusManager.FocusRecord template = null;
    public long sortValue = 0; // the row's time, newest first

    /**
     * A row with no record or topic sorts by the FocusRecord's createTime.
     */
    public Slot(FocusManager.FocusRecord template, int index) {
        this.template = template;
        this.index = index;
        this.sortValue = template.createTime;
    }

    public Slot(FocusManager.FocusRecord template, Record record, int index) {
        this.template = template;
        this.record = record;
        this.index = index;
        // record must be non-null.
        this.sortValue = record.getTime();
    }

    public Slot(FocusManager.FocusRecord template, Topic source, int index) {
        this.template = template;
        this.source = source;
        this.index = index;
        // A topic row sorts by the topic's bottleCount.
        this.sortValue = source.bottleCount;
    }
}
