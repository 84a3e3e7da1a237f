/*
 * Stand-in for TTSplashAd of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls. The
 * splash ad is a plain view at the slot's image size.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class TTSplashAd {
    public Context context;
    public AdSlot slot;

    public TTSplashAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public TextView getSplashView() {
        TextView view = new TextView(context);
        view.setText("广告 · " + TTAdSdk.config.appName + " · " + slot.codeId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.WHITE);
        view.setLayoutParams(new ViewGroup.LayoutParams(slot.imageWidth, slot.imageHeight));
        return view;
    }
}
