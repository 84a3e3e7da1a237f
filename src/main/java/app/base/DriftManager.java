/*
 * Holds the drift-bottle client state in one shared instance: a waiting flag, the bottle on show,
 * bottles sent but not yet confirmed, and a list of chat items. Requests are built as JSON text
 * and passed to SessionManager.sendMessage under a command name, and replies come back as strings
 * to the on... handlers, which parse them and update the same fields. A pick is pickBottle, which
 * sets waiting, followed by onBottleReceived, which clears it and stores the new bottle. A send
 * stores a Place under a client ID in pendingBottles, and onBottleSent finds it by that ID to add
 * the server's bottle id and time.
 */
package app.base;

import com.luck.picture.lib.entity.LocalMedia;

import app.model2.LocationInfo;
import app.model2.Place;
import app.session.SessionManager;

import com.callevex.driftbottle.DriftActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriftManager {
    /**
     * Created when the class loads; getInstance returns this object.
     */
    public static final DriftManager instance = new DriftManager();
    /**
     * Set by pickBottle and cleared by onBottleReceived, so it is true while a pick request awaits
     * its reply.
     */
    public boolean waiting;
    /**
     * Keyed by the client ID built in sendMessage; entries are added there, read by onBottleSent
     * and removed only by reset.
     */
    public Map<String, Place> pendingBottles;
    public Place currentBottle;
    public List<LocalMedia> chatItems;

    public static DriftManager getInstance() {
        return instance;
    }

    /**
     * currentBottle must be non-null here. If building the JSON fails, nothing is sent and the
     * bottle is kept.
     */
    public void throwBackBottle() {
        try {
            JSONObject root = new JSONObject();
            root.put("bottleid", currentBottle.getBottleId());
            SessionManager.getInstance().sendMessage("backdriftbottle", root.toString());
            currentBottle = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both collections are emptied in place rather than replaced, so code already holding
     * pendingBottles or chatItems sees them empty.
     */
    public void reset() {
        pendingBottles.clear();
        waiting = false;
        currentBottle = null;
        chatItems.clear();
    }

    /**
     * Position 0 empties chatItems before the activity is told which tab was chosen.
     */
    public void onSelectionChanged(int position) {
        if (position == 0)
            clearChatItems();
        ActivityHolder.getInstance().getActivity().onTabSelected(position);
    }

    public void pickBottle() {
        // Dropped before the request goes out, so getCurrentBottle returns null until a reply with
        // a bottle arrives.
        currentBottle = null;
        waiting = true;
        SessionManager.getInstance().sendMessage("getdriftbottle", "{}");
    }

    public Place getCurrentBottle() {
        return currentBottle;
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * waiting is cleared and the pick animation resumed for every reply. An empty reply (no
     * bottle, or a failed request) and a parse failure set no new bottle.
     */
    public void onBottleReceived(String content) {
        waiting = false;
        // The empty case resumes the animation here because the return below skips the resume at
        // the end of the method.
        if (content.length() == 0)
            ((DriftActivity) ActivityHolder.getInstance().getActivity()).resumePickAnimation();
        if (content.length() == 0)
            return;
        try {
            // Every key is required; a missing or mistyped one throws before currentBottle is
            // assigned, so a bad reply leaves the bottle as it was.
            JSONObject root = new JSONObject(content);
            long bottleID = root.getLong("bottleid");
            long uid = root.getLong("uid");
            String nickname = root.getString("nickname");
            String faceurl = root.getString("faceurl");
            String msg = root.getString("msg");
            String voice = root.getString("voice_url");
            int msgType = root.getInt("msg_type");
            int msgLen = root.getInt("msglen");
            long time = root.getLong("create_time");
            currentBottle = new Place(bottleID, uid, nickname, faceurl, msg, "", "",
                    msgType, time);
            // msglen is kept through setVoiceLength and the voice URL through setVoiceUrl.
            currentBottle.setVoiceLength(msgLen);
            currentBottle.setVoiceUrl(voice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((DriftActivity) ActivityHolder.getInstance().getActivity()).resumePickAnimation();
    }

    public void onSexOptionReceived(String content) {
        // An empty reply changes neither user setting.
        if (content.length() == 0)
            return;
        try {
            JSONObject root = new JSONObject(content);
            int sexoption = root.getInt("sex_option");
            LocationInfo u = AppManager.getInstance().getCurrentUser();
            // type 1 is the voice fate's option, 0 the drift bottle's.
            if (root.optInt("type") == 1) u.setLimit(sexoption);
            else u.setRadius(sexoption);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCurrentBottle(Place bottle) {
        currentBottle = bottle;
    }

    /**
     * Type 0 sends the text as msg and type 1 sends a voice URL; other types send neither. The
     * client ID joins the user's uid and the current millis: 42 and 1000 give "42_1000". Two
     * sends in the same millisecond share a key.
     */
    public void sendMessage(String msg, int msgType, int length) {
        try {
            JSONObject root = new JSONObject();
            if (msgType == 0) {
                root.put("msg", msg);
            } else if (msgType == 1) {
                root.put("voice_url", msg);
            }
            // msglen is sent for every type, including types that carry neither msg nor voice_url.
            root.put("msglen", length);
            LocationInfo currentUser =
                    AppManager.getInstance().getCurrentUser();
            String clientID = currentUser.getUid() + "_" + System.currentTimeMillis();
            root.put("msgtype", msgType);
            root.put("clientid", clientID);
            // The local Place is stored before the request is sent, so onBottleSent can find it by
            // the clientid the server echoes back.
            Place bottle = new Place(clientID,
                    currentUser.getUid(), currentUser.getNickname(), currentUser.getFaceUrl(),
                    msg, currentUser.getLatitude(), currentUser.getLongitude(), msgType);
            pendingBottles.put(clientID, bottle);
            SessionManager.getInstance().sendMessage("driftbottle", root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearChatItems() {
        chatItems.clear();
    }

    /**
     * The reply's clientid must be one stored by sendMessage. The entry stays in pendingBottles
     * after its id and time are filled in.
     */
    public void onBottleSent(String content) {
        if (content.length() == 0)
            return;
        try {
            JSONObject root = new JSONObject(content);
            long bottleID = root.getLong("bottleid");
            String clientID = root.getString("clientid");
            long time = root.getLong("time");
            Place bottle = pendingBottles.get(clientID);
            bottle.setBottleId(bottleID);
            bottle.setCreatedAt(time);
            // Moving to tab 0 also empties chatItems through onSelectionChanged.
            onSelectionChanged(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with no bottle, not waiting and empty collections, the same state reset returns to.
     */
    public DriftManager() {
        currentBottle = null;
        waiting = false;
        pendingBottles = new HashMap<>();
        chatItems = new ArrayList<>();
    }
}
