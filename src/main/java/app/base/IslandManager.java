/*
 * Caches bottles (Place objects) exchanged with the server and keeps the list models behind the
 * pick feed, the hot-rank list, the topic list and each user's bottle list. The request methods
 * build a JSON payload and send it through SessionManager. The on... handlers parse a reply
 * string, fill bottlesById and the lists, and then notify the activity from ActivityHolder or a
 * fragment found by its tag. All of this state lives in the one shared INSTANCE. throwBottle must
 * run before its onBottleThrown, because the confirmation looks up the pending bottle by the
 * client id that throwBottle stored.
 */
package app.base;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.model.Tip;
import app.ui.fragment.CommentFragment;
import app.ui.fragment.MyRecordFragment;
import app.ui.fragment.OtherUserFragment;
import app.ui.fragment.PostEditFragment;
import app.ui.fragment.WritePostFragment;
import app.ads.csj.CsjAdManager;
import app.model2.LocationInfo;
import app.model2.Place;
import app.session.SessionManager;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IslandManager {

    /**
     * Created eagerly when the class loads; getInstance hands out this same object, so every
     * caller shares the caches below.
     */
    public static final IslandManager INSTANCE = new IslandManager() ;
    /**
     * Set through setNewRecord and setNewPick, which also notify the activity; reset clears both
     * flags.
     */
    public boolean newRecord = false ;
    public boolean newPick = false ;
    /**
     * Main cache keyed by the server bottle id. Most handlers add an entry only when the id is
     * absent, so an existing Place object stays shared. onRecordsLoaded and onBottleThrown
     * overwrite the entry instead.
     */
    public Map<Long, Place> bottlesById = new HashMap<>();
    /**
     * Locally built bottles waiting for their server id, keyed by "uid_millis". In this class they
     * are cleared only by reset.
     */
    public Map<String, Place> bottlesByClientId = new HashMap<>();
    /**
     * Filled lazily through getUserBottles, so a uid with no entry reads as an empty list there.
     */
    public Map<Long, List<Place>> userBottles = new HashMap<>();
    /**
     * Feed rows: bottle items plus at most one view item of type 3 when it is added through
     * addViewItem.
     */
    public List<RecordItem> records = new ArrayList<>();
    public List<RecordItem> rankList = new ArrayList<>();
    /**
     * Index 0 holds a head entry that the loaders never replace; records are inserted from index
     * 1.
     */
    public List<RecordItem> topicList = new ArrayList<>();
    /**
     * The draft fields are cleared by clearState, except lastKey, which only clearLastKey resets.
     */
    public String lastMsg = "";
    public String lastClientId = "" ;
    public String lastTitle = "";
    public String lastKey = "";
    /**
     * Media picked for the bottle being written; entries are dropped one at a time by
     * removeThrowRecord or all at once by clearState.
     */
    public List<LocalMedia> throwList = new ArrayList<>();

    public static IslandManager getInstance()
    {
        return INSTANCE ;
    }

    /**
     * Returns the smallest createdAt among this user's bottles that are still in bottlesById, or 0
     * when none are cached. Example: cached times 300, 100, 200 give 100. requestUserBottle sends
     * this as its paging cursor.
     */
    public long getEarliestTimeOfUser(long uid) {
        List<Place> list = userBottles.get(uid);
        if ( list == null ) {
            return 0;
        }
        long time = 0;
        int cnt = 0;
        for ( int i = 0 ; i < list.size() ; i ++ ) {
            Place item = list.get(i);
            Place entry = bottlesById.get(item.getBottleId());
            // Bottles already removed from bottlesById are skipped, so they do not pull the cursor
            // back.
            if ( entry == null ) {
                continue;
            }
            // cnt marks the first cached entry; it seeds time so that the starting value 0 never
            // wins the minimum.
            if ( cnt == 0 ) {
                cnt ++;
                time = entry.getCreatedAt();
            }
            if ( time > entry.getCreatedAt() ) {
                time = entry.getCreatedAt();
            }
        }
        return time;
    }

    public Place getBottle(long bid) {
        return bottlesById.get(bid);
    }

    /**
     * Returns the field's own list, so changes by callers change the feed held here.
     */
    public List<RecordItem> getRecords() {
        return records;
    }

    /**
     * Stores the new empty list before returning it, so callers that add to the result
     * (onBottleThrown, onCommentAdded) change the cache itself.
     */
    public List<Place> getUserBottles(long uid) {
        List<Place> ret = userBottles.get(uid);
        if ( ret == null ) {
            ret = new ArrayList<>();
            userBottles.put(uid, ret);
        }
        return ret;
    }

    /**
     * Asks for pick records older than the last feed row, using that row's bottle id as the
     * cursor. With an empty records list, records.get(-1) throws IndexOutOfBoundsException, which
     * is not caught here.
     */
    public void requestOldPick() {
        try {
            LocationInfo curUser = AppManager.getInstance().getCurrentUser() ;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", curUser.getUid());
            jsonObject.put("oldbid", records.get(records.size() - 1).bottle.getBottleId());

            SessionManager.getInstance().sendMessage("getoldpick", jsonObject.toString()) ;
        }
        catch (JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * One row of a list screen. type selects which field is used: 0 is a header with headerItem, 1
     * is a bottle with rankId, 2 is what the no-argument constructor leaves, and 3 is a View row.
     */
    public static class RecordItem {
        public int type = 2 ;
        public int rankId ;
        public Place bottle ;
        public TagManager.SubTag headerItem ;
        public View view ;

        public RecordItem() {

        }

        public RecordItem(TagManager.SubTag item) {
            headerItem = item ;
            type = 0 ;
        }

        /**
         * Used with rankId 0 by every loader except onRankListLoaded, which passes the server's
         * rankid.
         */
        public RecordItem(int rankId, Place bottle) {
            this.rankId = rankId ;
            this.bottle = bottle ;
            this.type = 1 ;
        }

        public RecordItem(View v) {
            view = v ;
            type = 3 ;
        }
    }

    /**
     * Removes the first entry with the matching id. The break right after remove stops the
     * for-each before it touches the changed list again, which would otherwise raise
     * ConcurrentModificationException.
     */
    public void removeThrowRecord(long id) {
        for ( LocalMedia item : throwList) {
            if ( item.getId() == id ) {
                throwList.remove(item) ;
                break ;
            }
        }
    }

    /**
     * Removes the first type 3 row and reports its position to the activity. index counts the rows
     * before it; an ad in third place reports 2. Nothing is reported when no view row exists.
     */
    public void removeViewItem() {
        Iterator<RecordItem> it = records.iterator() ;
        int index = 0 ;
        while ( it.hasNext() ) {
            RecordItem item = it.next() ;
            if ( item.type == 3 ) {
                it.remove();
                ActivityHolder.getInstance().getActivity().onTypeChanged(index);
                break ;
            }

            index ++ ;
        }
    }

    /**
     * Only sends the request; the cache changes when the server's answer reaches
     * onSystemOpenChanged.
     */
    public void setBottleSystemOpen(long bid, int sys_open) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bottleid", bid);
            jsonObject.put("system_open", sys_open);

            SessionManager.getInstance().sendMessage("setbottlesystemopen", jsonObject.toString());
        }
        catch ( JSONException e )
        {
            e.printStackTrace() ;
        }
    }

    /**
     * Stores the new visibility on the cached bottle and tells MyRecordFragment. It then drops the
     * bottle from the cache and the shared lists but not from the user's own list, because
     * fromMine is false. An empty string is ignored.
     */
    public void onSystemOpenChanged(String content) {
        if ( content.length() == 0 ) {
            return ;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            long bid = jsonObject.getLong("bottleid") ;
            int sys_open =  jsonObject.getInt("system_open") ;
            Place bottle = bottlesById.get(bid) ;
            if (bottle != null) {
                bottle.setSystemOpen(sys_open);
            }

            FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager() ;
            MyRecordFragment myRecordFragment = (MyRecordFragment) fragmentManager.findFragmentByTag("my_record_frag");
            if ( myRecordFragment != null ) {
                myRecordFragment.onBottleVisibilityChanged(bid, sys_open);
            }

            // Runs after the fragment call, so the fragment is notified while the bottle is still
            // cached.
            removeBottleById(bid, false);
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Both setters call onChatStarted after storing the flag, so the activity learns of every
     * change, including a reset to false.
     */
    public void setNewPick(boolean newp) {
        newPick = newp ;
        ActivityHolder.getInstance().getActivity().onChatStarted();
    }

    public void setNewRecord(boolean newr) {
        newRecord = newr ;
        ActivityHolder.getInstance().getActivity().onChatStarted();
    }

    /**
     * Sends the new bottle to the server and keeps a local Place copy built from the current
     * user's profile under a client id. onBottleThrown completes that copy when the server
     * confirms it.
     */
    public void throwBottle(String content, List<Tip> photos, TagManager.CurrentTag tag, String title,
                            int length, int msgtype, int msgstatus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", content);
            String imgList = "";
            // Each photo becomes "title,count,position,index", joined by '|'. Example: ("a",3,1)
            // and ("b",5,2) give "a,3,1,0|b,5,2,1"; no photos give an empty string.
            if (photos != null && photos.size() > 0) {
                for (int i = 0; i < photos.size(); i++) {
                    Tip item = photos.get(i);
                    StringBuilder tmp = new StringBuilder();
                    tmp.append(item.title);
                    tmp.append(',');
                    tmp.append(item.count);
                    tmp.append(',');
                    tmp.append(item.position);
                    tmp.append(',');
                    tmp.append(i);
                    // No separator follows the last photo.
                    if (i != photos.size() - 1) {
                        tmp.append('|');
                    }
                    imgList += tmp.toString();
                }
            }

            LocationInfo curUser = AppManager.getInstance().getCurrentUser();
            // Example: uid 42 at millis 1000 gives "42_1000". onBottleThrown finds the
            // pending bottle by this id.
            String clientId = Long.toString(curUser.getUid()) + "_" + System.currentTimeMillis();
            jsonObject.put("imglist", imgList);
            jsonObject.put("title", title);
            jsonObject.put("msglen", length);
            jsonObject.put("msgtype", msgtype);
            jsonObject.put("msgstatus", msgstatus);
            jsonObject.put("clientid", clientId);

            // Without a tag, the local copy gets tag id 0 and an empty name, and the seltag fields
            // are left out of the payload.
            long tagId = 0;
            String tagName = "";
            if (tag != null) {
                tagId = tag.currentTagId;
                tagName = tag.currentTagName;
                jsonObject.put("seltag_id", tagId);
                jsonObject.put("seltag_name", tagName);
                jsonObject.put("seltag_bigid", tag.currentTagSortId);
            }

            int status = msgstatus == 2 ? 4 : 0;
            Place bottle = new Place(clientId, curUser.getUid(), curUser.getNickname(), curUser.getFaceUrl(),
                    content, 0, imgList, 0, 0, 0, 0, curUser.getLatitude(),
                    curUser.getLongitude(), tagName, tagId, title, status, 0);

            // kept until the server confirms the bottle with its real id
            bottlesByClientId.put(clientId, bottle);

            SessionManager.getInstance().sendMessage("throwbottle", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the server's confirmation. It gives the pending bottle its real id, time and topic
     * id, indexes it by id, puts it first in the current user's list and adds one to the user's
     * accuracy value. It then reports success through refreshRecordFragments(0).
     */
    public void onBottleThrown(String content) {
        if (content.length() == 0) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            long bottleid = jsonObject.getLong("bottleid");
            String clientid = jsonObject.getString("clientid");
            long created = jsonObject.getLong("time");
            long subTagId = jsonObject.getLong("subtagid");
            // The client id must come from an earlier throwBottle in this session; after reset the
            // map is empty.
            Place bottle = bottlesByClientId.get(clientid);
            bottle.setBottleId(bottleid);
            bottle.setCreatedAt(created);
            bottle.setTopicId(subTagId);
            bottlesById.put(bottleid, bottle);
            LocationInfo curUser = AppManager.getInstance().getCurrentUser();
            curUser.setAccuracy(curUser.getAccuracy() + 1);
            List<Place> list = getUserBottles(curUser.getUid());
            // Inserted at index 0 so the user's own list shows the newest bottle first.
            list.add(0, bottle);

            // Result 0 also runs clearState, so the draft fields and throwList are emptied once
            // the bottle is confirmed.
            refreshRecordFragments(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reportRecordLengthExtra(int length, int msgtype) {
        try {
            JSONObject jsonObject = new JSONObject() ;
            jsonObject.put("length", length);
            jsonObject.put("type", msgtype);

            SessionManager.getInstance().sendMessage("recordlengthextra", jsonObject.toString()) ;

        } catch (JSONException e) {
            e.printStackTrace() ;
        }
    }

    /**
     * Resets the draft being written and the current tag in TagManager; lastKey and the bottle
     * caches are left alone.
     */
    public void clearState() {
        lastMsg = "";
        lastClientId = "";
        lastTitle = "";
        throwList.clear();
        TagManager.getInstance().setCurrentTag(null);
    }

    /**
     * Every cached bottle whose author id equals the user's uid gets the new name, avatar and
     * position.
     */
    public void updateUserInfo(LocationInfo info) {
        for ( Place bottle : bottlesById.values() ) {
            if ( bottle.getAuthorId() == info.getUid() ) {
                bottle.setAuthorName(info.getNickname());
                bottle.setAuthorFaceUrl(info.getFaceUrl());
                bottle.setLongitude(info.getLongitude());
                bottle.setLatitude(info.getLatitude());
            }
        }
    }

    public void updateBottleState(long bid, int state) {
        Place bottle = bottlesById.get(bid) ;
        if ( bottle != null ) {
            bottle.setCommentCount(state);
        }
    }

    /**
     * Drops a bottle everywhere it is held: bottlesById, records, rankList and topicList, plus the
     * current user's list when fromMine is true. It then notifies MyRecordFragment and the
     * activity and has CommentManager remove the bottle's comments. Each list loses at most its
     * first match.
     */
    public final void removeBottleById(long bid, boolean fromMine) {
        Place bottle = bottlesById.get(bid) ;
        if ( bottle != null ) {
            bottlesById.remove(bid) ;
        }

        Iterator<RecordItem> it = records.iterator() ;
        while ( it.hasNext() ) {
            RecordItem item = it.next() ;
            // ad view items carry no bottle
            if ( item.bottle != null && item.bottle.getBottleId() == bid ) {
                it.remove();
                break;
            }
        }

        if ( fromMine ) {
            LocationInfo user = AppManager.getInstance().getCurrentUser();
            List<Place> mybottles = userBottles.get(user.getUid());
            if (mybottles != null) {
                Iterator<Place> it2 = mybottles.iterator();
                while (it2.hasNext()) {
                    Place item = it2.next();
                    if (item.getBottleId() == bid) {
                        // The removal goes through the list while the iterator is still open; the
                        // break right after it keeps that iterator from being advanced again.
                        mybottles.remove(item);
                        break;
                    }
                }
            }
        }

        Iterator<RecordItem> it3 = rankList.iterator() ;
        while ( it3.hasNext() ) {
            RecordItem item = it3.next() ;
            if ( item.bottle.getBottleId() == bid ) {
                it3.remove() ;
                break ;
            }
        }

        Iterator<RecordItem> it4 = topicList.iterator() ;
        while ( it4.hasNext() ) {
            RecordItem item = it4.next() ;
            // Only bottle rows (type 1) are compared, so the head entry at index 0 is passed over.
            if ( item.type == 1 ) {
                if ( item.bottle.getBottleId() == bid ) {
                    it4.remove();
                    break;
                }
            }
        }

        FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager() ;
        MyRecordFragment myRecordFragment = (MyRecordFragment) fragmentManager.findFragmentByTag("my_record_frag") ;
        if ( myRecordFragment != null ) {
            myRecordFragment.onBottleRemoved(bid);
        }
        ActivityHolder.getInstance().getActivity().onPermissionsGranted();

        CommentManager.getInstance().removeBottleComments(bid);
    }

    /**
     * Strict parse: any missing key throws JSONException, which is caught, and null is returned.
     * The returned Place is always the new object, while the cache keeps an older entry with the
     * same id when one exists. The avatar is read from "faceurl" here and from "imgurl" in
     * parseRecord.
     */
    public Place parseBottle(JSONObject obj) {
        Place bottle = null ;
        try {
            long bid = obj.getLong("bottleid") ;
            long uid = obj.getLong("uid") ;
            String msg = obj.getString("msg") ;
            String imgList = obj.getString("imagelist") ;
            int scan = obj.getInt("scannenum") ;
            int love = obj.getInt("lovenum") ;
            int cmt = obj.getInt("commentnum") ;
            long created = obj.getLong("create_time") ;
            // The value is dropped, but getString still throws when "tag" is missing, so the key
            // has to be present for the parse to succeed.
            obj.getString("tag") ;
            String title = obj.getString("title") ;
            int system_open = obj.getInt("system_open");
            String subTagName = obj.getString("subtagname");
            long subTagId = obj.getLong("subtagid");
            String nickname = obj.getString("nickname") ;
            String faceurl = obj.getString("faceurl") ;
            String lati = obj.getString("latitude") ;
            String longi = obj.getString("longitude") ;

            bottle = new Place(bid, uid, nickname, faceurl, msg, created, imgList,
                    cmt, love, 0, scan, lati, longi,
                    subTagName, subTagId, title, system_open, 0);
            Place entry = bottlesById.get(bottle.getBottleId()) ;
            if ( entry == null ) {
                bottlesById.put(bottle.getBottleId(), bottle);
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace() ;
        }

        return bottle ;
    }

    /**
     * Turns a JSON array string into type 1 rows with rankId 0 through parseRecord. A JSON error
     * stops the loop and returns the rows parsed so far. Nothing is added to bottlesById here; the
     * callers do that.
     */
    public List<RecordItem> parseRecordArray(String content) {

        List<RecordItem> list = new ArrayList<>() ;
        try {
            JSONArray array = new JSONArray(content) ;
            for ( int i = 0 ; i < array.length() ; i ++ ) {
                JSONObject item = array.getJSONObject(i) ;
                Place bottle = parseRecord(item) ;
                RecordItem recordItem = new RecordItem(0, bottle) ;
                list.add(recordItem) ;
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace() ;
        }
        return list ;
    }

    /**
     * Lenient parse: opt getters give 0 or an empty string for missing keys, so this never throws
     * and always returns a Place. It leaves the cache untouched.
     */
    public Place parseRecord(JSONObject obj) {

        long hitlove = obj.optLong("hitlove");
        long bid = obj.optLong("bottleid");
        String msg = obj.optString("msg");
        int cmt = obj.optInt("commentnum");
        int zan = obj.optInt("lovenum");
        int scan = obj.optInt("scannenum");
        long created = obj.optLong("create_time");
        String imgList = obj.optString("imagelist") ;
        long uid = obj.optLong("uid");
        String nickname = obj.optString("nickname");
        String faceurl = obj.optString("imgurl");
        String latitude = obj.optString("latitude");
        String longitude = obj.optString("longitude");
        obj.optString("tag");
        String title = obj.optString("title");
        int system_open = obj.optInt("system_open");
        String subTagName = obj.optString("subtagname");
        long subTagId = obj.optLong("subtagid");

        Place bottle = new Place(bid, uid, nickname, faceurl, msg, created, imgList,
                cmt, zan, hitlove, scan, latitude, longitude,
                subTagName, subTagId, title, system_open, 0);

        return bottle ;
    }

    public void sendBottleAction(long bid) {
        Place bottle = bottlesById.get(bid);
        if ( bottle != null ) {
            bottle.addCommentCount(1);
        }
    }

    public void cancelBottleAction(long bid) {
        Place bottle = bottlesById.get(bid) ;
        if ( bottle != null ) {
            bottle.addLoveCount(1);
        }
    }

    /**
     * Does nothing on an empty feed or when a view row already exists, so the feed holds at most
     * one row added this way.
     */
    public void addViewItem(View view) {
        if ( records.size() == 0 ) {
            return ;
        }

        for ( RecordItem item : records ) {
            if ( item.type == 3 ) {
                return ;
            }
        }

        // place the ad view at a random position, at most before the last record
        int index = ToastUtil.randomInt(7, 7) ;
        // Clamps the index to the last position. Example: with 5 records and index 7, the index
        // becomes 4 and the ad lands before the fifth record.
        if ( index >= records.size() ) {
            index = records.size() - 1 ;
        }
        RecordItem adItem = new RecordItem(view) ;
        records.add(index, adItem) ;
    }

    /**
     * Sets newRecord only when the reply says true and never clears it here. Parsed records
     * overwrite their bottlesById entries and are appended after the current feed.
     */
    public void onRecordsLoaded(String content) {
        if ( content.length() == 0 ) {
            return ;
        }

        try {
            JSONObject obj = new JSONObject(content) ;
            boolean newr = obj.getBoolean("newrecord") ;
            if ( newr ) {
                setNewRecord(true) ;
            }
            String data = obj.getString("oldrecords") ;
            // The server marks an empty page with the literal text "null", which would fail as a
            // JSON array.
            if ( data.equals("null") ) {
                return ;
            }
            List<RecordItem> list = parseRecordArray(data) ;
            for ( RecordItem entry : list ) {
                bottlesById.put(entry.bottle.getBottleId(), entry.bottle) ;
            }
            records.addAll(list) ;
        }
        catch ( JSONException e ) {
            e.printStackTrace() ;
        }
    }

    /**
     * Unlike the other handlers, this has no empty-content check; an empty string fails in the
     * JSONObject constructor and the flag stays as it was.
     */
    public void onNewPickReceived(String content) {
        try {
            JSONObject obj = new JSONObject(content) ;
            boolean newp = obj.getBoolean("new_pick") ;
            setNewPick(newp);
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the caches, the lists and both flags. The draft fields, lastKey and throwList are
     * left untouched; clearState and clearLastKey handle those.
     */
    public void reset() {
        newRecord = false ;
        newPick = false ;
        bottlesById.clear() ;
        bottlesByClientId.clear() ;
        userBottles.clear();
        records.clear();
        rankList.clear();
        topicList.clear();
    }

    public void clearLastKey() {
        lastKey = "";
    }

    /**
     * fromMine is true here, so the bottle also leaves the current user's own list.
     */
    public void onBottleDeleted(String content) {
        if ( content.length() == 0 ) {
            return ;
        }

        try {
            JSONObject obj = new JSONObject(content);
            long bid = obj.getLong("bottleid");
            removeBottleById(bid, true);
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public void deleteMyBottle(long bid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bottleid", bid);

            SessionManager.getInstance().sendMessage("delmybottle", jsonObject.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result 0 is success and clears the draft state. The long-post fragment takes precedence. The
     * short one is told when the long one is absent, and after a long post goes out, so that it
     * closes too and drops the posted text.
     */
    public void refreshRecordFragments(int result) {

        if ( result == 0 ) {
            clearState();
        }

        FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager() ;
        PostEditFragment router = (PostEditFragment) fragmentManager.findFragmentByTag("record_long_frag") ;
        if ( router != null ) {
            router.onPublishResult(result);
            if ( result != 0 ) {
                return ;
            }
        }

        WritePostFragment short_router = (WritePostFragment) fragmentManager.findFragmentByTag("record_frag") ;
        if ( short_router != null ) {
            short_router.onPublishResult(result);
        }
    }

    public List<RecordItem> getRankList() {
        return rankList ;
    }

    /**
     * Merges a page of hot bottles into rankList. An empty reply only calls onSearchCleared. A
     * first load (empty list) goes in at the front; later, dir 0 appends and any other dir
     * prepends. Example: 10 rows, dir 0, 5 new give rows 10–14 and onMusicStateChanged(false, 5).
     */
    public void onRankListLoaded(String content) {
        if ( content.length() == 0 ) {
            ActivityHolder.getInstance().getActivity().onSearchCleared();
            return ;
        }

        try {
            Boolean b = false ;
            boolean refresh = rankList.size() == 0 ;
            JSONObject obj = new JSONObject(content) ;
            int dir = obj.getInt("dir") ;
            String data = obj.getString("records") ;
            JSONArray array = new JSONArray(data) ;
            if ( array.length() > 0 ) {
                List<RecordItem> lst = new ArrayList<>() ;
                for ( int i = 0 ; i < array.length() ; i ++ ) {
                    JSONObject item = array.getJSONObject(i) ;
                    int rankid = item.optInt("rankid") ;
                    Place bottle = parseRecord(item) ;
                    // When a bottle is already cached, the cached Place is used, so rankList
                    // shares one object with the other lists.
                    if ( bottlesById.get(bottle.getBottleId()) == null ) {
                        bottlesById.put(bottle.getBottleId(), bottle) ;
                    } else {
                        bottle = bottlesById.get(bottle.getBottleId()) ;
                    }
                    RecordItem recordItem = new RecordItem(rankid, bottle) ;
                    lst.add(recordItem) ;

                    // b turns true for every parsed element, so within the non-empty branch the
                    // check below always passes.
                    b = true ;
                }
                if ( refresh ) {
                    rankList.addAll(0, lst) ;
                } else {
                    if ( dir == 0 ) {
                        rankList.addAll(rankList.size(), lst) ;
                    } else {
                        rankList.addAll(0, lst) ;
                    }
                }
                if ( b ) {
                    ActivityHolder.getInstance().getActivity().onMusicStateChanged(refresh, lst.size());
                }
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public List<RecordItem> getTopicList() {
        return topicList ;
    }

    /**
     * Merges a page of topic bottles after the head entry. An empty reply only calls
     * onVoiceStopped. Each row holds the newly parsed Place even when the id is already cached,
     * and the cache keeps its older object.
     */
    public void onTopicListLoaded(String content) {
        if ( content.length() == 0 ) {
            ActivityHolder.getInstance().getActivity().onVoiceStopped() ;
            return ;
        }

        try {
            Boolean b = false ;
            // the first entry of the topic list is kept in place, new records go after it
            boolean refresh = topicList.size() <= 1 ;
            JSONObject root = new JSONObject(content) ;
            int dir = root.getInt("dir") ;
            String records = root.getString("records") ;
            JSONArray array = new JSONArray(records) ;
            if ( array.length() > 0 ) {
                List<RecordItem> lst = new ArrayList<>() ;
                for ( int i = 0 ; i < array.length() ; i ++ ) {
                    JSONObject item = array.getJSONObject(i) ;
                    Place bottle = parseRecord(item) ;
                    RecordItem recordItem = new RecordItem(0, bottle) ;
                    lst.add(recordItem) ;
                    if ( bottlesById.get(bottle.getBottleId()) == null ) {
                        bottlesById.put(bottle.getBottleId(), bottle) ;
                    }

                    b = true ;
                }
                if ( refresh ) {
                    // addAll at index 1 needs the head entry at index 0; on an empty topicList it
                    // throws IndexOutOfBoundsException, which the JSONException handler does not
                    // catch.
                    topicList.addAll(1, lst) ;
                } else {
                    if ( dir == 0 ) {
                        topicList.addAll(topicList.size(), lst) ;
                    } else {
                        topicList.addAll(1, lst) ;
                    }
                }
                if ( b ) {
                    ActivityHolder.getInstance().getActivity().onRecordStateChanged(refresh, lst.size());
                }
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public void requestBottleComment(long bid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bottleid", bid);

            SessionManager.getInstance().sendMessage("getmybottleincomment", jsonObject.toString());
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the bottle strictly, appends it to its author's list and passes it to CommentFragment
     * if that fragment is attached.
     */
    public void onCommentAdded(String content) {
        if ( content.length() == 0 ) {
            return ;
        }

        try {
            JSONObject obj = new JSONObject(content) ;
            Place bottle = parseBottle(obj) ;
            List<Place> list = getUserBottles(bottle.getAuthorId()) ;
            list.add(bottle);

            FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            CommentFragment f = (CommentFragment) fragmentManager.findFragmentByTag("comment_frag");
            if ( f != null ) {
                f.onTopicUpdated(bottle) ;
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list for empty content or a parse error before the array, and the rows
     * parsed so far if the error is in the array.
     */
    public List<RecordItem> parsePickRecords(String content) {
        List<RecordItem> lst = new ArrayList<>() ;
        if ( content.length() == 0 ) {
            return lst ;
        }

        try {
            JSONObject root = new JSONObject(content);
            String data = root.getString("pickrecords");
            lst = parseRecordArray(data);

        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
        return lst ;
    }

    public boolean isNewPick() {
        return newPick ;
    }

    public boolean isNewRecord() {
        return newRecord ;
    }

    /**
     * Handles a page of newly picked bottles. An empty reply only calls onScrollEnd. The page
     * caches new ids, stores the first bottle id in UserPrefs, may mix in the ad view, and is then
     * placed at the front of records before onVoiceStarted runs.
     */
    public void onPickRecordsLoaded(String content) {
        if ( content.length() == 0 ) {
            ActivityHolder.getInstance().getActivity().onScrollEnd();
            return ;
        }

        List<RecordItem> lst = parsePickRecords(content) ;
        if ( lst.size() > 0 ) {
            for (RecordItem item : lst) {
                if (bottlesById.get(item.bottle.getBottleId()) == null) {
                    bottlesById.put(item.bottle.getBottleId(), item.bottle);
                }
            }
            // the newest bottle seen (first, the list is newest first) goes with the next loginhall
            UserPrefs.saveNewBottleId(ActivityHolder.getInstance().getActivity(), lst.get(0).bottle.getBottleId());
            // on the first load, mix the ad view into the picked records
            View adView = CsjAdManager.getInstance().getAdView();
            // The records.size() check limits this to the first load. The index is clamped within
            // the page; with 3 picks and index 7, the ad goes in at 2, before the third pick.
            if (adView != null && records.size() == 0) {
                int index = ToastUtil.randomInt(7, 7);
                if (index >= lst.size()) {
                    index = lst.size() - 1;
                }
                RecordItem adItem = new RecordItem(adView);
                lst.add(index, adItem);
            }

            records.addAll(0, lst);

            ActivityHolder.getInstance().getActivity().onVoiceStarted();
        }
    }

    /**
     * client_new_none carries the caller's withouthistory flag unchanged.
     */
    public void requestNewPick(boolean withouthistory) {
        try {
            LocationInfo curUser = AppManager.getInstance().getCurrentUser() ;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", curUser.getUid());
            jsonObject.put("client_new_none", withouthistory);

            SessionManager.getInstance().sendMessage("getnewpick", jsonObject.toString()) ;
        }
        catch (JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor is the largest rankId in rankList, or 0 when it is empty. Example: ids 4, 9, 7
     * send 9. The server then pages in direction dir from that point.
     */
    public void requestHotBottle(int dir) {
        try {
            int rankid = 0 ;
            for ( RecordItem item : rankList ) {
                if ( item.rankId > rankid ) {
                    rankid = item.rankId ;
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rankid", rankid);
            jsonObject.put("dir", dir) ;

            SessionManager.getInstance().sendMessage("gethotbottle", jsonObject.toString());
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Appends an older page of picks to the end of records and reports its size through
     * onPageChanged. An empty reply only calls onPublishDone.
     */
    public void onMorePickRecords(String content) {
        if ( content.length() == 0 ) {
            ActivityHolder.getInstance().getActivity().onPublishDone() ;
            return ;
        }

        List<RecordItem> lst = parsePickRecords(content) ;
        if ( lst.size() > 0 ) {
            for ( RecordItem item : lst) {
                if ( bottlesById.get(item.bottle.getBottleId()) == null ) {
                    bottlesById.put(item.bottle.getBottleId(), item.bottle);
                }
            }
            records.addAll(records.size(), lst) ;

            ActivityHolder.getInstance().getActivity().onPageChanged(lst.size());
        }
    }

    /**
     * The cursor is the smallest bottle id in topicList, skipping rows without a bottle. Example:
     * ids 50, 30, 40 send 30; with no bottles, 0 is sent. bid 0 also serves as the not-yet-set
     * marker in the loop.
     */
    public void requestTopicBottle(int dir) {
        try {
            long bid = 0 ;
            for ( int i = 0 ; i < topicList.size() ; i ++ ) {
                RecordItem entry = topicList.get(i) ;
                if ( entry.bottle != null ) {
                    if ( bid == 0 ) {
                        bid = entry.bottle.getBottleId() ;
                    } else {
                        if ( entry.bottle.getBottleId() < bid ) {
                            bid = entry.bottle.getBottleId() ;
                        }
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bottleid", bid) ;
            jsonObject.put("dir", dir) ;

            SessionManager.getInstance().sendMessage("gettopicbottle", jsonObject.toString()) ;
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * lasttime is the oldest cached createdAt for this user from getEarliestTimeOfUser, or 0 when
     * nothing is cached.
     */
    public void requestUserBottle(long uid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid) ;
            jsonObject.put("lasttime", getEarliestTimeOfUser(uid));

            SessionManager.getInstance().sendMessage("getolduserbottle", jsonObject.toString());
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a page of a user's older bottles to that user's list. An empty reply refreshes
     * MyRecordFragment and hides the other user's record page. An empty array changes nothing and
     * notifies neither fragment.
     */
    public void onUserBottlesLoaded(String content) {
        if ( content.length() == 0 ) {
            FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager() ;
            MyRecordFragment f = (MyRecordFragment) fragmentManager.findFragmentByTag("my_record_frag");
            if ( f != null ) {
                f.refreshBottleList() ;
            }
            OtherUserFragment g = (OtherUserFragment) fragmentManager.findFragmentByTag("user_other_info_frag") ;
            if ( g != null ) {
                g.hideRecordPage();
            }
            return ;
        }

        try {
            long uid = 0 ;
            JSONObject obj = new JSONObject(content) ;
            String data = obj.getString("bottles") ;
            JSONArray array = new JSONArray(data) ;
            List<Place> lst = new ArrayList<>() ;
            if ( array.length() > 0 ) {
                for ( int i = 0 ; i < array.length() ; i ++ ) {
                    JSONObject item = array.getJSONObject(i) ;
                    Place bottle = parseBottle(item) ;
                    lst.add(bottle) ;
                    // The owner is taken from each parsed bottle, and the last one wins, so the
                    // page is filed under the author of its final bottle.
                    uid = bottle.getAuthorId() ;
                }
                List<Place> userlist = getUserBottles(uid) ;
                userlist.addAll(userlist.size(), lst) ;

                LocationInfo user = AppManager.getInstance().getCurrentUser() ;
                // The current user's page refreshes MyRecordFragment; any other user's page shows
                // the record page of OtherUserFragment.
                if ( uid == user.getUid() ) {
                    FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager() ;
                    MyRecordFragment f = (MyRecordFragment) fragmentManager.findFragmentByTag("my_record_frag");
                    if ( f != null ) {
                        f.refreshBottleList() ;
                    }
                } else {
                    FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager() ;
                    OtherUserFragment f = (OtherUserFragment) fragmentManager.findFragmentByTag("user_other_info_frag") ;
                    if ( f != null ) {
                        f.showRecordPage();
                    }
                }
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }
}
