package com.callevex.driftbottle.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.base.AppManager;
import app.base.WeChatManager;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat hands its answers to this activity, which the SDK finds by its name. The answer to
 * WeChatManager.loginWeChat carries a code; the code is exchanged for the openid and unionid at
 * WeChat's sign-in service (the wechat_token_url setting, which LoginActivity reads), and these
 * are bound to the account, or, with no hall connection (the login screen), log in. A cancelled
 * or refused sign-in changes nothing. It shows nothing and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public String logTag = "WXEntry";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatManager.getInstance().getWxApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeChatManager.getInstance().getWxApi().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(logTag, "onResp: " + resp.getType() + " " + resp.errCode);
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getAccessToken(((SendAuth.Resp) resp).code);
        }
    }

    /**
     * GET sns/oauth2/access_token with the app id, the app secret and the code, off the UI thread;
     * the reply's openid and unionid go to AppManager.bindWechat on the UI thread, or to
     * ServerLoginApi.postWechatLogin when there is no hall connection. A reply without an openid
     * (an error) binds nothing.
     */
    public void getAccessToken(String code) {
        String url = ServerLoginApi.wechatTokenUrl
                + "?appid=" + WeChatManager.getInstance().getAppId()
                + "&secret=" + WeChatManager.getInstance().getAppSecret()
                + "&code=" + code + "&grant_type=authorization_code";
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    final String openid = json.getString("openid");
                    final String unionid = json.optString("unionid");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (SessionManager.getInstance().socket == null)
                            ServerLoginApi.postWechatLogin(openid, unionid);
                        else
                            AppManager.getInstance().bindWechat(openid, unionid);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
