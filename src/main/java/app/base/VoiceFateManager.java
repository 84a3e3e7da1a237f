/*
 * Holds the client-side state of the voice fate feature in one shared instance: the song
 * catalogue, the fates list, love messages, picked ids, pending publishes and follows, and picture
 * backgrounds. Requests go out through SessionManager.sendMessage as a route name plus a JSON
 * string. Replies come back as strings to the on* methods, which parse them into the lists and
 * then refresh whichever fragment the ActivityHolder activity finds by tag. Songs are also written
 * to the "song_list2" cache, and loadSongs rebuilds the list from it, asking the server only when
 * it is empty. publishVoiceFate and followVoiceFate store a Listing under a client id that a later
 * reply uses to find it again. Most methods reach the activity through ActivityHolder, so one must
 * be set.
 */
package app.base;

import app.model2.LocationInfo;
import app.model2.Listing;
import app.model2.Stamp;
import app.model2.Token;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.FileCacheUtils;
import app.storage.ToastUtil;
import app.ui.fragment.MyFriendFragment;
import app.ui.fragment.VoiceFateFragment;
import app.ui.fragment.VoiceFatePublishFragment;

import com.callevex.driftbottle.VoiceFateActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.FragmentManager;

public class VoiceFateManager {
    public static final VoiceFateManager gInstance = new VoiceFateManager();

    public static VoiceFateManager getInstance() {
        return gInstance;
    }

    /**
     * Sequences already passed to markPicked, kept in arrival order and searched linearly; reset
     * empties it.
     */
    public List<Long> pickedIds = new ArrayList<>();
    /**
     * Written only by setCurrentFate. reset leaves it untouched.
     */
    public Listing currentFate = null;
    public List<Listing> fates = new ArrayList<>();

    public List<Listing> getFates() {
        return fates;
    }

    // 背景数据
    public static class PicBackground {
        public PicBackground(long id,String picurl,boolean d,long ct) {
            this.picUrl = picurl;
            this.createTime = ct;
        }

        public String picUrl;
        public long createTime;
    }
    /**
     * Filled by onPicBackgrounds, which appends to it on every call.
     */
    public List<PicBackground> picBackgrounds = new ArrayList<>();

    public List<PicBackground> getPicBackgrounds() {
        return picBackgrounds;
    }


    public Listing getCurrentFate() {
        return currentFate;
    }
    public List<Token> songs = new ArrayList<>();
    /**
     * Keyed by the client id built in publishVoiceFate, so that onPublishResult can match the
     * server's reply to the local Listing.
     */
    public Map<String,Listing> publishingFates = new HashMap<>();
    /**
     * Filled by followVoiceFate under its client id and read back through getFollowingFate.
     */
    public Map<String,Listing> followingFates = new HashMap<>();
    /**
     * The largest song id addSong has seen; requestSongList sends it as "maxid". For example,
     * songs with ids 3, 7 and 5 leave it at 7. reset does not clear it.
     */
    public long maxSongId = 0;
    public List<Token> getSongs() {
        return songs;
    }
    public Token getSelectedSong() {
        return selectedSong;
    }
    /**
     * Changed by onSongSelected, which also resets selectedIndex to 0, or by setSelectedSong,
     * which leaves the index as it is.
     */
    public Token selectedSong = null;
    public int selectedIndex = 0;
    public int getSelectedIndex() {
        return selectedIndex;
    }
    /**
     * New messages are appended at the end in arrival order; getSortedMessages reorders this same
     * list.
     */
    public List<Stamp> messages = new ArrayList<>();

    public List<Stamp> getSortedMessages() {
        // Sorts the shared list in place, newest first, because the comparator compares o2's key
        // to o1's. Both keys come from ToastUtil.toSortKey(weight). Callers receive the field
        // itself, not a copy.
        Collections.sort(messages, (o1, o2) -> ToastUtil.toSortKey(o2.weight).compareTo(ToastUtil.toSortKey(o1.weight)));
        return messages;
    }


    /**
     * Changed only through setHitLoveEntered, which treats a call with the current value as a
     * no-op.
     */
    public boolean hitLoveEntered = false;

