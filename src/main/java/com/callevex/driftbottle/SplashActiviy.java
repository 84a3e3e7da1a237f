package com.callevex.driftbottle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import app.ads.csj.CsjAdManager;
import app.base.ActivityHolder;
import app.base.MainActivity;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * The launcher. With the ads and the splash ad turned on in the stored settings it shows the CSJ
 * splash for a few seconds; then, or at once, it opens the login screen and closes itself.
 */
public class SplashActiviy extends MainActivity {
    /**
     * CsjAdManager.loadSplashAd2 answers each load with exactly one of these.
     */
    public interface SplashAdCallback {
        void onSplashReady(TTSplashAd ad);

        void onSplashFailed();
    }

    public FrameLayout splashLayout = null;

    public void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "Splash";
        Log.d(logTag, "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashLayout = (FrameLayout) findViewById(R.id.layout_splash);
        // The app's callbacks (foreground, toasts) reach the screen through the holder.
        ActivityHolder.getInstance().setActivity(this, R.id.layout_splash);

        UserPrefs.loadUserInfo(this);
        if (UserPrefs.isOpenCsj() && UserPrefs.isSplashCsj()) {
            CsjAdManager.getInstance().loadSplashAd2(this, ToastUtil.getScreenWidth(this), ToastUtil.getScreenHeight(this), new SplashAdCallback() {
                @Override
                public void onSplashReady(TTSplashAd ad) {
                    //开屏广告展示3秒后进入登录
                    splashLayout.addView(ad.getSplashView());
                    new Handler().postDelayed(() -> openLogin(), 3000);
                }

                @Override
                public void onSplashFailed() {
                    openLogin();
                }
            });
        } else {
            openLogin();
        }
    }
}
