/*
 * Stand-in for IUiListener of the QQ SDK (com.tencent.tauth), written here because no package
 * registry serves that SDK. Tencent reports login and share results through it.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
