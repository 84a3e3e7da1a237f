package app.base;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import app.model.Topic;
import app.model2.LocationInfo;
import app.model2.Record;
import app.model2.Slot;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.storage.UserPrefs;
import app.ui.fragment.MyBlackListFragment;
import app.ui.fragment.OtherUserFragment;

import com.callevex.driftbottle.IslandActivity;
import com.callevex.driftbottle.LoginActivity;
import com.callevex.driftbottle.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is held in public fields of the single instance, so other classes may read or change
 * them directly as well as through these methods.
 */
public class AppManager {

    /**
     * Created eagerly when the class loads; getInstance and direct uses of this field both return
     * this same object.
     */
    public static final AppManager instance = new AppManager();

    /**
     * Zero means no pending download. downloadPendingFile refuses to queue another while it is
     * non-zero, and the download receiver sets it back to zero when that download finishes.
     */
    public long pendingDownloadId = 0;

    public static AppManager getInstance() {
        return instance;
    }
    /**
     * One blacklist entry built from the server's blacklist reply; requestBlackList uses typeSrc 0
     * and 1 to track two separate oldest timestamps.
     */
    public static class BlackUser{
        public long uid;
        public String imgUrl;
        public String nickname;
        public long createTime;
        public int typeSrc;
        public long chatId;   // 拉黑所在的会话, 取消拉黑按它发出
        public BlackUser(long uid, String url, String nickname, long createTime,int type_src) {
            this.uid = uid;
            this.imgUrl = url;
            this.nickname = nickname;
            this.createTime = createTime;
            this.typeSrc = type_src;
        }
    }
    /**
     * Changed only through setLoaded and reset, and read through isLoaded.
     */
    public boolean loaded = false;
    public LocationInfo currentUser = null;
    /**
     * Keyed by the decimal string of the uid, because cacheUser and getCachedUser both convert
     * with String.valueOf; uid 42 is stored under "42".
     */
    public Map<String, LocationInfo> userCache = new TreeMap<>();
    public Map<Integer, String> idToName = new TreeMap<>();
    /**
     * Indexed by hobby id, where 1 means selected. sendHobbies and countHobbies start at index 1,
     * so index 0 is never counted; reset replaces the array with a fresh zeroed one.
     */
    public int[] hobbyFlags = new int[52];

    /**
     * Each download method replaces this with the system download service, and the receiver uses
     * it to query the APK download's status.
     */
    public DownloadManager downloadManager;
    /**
     * Each download kind keeps only its latest id, so a newer request of the same kind replaces
     * the id the receiver looks for.
     */
    public long apkDownloadId;
    public String apkPath;
    public long fileDownloadId;
    public long saveImageDownloadId = 0;
    /**
     * Set by downloadPicture; the receiver reads the path and name when the save-image download
     * finishes.
     */
    public String picturePath;
    public String pictureFileName;
    /**
     * Null while no receiver is registered; registerDownloadReceiver and
     * unregisterDownloadReceiver both check it.
     */
    public BroadcastReceiver downloadReceiver = null;
    /**
     * Null until getBlackUsers first creates it; reset empties the list but keeps the same object.
     */
    public List<BlackUser> blackUsers = null;
    // Screens that redraw their badges when checkNotices runs; each removes itself on destroy.
    public List<MainActivity> listeners = new ArrayList<>();

    /**
     * Merges four sources into one list: comment records as kind 1, loved and praised topics as
     * kind 2, and focus records of type 0 as kind 3. The merged list is then sorted by each slot's
     * sort key.
     */
    public List<Slot> getSessionList() {
        List<Slot> slotList = new ArrayList<>();
        // 获取我的点评
        List<Record> myComments = CommentManager.getInstance().getMyComments();
        for (Record record : myComments) {
            slotList.add(new Slot(null, record, 1));
        }
        // 获取喜欢的漂流瓶
        List<Topic> loveBottles = BottleLoveManager.getInstance().getSortedLoveRecords();
        for (Topic topic : loveBottles) {
            slotList.add(new Slot(null, topic, 2));
        }
        // 获取点赞列表
        List<Topic> praiseItems = PraiseManager.getInstance().sortPraiseItems();
        for (Topic topic : praiseItems) {
            slotList.add(new Slot(null, topic, 2));
        }
        // 获取关注列表
        List<FocusManager.FocusRecord> focusRecords = FocusManager.getInstance()
                .getFocusedList().records;
        // Focus records of any type other than 0 are left out of the session list.
        for (FocusManager.FocusRecord record : focusRecords) {
            if (record.type == 0) {
                slotList.add(new Slot(record, 3));
            }
        }
        // The comparator compares t1 against slot, which reverses the order, so the largest sort
        // key comes first; slots whose keys compare as A below B end up in the order B, A.
        Collections.sort(slotList, new Comparator<Slot>() {
            @Override
            public int compare(Slot slot, Slot t1) {
                return ToastUtil.toSortKey(t1.sortValue)
                        .compareTo(ToastUtil.toSortKey(slot.sortValue));
            }
        });
        return slotList;
    }

