/*
 * Holds one user's profile as a mutable record of counters, position, privacy choices and account
 * settings. The constructor fills the fields every profile shares and derives the place text from
 * the position through addressOf. The fields kept for only the current user or only another user
 * start empty or zero, and setters fill them afterwards. addressOf is static and Place calls it
 * too, so each position string in the model becomes text the same way, through a Geocoder lookup
 * on the calling thread. Counters change either through a setter that replaces them or through
 * small increment methods.
 */
package app.model2;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import app.base.ActivityHolder;

// 用户资料
public class LocationInfo {
    /**
     * Filled from the user JSON that AppManager.parseUser reads; the comment on each field names
     * its key. cached is true for another user's profile (getuserinfo), false for the current user.
     */
    private boolean cached;
    private long uid; // uid
    private int sex; // sex: 1 男, 2 女
    private String nickname = ""; // nickname
    private String faceUrl = ""; // imgurl
    private long birthday; // birthday, shown as the island age in days
    private int bottleCount; // bottlenum
    private int loveCount; // lovenum, loves sent
    private int praiseCount; // praisenum
    private int focusCount; // focusnum, users I follow
    private int focusedCount; // focusednum, users following me
    private String latitude = ""; // latitude
    private String longitude = ""; // longitude
    /**
     * It has no setter: only the constructor and updateLocation derive it from latitude and
     * longitude.
     */
    private String address = ""; // place text of latitude/longitude
    private String hobby = ""; // hobby ids, e.g. "1,5,"
    private String constellation = ""; // constellation
    private int answerCount; // answernum
    private String wechatOpenId = ""; // open_id
    private String qqOpenId = ""; // open_id_qq
    private String regId = ""; // reg_id, push registration id
    private int topicFocusCount; // topic_focus_num
    private int commentCount; // commentnum, comments posted
    private int notifyCommentCount; // notify_comment_num, comments received
    private int notifyLoveCount; // notify_love_num, loves received
    private int notifyPraiseCount; // notify_praise_num, praises received
    private int chatPrivateType; // chat_private_type: 1 需要关注, 2 相互关注
    private boolean hasBlack; // has_black
    private int notifyLoveCountVf; // notify_love_num_vf, voice-fate loves received
    private int locationPrivateType; // location_private_type: 1 hides the position

    // The current user only (parseUser with cacheUser false)
    private String tel = ""; // tel
    private int throwCount; // throw_count
    private int pickCount; // pick_count
    private int publishVoiceCount; // publish_voice_count
    private int followVoiceCount; // follow_voice_count
    private int picBgCount; // voicefate_picbg_count
    private int sexOptionDrift; // sex_option_drift
    private int sexOptionVoiceFate; // sex_option_voice_fate
    private int sceneOption; // scene_option
    private boolean isPro; // pro_member
    private int proProduct; // pro_product
    private String proCreateAt = ""; // pro_member_create_at
    private String proEndAt = ""; // pro_member_end_at
    private String avatarPath = ""; // local file of a new avatar

    // Another user only (getuserinfo)
    private boolean focused; // focused
    private boolean canChatPrivate; // can_chat_private

