/*
 * Caches topic categories, topics, per-topic picked records and per-user followed topics in
 * memory, and talks to the server about them through SessionManager. Request methods build a small
 * JSON body and send it under a command name; the parse methods take reply text, update the shared
 * maps and lists, then look up a fragment by its tag and refresh it when it is attached. All state
 * sits in the single INSTANCE, whose public collections are read and written by the parse methods,
 * the getters and clearAll. Followed-topic lists are keyed by user id, and the current user's list
 * also changes through addFocusedTag and removeFocusedTag.
 */
package app.base;

import androidx.fragment.app.FragmentManager;

import app.base.IslandManager.RecordItem;
import app.session.SessionManager;
import app.ui.fragment.MyTopicFragment;
import app.ui.fragment.OtherUserFragment;
import app.ui.fragment.SelectTagFragment;
import app.ui.fragment.TagFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagManager {
    /**
     * Created when the class loads, so every caller of getInstance shares these same maps and
     * lists.
     */
    public static final TagManager INSTANCE = new TagManager();

    /**
     * Only setCurrentTag assigns it and clearAll resets it to null; no other method here reads it.
     */
    public CurrentTag currentTag = null;

    /**
     * Keyed by category id; parseBigTags adds an id only when it is absent, so an entry keeps the
     * name from the first reply that held it.
     */
    public Map<Integer,BigTag> bigTags = new HashMap<>();

    /**
     * Filled only by parseSubTags, which appends on every call without checking for ids already in
     * the list.
     */
    public List<SubTag> allSubTags = new ArrayList<>();

    /**
     * Topics grouped by their bigid, built by parseSubTagsByBigTag; a non-empty group makes
     * requestSubTags skip the request for that category.
     */
    public Map<Integer, List<SubTag>> subTagsByBigId = new HashMap<>();

    /**
     * Filled only by parseTagDetail, one entry per topic id, a later reply replacing the earlier
     * SubTag. requestOldBottle and parseOldRecords read from it.
     */
    public Map<Long, SubTag> subTagsById = new HashMap<>();

    /**
     * Per-topic feed; parseTagDetail and parseOldRecords seed an empty list with a summary
     * RecordItem built from the SubTag, and bottle records follow it.
     */
    public Map<Long, List<RecordItem>> pickedRecordsByTagId = new HashMap<>();

    /**
     * clearAll leaves this map intact, so followed topics outlive a reset of the topic caches.
     */
    public Map<Long, List<FocusRecord>> focusRecordsByUserId = new HashMap<>();

    public static TagManager getInstance() {
        return INSTANCE;
    }

    /**
     * Applies a confirmed follow to the current user's list from a JSON string with bigid, subid,
     * name and createtime. An empty string returns at once; a missing key throws before anything
     * changes, so the list and the tag_frag and my_topic_frag screens stay as they were.
     */
    public void addFocusedTag(String quary) {
        if (quary.length() == 0) return;

        try {
            JSONObject jo = new JSONObject(quary);
            long bigid = jo.getLong("bigid");
            long subid = jo.getLong("subid");
            String name = jo.getString("name");
            long createtime = jo.getLong("createtime");

            // The record shares the SubTag that parseTagDetail stored under this id.
            SubTag tag = subTagsById.get(subid);
            long uid = AppManager.getInstance().getCurrentUser().getUid();
            List<FocusRecord> fr = getFocusRecords(uid);
            // The list runs newest follow first, as the server pages it, so the new record goes in
            // front and the last element stays the cursor that requestFocusRecords uses. The count
            // the profile and the topic list read goes up with it.
            fr.add(0, new FocusRecord(tag, createtime));
            AppManager.getInstance().getCurrentUser().updateStep(1);

            // tag_frag is refreshed through its refreshAdapterOnUi, then My topics is redrawn.
            TagFragment tagFragment = (TagFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("tag_frag");
            if (tagFragment != null) {
                tagFragment.refreshAdapterOnUi();
            }
            refreshMyTopics();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Empties the topic caches and feeds and drops currentTag. Once empty, requestBigTagsIfEmpty
     * and requestSubTags send their requests again instead of skipping them.
     */
    public void clearAll(){
        pickedRecordsByTagId.clear();
        subTagsById.clear();
        subTagsByBigId.clear();
        bigTags.clear();
        allSubTags.clear();
        currentTag = null;
    }

    /**
     * Sends tagfocus with bigid, subid and name. The local follow list is not touched here;
     * addFocusedTag changes it from a string with the same keys plus createtime.
     */
    public void focusTag(long bigId, long subId, String subName){
        try{
            JSONObject obj = new JSONObject();
            obj.put("bigid", bigId);
            obj.put("subid", subId);
            obj.put("name", subName);

            SessionManager.getInstance().sendMessage("tagfocus", obj.toString());

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends tagfocuscancel with the same three keys; removeFocusedTag reads those keys back to
     * drop the local record.
     */
    public void cancelFocusTag(long bigId, long subId, String subName){
        try{
            JSONObject obj = new JSONObject();
            obj.put("bigid",bigId);
            obj.put("subid", subId);
            obj.put("name", subName);

            SessionManager.getInstance().sendMessage("tagfocuscancel", obj.toString());

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads an array of {id, name, sortid}. A JSONException part way keeps the elements already
     * added before the bad one. Example: [{"id":1,"name":"a"...},{"id":1,"name":"b"...}] leaves id
     * 1 named "a".
     */
    public void parseBigTags(String tags){
        if(tags.length()==0){
            return;
        }
        try{
            JSONArray ja = new JSONArray(tags);
            for(int i=0;i<ja.length();i++){
                JSONObject jo = ja.getJSONObject(i);
                int bigTagId = jo.getInt("id");
                String bigTagName = jo.getString("name");
                int sortId = jo.getInt("sortid");

                BigTag bigTag = bigTags.get(bigTagId);
                if(bigTag==null){
                    bigTags.put(bigTagId,new BigTag(bigTagId,bigTagName,sortId));
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }


    }

    /**
     * Returns the live map, so a caller's changes show up in the cache.
     */
    public Map<Integer,BigTag> getBigTags(){
        return bigTags;
    }

    public void requestBigTagsIfEmpty(){
        // Only emptiness is checked; a partly filled map also counts as loaded.
        if(bigTags.size()>0){
            //现在已有数据
            return;
        }
        SessionManager.getInstance().sendMessage("getbigtag", "{}");
    }

    /**
     * Never returns null: an unknown id gets a new empty list stored in the map, so what the
     * caller adds to it stays in the cache.
     */
    public List<RecordItem> getPickedRecords(long tagId){
        List<RecordItem> recordItems = pickedRecordsByTagId.get(tagId);
        if(recordItems==null){
            recordItems = new ArrayList<>();
            pickedRecordsByTagId.put(tagId, recordItems);
        }
        return  recordItems;
    }

    /**
     * Same lazy pattern as getPickedRecords; the returned list is the stored one, so adds and
     * removes by callers change the cache directly.
     */
    public List<FocusRecord> getFocusRecords(long userId){
        List<FocusRecord> focusRecords = focusRecordsByUserId.get(userId);
        if(focusRecords==null){
            focusRecords = new ArrayList<>();
            focusRecordsByUserId.put(userId, focusRecords);
        }
        return focusRecords;
    }

    /**
     * Always sends oldtime 0, whatever records are cached for the topic.
     */
    public void requestNewBottle(long tagId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("subtagid", tagId);
            jo.put("oldtime", 0L); //旧的时间

            SessionManager.getInstance().sendMessage("gettagnewbottle", jo.toString());
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    //相比V1协议，需要返回客户端已经浏览过的最大的时间。
    public void requestNewBottleV2(long tagId) {
        // The largest getCreatedAt among bottle entries becomes oldtime. Example: entries created
        // at 100, 250 and 180 send 250; an empty list or one holding only the summary item sends
        // 0, as the first protocol does. An unknown tagId also leaves an empty list in the cache.
        long oldtime = 0;
        try {
            JSONObject jo = new JSONObject();
            jo.put("subtagid", tagId);

            List<RecordItem> records = getPickedRecords(tagId);
            for (RecordItem record : records) {
                // Type 0 entries are passed over before record.bottle is read; only non-zero types
                // count.
                if (record.type == 0) continue;

                if (oldtime < record.bottle.getCreatedAt()) {
                    oldtime = record.bottle.getCreatedAt();
                }
            }

            jo.put("oldtime", oldtime); //旧的时间

            SessionManager.getInstance().sendMessage("gettagnewbottlev2", jo.toString());
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sends gettagoldbottle with the topic's id and name and the smallest bottle id in its feed.
     * Precondition: subTagsById must hold tagId, since subTag's fields fill the body.
     */
    public void requestOldBottle(long tagId) {
        try {
            List<RecordItem> recordItems = getPickedRecords(tagId);

            SubTag subTag = subTagsById.get(tagId);

            JSONObject jo = new JSONObject();
            jo.put("id", subTag.subTagId);
            jo.put("name", subTag.subTagName);

            long oldbottleid=0;
            for(int i=0;i<recordItems.size();i++){
                RecordItem item = recordItems.get(i);
                if(item.type!=0) {
                    long bottleid = item.bottle.getBottleId();
                    // The 0 start value means none found yet, so the first bottle seeds the
                    // minimum. Example: bottle ids 57, 42, 90 give 42; a feed with no bottles
                    // sends 0.
                    if (oldbottleid==0 || oldbottleid > bottleid) {
                        oldbottleid = bottleid;
                    }
                }
            }

            //最老的一个瓶子记录
            jo.put("oldbottleid", oldbottleid);

            SessionManager.getInstance().sendMessage("gettagoldbottle", jo.toString());
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }


    public CurrentTag getCurrentTag() {
        return currentTag;
    }

    /**
     * Reads the full topic list. Every element is appended to allSubTags only, not to subTagsById
     * or subTagsByBigId, so getSubTag and getSubTags do not see these. A topic marked isfocus
     * joins the current user's follow list, at its end with the reply's focustime, unless its id
     * is already there.
     */
    public void parseSubTags(String tags){
        if(tags.length()==0){
            return;
        }

        try{
            JSONArray ja = new JSONArray(tags);
            List<SubTag> subTags = new ArrayList<>();
            for(int i=0;i<ja.length();i++){
                JSONObject jo = ja.getJSONObject(i);

                long subTagId = jo.getLong("id");
                String subTagName = jo.getString("name");
                int sortId = jo.getInt("sortid");
                int bigId = jo.getInt("bigid");
                long scannNum = jo.getLong("scannnum");
                long contentNum = jo.getLong("contentnum");
                long focusedNum = jo.getLong("focusednum");
                long userNum = jo.getLong("usernum");
                boolean isFocused = jo.getBoolean("isfocus");
                long focusTime = jo.getLong("focustime");

                String picUrl = jo.getString("pic_url");
                boolean recommend = jo.getBoolean("recommend");
                String intro = jo.getString("intro");

                SubTag subTag = new SubTag(subTagId,subTagName, scannNum, contentNum,
                        focusedNum, userNum, sortId, bigId, isFocused, picUrl, intro, recommend);
                if(isFocused){
                    long userId = AppManager.getInstance().getCurrentUser().getUid();
                    List<FocusRecord> fr = getFocusRecords(userId);
                    boolean hasAdded = false;

                    // Linear scan by subTagId, so a topic already recorded from another reply or a
                    // new follow is not listed twice.
                    for(FocusRecord focusRecord : fr){
                        if(focusRecord.subTag.subTagId==subTagId) {
                            hasAdded = true;
                            break;
                        }
                    }
                    if(!hasAdded) {
                        fr.add(new FocusRecord(subTag, focusTime));
                        focusRecordsByUserId.put(userId, fr);
                    }
                }
                allSubTags.add(subTag);
            }
            // Reached only when every element parsed; on a JSONException the elements before the
            // bad one stay in allSubTags and this call is skipped.
            ActivityHolder.getInstance().getActivity().onPermissionsGranted();

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Null for a category whose topics have not been loaded.
     */
    public List<SubTag> getSubTags(int bigTagId){
        return subTagsByBigId.get(bigTagId);
    }

    /**
     * Reads one category's topics. Each goes into subTagsByBigId under its own bigid and into the
     * local list sent to the selector. Nothing checks for ids already in the group, so a repeated
     * reply appends the topics again; requestSubTags only avoids asking while the group is
     * non-empty.
     */
    public void parseSubTagsByBigTag(String tags){
        if(tags.length()==0){
            return;
        }

        try{
            JSONArray ja = new JSONArray(tags);
            List<SubTag> subTags = new ArrayList<>();
            // Ends as the bigid of the last element; with an empty array it stays 0 and the
            // selector gets 0 and an empty list.
            int bigId = 0;

            for(int i=0;i<ja.length();i++) {

                JSONObject jo = ja.getJSONObject(i);

                long subTagId = jo.getLong("id");
                String subTagName = jo.getString("name");
                int sortId = jo.getInt("sortid");
                bigId = jo.getInt("bigid");
                long scannNum = jo.getLong("scannnum");
                long contentNum = jo.getLong("contentnum");
                long focusedNum = jo.getLong("focusednum");
                long userNum = jo.getLong("usernum");
                boolean isFocused = jo.getBoolean("isfocus");
                long focusTime = jo.getLong("focustime");

                String picUrl = jo.getString("pic_url");
                boolean recommend = jo.getBoolean("recommend");
                String intro = jo.getString("intro");

                SubTag subTag = new SubTag(subTagId, subTagName, scannNum, contentNum,
                        focusedNum, userNum, sortId, bigId, isFocused, picUrl, intro, recommend);

                // The first topic seen for a category creates and registers its group.
                List<SubTag> allTags = getSubTags(bigId);
                if (allTags == null) {
                    allTags = new ArrayList<>();
                    allTags.add(subTag);
                    subTagsByBigId.put(bigId, allTags);
                } else {
                    allTags.add(subTag);
                }

                subTags.add(subTag);

                // Followed topics join the current user's list under the same id check as
                // parseSubTags.
                if (isFocused) {
                    long userId = AppManager.getInstance().getCurrentUser().getUid();
                    List<FocusRecord> fr = getFocusRecords(userId);
                    boolean hasAdded = false;

                    for(FocusRecord focus : fr) {
                        if(focus.subTag.subTagId==subTagId){
                            hasAdded = true;
                            break;
                        }
                    }

                    if(!hasAdded) {
                        fr.add(new FocusRecord(subTag, focusTime));
                        focusRecordsByUserId.put(userId, fr);
                    }
                }
            }

            // select_tag_frag receives only the topics from this reply, not the whole cached
            // group.
            SelectTagFragment selectTagFragment = (SelectTagFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("select_tag_frag");
            if (selectTagFragment != null) {
                selectTagFragment.dispatchTagData(bigId, subTags);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends getsubtag when the group is missing or empty.
     */
    public void requestSubTags(int bigTagId){
        List<SubTag> subTags = subTagsByBigId.get(bigTagId);
        if(subTags!=null && subTags.size()>0) return;
        try {
            JSONObject jo = new JSONObject();
            jo.put("bigid", bigTagId);
            SessionManager.getInstance().sendMessage("getsubtag", jo.toString());
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Collections.sort is stable, so topics with equal sortId keep the order they were appended
     * in.
     */
    public List<SubTag> getSortedSubTags(){
        // The comparison is on sortId as a number, so sortId 2 sorts before 10. The list is
        // sorted in place and the same instance is returned.
        Collections.sort(allSubTags, (SubTag o1, SubTag o2) ->
                Integer.compare(o1.sortId, o2.sortId)
        );

        return allSubTags;
    }

    /**
     * Null unless parseTagDetail has stored this id.
     */
    public SubTag getSubTag(long tagId){
        return subTagsById.get(tagId);
    }

    /**
     * Reads one topic with its recent picks. The SubTag replaces any earlier one under its id. A
     * summary item is added only to an empty feed, so an existing feed keeps its old item at index
     * 0 rather than one built from this reply.
     */
    public void parseTagDetail(String tagRecords){
        if(tagRecords.length()==0){
            return;
        }

        try{
            JSONObject jo = new JSONObject(tagRecords);
            long id = jo.getLong("id");
            String name = jo.getString("name");
            boolean isFocused = jo.getBoolean("isfocus");
            long scannnum = jo.getLong("scannnum");
            long contentNum = jo.getLong("contentnum");
            long focusedNum = jo.getLong("focusednum");
            long userNum = jo.getLong("usernum");
            int sortId = jo.getInt("sortid");
            int bigTagId = jo.getInt("bigid");
            long focustime = jo.getLong("focustime");

            String pic_url = jo.getString("pic_url");
            boolean recommend = jo.getBoolean("recommend");
            String intro = jo.getString("intro");

            SubTag subTag = new SubTag(id,name,scannnum,contentNum,focusedNum, userNum, sortId, bigTagId, isFocused, pic_url, intro, recommend);

            //解析记录了
            subTagsById.put(id, subTag);

            List<RecordItem> recordItems = getPickedRecords(id);
            if(recordItems.size()==0){
                recordItems.add(new RecordItem(subTag));
            }

            // A followed topic joins the current user's list if its id is not yet there.
            if(isFocused){
                boolean hasAdded = false;
                long userId = AppManager.getInstance().getCurrentUser().getUid();
                List<FocusRecord> fr = getFocusRecords(userId);
                for(FocusRecord focusRecord : fr){
                    if(focusRecord.subTag.subTagId==id) {
                        hasAdded = true;
                        break;
                    }
                }

                if(!hasAdded) {
                    fr.add(new FocusRecord(subTag, focustime));
                    focusRecordsByUserId.put(userId, fr);
                }
            }

            String pickRecords = jo.getString("pickrecords");
            // A pickrecords value whose text is "null" is not parsed.
            if(!pickRecords.equals("null")) {
                List<RecordItem> pickRecordItems = IslandManager.getInstance().parseRecordArray(pickRecords);
                if(pickRecordItems.size()>0) {
                    // Inserting at index 1 keeps the summary first and puts this reply's records
                    // ahead of older ones. Example: [summary, A, B] plus [C, D] gives [summary, C,
                    // D, A, B].
                    recordItems.addAll(1, pickRecordItems);
                }
            }

            TagFragment fragment = (TagFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("tag_frag");
            if(fragment!=null){
                fragment.refreshAdapter(); //更新ui
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Inserts fresh picks at the front of a topic's feed; an empty parsed array changes nothing
     * and leaves the screen as it is.
     */
    public void parseTagPickRecords(String pickRecords){
        //获取该标签的采摘记录
        if(pickRecords.length()==0){
            return;
        }

        try{
            JSONObject jo = new JSONObject(pickRecords);
            long tagId = jo.getLong("id");
            String tagName = jo.getString("name");

            String records = jo.getString("pickrecords");
            List<RecordItem> recordItems = IslandManager.getInstance().parseRecordArray(records);
            if(recordItems.size()>0) {
                List<RecordItem> oldRecordItems = getPickedRecords(tagId);
                //第一个记录是标签统计记录
                if(oldRecordItems.size()==0){
                    // With no cached feed, the parsed list itself is stored, with no summary item
                    // in front, replacing the empty list getPickedRecords created.
                    pickedRecordsByTagId.put(tagId, recordItems);
                }else {
                    //第一条是标签统计，从第二条开始
                    oldRecordItems.addAll(1, recordItems);
                }

                TagFragment tagFragment = (TagFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("tag_frag");
                if(tagFragment!=null) {
                    tagFragment.refreshAndScrollTop();
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Adds a page of older records to the end of a topic's feed. Example: [summary, C, D] plus [E]
     * gives [summary, C, D, E]. With no feed cached, a summary item from subTagsById comes first
     * and the page follows.
     */
    public void parseOldRecords(String oldRecords){
        if(oldRecords.length()==0){
            return;
        }

        try{
            JSONObject jo = new JSONObject(oldRecords);
            long tagId = jo.getLong("id");
            String tagName = jo.getString("name");
            String records = jo.getString("oldrecords");
            List<RecordItem> recordItems = IslandManager.getInstance().parseRecordArray(records);
            if(recordItems.size()>0) {
                List<RecordItem> oldRecordItems = getPickedRecords(tagId);
                if(oldRecordItems.size()==0){
                    oldRecordItems.add(new RecordItem(subTagsById.get(tagId)));
                    pickedRecordsByTagId.put(tagId,oldRecordItems);
                    oldRecordItems.addAll(recordItems);
                }else {
                    // Inserting at size() appends after every cached record.
                    oldRecordItems.addAll(oldRecordItems.size(), recordItems);
                }
            }

            // finishLoadMore runs even for an empty page, with a count of 0.
            TagFragment tagFragment = (TagFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("tag_frag");
            if(tagFragment!=null) {
                tagFragment.finishLoadMore(recordItems.size());
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //获取关注的话题列表
    public void requestFocusRecords(long uid){
        try {
            JSONObject jo = new JSONObject();
            long lastTime = 0;
            List<FocusRecord> focusRecords = getFocusRecords(uid);
            if(focusRecords.size()>0){
                lastTime = focusRecords.get(focusRecords.size()-1).focusTime;
            }

            jo.put("uid", uid);
            jo.put("lasttime",lastTime);

            SessionManager.getInstance().sendMessage("getuserfocusrecord", jo.toString());

        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Adds one page of a user's followed topics. Empty text means no records: My topics is redrawn
     * and the other user's topic page is hidden. An empty array does nothing, not even a UI
     * refresh.
     */
    public void parseUserFocusRecords(String records){

        if(records.length()==0){
            FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            refreshMyTopics();
            OtherUserFragment otherUserFragment = (OtherUserFragment) fragmentManager.findFragmentByTag("user_other_info_frag");
            if(otherUserFragment!=null){
                otherUserFragment.hideTopicPage();
            }

            return;
        }

        try{
            JSONArray ja = new JSONArray(records);
            long uid =0;
            if(ja.length()>0){
                List<FocusRecord> fr = new ArrayList<>();
                for(int i=0;i<ja.length();i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    // uid is taken from each element, so the last element decides whose list is
                    // extended and which screen is refreshed.
                    uid = jo.getLong("uid");
                    long id = jo.getLong("id");
                    String name = jo.getString("name");
                    int sortid = jo.getInt("sortid");
                    int bigid = jo.getInt("bigid");
                    long contentnum = jo.getLong("contentnum");
                    long usernum = jo.getLong("usernum");
                    long focusnum = jo.getLong("focusednum");
                    long focustime = jo.getLong("focustime");
                    String url = jo.getString("pic_url");
                    boolean recommend = jo.getBoolean("recommend");
                    String intro = jo.getString("intro");

                    // The scan count is passed as 0 and every topic is marked followed, since the
                    // list holds only followed topics.
                    SubTag tag = new SubTag(id, name, 0, contentnum, focusnum,usernum, sortid, bigid, true, url, intro, recommend);
                    FocusRecord aFr = new FocusRecord(tag, focustime);
                    // A topic the list already holds (from the strip, a topic page or a new
                    // follow) is not listed twice.
                    boolean hasAdded = false;
                    for (FocusRecord focusRecord : getFocusRecords(uid)) {
                        if (focusRecord.subTag.subTagId == id) {
                            hasAdded = true;
                            break;
                        }
                    }
                    if (!hasAdded) {
                        fr.add(aFr);
                    }
                }

                List<FocusRecord> focusRecords = getFocusRecords(uid);
                // New records go after the cached ones, in reply order, so the last element stays
                // the oldest follow for the next request.
                focusRecords.addAll(focusRecords.size(),fr);

                //刷新ui
                if(uid == AppManager.getInstance().getCurrentUser().getUid()) {
                    refreshMyTopics();
                }else {
                    OtherUserFragment otherUserFragment = (OtherUserFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("user_other_info_frag");
                    if(otherUserFragment!=null){
                        otherUserFragment.showTopicPage();
                    }
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Linear search of the current user's list by subTagId; a user with no list gets an empty one
     * stored and the answer is false.
     */
    public boolean isFocused(long subtagId){
        long userId = AppManager.getInstance().getCurrentUser().getUid();
        List<FocusRecord> fr = getFocusRecords(userId);
        for(FocusRecord focusRecord : fr){
            if(focusRecord.subTag.subTagId==subtagId) {
                return true;
            }
        }
        return false;
    }

    public void setCurrentTag(CurrentTag tag){
        currentTag = tag;
    }

    /**
     * Drops a followed topic from the current user's list using the subid of a JSON string. An
     * empty string returns at once; a missing key throws before anything changes.
     */
    public void removeFocusedTag(String quary ) {
        if(quary.length()==0) return;

        try {
            JSONObject jo = new JSONObject(quary);
            long bigid = jo.getLong("bigid");
            long subid = jo.getLong("subid");
            String name = jo.getString("name");

            long uid = AppManager.getInstance().getCurrentUser().getUid();
            List<FocusRecord> fr = getFocusRecords(uid);
            // Removing through the iterator avoids a ConcurrentModificationException, and break
            // stops after the first match.
            for(Iterator<FocusRecord> it = fr.iterator();it.hasNext(); ){
                FocusRecord fo = it.next();
                if(fo.subTag.subTagId ==subid) {
                    it.remove();
                    break;
                }
            }
            // The step change and the My topics refresh run even when no record matched subid.
            AppManager.getInstance().getCurrentUser().updateStep(-1);
            refreshMyTopics();

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Redraws My topics when it is open: after its list is loaded, and after a follow or unfollow
     * made on a topic page opened on top of it.
     */
    public void refreshMyTopics(){
        MyTopicFragment myTopicFragment = (MyTopicFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("my_topic_frag");
        if (myTopicFragment != null) {
            myTopicFragment.refreshAdapter();
        }
    }

    /**
     * Not static, so each instance is tied to the enclosing TagManager; parseBigTags creates them.
     */
    public class BigTag{
        public int bigTagId;
        public String bigTagName;

        public BigTag(int bigTagId, String bigTagName, int sortId) {
            this.bigTagId = bigTagId;
            this.bigTagName = bigTagName;
        }
    }

    /**
     * Plain holder set through setCurrentTag; nothing here reads its fields.
     */
    public static class CurrentTag{
        public long currentTagId;
        public String currentTagName;
        public int currentTagSortId;

        public CurrentTag(long currentTagId, String currentTagName, int currentTagSortId) {
            this.currentTagId = currentTagId;
            this.currentTagName = currentTagName;
            this.currentTagSortId = currentTagSortId;
        }
    }

    /**
     * Built from topic JSON by the parse methods. Follow state is looked up in the focus-record
     * lists, through isFocused, not on this object.
     */
    public static class SubTag{
        public long subTagId;
        public String subTagName;
        public long contentNum;
        public long userNum;
        public int bigId;
        public int sortId;

        public String picUrl;
        public String intro;

        public SubTag(long subTagId, String subTagName, long scanNum,
                      long contentNum, long focusedNum, long userNum, int sortId,
                      int bigId, boolean isFocused, String picUrl, String intro, boolean recommend) {
            this.subTagId = subTagId;
            this.subTagName = subTagName;
            this.contentNum = contentNum;
            this.userNum = userNum;
            this.sortId = sortId;
            this.bigId = bigId;

            this.picUrl = picUrl;
            this.intro = intro;
        }
    }

    /**
     * Pairs a topic with the time it was followed; in the current user's list that time comes from
     * createtime or focustime, and the last record's value is the paging cursor.
     */
    public static class FocusRecord {
        public SubTag subTag;
        public long focusTime;

        public FocusRecord(SubTag subTag, long focusTime) {
            this.subTag = subTag;
            this.focusTime = focusTime;
        }
    }

}
