/*
 * Stand-in for WeChat's sign-in service, which cannot be had (the README names it): a plain
 * stand-in with no WeChat account behind it. It answers the exchange of a sign-in code (GET
 * /sns/oauth2/access_token) with an openid and a unionid computed from the code, so that the
 * same code always stands for the same WeChat user.
 */
package driftserver;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * appid, secret, code, grant_type=authorization_code -> {openid, unionid}, as WeChat answers it;
 * a wrong app id or secret, or no code, gets WeChat's {errcode, errmsg} instead.
 */
public class WechatAuth implements Http.Handler {
    public Store store;

    public WechatAuth(Store store) {
        this.store = store;
    }

    @Override
    public void handle(Http.Exchange ex) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : ex.query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String appid = params.getOrDefault("appid", "");
        String code = params.getOrDefault("code", "");
        JSONObject reply = new JSONObject();
        if (!appid.equals(store.wxAppId)) {
            reply.put("errcode", 40013).put("errmsg", "invalid appid");
        } else if (!store.wxAppSecret.equals(params.get("secret"))) {
            reply.put("errcode", 40125).put("errmsg", "invalid appsecret");
        } else if (code.length() == 0 || !"authorization_code".equals(params.get("grant_type"))) {
            reply.put("errcode", 40029).put("errmsg", "invalid code");
        } else {
            // The openid belongs to the app and the WeChat user, the unionid to the user alone.
            reply.put("openid", "o" + PayHeads.hex(PayHeads.digest("SHA-1", appid + ":" + code)).substring(0, 27));
            reply.put("unionid", "u" + PayHeads.hex(PayHeads.digest("SHA-1", code)).substring(0, 27));
        }
        ex.send(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
