package app.model2;

import java.io.Serializable;

// 漂流瓶
public class Place implements Serializable {
    /**
     * Every field is a primitive or a String, so the bottle can travel in a Bundle ("bottle",
     * "drift_bottle"). The comment on each field names the JSON key it comes from.
     */
    private long placeId; // bottleid, 0 until the server confirms a new bottle
    private String clientId = ""; // clientid of a bottle this user sends
    private long groupId; // uid, the author
    private String address = ""; // nickname of the author
    private String name = ""; // faceurl of the author
    private String category = ""; // msg
    private long createdAt; // create_time
    private String imageUrl = ""; // imagelist
    private int score; // commentnum
    private int count; // lovenum
    private long lastVisit; // hitlove, the id of my love on it, 0 when none
    private int radius; // scannenum
    private String latitude = ""; // latitude
    private String longitude = ""; // longitude
    private String coordinateText = ""; // place text of latitude/longitude
    private String summary = ""; // subtagname, the topic
    private long version; // subtagid
    private String tag = ""; // title
    private int status; // system_open, 4 = only the author sees it
    private int sortOrder; // msg_type: 0 text, 1 voice
    private int priority; // msglen, the voice length in seconds
    private String nickname = ""; // voice_url

    /**
     * A picked drift bottle (DriftManager.onBottleReceived).
     */
    public Place(long placeId, long groupId, String address, String name, String category,
                 String latitude, String longitude, int sortOrder, long createdAt) {
        this.placeId = placeId;
        this.groupId = groupId;
        this.address = address;
        this.name = name;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(latitude, longitude);
        this.sortOrder = sortOrder;
        this.createdAt = createdAt;
    }

    /**
     * A drift bottle this user sends (DriftManager.sendMessage); the id and time come with the
     * server's answer.
     */
    public Place(String clientId, long groupId, String address, String name, String category,
                 String latitude, String longitude, int sortOrder) {
        this.clientId = clientId;
        this.groupId = groupId;
        this.address = address;
        this.name = name;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(latitude, longitude);
        this.sortOrder = sortOrder;
    }

    /**
     * A bottle of the found feed and the records (IslandManager.parseBottle/parseRecord).
     */
    public Place(long placeId, long groupId, String address, String name, String category, long createdAt,
                 String imageUrl, int score, int count, long lastVisit, int radius, String latitude,
                 String longitude, String summary, long version, String tag, int status, int sortOrder) {
        this.placeId = placeId;
        this.groupId = groupId;
        this.address = address;
        this.name = name;
        this.category = category;
        this.createdAt = createdAt;
        this.imageUrl = imageUrl;
        this.score = score;
        this.count = count;
        this.lastVisit = lastVisit;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(latitude, longitude);
        this.summary = summary;
        this.version = version;
        this.tag = tag;
        this.status = status;
        this.sortOrder = sortOrder;
    }

    /**
     * A bottle this user throws (IslandManager.throwBottle); the id and time come with the
     * server's answer.
     */
    public Place(String clientId, long groupId, String address, String name, String category, long createdAt,
                 String imageUrl, int score, int count, long lastVisit, int radius, String latitude,
                 String longitude, String summary, long version, String tag, int status, int sortOrder) {
        this(0L, groupId, address, name, category, createdAt, imageUrl, score, count, lastVisit, radius,
                latitude, longitude, summary, version, tag, status, sortOrder);
        this.clientId = clientId;
    }

    public long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(long placeId) {
        this.placeId = placeId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void addScore(int n) {
        score += n;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addCount(int n) {
        count += n;
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public void setLastVisit(long lastVisit) {
        this.lastVisit = lastVisit;
    }

    public int getRadius() {
        return radius;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
        this.coordinateText = LocationInfo.addressOf(this.latitude, this.longitude);
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(this.latitude, this.longitude);
    }

    public String getCoordinateText() {
        return coordinateText;
    }

    public String getSummary() {
        return summary;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getTag() {
        return tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
