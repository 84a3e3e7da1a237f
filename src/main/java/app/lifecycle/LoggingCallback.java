/*
 * Implements the Tencent IUiListener by only logging each callback. onError logs the error code,
 * message and detail; the other callbacks log an empty message.
 */
package app.lifecycle;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class LoggingCallback implements IUiListener {

    @Override
    public void onWarning(int i) {
        Log.d("onWarning", "");
    }

    @Override
    public void onError(UiError e) {
        Log.d("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
    }

    @Override
    public void onComplete(Object o) {
        Log.d("onComplete", "");
    }

    @Override
    public void onCancel() {
        Log.d("onCancel", "");
    }
}
