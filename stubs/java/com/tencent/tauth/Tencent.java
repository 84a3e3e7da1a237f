/*
 * Stand-in for Tencent of the QQ SDK (com.tencent.tauth), written here because no package registry
 * serves that SDK. Only the members the app calls, written from its calls. There is no QQ client to
 * hand over to: login answers at once with this device's QQ account, an openid made on the first
 * login and kept in the app's preferences, and shares report through the listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    public String appId;
    public Context context;
    public String authorities;
    public Handler handler = new Handler(Looper.getMainLooper());

    public Tencent(String appId, Context context, String authorities) {
        this.appId = appId;
        this.context = context;
        this.authorities = authorities;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, context, authorities);
    }

    /**
     * The openid of this device's account for appId: made once, then the same on every login.
     */
    public String getOpenId() {
        SharedPreferences prefs = context.getSharedPreferences("tencent_qq_account", Context.MODE_PRIVATE);
        String openId = prefs.getString(appId, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString(appId, openId).apply();
        }
        return openId;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", getOpenId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.post(() -> listener.onComplete(response));
        return 0;
    }

    /**
     * Nothing is started for a result here, so no result belongs to the SDK.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    /**
     * A share needs a title and a link; with both it completes with ret 0.
     */
    public void share(Bundle params, IUiListener listener) {
        if (TextUtils.isEmpty(params.getString("title")) || TextUtils.isEmpty(params.getString("targetUrl"))) {
            handler.post(() -> listener.onError(new UiError(-6, "title and targetUrl are required", null)));
            return;
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.post(() -> listener.onComplete(response));
    }
}
