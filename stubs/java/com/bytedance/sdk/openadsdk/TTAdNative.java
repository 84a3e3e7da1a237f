/*
 * Stand-in for TTAdNative of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls. Loads
 * answer on the main thread once the SDK is initialised.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    public Context context;

    public TTAdNative(Context context) {
        this.context = context;
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TTSplashAd ad);

        void onTimeout();
    }

    /**
     * Makes the slot's count of feed ads; each becomes a view on render().
     */
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        if (!TTAdSdk.isInitSuccess()) {
            TTAdSdk.handler.post(() -> listener.onError(4001, "sdk is not initialized"));
            return;
        }
        List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) {
            ads.add(new TTNativeExpressAd(context, slot));
        }
        TTAdSdk.handler.post(() -> listener.onNativeExpressAdLoad(ads));
    }

    /**
     * The splash ad is made here at once, so it always comes before the timeout.
     */
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
        if (!TTAdSdk.isInitSuccess()) {
            TTAdSdk.handler.post(() -> listener.onError(4001, "sdk is not initialized"));
            return;
        }
        TTSplashAd ad = new TTSplashAd(context, slot);
        TTAdSdk.handler.post(() -> listener.onSplashAdLoad(ad));
    }
}
