package app.model2;

import java.io.Serializable;

// 漂流瓶
public class Place implements Serializable {
    /**
     * Every field is a primitive or a String, so the bottle can travel in a Bundle ("bottle",
     * "drift_bottle"). The comment on each field names the JSON key it comes from.
     */
    private long bottleId; // bottleid, 0 until the server confirms a new bottle
    private String clientId = ""; // clientid of a bottle this user sends
    private long authorId; // uid, the author
    private String authorName = ""; // nickname of the author
    private String authorFaceUrl = ""; // faceurl of the author
    private String text = ""; // msg
    private long createdAt; // create_time
    private String imageUrl = ""; // imagelist
    private int commentCount; // commentnum
    private int loveCount; // lovenum
    private long myLoveId; // hitlove, the id of my love on it, 0 when none
    private int scanCount; // scannenum
    private String latitude = ""; // latitude
    private String longitude = ""; // longitude
    private String coordinateText = ""; // place text of latitude/longitude
    private String topicName = ""; // subtagname, the topic
    private long topicId; // subtagid
    private String title = ""; // title
    private int systemOpen; // system_open, 4 = only the author sees it
    private int msgType; // msg_type: 0 text, 1 voice
    private int voiceLength; // msglen, the voice length in seconds
    private String voiceUrl = ""; // voice_url

    /**
     * A picked drift bottle (DriftManager.onBottleReceived).
     */
    public Place(long bottleId, long authorId, String authorName, String authorFaceUrl, String text,
                 String latitude, String longitude, int msgType, long createdAt) {
        this.bottleId = bottleId;
        this.authorId = authorId;
        this.authorName = authorName;
        this.authorFaceUrl = authorFaceUrl;
        this.text = text;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(latitude, longitude);
        this.msgType = msgType;
        this.createdAt = createdAt;
    }

    /**
     * A drift bottle this user sends (DriftManager.sendMessage); the id and time come with the
     * server's answer.
     */
    public Place(String clientId, long authorId, String authorName, String authorFaceUrl, String text,
                 String latitude, String longitude, int msgType) {
        this.clientId = clientId;
        this.authorId = authorId;
        this.authorName = authorName;
        this.authorFaceUrl = authorFaceUrl;
        this.text = text;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(latitude, longitude);
        this.msgType = msgType;
    }

    /**
     * A bottle of the found feed and the records (IslandManager.parseBottle/parseRecord).
     */
    public Place(long bottleId, long authorId, String authorName, String authorFaceUrl, String text,
                 long createdAt, String imageUrl, int commentCount, int loveCount, long myLoveId,
                 int scanCount, String latitude, String longitude, String topicName, long topicId,
                 String title, int systemOpen, int msgType) {
        this.bottleId = bottleId;
        this.authorId = authorId;
        this.authorName = authorName;
        this.authorFaceUrl = authorFaceUrl;
        this.text = text;
        this.createdAt = createdAt;
        this.imageUrl = imageUrl;
        this.commentCount = commentCount;
        this.loveCount = loveCount;
        this.myLoveId = myLoveId;
        this.scanCount = scanCount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = LocationInfo.addressOf(latitude, longitude);
        this.topicName = topicName;
        this.topicId = topicId;
        this.title = title;
        this.systemOpen = systemOpen;
        this.msgType = msgType;
    }

    /**
     * A bottle this user throws (IslandManager.throwBottle); the id and time come with the
     * server's answer.
     */
    public Place(String clientId, long authorId, String authorName, String authorFaceUrl, String text,
                 long createdAt, String imageUrl, int commentCount, int loveCount, long myLoveId,
                 int scanCount, String latitude, String longitude, String topicName, long topicId,
                 String title, int systemOpen, int msgType) {
        this(0L, authorId, authorName, authorFaceUrl, text, createdAt, imageUrl, commentCount, loveCount,
                myLoveId, scanCount, latitude, longitude, topicName, topicId, title, systemOpen, msgType);
        this.clientId = clientId;
    }

    public long getBottleId() {
        return bottleId;
    }

    public void setBottleId(long bottleId) {
        this.bottleId = bottleId;
    }

    public long getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorFaceUrl() {
        return authorFaceUrl;
    }

    public void setAuthorFaceUrl(String authorFaceUrl) {
        this.authorFaceUrl = authorFaceUrl;
    }

    public String getText() {
        return text;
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

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void addCommentCount(int n) {
        commentCount += n;
    }

    public int getLoveCount() {
        return loveCount;
    }

    public void setLoveCount(int loveCount) {
        this.loveCount = loveCount;
    }

    public void addLoveCount(int n) {
        loveCount += n;
    }

    public long getMyLoveId() {
        return myLoveId;
    }

    public void setMyLoveId(long myLoveId) {
        this.myLoveId = myLoveId;
    }

    public int getScanCount() {
        return scanCount;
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

    public String getTopicName() {
        return topicName;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public String getTitle() {
        return title;
    }

    public int getSystemOpen() {
        return systemOpen;
    }

    public void setSystemOpen(int systemOpen) {
        this.systemOpen = systemOpen;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }
}
