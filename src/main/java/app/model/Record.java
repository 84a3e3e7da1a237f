/*
 * Serializable data for one drift bottle item: id, owner, title and address, plus display fields
 * such as avatar, gender, counts, level and creation time. Both constructors set isClosed to
 * false. BottleInfo copies its address field into its own location.
 */
package app.model;

import java.io.Serializable;

// 漂流瓶Item数据
public class Record implements Serializable {
    public long id;
    public long ownerId;
    public long fromId;
    public String title = "";
    public String address = "";
    /**
     * Stays 0 unless the long constructor is used.
     */
    public long distance = 0;
    public String avatar; // 头像网络地址
    public int gender = 0; // 性别
    public long likes; // 点赞数
    public long views; // 浏览数
    public long updatedTime; // 更新时间
    public boolean isAnonymous; // 是否匿名
    public boolean isClosed; // 关闭
    public int level = 0; // 当前等级
    public long createdTime = 0; // 创建时间

    /**
     * Sets only these four fields and isClosed, so distance, level and createdTime stay 0 and
     * avatar stays null.
     */
    public Record(long id, long owner, String title, String address){
        this.id = id;
        this.ownerId = owner;
        this.title = title;
        this.address = address;
        this.isClosed = false;
    }

    /**
     * title and address are stored exactly as given, and the parameter created is stored as
     * createdTime.
     */
    public Record(long id, long owner, String title, String address,
                  long distance, String avatar, int gender, long likes, long views,
                  long updatedTime, boolean isAnonymous, int level, long created){
        this.id = id;
        this.ownerId = owner;
        this.title = title;
        this.address = address;
        this.distance = distance;
        this.avatar = avatar;
        this.gender = gender;
        this.likes = likes;
        this.views = views;
        this.isAnonymous = isAnonymous;
        this.isClosed = false;
        this.level = level;
        this.createdTime = created;
    }
}
