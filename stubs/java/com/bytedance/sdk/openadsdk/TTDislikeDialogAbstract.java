/*
 * Stand-in for TTDislikeDialogAbstract of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls. A
 * dialog whose content is the app's layout.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class TTDislikeDialogAbstract extends Dialog {

    public TTDislikeDialogAbstract(Context context) {
        super(context);
    }

    public abstract int getLayoutId();

    public abstract int[] getTTDislikeListViewIds();

    public abstract ViewGroup.LayoutParams getLayoutParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        if (getLayoutParams() == null) {
            setContentView(content);
        } else {
            setContentView(content, getLayoutParams());
        }
    }

    /**
     * The page that tells why this ad was shown; these ads carry no such page, so the dialog
     * closes.
     */
    public void startPersonalizePromptActivity() {
        dismiss();
    }
}
