/*
 * Stand-in for TTAdSdk of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls. It keeps
 * the config and answers init; ads are plain views made here, as there is no ad server.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdSdk {
    public static TTAdConfig config = null;
    public static boolean initSuccess = false;
    public static final TTAdManager adManager = new TTAdManager();
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * Init needs an app id; the answer comes on the main thread.
     */
    public static void init(Context context, TTAdConfig adConfig, InitCallback callback) {
        if (TextUtils.isEmpty(adConfig.appId)) {
            handler.post(() -> callback.fail(4000, "appId is empty"));
            return;
        }
        config = adConfig;
        initSuccess = true;
        handler.post(callback::success);
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
