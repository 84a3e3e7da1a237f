/*
 * Wraps the Tencent QQ SDK for two jobs: logging in to bind a QQ openid to the account, and
 * sharing text to a QQ friend or to Qzone. initTencent must run before requestUserInfo or doShare,
 * since tencent starts null. The login result arrives through onShareActivityResult, which
 * forwards the activity result to the listener requestUserInfo created. That listener's onComplete
 * then passes the openid to AppManager.bindQq.
 */
package app.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.lifecycle.LoggingCallback;
import app.storage.ToastUtil;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {

    public static final ShareManager instance = new ShareManager();
    /**
     * Scene values that doShare compares against; any other scene shares nothing.
     */
    public static int qqZoneScene = 1;
    public static int qqFriendScene = 0;

    public static ShareManager getInstance() {
        return instance;
    }

    public Tencent tencent = null;
    public IUiListener userInfoListener = null;

    public void requestUserInfo() {

        // The listener is built once and reused, so every later login and onShareActivityResult
        // report to the same object.
        if (userInfoListener == null) {

            userInfoListener = new LoggingCallback() {

                @Override
                public void onWarning(int code) {
                    Log.d("onWarning", "");
                }

                @Override
                public void onError(UiError uiError) {
                    Log.d("onError:", "code:" + uiError.errorCode + ", msg:"
                            + uiError.errorMessage + ", detail:" + uiError.errorDetail);

                    ToastUtil.showToast("绑定失败,请重试", false);
                }

                @Override
                public void onComplete(Object response) {
                    Log.d("onComplete", "");
                    try {

                        // The response is cast to JSONObject; a missing openid throws
                        // JSONException, which is logged and leaves the account unbound.
                        JSONObject data = (JSONObject) response;
                        int ret = data.getInt("ret");
                        String id = data.getString("openid");
                        AppManager.getInstance().bindQq(id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                    Log.d("onCancel", "");
                }
            };
        }

        tencent.login(ActivityHolder.getInstance().getActivity(), "get_simple_userinfo", userInfoListener);
    }

    public void initTencent() {

        // Created once; later calls keep the first instance.
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", ActivityHolder.getInstance().getActivity().getApplicationContext(), "com.callevex.driftbottle.fileprovider");
        }

    }

    public void onShareActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, userInfoListener);
    }

    public void shareToQQ(int type, int scene, String description) {

	    // type 1 replaces the caller's description with a fixed text, and a type other than 0 or 1
	    // shares nothing.
	    if (type == 0) {
	        doShare(scene, description);
        } else if (type == 1) {
            description = "分享给你一张图片";
            doShare(scene, description);
        }
    }

    public final void doShare(int scene, String description) {

        // The friend share sets req_type 1 and appName, which the Qzone share leaves out; both
        // pass a new LoggingCallback on each call.
        if (scene == qqFriendScene) {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", "ta说");
            params.putString("summary", description);
            params.putString("targetUrl", "https://share.example/app/driftbottle/share.html");
            params.putString("appName", "心岛");
            tencent.shareToQQ(ActivityHolder.getInstance().getActivity(), params, new LoggingCallback());
        } else {
            if (scene == qqZoneScene) {
                Bundle params = new Bundle();
                params.putString("title", "ta说");
                params.putString("summary", description);
                params.putString("targetUrl", "https://share.example/app/driftbottle/share.html");
                tencent.shareToQzone(ActivityHolder.getInstance().getActivity(), params, new LoggingCallback());
            }

        }
    }
}
