package com.callevex.driftbottle;

import android.app.Application;
import android.content.Context;

import app.bottle.core.HeadsUpNotificationFactory;
import app.base.ActivityHolder;
import app.base.AppManager;
import app.base.MainActivity;
import app.base.BackgroundMusicPlayer;
import app.base.VoicePlayer;
import app.ads.csj.CsjAdManager;
import app.ui.fragment.VoiceFatePublishFragment;
import app.lifecycle.ForegroundCallbacks;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import com.luck.picture.lib.engine.PictureSelectorEngine;
import com.luck.picture.lib.app.IApp;

/**
 * Implements IApp; getAppContext() hands back this Application as the Context, and
 * getPictureSelectorEngine() builds a new HeadsUpNotificationFactory on every call.
 */
public class App extends Application implements IApp {

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public PictureSelectorEngine getPictureSelectorEngine() {
        return new HeadsUpNotificationFactory();
    }

    public final void registerForegroundListener() {
        ForegroundCallbacks.getInstance(this).addListener(new ForegroundCallbacks.ForegroundListener() {
            @Override
            public void onBecameBackground() {
                MainActivity mainActivity = ActivityHolder.getInstance().getActivity();
                // On the voice fate screen, leaving only stops voice playback; use time and music
                // are left alone.
                if(mainActivity.getContainerId() == R.id.layout_voice_fate){
                    VoicePlayer.getInstance().stop();
                }else{
                    // Use time, measured from the stamp set in onBecameForeground; resumed at
                    // 1,000,000 ms and left at 1,030,000 ms gives 30,000.
                    long usetime = System.currentTimeMillis() - ToastUtil.useTimeStart;
                    AppManager.getInstance().setUseTime(usetime);
                    // Music is only touched in player mode 1: paused when the app leaves, played
                    // when it returns.
                    if (BackgroundMusicPlayer.getInstance().getMode() == 1)
                        BackgroundMusicPlayer.getInstance().pause();
                }
            }

            @Override
            public void onBecameForeground() {
                // Stored before the early returns below so the next background event can always
                // measure the use time from this value.
                ToastUtil.useTimeStart = System.currentTimeMillis();
                MainActivity mainActivity = ActivityHolder.getInstance().getActivity();
                // The tag must match the one used when this fragment is added, or the check never
                // finds it.
                VoiceFatePublishFragment voiceFatePublishFragment = (VoiceFatePublishFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
                if(voiceFatePublishFragment!=null){
                    return;
                }
                if(mainActivity.getContainerId() == R.id.layout_voice_fate){
                    return;
                }
                if (BackgroundMusicPlayer.getInstance().getMode() == 1)
                    BackgroundMusicPlayer.getInstance().play();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        com.luck.picture.lib.app.PictureAppMaster.getInstance().setApp(this);
        // User info is loaded before isOpenCsj is read, because that check comes from the stored
        // preferences.
        UserPrefs.loadUserInfo(this);
        registerForegroundListener();
        AppManager.getInstance().registerDownloadReceiver(this);
        if(UserPrefs.isOpenCsj()){
            CsjAdManager.getInstance().init(this);
        }
    }
}