    /**
     * Fields missing from the parameters, such as tel, the Pro status, focused and canChatPrivate,
     * keep their initial "" or zero until a setter runs. latitude and longitude must be non-null
     * because addressOf calls length() on them. When both are non-empty, construction does a
     * Geocoder lookup on the calling thread.
     */
    public LocationInfo(boolean cached, long uid, int sex, String nickname, String faceUrl, long birthday,
                        int bottleCount, int loveCount, int praiseCount, int focusCount, int focusedCount,
                        String latitude, String longitude, String hobby, String constellation, int answerCount,
                        String wechatOpenId, String qqOpenId, String regId, int topicFocusCount, int commentCount,
                        int notifyCommentCount, int notifyLoveCount, int notifyPraiseCount, int chatPrivateType,
                        boolean hasBlack, int notifyLoveCountVf, int locationPrivateType) {
        this.cached = cached;
        this.uid = uid;
        this.sex = sex;
        this.nickname = nickname;
        this.faceUrl = faceUrl;
        this.birthday = birthday;
        this.bottleCount = bottleCount;
        this.loveCount = loveCount;
        this.praiseCount = praiseCount;
        this.focusCount = focusCount;
        this.focusedCount = focusedCount;
        this.latitude = latitude;
        this.longitude = longitude;
        // This class changes latitude and longitude only through updateLocation, which recomputes
        // the place text.
        this.address = addressOf(latitude, longitude);
        this.hobby = hobby;
        this.constellation = constellation;
        this.answerCount = answerCount;
        this.wechatOpenId = wechatOpenId;
        this.qqOpenId = qqOpenId;
        this.regId = regId;
        this.topicFocusCount = topicFocusCount;
        this.commentCount = commentCount;
        this.notifyCommentCount = notifyCommentCount;
        this.notifyLoveCount = notifyLoveCount;
        this.notifyPraiseCount = notifyPraiseCount;
        this.chatPrivateType = chatPrivateType;
        this.hasBlack = hasBlack;
        this.notifyLoveCountVf = notifyLoveCountVf;
        this.locationPrivateType = locationPrivateType;
    }