    /**
     * Each array element is turned back into a string and passed to addSong with flag true, so
     * every song received is also cached. An empty string returns at once. A parse error part-way
     * keeps the songs added so far and skips the fragment refresh.
     */
    public void onSongList(String songs_str) {
        if (songs_str.length() == 0) return;

        try {
            JSONArray array = new JSONArray(songs_str);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                String str = obj.toString();
                addSong(str, true);
            }

            VoiceFateFragment frag = (VoiceFateFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("voice_fate_select_frag");
            if (frag != null)frag.refreshVoiceFragment();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * This reply uses the keys "author", "part1" and "part2", not the catalogue keys that addSong
     * reads. The selection changes only while the publish fragment is present; otherwise the
     * parsed song is dropped.
     */
    public void onSongSelected(String song_str) {
        if (song_str.length() == 0) return;

        try {
            JSONObject obj = new JSONObject(song_str);
            long id = obj.getLong("song_id");
            String title = obj.getString("title");
            String singer = obj.getString("author");
            String part1 = obj.getString("part1");
            String part2 = obj.getString("part2");

            // 更新现在的歌曲
            VoiceFatePublishFragment frag = (VoiceFatePublishFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
            if (frag != null) {
                selectedSong = new Token(id, title, singer, part1, part2);
                selectedIndex = 0;
                frag.onSongChanged(selectedSong);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }
    /**
     * A call with the current value returns at once. Only a change to false sends
     * "enterhitlovevf". Both kinds of change refresh the unread badge, the notice dot and the
     * activity's chat state. For example, onNewMessage calls this with true, which refreshes the
     * UI only the first time.
     */
    public void setHitLoveEntered(boolean flag) {
        if (hitLoveEntered == flag)
            return;

        hitLoveEntered = flag;

        if (flag == false) {
            JSONObject obj = new JSONObject();
            SessionManager.getInstance().sendMessage("enterhitlovevf",obj.toString());
        }

        // 更新UI
        // 更新未读消息界面
        {
            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            MyFriendFragment mf = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
            if (mf != null)
                mf.clearUnread();
            VoiceFatePublishFragment vp = (VoiceFatePublishFragment)fm.findFragmentByTag("voice_fate_publish_frag");
            if (vp != null)
                vp.refreshNoticeDot();
        }

        ActivityHolder.getInstance().getActivity().onChatStarted();

    }
    public boolean isHitLoveEntered() {
        return hitLoveEntered;
    }


    /**
     * Passes the route and parameter straight to the activity's onMessageReceived.
     */
    public void callActivity(int route, String param) {
        ActivityHolder.getInstance().getActivity().onMessageReceived(route, param);
    }
    /**
     * Reads id, title, singer, part1_lyrics and part2_lyrics, and raises maxSongId when id is
     * larger. There is no duplicate check, so the same id added twice gives two entries. flag true
     * also writes the raw JSON to the "song_list2" cache; loadSongs passes false so that cached
     * songs are not written again.
     */
    public final void addSong(String obj,boolean flag) {
        try {
            JSONObject o = new JSONObject(obj);
            long id = o.getLong("id");
            String cipher = o.getString("title");
            String singer = o.getString("singer");
            String part1 = o.getString("part1_lyrics");
            String part2 = o.getString("part2_lyrics");
            if (maxSongId < id)
                maxSongId = id;
            Token m = new Token(id,cipher,singer,part1,part2);
            songs.add(m);
            if (flag)
                FileCacheUtils.writeString(ActivityHolder.getInstance().getActivity(), o.toString(), "song_list2", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void loadSongs() {
        // An empty cache, such as on first start, requests the list from the server with the
        // current maxSongId, which is 0 unless songs were added before.
        List<String> ss = FileCacheUtils.readStringList(ActivityHolder.getInstance().getActivity(),"song_list2");
        if (ss.size() == 0) {
            getInstance().requestSongList();
            return;
        }
        for (String s : ss) {
            addSong(s,false);
        }
    }
    public void requestSongList() {
        try {
            JSONObject objs = new JSONObject();
            objs.put("maxid",maxSongId);
            SessionManager.getInstance().sendMessage("getsonglist",objs.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of fates by sequence; onFatesLoaded uses it to skip duplicates.
     */
    public final boolean containsFate(long seq) {
        for (Listing music : fates) {
            if (music.sequence == seq) return true;
        }
        return false;
    }
    /**
     * Appends parsed fates whose sequence is not already present, then refreshes the adapter if
     * the voice fate activity is in front. An empty string returns without any change.
     */
    public void onFatesLoaded(String result) {
        if(result.length() == 0) {
            return;
        }


        try {
            JSONArray arr = new JSONArray(result);
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.getJSONObject(i);
                Listing music = parseVoiceFate(obj);
                // Only the first item of a batch that arrives while the list is empty is marked
                // archived. For example, a first batch of three marks one item, and later batches
                // mark none. The flag is set before the duplicate check.
                if (i == 0 && fates.size() == 0) {
                    music.archived = true;
                }
                if(!containsFate(music.sequence))
                    fates.add(music);
            }
            // The island asks for fates too; only the voice fate screen has a list to refresh.
            if (ActivityHolder.getInstance().getActivity() instanceof VoiceFateActivity)
            ((VoiceFateActivity)ActivityHolder.getInstance().getActivity()).refreshAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void requestFates() {
        SessionManager.getInstance().sendMessage("getvoicefate","{}");
    }
    public void setCurrentFate(Listing fate) {
        currentFate = fate;
    }
    public void setSelectedSong(Token song,int index) {
        selectedSong = song;
    }
    public Listing findFate(long seq) {
        for (Listing m : fates) {
            if (m.sequence == seq) {
                return m;
            }
        }
        return null;
    }
    /**
     * Builds a Listing from the part1 fields, with 0 as the second constructor argument. It
     * returns null when any key is missing or has the wrong type.
     */
    public Listing parseVoiceFate(JSONObject obj) {
        try {
            long id = obj.getLong("id");
            long song_id = obj.getLong("song_id");
            String song_title = obj.getString("song_title");
            String song_author = obj.getString("song_author");
            String song_part1 = obj.getString("song_part1");
            String song_part2 = obj.getString("song_part2");
            long part1_uid = obj.getLong("part1_uid");

            String part1_voice_url = obj.getString("part1_voice_url");
            int part1_voice_sec = obj.getInt("part1_voice_sec");
            String part1_nickname = obj.getString("part1_nickname");
            String part1_faceurl = obj.getString("part1_faceurl");
            long part1_create_at = obj.getLong("part1_create_at");
            String pic_url = obj.getString("pic_url");

            Listing voice = new Listing(id, 0,
                    song_id, song_title, song_author, song_part1,
                    part1_uid,part1_nickname,part1_faceurl,part1_voice_url,part1_voice_sec,
                    song_part2, pic_url);
            return voice;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty string only clears the unread badge. Otherwise, messages whose id is already held
     * are skipped and the rest are appended. The badge is cleared again only when the array has at
     * least one item, so "[]" leaves it as it is.
     */
    public void onMessagesLoaded(String result) {
        if(result.length() == 0) {
            // 清除未读
            FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            MyFriendFragment mf = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
            if (mf != null)
                mf.clearUnreadBadge();
            return;
        }

        try {
            JSONArray arr = new JSONArray(result);
            if (arr.length() > 0) {

                for (int i=0; i <arr.length(); ++i) {
                    JSONObject obj = arr.getJSONObject(i);
                    long id = obj.getLong("id");

                    // 已有的消息跳过
                    {
                        Stamp m = findMessage(id);
                        if (m != null)
                            continue;
                    }

                    long song_id = obj.getLong("song_id");
                    String song_title = obj.getString("song_title");
                    long uid = obj.getLong("uid");
                    int type = obj.getInt("type");
                    String faceurl = obj.getString("faceurl");
                    String nickname = obj.getString("nickname");
                    long voice_fate_id = obj.getLong("voice_fate_id");
                    long create_time = obj.getLong("createtime");
                    Stamp m = new Stamp(id,
                            voice_fate_id, type,
                            song_id, song_title,
                            uid, nickname,
                            faceurl, create_time
                    );
                    messages.add(messages.size(), m);
                }

                // 更新未读消息数
                {
                    FragmentManager fm = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
                    MyFriendFragment mf = (MyFriendFragment) fm.findFragmentByTag("message_voicefate_frag");
                    if (mf != null)
                        mf.clearUnreadBadge();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A message whose id is already in the list is ignored. A new one is appended and switches
     * hitLoveEntered on, which refreshes the unread UI only when it was off.
     */
    public void onNewMessage(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            long id = obj.getLong("id");
            for (Stamp m : messages) {
                if (m.start == id)
                    return;
            }
            long song_id = obj.getLong("song_id");
            String song_title = obj.getString("song_title");
            long uid = obj.getLong("uid");
            int type = obj.getInt("type");
            String faceurl = obj.getString("faceurl");
            String nickname = obj.getString("nickname");
            long voice_fate_id = obj.getLong("voice_fate_id");
            long create_time = obj.getLong("createtime");
            Stamp m = new Stamp(id,
                    voice_fate_id, type,
                    song_id, song_title,
                    uid, nickname,
                    faceurl, create_time
                    );
            messages.add(messages.size(), m);
            setHitLoveEntered(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Matches on Stamp.start, which holds the message id given to the Stamp constructor.
     */
    public Stamp findMessage(long id) {
        for (Stamp m : messages) {
            if (m.start == id)
                return m;
        }
        return null;
    }

    /**
     * Fills fates the same way onFatesLoaded does, including the archived flag on the first item,
     * but skips neither duplicates nor the adapter refresh.
     */
    public void loadFates(String song_str) {
        if (song_str.length() == 0) return;

        try {
            JSONArray array = new JSONArray(song_str);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                Listing m = parseVoiceFate(obj);
                if (i == 0 && fates.size() == 0) {
                    m.archived = true;
                }
                fates.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * lasttime becomes the smallest message weight, capped at the current time. For example,
     * weights 5000 and 3000 give 3000, and an empty list gives the current time. It is sent with
     * the user's uid as "getoldloverecordvf".
     */
    public void loadOldLoveRecords() {

        try {
            LocationInfo user = AppManager.getInstance().getCurrentUser();
            JSONObject obj = new JSONObject();
            obj.put("uid", user.getUid());
            long lasttime = new Date().getTime();
            for (Stamp message : messages) {
                if (message.weight < lasttime) {
                    lasttime = message.weight;
                }
            }

            obj.put("lasttime",lasttime);
            SessionManager.getInstance().sendMessage("getoldloverecordvf",obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestPicBackgrounds() {
        SessionManager.getInstance().sendMessage("getpicbgdata","{}");
    }

    /**
     * Appends each parsed item without clearing first, so a repeated reply adds the backgrounds
     * again. An empty string throws inside the try and is only printed. After parsing, the publish
     * fragment's song list is refreshed.
     */
    public void onPicBackgrounds(String obj) {
        try {
            JSONArray arr = new JSONArray(obj);
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject item = arr.getJSONObject(i);
                long id = item.getLong("id");
                String pic_url = item.getString("picurl");
                boolean def = item.getBoolean("default");
                long create_time = item.getLong("create_time");
                picBackgrounds.add(new PicBackground(id,pic_url,def, create_time));
            }

            VoiceFatePublishFragment frag = (VoiceFatePublishFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
            if (frag != null)
                frag.refreshSongList();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the fate sequence as "voice_fate_id" on the "addpickrecordvf" route.
     */
    public void addPickRecord(long sequence) {
        try {
            JSONObject objs = new JSONObject();
            objs.put("voice_fate_id",sequence);
            SessionManager.getInstance().sendMessage("addpickrecordvf",objs.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 标识该消息已经拿起
    public boolean markPicked(long sequence) {
        for (long seq : pickedIds) {
            if (seq == sequence) {
                return true;
            }
        }
        pickedIds.add(sequence);
        addPickRecord(sequence);
        return false;
    }

    /**
     * Sends key as "title" and title as "author", along with both lyric parts, on the
     * "finisheditsong" route.
     */
    public void finishEditSong(String key,String title,String p1,String p2) {
        try {
            JSONObject objs = new JSONObject();
            objs.put("title",key);
            objs.put("author",title);
            objs.put("part1",p1);
            objs.put("part2",p2);
            SessionManager.getInstance().sendMessage("finisheditsong",objs.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply's "clientid" must match a key that publishVoiceFate stored; the local Listing then
     * takes the server id as its sequence and its kind goes to the activity on route 0. An empty
     * string returns at once.
     */
    public void onPublishResult(String pub_str) {
        if (pub_str.length() == 0) return;
        try {
            JSONObject obj = new JSONObject(pub_str);
            long id = obj.getLong("id");
            String client_id = obj.getString("clientid");
            // 找到对应的发布消息
            Listing fate = publishingFates.get(client_id);
            fate.setSequence(id);

            callActivity(0,fate.kind);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Listing getFollowingFate(String client_id) {
        return followingFates.get(client_id);
    }

   /**
    * Reassigns every collection and flag to the same starting values that the field initialisers
    * already give.
    */
   public VoiceFateManager() {
       songs = new ArrayList<>();
       publishingFates = new HashMap<>();
       followingFates = new HashMap<>();
       maxSongId = 0;
       selectedSong = null;
       selectedIndex = 0;
       messages = new ArrayList<>();
       hitLoveEntered = false;
       picBackgrounds = new ArrayList<>();
       currentFate = null;
       fates = new ArrayList<>();
       pickedIds = new ArrayList<>();
   }

    /**
     * client_id is the user's uid, "_" and the current millis; for example 42 and 1000 give
     * "42_1000". Two publishes in the same millisecond share a key, and the later one replaces the
     * earlier in the map.
     */
    public void publishVoiceFate(String voice_url, int voice_sec, long song_id,String pic_url,int pic_type) {
       // pic_type 1 means a server-relative path, so mediaBase is prefixed for the local Listing;
       // any other type keeps the url as given. The request always carries the raw pic_url.
       try {
           JSONObject objs = new JSONObject();
           objs.put("voice_url",voice_url);
           objs.put("song_id",song_id);
           objs.put("voice_sec",voice_sec);
           LocationInfo user = AppManager.getInstance().getCurrentUser();
           String client_id = user.getUid() + "_" + System.currentTimeMillis();
           objs.put("clientid",client_id);
           objs.put("pic_url",pic_url);
           objs.put("pic_type",pic_type);

           String final_pic_url = "";
           if (pic_type == 1) {
               final_pic_url = ServerLoginApi.mediaBase + pic_url;
           } else {
               final_pic_url = pic_url;
           }

           Listing music = new Listing(client_id, user.getUid(), user.getNickname(), user.getFaceUrl(),voice_url,voice_sec,final_pic_url);
           // The pending Listing is stored before the request is sent, so the reply handled by
           // onPublishResult can find it.
           publishingFates.put(client_id,music);

           SessionManager.getInstance().sendMessage("publishvoicefate",objs.toString());
       } catch (JSONException e) {
           e.printStackTrace();
       }

   }
    /**
     * Finds the parent fate by id and builds the local Listing with mediaBase prefixed to
     * voice_url and the parent's kind. The request carries the raw voice_url. The Listing is
     * stored under the new client id before sending.
     */
    public void followVoiceFate(String voice_url, int voice_sec,long voice_fate_id) {
        try {
            JSONObject objs = new JSONObject();
            objs.put("voice_fate_id",voice_fate_id);
            objs.put("voice_url",voice_url);
            objs.put("voice_sec",voice_sec);
            LocationInfo user = AppManager.getInstance().getCurrentUser();
            String client_id = user.getUid() + "_" + System.currentTimeMillis();
            objs.put("clientid",client_id);

            Listing fate = findFate(voice_fate_id);
            Listing music = new Listing(client_id, user.getUid(), user.getNickname(), user.getFaceUrl(),ServerLoginApi.mediaBase + voice_url,voice_sec,fate.kind);
            followingFates.put(client_id,music);

            SessionManager.getInstance().sendMessage("followvoicefate",objs.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown sequence, or one already pinned, shows an error toast and sends nothing. Setting
     * pinned before the request makes any later call for the same fate take that branch.
     */
    public void hitLove(long seq) {
        Listing m = findFate(seq);
        if (m == null || m.pinned) {
            ToastUtil.showToast("数据错误", false);
            return;
        }
        m.pinned = true;
        try {
            JSONObject obj = new JSONObject();
            obj.put("voice_fate_id", seq);
            SessionManager.getInstance().sendMessage("hitlovevoicefate",obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onUploadFailed on the publish fragment when it is present; otherwise it does nothing.
     */
    public void refreshPublishView() {
        VoiceFatePublishFragment frag = (VoiceFatePublishFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
        if (frag != null) {
            frag.onUploadFailed();
        }
    }

    /**
     * Empties every list and map and clears hitLoveEntered. maxSongId, selectedSong, selectedIndex
     * and currentFate keep their values.
     */
    public void reset(){
        fates.clear();
        pickedIds.clear();
        songs.clear();
        publishingFates.clear();
        followingFates.clear();
        hitLoveEntered = false;
        messages.clear();
        picBackgrounds.clear();
    }
}
