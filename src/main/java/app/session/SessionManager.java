/*
 * Keeps one websocket session to the hall server and builds the JSON frames sent over it.
 * applyLoginInfo takes a decrypted login reply and does four things in order: it stores the
 * update, pay and ad flags, saves the credentials, clears the other managers' caches, and opens a
 * new WebSocketClient to the host it was given. sendLogin, sendPing and sendMessage wrap a head,
 * the encrypted data and a msgsign holding the current encode value into one text frame. Each of
 * them returns early while socket is null, so nothing is sent before applyLoginInfo runs or after
 * close. keepAlive paces pings, pick checks and reconnects against three static timestamps, so
 * what it does depends on how often it is called.
 */
package app.session;

import android.util.Log;

import app.base.ActivityHolder;
import app.base.BottleLoveManager;
import app.base.ChatManager;
import app.base.CommentManager;
import app.base.DriftBottleManager;
import app.base.DriftManager;
import app.base.FocusManager;
import app.base.IslandManager;
import app.base.KefuChatManager;
import app.base.MainActivity;
import app.base.AppManager;
import app.base.PictureUploader;
import app.base.TagManager;
import app.base.VoiceFateManager;
import app.base.VoiceFateManager2;
import app.base.WeChatManager;
import app.push.websocket.WebSocketClient;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    public static volatile SessionManager instance;
    /**
     * Double-checked locking. Because instance is volatile, the second null check inside the lock
     * sees a fully built object, and two racing callers still end up with the same one.
     */
    public static SessionManager getInstance() {
        if(instance==null)
            synchronized (SessionManager.class) {
                if(instance==null)
                    instance = new SessionManager();
            }
        return instance;
    }

    /**
     * Set only by applyLoginInfo and cleared by close. Every send path and keepAlive checks it for
     * null first.
     */
    public WebSocketClient socket = null;
    /**
     * Copied into msgsign.encode of every outgoing frame, and of the HTTP login posts in
     * ServerLoginApi too. It stays 0 until setEncode is called.
     */
    public int encode = 0;

    /**
     * Drops the reference after closing, so later sends and keepAlive's socket work do nothing
     * until the next applyLoginInfo.
     */
    public void close(){
        if(socket!=null){
            socket.close();
            socket = null;
        }
    }

    /**
     * Each getter throws JSONException on a missing or mistyped key. The catch at the end then
     * skips every later step, while the steps already done stay done. For example, a missing
     * "appid" leaves the update and ad settings saved, but no login is saved and no socket is
     * opened.
     */
    public void applyLoginInfo(String data){
        try {
            JSONObject jsondata = new JSONObject(data);
            String hallIp = jsondata.getString("hall"); //host:port
            long loginUid = jsondata.getLong("uid");
            String loginToken = jsondata.getString("token");


            boolean isnew = jsondata.getBoolean("isnew");
            boolean isupdate = jsondata.getBoolean("isupdate");
            ToastUtil.setUpdateInfo(isupdate, jsondata.getString("updateurl"), jsondata.getBoolean("update_open"), jsondata.getString("update_desc"));
            ToastUtil.setPayOpen(jsondata.getBoolean("pay_open"));
            boolean force_open = jsondata.getBoolean("update_force_open");
            ToastUtil.setForceUpdate(force_open);

            // The same activity is used both for the preference writes and for posting the
            // force-update screen to the UI thread.
            final MainActivity activity = ActivityHolder.getInstance().getActivity();
            UserPrefs.saveCsjSettings(activity, jsondata.getBoolean("csj_open"),
                    jsondata.getBoolean("csj_open_splash"), jsondata.getBoolean("csj_open_stream"));





            // A forced update clears the ad settings saved just above and shows the update screen.
            // It then returns before the credentials are saved, the caches are reset or a socket
            // is opened.
            if(isupdate&&force_open){
                //强制更新
                UserPrefs.saveCsjSettings(activity, false, false, false);
                activity.runOnUiThread(activity::showForceUpdate);
                return ;
            }

            String wxappid = jsondata.getString("appid");
            String appsecret = jsondata.getString("appsecret");
            WeChatManager.getInstance().init(wxappid, appsecret);
            // The server URL and access key in ServerLoginApi are passed back unchanged, so only
            // its token and uid change, and a later tryTokenLogin posts the new pair.
            UserPrefs.saveLoginInfo(activity, loginToken, loginUid);
            ServerLoginApi.setLoginParams(ServerLoginApi.serverUrl, ServerLoginApi.accessKey, loginToken, loginUid);

            // The caches are reset before the socket is created, so nothing left from a previous
            // account is still held when the new session starts sending.
            AppManager.getInstance().reset();
            IslandManager.getInstance().reset();
            BottleLoveManager.getInstance().clearCache();
            KefuChatManager.getInstance().clear();
            PictureUploader.getInstance().clearTasks();
            CommentManager.getInstance().clear();
            TagManager.getInstance().clearAll();
            ChatManager.getInstance().clearAll();
            DriftBottleManager.getInstance().reset();
            FocusManager.getInstance().clearLists();
            DriftManager.getInstance().reset();
            VoiceFateManager.getInstance().reset();
            VoiceFateManager2.getInstance().clearAll();

            AppManager.getInstance().setLoaded(isnew);

            socket = new WebSocketClient("ws://"+hallIp, this, loginUid, loginToken);
            socket.connect();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public int getEncode(){
        return encode;
    }
    /**
     * The uid and token go inside the encrypted data together with the saved new bottle id. The
     * frame looks like {head:"loginhall", msgsign:{encode}, data:<encrypted>}.
     */
    public void sendLogin(long uid, String token){
        try {
            if(socket==null)
                return;
            JSONObject sendobj = new JSONObject();
            sendobj.put("head", "loginhall");
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("uid", uid);
            data.put("newbottleid", UserPrefs.getNewBottleId());
            JSONObject msgsign = new JSONObject();
            // This reads the singleton's encode, which is the same field as this.encode when
            // called on the singleton.
            msgsign.put("encode", getInstance().getEncode());
            sendobj.put("msgsign", msgsign);
            sendobj.put("data", ToastUtil.encrypt(data.toString()));
            socket.send(sendobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These are static and shared by every call. A value of 0 means the step has never run.
     */
    public static long lastPingTime = 0;
    public static long lastCheckTime = 0;
    public static long lastReconnectTime = 0;

    public void sendPing() {
        try {
            if(socket==null)
                return;
            JSONObject sendobj = new JSONObject();
            sendobj.put("head", "ping");
            // A ping carries the encryption of an empty string as its data.
            sendobj.put("data", ToastUtil.encrypt(""));
            JSONObject msgsign = new JSONObject();
            msgsign.put("encode", getInstance().getEncode());
            sendobj.put("msgsign", msgsign);
            socket.send(sendobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * jsonData is encrypted as one string, whatever it holds. Unlike the other senders, this one
     * logs an error when there is no socket.
     */
    public void sendMessage(String head, String jsonData){
        if(socket==null)
        {
            Log.e("SendMsg", "websocket is null");
            return;
        }
        try {
            JSONObject sendobj = new JSONObject();
            sendobj.put("head", head);
            sendobj.put("data", ToastUtil.encrypt(jsonData));
            JSONObject msgsign = new JSONObject();
            msgsign.put("encode", getInstance().getEncode());
            sendobj.put("msgsign", msgsign);
            socket.send(sendobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setEncode(int encode){
        this.encode = encode;
    }

    public void sendCheckNewPick() {
        if(socket == null)
            return ;
        sendMessage("checknewpick", "{}");
    }

    /**
     * Pings go out when more than 7000 ms have passed since the last one. The check block only
     * stamps the time on the first call, because lastCheckTime is still 0; from then on it sends a
     * pick check whenever more than 120000 ms have passed, e.g. a call at t+120001 after a stamp
     * at t. While checkConnection is false, release runs at most once every 3000 ms.
     */
    public void keepAlive() {
        if(socket!=null){
            if(System.currentTimeMillis() - lastPingTime > 7000){
                lastPingTime = System.currentTimeMillis();
                sendPing();
            }

            if(System.currentTimeMillis() - lastCheckTime > 120*1000){ //2分钟一次,手动检查
                if(lastCheckTime != 0)
                    sendCheckNewPick();
                lastCheckTime = System.currentTimeMillis();
            }

            if(!socket.checkConnection()) {
                if(System.currentTimeMillis() - lastReconnectTime > 3000) {
                    socket.release();
                    lastReconnectTime = System.currentTimeMillis();
                }
            }
        }
        // This runs on every call, whether or not a socket exists.
        ActivityHolder.getInstance().getActivity().checkPauseTimeout();
    }
}