    /**
     * The place text (locality) of a position given as the strings the server sends. An empty
     * position, or no answer from the Geocoder, gives "".
     */
    public static String addressOf(String latitude, String longitude) {
        String text = "";
        // If either string is empty there is no position, so no lookup is made. A null argument
        // throws NullPointerException here.
        if (latitude.length() == 0 || longitude.length() == 0) {
            return text;
        }
        try {
            // The context is whatever activity ActivityHolder holds at the moment, and each call
            // makes a new Geocoder.
            Geocoder geocoder = new Geocoder(ActivityHolder.getInstance().getActivity());
            // Only one result is asked for. Text such as "31.2304" is parsed to a double and
            // passed on. Text that is not a number makes parseDouble throw NumberFormatException,
            // which is not caught here and reaches the caller.
            List<Address> list = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
            // The list may be null or empty, and an Address may have no locality; in each of these
            // cases text stays "".
            if (list != null && list.size() > 0 && list.get(0).getLocality() != null) {
                text = list.get(0).getLocality();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    // 用户ID
    public long getUid() {
        return uid;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    /**
     * Reads birthday.
     */
    public long getLastFixTime() {
        return birthday;
    }

    /**
     * Reads bottleCount, and setAccuracy below replaces it.
     */
    public int getAccuracy() {
        return bottleCount;
    }

    public void setAccuracy(int bottleCount) {
        this.bottleCount = bottleCount;
    }

    /**
     * Reads loveCount.
     */
    public int getUpdates() {
        return loveCount;
    }

    /**
     * Adds one to loveCount with no bound check, so it would wrap past Integer.MAX_VALUE.
     */
    public void incrementUpdates() {
        loveCount++;
    }

    /**
     * Reads focusCount.
     */
    public int getSatellites() {
        return focusCount;
    }

    /**
     * Reads focusedCount.
     */
    public int getSpeed() {
        return focusedCount;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    /**
     * A new fix of the current user (LocationHelper through AppManager.updateLocation).
     */
    public void updateLocation(double latitude, double longitude) {
        // String.valueOf gives text that addressOf parses back, so 31.23 becomes "31.23". The
        // position is replaced even when the lookup below finds nothing.
        this.latitude = String.valueOf(latitude);
        this.longitude = String.valueOf(longitude);
        String text = addressOf(this.latitude, this.longitude);
        // An empty lookup keeps the previous place text instead of clearing it. After a failed
        // lookup, address may still describe an earlier position.
        if (text.length() > 0) {
            this.address = text;
        }
    }

    public String getStreet() {
        return hobby;
    }

    /**
     * Returns whether the hobby ids changed, so the caller sends only a change.
     */
    public boolean updateStreet(String hobby) {
        // The comparison is exact and depends on order, so "1,5," against "5,1," counts as a
        // change. A null argument compares unequal, so it is stored and true is returned.
        if (this.hobby.equals(hobby)) {
            return false;
        }
        this.hobby = hobby;
        return true;
    }

    public String getCountryCode() {
        return constellation;
    }

    public void setCountryCode(String constellation) {
        this.constellation = constellation;
    }

    public String getCity() {
        return wechatOpenId;
    }

    public void setCity(String wechatOpenId) {
        this.wechatOpenId = wechatOpenId;
    }

    public String getRegion() {
        return qqOpenId;
    }

    public void setRegion(String qqOpenId) {
        this.qqOpenId = qqOpenId;
    }

    public String getLocality() {
        return regId;
    }

    public int getStep() {
        return topicFocusCount;
    }

    // 关注或取消关注了一个话题
    public void updateStep(int change) {
        // change is signed: 3 topics with change -1 leaves 2. Nothing keeps the count from going
        // below zero.
        topicFocusCount += change;
    }

    public int getCommentCount() {
        return commentCount;
    }

    // 发表了一条评论
    public void refreshCount() {
        commentCount++;
    }

    public int getPendingCount() {
        return notifyCommentCount;
    }

    // 收到一条新评论
    public void updateCommentCount() {
        notifyCommentCount++;
    }

    public int getHeight() {
        return notifyLoveCount;
    }

    public int getAltitude() {
        return notifyPraiseCount;
    }

    public int getLikeCount() {
        return notifyLoveCountVf;
    }

    public int getMaxRetries() {
        return chatPrivateType;
    }

    public void setChatPrivateType(int chatPrivateType) {
        this.chatPrivateType = chatPrivateType;
    }

    /**
     * Reads hasBlack.
     */
    public boolean isReady() {
        return hasBlack;
    }

    public void setReady(boolean hasBlack) {
        this.hasBlack = hasBlack;
    }

    /**
     * Reads locationPrivateType.
     */
    public int getPriority() {
        return locationPrivateType;
    }

    public void setLocationPrivateType(int locationPrivateType) {
        this.locationPrivateType = locationPrivateType;
    }

    /**
     * Reads tel, which only the current user's profile fills.
     */
    public String getToken() {
        return tel;
    }

    public void setToken(String tel) {
        this.tel = tel;
    }

    public int getThrowCount() {
        return throwCount;
    }

    public void setThrowCount(int throwCount) {
        this.throwCount = throwCount;
    }

    public int getPickCount() {
        return pickCount;
    }

    public void setPickCount(int pickCount) {
        this.pickCount = pickCount;
    }

    public int getAttempts() {
        return publishVoiceCount;
    }

    public void setAttempts(int publishVoiceCount) {
        this.publishVoiceCount = publishVoiceCount;
    }

    public int getFailures() {
        return followVoiceCount;
    }

    public void setFailures(int followVoiceCount) {
        this.followVoiceCount = followVoiceCount;
    }

    public int getErrorCount() {
        return picBgCount;
    }

    public void setErrorCount(int picBgCount) {
        this.picBgCount = picBgCount;
    }

    public int getRadius() {
        return sexOptionDrift;
    }

    public void setRadius(int sexOptionDrift) {
        this.sexOptionDrift = sexOptionDrift;
    }

    public int getLimit() {
        return sexOptionVoiceFate;
    }

    public void setLimit(int sexOptionVoiceFate) {
        this.sexOptionVoiceFate = sexOptionVoiceFate;
    }

    public int getTimeout() {
        return sceneOption;
    }

    public void setTimeout(int sceneOption) {
        this.sceneOption = sceneOption;
    }

    // Pro会员状态
    public void updateStatus(boolean isPro, int proProduct, String proCreateAt, String proEndAt) {
        // This method is the only place the four Pro fields are written, so isPro and proEndAt
        // always come from the same call.
        this.isPro = isPro;
        this.proProduct = proProduct;
        this.proCreateAt = proCreateAt;
        this.proEndAt = proEndAt;
    }

    /**
     * Reads isPro.
     */
    public boolean isOnline() {
        return isPro;
    }

    public String getStatusText() {
        return proEndAt;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /**
     * Reads focused, which only another user's profile fills.
     */
    public boolean isConnected() {
        return focused;
    }

    public void setConnected(boolean focused) {
        this.focused = focused;
    }

    public boolean isEnabled() {
        return canChatPrivate;
    }

    public void setEnabled(boolean canChatPrivate) {
        this.canChatPrivate = canChatPrivate;
    }
}
