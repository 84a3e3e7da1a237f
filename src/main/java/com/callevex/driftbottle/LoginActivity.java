package com.callevex.driftbottle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.base.ActivityHolder;
import app.base.MainActivity;
import app.base.ShareManager;
import app.base.WeChatManager;
import app.lifecycle.LoggingCallback;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The login screen. It points ServerLoginApi at the server named in the settings and logs in
 * again with the stored token, or as a guest when there is none; phone, QQ and WeChat logins are
 * offered too. The login reply opens the hall socket, and its loginhall answer reaches
 * handleIslandData on this activity through the holder, which opens the island.
 */
public class LoginActivity extends MainActivity {
    /**
     * Started with the first login screen and never stopped: once a second it runs
     * SessionManager.keepAlive on the main thread (ping, new-pick check, reconnect, and the
     * screens' checkPauseTimeout).
     */
    public static Timer keepAliveTimer = null;

    public ImageView imgRetry = null;

    /**
     * A setting from the "settings" preferences, or its default from res/values/settings.xml.
     */
    public String getSetting(String key, int resId) {
        return getSharedPreferences("settings", 0).getString(key, getString(resId));
    }

    public void startLogin() {
        imgRetry.setVisibility(View.INVISIBLE);
        //有登录信息则用token登录, 否则游客登录
        if (!ServerLoginApi.tryTokenLogin()) {
            ServerLoginApi.postUuidLogin(this);
        }
    }

    /**
     * Called from the login thread when a guest, stored-token, phone, QQ or WeChat login could not
     * reach the server.
     */
    public void showLoginFailed() {
        ToastUtil.showToast("登录失败,请重试", false);
        runOnUiThread(() -> imgRetry.setVisibility(View.VISIBLE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "Login";
        Log.d(logTag, "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The login threads, the session and the loginhall answer reach this activity through the
        // holder.
        ActivityHolder.getInstance().setActivity(this, R.id.layout_login);

        ServerLoginApi.setLoginParams(getSetting("login_url", R.string.login_url),
                getSetting("oss_credentials_url", R.string.oss_credentials_url), UserPrefs.getToken(), UserPrefs.getUid());
        ServerLoginApi.ossEndpoint = getSetting("oss_endpoint", R.string.oss_endpoint);
        ServerLoginApi.mediaBase = getSetting("media_base", R.string.media_base);
        ServerLoginApi.wechatTokenUrl = getSetting("wechat_token_url", R.string.wechat_token_url);

        if (keepAliveTimer == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            keepAliveTimer = new Timer(true);
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> SessionManager.getInstance().keepAlive());
                }
            }, 1000, 1000);
        }

        imgRetry = (ImageView) findViewById(R.id.img_retry);
        imgRetry.setOnClickListener(v -> startLogin());

        //手机号登录
        ImageView imgTelLogin = (ImageView) findViewById(R.id.img_tel_login);
        imgTelLogin.setOnClickListener(v -> {
            EditText editTel = (EditText) findViewById(R.id.edit_tel);
            String telephone = editTel.getText().toString();
            if (ToastUtil.isValidPhone(telephone) == false) {
                ToastUtil.showToast("手机输入不合法", false);
                return;
            }
            ServerLoginApi.postTelLogin(telephone);
        });

        //QQ登录: 取得openid后登录
        ImageView imgQqLogin = (ImageView) findViewById(R.id.img_qq_login);
        imgQqLogin.setOnClickListener(v -> {
            ShareManager.getInstance().initTencent();
            ShareManager.getInstance().tencent.login(this, "get_simple_userinfo", new LoggingCallback() {
                @Override
                public void onComplete(Object response) {
                    try {
                        JSONObject data = (JSONObject) response;
                        ServerLoginApi.postOpenIdLogin(data.getString("openid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        });

        //微信登录: 微信的appid由服务器在登录时下发, 此前不显示
        ImageView imgWechatLogin = (ImageView) findViewById(R.id.img_wechat_login);
        if (WeChatManager.getInstance().getAppId().length() == 0) {
            imgWechatLogin.setVisibility(View.INVISIBLE);
        }
        imgWechatLogin.setOnClickListener(v -> {
            WeChatManager.getInstance().initWeChat();
            WeChatManager.getInstance().loginWeChat();
        });

        // 重新登录(岛上角落连点10次)时不自动登录, 由用户选择登录方式 (重试按钮即游客/令牌登录)
        if (ToastUtil.loginState) {
            ToastUtil.setLoginState(false);
            imgRetry.setVisibility(View.VISIBLE);
        } else {
            startLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityHolder.getInstance().setActivity(this, R.id.layout_login);
    }
}