    /**
     * Returns null when the uid has not been cached by cacheUser.
     */
    public final LocationInfo getCachedUser(long uid) {
        String key = String.valueOf(uid);
        return userCache.get(key);
    }

    public LocationInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * Sends only the uid; the reply fields focused and can_chat_private are read by
     * handleUserInfo.
     */
    public void requestUserInfo(long uid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid);
            SessionManager.getInstance().sendMessage("getuserinfo", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Parses with cacheUser set to true, so the reply is treated as another user's profile and no
     * global manager flags or hobby flags change. The follow and private-chat permissions are
     * stored on it, the entry replaces any cached copy, and the other-user fragment reloads if it
     * is currently attached.
     */
    public void handleUserInfo(String result){
        try {
            JSONObject jsonObject = new JSONObject(result);
            LocationInfo sessionInfo = parseUser(true, jsonObject);
            boolean hasFocus = jsonObject.getBoolean("focused");
            // 是否可以私聊
            boolean canChatPrivate = jsonObject.getBoolean("can_chat_private");
            sessionInfo.setConnected(hasFocus);
            sessionInfo.setEnabled(canChatPrivate);
            cacheUser(sessionInfo);
            OtherUserFragment fragment = (OtherUserFragment) ActivityHolder.getInstance().getActivity()
                    .getSupportFragmentManager().findFragmentByTag("user_other_info_frag");
            if (fragment != null) {
                fragment.loadUserInfoAsync();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * currentUser must already be set, or this call throws.
     */
    public int getSex() {
        return currentUser.getSex();
    }

    /**
     * pos must lie in 0 to 51, the size of hobbyFlags.
     */
    public boolean hasHobby(int pos) {
        return hobbyFlags[pos] == 1;
    }

    /**
     * Besides storing the user, this starts the picture upload thread, so it belongs right after a
     * successful login parse.
     */
    public void setCurrentUser(LocationInfo user) {
        currentUser = user;
        PictureUploader.getInstance().startUploadThread();
    }

    /**
     * The local nickname stays unchanged until the server reply reaches onModifyNicknameResult.
     */
    public void modifyNickname(String nickname) {
        try {
            JSONObject owner = new JSONObject();
            owner.put("nickname", nickname);
            SessionManager.getInstance().sendMessage("modifynickname", owner.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the name the server returned, not the one requested, and then asks the current
     * activity to redraw through onNetworkRestored.
     */
    public void onModifyNicknameResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String newname = json.getString("nickname");
            currentUser.setNickname(newname);
            ActivityHolder.getInstance().getActivity().onNetworkRestored();
            ToastUtil.showToast("修改成功", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No request is sent when the requested sex equals the current one; the local value only
     * changes in onModifySexResult.
     */
    public void modifySex(int sex) {
        try {
            if (currentUser.getSex() == sex) {
                return;
            }
            JSONObject json = new JSONObject();
            json.put("sex", sex);
            SessionManager.getInstance().sendMessage("modifysex", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void onModifySexResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int sex = json.getInt("sex");
            currentUser.setSex(sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a LocationInfo from a user JSON object. With cacheUser false the object is treated as
     * the signed-in user. In that case it also sets the chat, drift and voice-fate loaded flags,
     * the hobby flags, the counters, pro status, unread markers and focus lists. Every key is read
     * with a throwing getter, so a missing key before the constructor returns null. A missing key
     * later returns the object built so far, with the remaining fields and side effects skipped.
     */
    public LocationInfo parseUser(boolean cacheUser, JSONObject jsonObject) {
        LocationInfo sessionInfo = null;
        try {
            Long uid = jsonObject.getLong("uid");
            int sex = jsonObject.getInt("sex");
            String imgurl = jsonObject.getString("imgurl");
            String nickname = jsonObject.getString("nickname");
            long birthday = jsonObject.getLong("birthday");
            int bottlenum = jsonObject.getInt("bottlenum");
            int lovenum = jsonObject.getInt("lovenum");
            int praisenum = jsonObject.getInt("praisenum");
            int topicfocusnum = jsonObject.getInt("topic_focus_num");
            int commentnum = jsonObject.getInt("commentnum");
            boolean dataLoaded = jsonObject.getBoolean("chat_info_num");
            // These three flags are pushed into their managers before the LocationInfo is built,
            // so they take effect even when a later key is missing.
            if (!cacheUser) ChatManager.getInstance().setDataLoaded(dataLoaded);
            boolean dataLoaded2 = jsonObject.getBoolean("chat_drift_info_num");
            if (!cacheUser) DriftBottleManager.getInstance().setListLoaded(dataLoaded2);
            boolean dataLoaded3 = jsonObject.getBoolean("chat_voicefate_info_num");
            if (!cacheUser) VoiceFateManager2.getInstance().setVoiceFateLoaded(dataLoaded3);
            int notifyLoveNum = jsonObject.getInt("notify_love_num");
            int notifyCommentNum = jsonObject.getInt("notify_comment_num");
            int notifyPraiseNum = jsonObject.getInt("notify_praise_num");
            int notifyLoveNumVf = jsonObject.getInt("notify_love_num_vf");
            int notifyLoveUnreadNum = jsonObject.getInt("notify_love_unread_num");
            int notifyCommentUnreadNum = jsonObject.getInt("notify_comment_unread_num");
            int notifyPraiseUnreadNum = jsonObject.getInt("notify_praise_unread_num");
            int focusedNum = jsonObject.getInt("notify_focused_unread_num");
            int notifyLoveUnreadNumVf = jsonObject.getInt("notify_love_unread_num_vf");
            boolean notifyNewBottleNum = jsonObject.getBoolean("notify_new_bottle_unread_num");
            int focusednum = jsonObject.getInt("focusednum");
            int focusnum = jsonObject.getInt("focusnum");
            int chatPrivateType = jsonObject.getInt("chat_private_type");
            boolean hasBlack = jsonObject.getBoolean("has_black");
            int locationPrivateType = jsonObject.getInt("location_private_type");
            String latitude = jsonObject.getString("latitude");
            String longitude = jsonObject.getString("longitude");
            String hobby = jsonObject.getString("hobby");
            String constellation = jsonObject.getString("constellation");
            int answernum = jsonObject.getInt("answernum");
            String openId = jsonObject.getString("open_id");
            String openIdQq = jsonObject.getString("open_id_qq");
            String regId = jsonObject.getString("reg_id");

            // The constructor receives focusnum before focusednum, the reverse of the order in
            // which they were read.
            sessionInfo = new LocationInfo(cacheUser, uid, sex, nickname, imgurl, birthday, bottlenum, lovenum,
                    praisenum, focusnum, focusednum, latitude, longitude, hobby, constellation, answernum,
                    openId, openIdQq, regId, topicfocusnum, commentnum, notifyCommentNum, notifyLoveNum,
                    notifyPraiseNum, chatPrivateType, hasBlack, notifyLoveNumVf, locationPrivateType);

            // Only the signed-in user's object carries the phone, the per-action counters, the sex
            // and scene options and the pro membership.
            if (!cacheUser) {
                String phone = jsonObject.getString("tel");
                sessionInfo.setToken(phone);
                // Example: "3,17," splits into "3" and "17", because Java's split drops trailing
                // empty pieces, so hobbyFlags[3] and hobbyFlags[17] become 1. Empty pieces such as
                // those in "3,,17" are skipped, and flags already set are not cleared here.
                if (hobby.length() > 0) {
                    String[] array = hobby.split(",");
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].length() > 0) {
                            int flag = Integer.valueOf(array[i]);
                            hobbyFlags[flag] = 1;
                        }
                    }
                }
                int refreshCount = jsonObject.getInt("throw_count");
                sessionInfo.setThrowCount(refreshCount);
                int zoom = jsonObject.getInt("pick_count");
                sessionInfo.setPickCount(zoom);
                int attempts = jsonObject.getInt("publish_voice_count");
                sessionInfo.setAttempts(attempts);
                int failures = jsonObject.getInt("follow_voice_count");
                sessionInfo.setFailures(failures);
                int errorCount = jsonObject.getInt("voicefate_picbg_count");
                sessionInfo.setErrorCount(errorCount);
                // sex_option_drift is stored with setRadius and sex_option_voice_fate with
                // setLimit; selectSexOption writes the same two setters for types 0 and 1.
                int radius = jsonObject.getInt("sex_option_drift");
                sessionInfo.setRadius(radius);
                int limit = jsonObject.getInt("sex_option_voice_fate");
                sessionInfo.setLimit(limit);
                int timeout = jsonObject.getInt("scene_option");
                sessionInfo.setTimeout(timeout);

                boolean isPro = jsonObject.getBoolean("pro_member");
                int proProduct = jsonObject.getInt("pro_product");
                String proMemberCreateAt = jsonObject.getString("pro_member_create_at");
                String proMemberEndAt = jsonObject.getString("pro_member_end_at");
                sessionInfo.updateStatus(isPro, proProduct, proMemberCreateAt, proMemberEndAt);

                // Each unread count can only switch its manager's flag on; a zero count leaves
                // whatever flag was there before.
                if (notifyLoveUnreadNum > 0) {
                    BottleLoveManager.getInstance().setHitLoveEnabled(true);
                }
                if (notifyPraiseUnreadNum > 0) {
                    PraiseManager.getInstance().setHitLoveMode(true);
                }
                if (notifyCommentUnreadNum > 0) {
                    CommentManager.getInstance().setEntered(true);
                }
                if (notifyLoveUnreadNumVf > 0) {
                    VoiceFateManager.getInstance().setHitLoveEntered(true);
                }
                if (notifyNewBottleNum) {
                    IslandManager.getInstance().setNewRecord(true);
                }
                // Passes the follow count, the follower count and the unread-follower count, in
                // that order.
                FocusManager.getInstance().setupFocusLists(focusnum, focusednum, focusedNum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionInfo;
    }

    /**
     * Marks the current user as pro with the product and the dates from the reply, then calls
     * onDataPrepared so the screen redraws before the toast.
     */
    public void onProPaymentResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int proProduct = json.getInt("pro_product");
            String proMemberCreateAt = json.getString("pro_member_create_at");
            String proMemberEndAt = json.getString("pro_member_end_at");
            AppManager.getInstance().getCurrentUser().updateStatus(true, proProduct,
                    proMemberCreateAt, proMemberEndAt);
            ActivityHolder.getInstance().getActivity().onDataPrepared();
            ToastUtil.showToast("支付成功", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the receiver only once while one is held; calling it again does nothing until
     * unregisterDownloadReceiver clears the field.
     */
    public void registerDownloadReceiver(Context context) {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only download-complete broadcasts are handled. The ids are checked in a
                    // fixed order (APK, file, pending, saved image), and the first match wins.
                    if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                        // A broadcast without an id extra yields -1 and matches none of the stored
                        // ids.
                        long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (refId == apkDownloadId) {
                            Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(refId);
                            // The APK is installed only when the query row reports success; the
                            // cursor is closed whether or not a row was found.
                            Cursor c = downloadManager.query(query);
                            if (c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                    ToastUtil.installApk(context, apkPath);
                                }
                            }
                            c.close();
                        } else if (refId == fileDownloadId) {
                            // A finished file download triggers background music, which plays the
                            // file that downloadWithPath fetched.
                            ActivityHolder.getInstance().getActivity().playBackgroundMusic();
                        } else if (refId == pendingDownloadId) {
                            // The id is cleared before getIslandGifFile runs, so that call can
                            // queue a new pending download through downloadPendingFile.
                            pendingDownloadId = 0;
                            ActivityHolder.getInstance().getActivity().getIslandGifFile();
                        } else if (refId == saveImageDownloadId) {
                            try {
                                // Copies the downloaded picture into the media store. If the file
                                // is missing, a failure toast is shown and the method returns,
                                // skipping the scan and the success toast.
                                MediaStore.Images.Media.insertImage( context.getContentResolver(),
                                        picturePath, pictureFileName, null);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                ToastUtil.showToast("保存失败", false);
                                return;
                            }
                            File f = new File(picturePath);
                            // The scan broadcast also makes the file in app storage visible to
                            // gallery apps.
                            Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(f);
                            intent2.setData(uri);
                            context.sendBroadcast(intent2);
                            ToastUtil.showToast("保存成功", false);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadReceiver, intentFilter);
        }
    }

    /**
     * An empty URL shows an error toast and queues nothing. Only the most recent call is tracked,
     * because each call overwrites the path, the name and saveImageDownloadId.
     */
    public void downloadPicture(Context context, String url) {
        if (url.length() == 0) {
            ToastUtil.showToast("数据出错,请重试", false);
            return;
        }
        // The name is found_pic_ followed by the current milliseconds, so the exists check below
        // only returns early when a file was made in the same millisecond.
        pictureFileName = "found_pic_" + System.currentTimeMillis() + ".jpg";
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pictureFileName);
        if (file.exists()) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // No system notification is shown; the toast from the receiver is the only feedback.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        picturePath = file.getAbsolutePath();
        request.setDestinationUri(Uri.fromFile(file));
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        saveImageDownloadId = downloadManager.enqueue(request);
    }

    public void report(long id, String description, int type) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("content", description);
            json.put("type", type);
            SessionManager.getInstance().sendMessage("report", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local value and the stored preference change before the request is sent, and they stay
     * changed even if building the JSON fails.
     */
    public void selectSceneOption(int timeout) {
        currentUser.setTimeout(timeout);
        UserPrefs.saveSceneOption(ActivityHolder.getInstance().getActivity(), timeout);
        try {
            JSONObject json = new JSONObject();
            json.put("scene_option", timeout);
            SessionManager.getInstance().sendMessage("select_scene_option", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is stored locally with setCountryCode before the request is sent.
     */
    public void updateConstellation(String constellation) {
        try {
            currentUser.setCountryCode(constellation);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("constellation", constellation);
            SessionManager.getInstance().sendMessage("updateconstellation", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 sets setRadius and type 1 sets setLimit on the current user; any other type is only
     * sent to the server.
     */
    public void selectSexOption(int option, int type) {
        if (type == 0) {
            currentUser.setRadius(option);
        } else if (type == 1) {
            currentUser.setLimit(option);
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sex_option", option);
            jsonObject.put("type", type);
            SessionManager.getInstance().sendMessage("select_sex_option", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The login channel is sent together with the usage time.
     */
    public void setUseTime(long usetime) {
        try {
            JSONObject json = new JSONObject();
            json.put("usetime", usetime);
            json.put("channel", ServerLoginApi.channel);
            SessionManager.getInstance().sendMessage("setusetime", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No range check here; pos must be in 0 to 51, and the change only reaches the server through
     * sendHobbies.
     */
    public void setHobbyFlag(int pos, int flag) {
        hobbyFlags[pos] = flag;
    }

    /**
     * Updates the current user's coordinates and then redraws the user's own fragments.
     */
    public void updateLocation(double latitude, double longitude) {
        currentUser.updateLocation(latitude, longitude);
        ActivityHolder.getInstance().getActivity().refreshMineFragments();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Clearing the field lets a later registerDownloadReceiver register a new receiver.
     */
    public void unregisterDownloadReceiver(Context context) {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Stores the face URL returned by the server and shows a toast; a reply without faceurl
     * changes nothing.
     */
    public void onAvatarUpdated(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String faceurl = json.getString("faceurl");
            currentUser.setFaceUrl(faceurl);
            ToastUtil.showToast("头像更新成功", false);
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    // 绑定手机: 先请服务器向该号码发验证码, 再以号码和验证码绑定
    public void requestMobileCode(String mobile) {
        try {
            // The JSON is built inline because put returns the same object.
            SessionManager.getInstance().sendMessage("getmobilecode", new JSONObject().put("mobile", mobile).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void bindMobile(String mobile, String code) {
        try {
            SessionManager.getInstance().sendMessage("bindmobile", new JSONObject().put("mobile", mobile).put("code", code).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 0 means the number was bound: it is stored with setToken, the same setter parseUser
     * uses for tel, and the island screen opens. Code 1 logs in with that number through
     * postTelLogin instead. Other codes are ignored.
     */
    public void onPhoneVerifyResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String tel = jsonObject.getString("mobile");
            int status = jsonObject.getInt("code");
            if (status == 0) {
                currentUser.setToken(tel);
                Activity activity = ActivityHolder.getInstance().getActivity();
                Intent intent = new Intent(activity, IslandActivity.class);
                activity.startActivity(intent);
            } else if (1 == status) {
                ServerLoginApi.postTelLogin(tel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The open id is kept with getRegion and setRegion. The request is skipped when the same
     * non-empty id is already stored, and the id is stored locally before the request is sent.
     */
    public void bindQq(String openid) {
        String openidQ = currentUser.getRegion();
        if (openidQ.length() > 0 && openidQ.equals(openid)) {
            return;
        }
        currentUser.setRegion(openid);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("openid", openid);
            SessionManager.getInstance().sendMessage("bindqq", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * An empty reply is ignored. Code 0 opens the island screen and shows a toast; code 1 logs in
     * with the returned open id instead.
     */
    public void onQqBindResult(String result) {
        if (result.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            String openId = json.getString("openid");
            int status = json.getInt("code");
            if (status == 0) {
                Activity activity = ActivityHolder.getInstance().getActivity();
                Intent intent = new Intent(activity, IslandActivity.class);
                activity.startActivity(intent);
                ToastUtil.showToast("\u7d81\u5b9a\u6210\u529f", false);
            } else if (1 == status) {
                ServerLoginApi.postOpenIdLogin(openId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Follows the same pattern as bindQq, but keeps the id with getCity and setCity and also sends
     * the union id.
     */
    public void bindWechat(String openid, String unionid) {
        String openidW = currentUser.getCity();
        if (openidW.length() > 0 && openidW.equals(openid)) {
            return;
        }
        currentUser.setCity(openid);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("openid", openid);
            jsonObject.put("unionid", unionid);
            SessionManager.getInstance().sendMessage("bindwechat", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 0 opens the island screen; code 1 logs in with both returned ids through
     * postWechatLogin.
     */
    public void onWechatBindResult(String result) {
        if (result.length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            String openId = json.getString("openid");
            String unionId = json.getString("unionid");
            int status = json.getInt("code");
            if (status == 0) {
                Activity activity = ActivityHolder.getInstance().getActivity();
                Intent intent = new Intent(activity, IslandActivity.class);
                activity.startActivity(intent);
                ToastUtil.showToast("\u7d81\u5b9a\u6210\u529f", false);
            } else if (1 == status) {
                ServerLoginApi.postWechatLogin(openId, unionId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local type only changes when onChatPrivateTypeResult receives the server's reply.
     */
    public void changeChatPrivateType(int type) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            SessionManager.getInstance().sendMessage("changechatprivatetype", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast is shown before parsing, so it appears even when the reply cannot be parsed.
     */
    public void onChatPrivateTypeResult(String result) {
        ToastUtil.showToast("操作成功", false);
        try {
            JSONObject json = new JSONObject(result);
            int type = json.getInt("type");
            AppManager.getInstance().getCurrentUser().setChatPrivateType(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local type only changes when onLocationPrivateTypeResult receives the server's reply.
     */
    public void changeLocationPrivateType(int type) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            SessionManager.getInstance().sendMessage("changelocationprivatetype", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast is shown before parsing, so it appears even when the reply cannot be parsed.
     */
    public void onLocationPrivateTypeResult(String result) {
        ToastUtil.showToast("操作成功", false);
        try {
            JSONObject json = new JSONObject(result);
            int type = json.getInt("type");
            AppManager.getInstance().getCurrentUser().setLocationPrivateType(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only type 0 carries a token and uid, which are used to log in through postTokenLogin; other
     * types are ignored.
     */
    public void onLoginTokenResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int type = jsonObject.getInt("type");
            if (type == 0) {
                String token = jsonObject.getString("token");
                long uid = jsonObject.getLong("uid");
                ServerLoginApi.postTokenLogin(token, uid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing entry for the same uid is logged and then replaced, so the newest profile wins.
     */
    public void cacheUser(LocationInfo user) {
        long uid = user.getUid();
        if (userCache.get(String.valueOf(uid)) != null) {
            Log.d("driftbottle debug", uid + " has existed");
        }
        userCache.put(String.valueOf(uid), user);
    }

    /**
     * Clears the user state but not the download ids or the registered receiver. blackUsers is
     * emptied rather than set to null, so getBlackUsers keeps returning the same list.
     */
    public void reset() {
        loaded = false;
        currentUser = null;
        userCache.clear();
        idToName.clear();
        hobbyFlags = new int[52];
        if (blackUsers != null) {
            blackUsers.clear();
        }
    }
    public void clickGoShopMarket(int type, String channel){
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("channel", channel);
            SessionManager.getInstance().sendMessage("clickgoshopmarket", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The command carries an empty JSON object; onAccountDeleted handles the confirmation.
     */
    public void deleteAccount() {
        SessionManager.getInstance().sendMessage("deleteaccount", "{}");
    }
    /**
     * Clears the saved user info, opens the login screen, then closes the session; the activity is
     * fetched after clearing so both calls use the same holder.
     */
    public void onAccountDeleted() {
        UserPrefs.clearUserInfo(ActivityHolder.getInstance().getActivity());
        Activity activity = ActivityHolder.getInstance().getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        SessionManager.getInstance().close();
        ToastUtil.showToast("注销账号成功", false);
    }

    /**
     * Any earlier APK file at the target path is deleted first so the new download can use that
     * name. The download runs with a visible notification and no roaming, and the receiver
     * installs the APK once its status is successful.
     */
    public void downloadApk(Context context) {
        ToastUtil.showToast("开始下载", false);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ToastUtil.apkUrl));
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDescription(ToastUtil.appName + "正在下载");
        request.setAllowedOverRoaming(false);
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ToastUtil.apkFileName);
        if (file.exists()) {
            file.delete();
        }
        request.setDestinationUri(Uri.fromFile(file));
        apkPath = file.getAbsolutePath();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        apkDownloadId = downloadManager.enqueue(request);
    }

    /**
     * Returns the file only when it already exists. Otherwise it returns null, both when a
     * download is queued and when another pending download is still running. The file arrives
     * later through the receiver's getIslandGifFile. Downloads use Wi-Fi only.
     */
    public File downloadPendingFile(Context context, String url, String filename) {
        if (pendingDownloadId != 0) {
            return null;
        }
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if (file.exists()) {
            return file;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationUri(Uri.fromFile(file));
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        pendingDownloadId = downloadManager.enqueue(request);
        return null;
    }

    /**
     * Returns the path when the file already exists, or an empty string after queuing the download
     * on Wi-Fi only. The receiver reacts to the finished download through fileDownloadId.
     */
    public String downloadWithPath(Context context, String url, String filename) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        if (file.exists()) {
            return file.getPath();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationUri(Uri.fromFile(file));
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        fileDownloadId = downloadManager.enqueue(request);
        return "";
    }

    /**
     * Joins the selected indices from 1 upward, each followed by a comma; flags 3 and 17 give
     * "3,17,". The request is sent only when updateStreet returns true for that string.
     */
    public void sendHobbies() {
        String hobby = "";
        for (int i = 1; i < hobbyFlags.length; i++) {
            if (hobbyFlags[i] == 1) {
                hobby += (i + ",");
            }
        }
        if (currentUser.updateStreet(hobby)) {
            try {
                JSONObject json = new JSONObject();
                json.put("hobby", hobby);
                SessionManager.getInstance().sendMessage("updatehobby", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //处理返回的黑名单数据
    public void onBlackListResult(String result) {
        // An empty reply leaves the list and the fragment untouched.
        if (result.length() == 0) {
            return;
        }
        try {
            // Entries are appended to the existing list, so repeated pages accumulate. Missing
            // keys fall back to 0 or an empty string through the opt getters.
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                long uid = jsonObject.optLong("uid");
                String nickname = jsonObject.optString("nickname");
                String imgurl = jsonObject.optString("imgurl");
                int type_src = jsonObject.optInt("type_src");
                long create_time = jsonObject.optLong("create_time");
                BlackUser blackUser = new BlackUser(uid, imgurl, nickname, create_time, type_src);
                blackUser.chatId = jsonObject.optLong("chatid");
                blackUsers.add(blackUser);
            }
            // The blacklist fragment redraws only if it is currently attached under its tag.
            MyBlackListFragment fragment = (MyBlackListFragment) ActivityHolder.getInstance().getActivity()
                    .getSupportFragmentManager().findFragmentByTag("black_frag");
            if (fragment != null)
                fragment.refreshAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the list on first use; the same instance is returned after that.
     */
    public List<BlackUser> getBlackUsers(){
        if (blackUsers == null)
            blackUsers = new ArrayList<>();
        return blackUsers;
    }
    //拉取黑名单
    public void requestBlackList() {
        // Zero stands for "no entry of this kind". Example: type-0 entries with times 500 and 300
        // give 300, and with no type-1 entries the second value stays 0. Entries with other
        // typeSrc values are ignored.
        long minChatcreate_time = 0; //聊天的最小时间
        long minChatDriftcreate_time = 0;//漂流瓶聊天的最小时间
        for (BlackUser blackUser:blackUsers) {
            if(blackUser.typeSrc == 0){
                if (minChatcreate_time == 0) //第一次
                    minChatcreate_time = blackUser.createTime;
                if (minChatcreate_time > blackUser.createTime) {
                    minChatcreate_time = blackUser.createTime;
                }
            }else if(blackUser.typeSrc == 1){
                if (minChatDriftcreate_time == 0) //第一次
                    minChatDriftcreate_time = blackUser.createTime;
                if (minChatDriftcreate_time > blackUser.createTime) {
                    minChatDriftcreate_time = blackUser.createTime;
                }
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("minchatcreate_time", minChatcreate_time);//加入你需要的拉的最小时间
            jsonObject.put("minchat_drift_create_time", minChatDriftcreate_time);//加入你需要拉的漂流瓶聊天的最小时间
            SessionManager.getInstance().sendMessage("getblackuser", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any non-empty reply sets the pending shop flag; its content is not read.
     */
    public void markNotified(String result) {
        if (result.length() == 0) {
            return;
        }
        ToastUtil.goShopPending = true;
    }
    /**
     * The reply to this request is handled in markNotified.
     */
    public void requestGoShopMarket(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel", ServerLoginApi.channel);
            SessionManager.getInstance().sendMessage("getgoshopmarket", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Maps each comma-separated hobby id to its name in the hobby string array. A result slot is
     * filled at the piece's position, so "3,17," gives the names for 3 and 17 and leaves the third
     * slot null.
     */
    public String[] getHobbyNames(String hobby) {
        String[] array = hobby.split(",");
        String[] content = ActivityHolder.getInstance().getActivity().getResources().getStringArray(R.array.hobby);
        String[] result = new String[3];
        for (int i = 0; i < array.length; i++) {
            if (array[i].length() > 0) {
                int index = Integer.valueOf(array[i]);
                result[i] = content[index];
            }
        }
        return result;
    }
    /**
     * Counts indices 1 to 51 set to 1, the same range sendHobbies encodes.
     */
    public int countHobbies() {
        int count = 0;
        for (int i = 1; i < hobbyFlags.length; i++) {
            if (hobbyFlags[i] == 1) {
                count++;
            }
        }
        return count;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The same screen can be added twice, and it would then be notified twice by checkNotices.
     */
    public void addListener(MainActivity listener) {
        listeners.add(listener);
    }

    public void removeListener(MainActivity listener) {
        listeners.remove(listener);
    }

    /**
     * Asks every listening screen to redraw its badges from the current flags.
     */
    public void checkNotices() {
        for (MainActivity listener : listeners) {
            listener.onChatStarted();
        }
    }

}
