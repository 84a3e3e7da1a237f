/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. This is its HTTP login (POST /login), which hands the app
 * its uid, token and the address of the hall.
 */
package driftserver;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The app (ServerLoginApi) posts the form field msgdata = {head, data: encrypt(json), msgsign},
 * written without URL encoding, and reads the reply {head, errcode, data} into a 4096-byte
 * buffer, so replies stay short. errcode 107 shows data to the user.
 */
public class Login implements Http.Handler {
    public Store store;

    public Login(Store store) {
        this.store = store;
    }

    @Override
    public void handle(Http.Exchange ex) throws Exception {
        JSONObject reply;
        try {
            String body = new String(ex.body, StandardCharsets.UTF_8);
            String msgdata = body.substring(body.indexOf("msgdata=") + "msgdata=".length());
            if (!msgdata.startsWith("{")) {
                msgdata = URLDecoder.decode(msgdata, "UTF-8");
            }
            JSONObject msg = new JSONObject(msgdata);
            String head = msg.getString("head");
            JSONObject data = new JSONObject(Hall.decrypt(msg.getString("data")));
            synchronized (store) {
                reply = login(head, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new JSONObject().put("head", "").put("errcode", 1).put("data", "请求无效");
        }
        ex.send(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * uuidlogin {uuid} (answered as loginYK), logintel {tel}, loginQQ {openid},
     * loginWechat {openid, unionid}: the account of that guest, phone or openid, made on first
     * sight. loginToken {uid, token}: the account the token belongs to.
     */
    public JSONObject login(String head, JSONObject data) throws Exception {
        String replyHead = head;
        Store.User u = null;
        boolean isnew = false;
        switch (head) {
            case "uuidlogin": {
                replyHead = "loginYK";
                String uuid = data.getString("uuid");
                if (uuid.length() == 0) {
                    return error(replyHead, "游客登录失败");
                }
                Long uid = store.guests.get(uuid);
                if (uid == null) {
                    u = store.newUser();
                    u.guestUuid = uuid;
                    store.guests.put(uuid, u.uid);
                    isnew = true;
                } else {
                    u = store.users.get(uid);
                }
                break;
            }
            case "logintel": {
                String tel = data.getString("tel");
                if (!tel.matches("^1\\d{10}$")) {
                    return error(replyHead, "手机号无效");
                }
                Long uid = store.phones.get(tel);
                if (uid == null) {
                    u = store.newUser();
                    u.tel = tel;
                    store.phones.put(tel, u.uid);
                    isnew = true;
                } else {
                    u = store.users.get(uid);
                }
                break;
            }
            case "loginQQ": {
                String openid = data.getString("openid");
                if (openid.length() == 0) {
                    return error(replyHead, "QQ登录失败");
                }
                Long uid = store.qqOpenids.get(openid);
                if (uid == null) {
                    u = store.newUser();
                    u.qqOpenid = openid;
                    store.qqOpenids.put(openid, u.uid);
                    isnew = true;
                } else {
                    u = store.users.get(uid);
                }
                break;
            }
            case "loginWechat": {
                String openid = data.getString("openid");
                if (openid.length() == 0) {
                    return error(replyHead, "微信登录失败");
                }
                Long uid = store.wechatOpenids.get(openid);
                if (uid == null) {
                    u = store.newUser();
                    u.wechatOpenid = openid;
                    u.wechatUnionid = data.optString("unionid");
                    store.wechatOpenids.put(openid, u.uid);
                    isnew = true;
                } else {
                    u = store.users.get(uid);
                }
                break;
            }
            case "loginToken": {
                u = store.userByToken(data.getLong("uid"), data.getString("token"));
                if (u == null) {
                    return error(replyHead, "登录已失效,请重新登录");
                }
                break;
            }
            default:
                return error(replyHead, "未知请求");
        }
        u.channel = data.optString("channel");
        u.versionCode = data.optInt("version_code");
        u.versionName = data.optString("version_name");

        // Every field SessionManager.applyLoginInfo reads: an update for an older version, the
        // switches of the store.
        boolean isupdate = u.versionCode < store.latestVersionCode;
        JSONObject info = new JSONObject();
        info.put("hall", store.hall);
        info.put("uid", u.uid);
        info.put("token", u.token);
        info.put("isnew", isnew);
        info.put("isupdate", isupdate);
        info.put("updateurl", isupdate ? store.mediaUrl("apk/driftbottle.apk") : "");
        info.put("update_open", isupdate);
        info.put("update_desc", isupdate ? store.updateDesc : "");
        info.put("update_force_open", isupdate && store.updateForce);
        info.put("pay_open", store.payOpen);
        info.put("csj_open", store.csjOpen);
        info.put("csj_open_splash", store.csjOpenSplash);
        info.put("csj_open_stream", store.csjOpenStream);
        info.put("appid", store.wxAppId);
        info.put("appsecret", store.wxAppSecret);

        JSONObject reply = new JSONObject();
        reply.put("head", replyHead);
        reply.put("errcode", 0);
        reply.put("data", Hall.encrypt(info.toString()));
        return reply;
    }

    public static JSONObject error(String head, String text) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("head", head);
        reply.put("errcode", 107);
        reply.put("data", Hall.encrypt(text));
        return reply;
    }
}
