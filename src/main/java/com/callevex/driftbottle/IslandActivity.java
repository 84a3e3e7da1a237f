/*
 * Runs the island home screen: it picks a layout and an animated sky for the slot returned by
 * ToastUtil.getTimeSlot(), shows badge dots from flags held by the app's singleton managers, and
 * passes base-class callbacks on to whichever fragment is attached under a known tag. onCreate
 * must call setContentView before any view lookup, and it does so before it binds the badges,
 * registers with ActivityHolder and AppManager, and starts the scene and music. The running sky
 * animation is kept in sceneAnimatorSet so that onDestroy can cancel it. The rolling sky is
 * stopped on pause and when navigating away, and restarted in onResume through onDataRefreshed.
 */
package com.callevex.driftbottle;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.RequestBuilder;

import app.particle.ParticleConfig;
import app.particle.ParticleView;
import app.storage.ToastUtil;
import app.base.ActivityHolder;
import app.base.BackgroundMusicPlayer;
import app.base.BottleLoveManager;
import app.base.IslandManager;
import app.base.ChatManager;
import app.base.CommentManager;
import app.base.DriftBottleManager;
import app.base.FocusManager;
import app.base.MainActivity;
import app.base.PraiseManager;
import app.base.TagManager;
import app.base.AppManager;
import app.base.VoiceFateManager;
import app.base.VoiceFateManager2;
import app.comment.popup.PopupPro;
import app.session.SessionManager;
import app.ui.fragment.MineInfoFragment;
import app.ui.fragment.ModifyNameFragment;
import app.ui.fragment.ProFragment;
import app.ui.fragment.UserInfoFragment;
import app.ui.fragment.VoiceFatePublishFragment;
import app.ui.fragment.WaitForDataFragment;

import com.callevex.driftbottle.viewgroup.RollImageView;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class IslandActivity extends MainActivity {
    /**
     * Each badge stays null until onCreate looks it up, which is why onChatStarted checks every
     * one before use.
     */
    public ImageView notifyBadge = null;
    public ImageView dotBadge = null;
    public ImageView messageBadge = null;
    public ImageView voiceFateBadge = null;

    /**
     * Uses the activity held by ActivityHolder as the launching context, so callers need no
     * Context of their own; each call starts a new IslandActivity with a plain intent and no
     * flags.
     */
    public static void start() {
        Context context = ActivityHolder.getInstance().getActivity();
        Intent intent = new Intent(context, IslandActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDataRefreshed() {
        // Restarts the rolling sky image; stopRollAnimation is its counterpart, and onResume calls
        // this so the roll resumes on return.
        RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        if (rollImageView != null) {
            rollImageView.startAnimation();
        }
    }

    @Override
    public void onChatStarted() {
        // Visibility is changed inside runOnUiThread so callers on other threads can use this; on
        // the UI thread the block runs at once.
        runOnUiThread(() -> {
            if (notifyBadge != null) {
                // Any one of the seven flags shows the badge; for example, if only isNewPick() is
                // true, the badge becomes VISIBLE.
                boolean hasNotify = ChatManager.getInstance().isChatOpen() || CommentManager.getInstance().isEntered()
                        || BottleLoveManager.getInstance().isHitLoveEnabled() ||
                        PraiseManager.getInstance().isHitLoveMode() || FocusManager.getInstance().isFocusMode()
                        || IslandManager.getInstance().isNewRecord() || IslandManager.getInstance().isNewPick();
                notifyBadge.setVisibility(hasNotify ? View.VISIBLE : View.INVISIBLE);
            }

            if (dotBadge != null) {
                // The dot also shows while the sex is unset (0), or when both hasNetwork and isVip
                // are set.
                boolean hasDot = AppManager.getInstance().isLoaded() || (ToastUtil.hasNetwork && ToastUtil.isVip)
                        || AppManager.getInstance().getSex() == 0;
                dotBadge.setVisibility(hasDot ? View.VISIBLE : View.INVISIBLE);
            }

            if (messageBadge != null) {
                // The message badge simply mirrors DriftBottleManager's pending state.
                if (DriftBottleManager.getInstance().isPending()) {
                    messageBadge.setVisibility(View.VISIBLE);
                } else {
                    messageBadge.setVisibility(View.INVISIBLE);
                }
            }

            if (voiceFateBadge != null) {
                // The voice-fate dot shows when either of the two voice-fate managers reports its
                // flag.
                boolean isDot = VoiceFateManager2.getInstance().isVoiceFateOpen() ||
                        VoiceFateManager.getInstance().isHitLoveEntered();
                voiceFateBadge.setVisibility(isDot ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onVoiceStarted() {
        runOnUiThread(() -> {
            // This path can only turn the badge on; it is hidden again only when onChatStarted
            // recomputes it and finds no flag set.
            if (notifyBadge.getVisibility() == View.INVISIBLE) {
                notifyBadge.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment is found through the activity held by ActivityHolder. For slots 2 and 3
        // with the user info fragment attached, this reapplies the same flags onCreate sets on API
        // 21+ before the default back handling runs.
        FragmentManager fragMgr = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
        UserInfoFragment userInfoFragment = (UserInfoFragment) fragMgr.findFragmentByTag("user_my_info_frag");
        if (userInfoFragment != null) {
            if (ToastUtil.getTimeSlot() == 2
                    || ToastUtil.getTimeSlot() == 3) {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onMessageReceived(int type, String json) {
        // The upload result reaches the publish fragment only if it is attached at that moment;
        // otherwise it is dropped.
        runOnUiThread(() -> {
            FragmentManager fragMgr = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
            VoiceFatePublishFragment publishFragment = (VoiceFatePublishFragment) fragMgr.findFragmentByTag("voice_fate_publish_frag");
            if (publishFragment != null) {
                publishFragment.onUploadResult(type, json);
            }
        });
    }

    @Override
    public void onNetworkRestored() {
        // Closes the name-editing fragment if it is present, then reloads the avatar and nickname
        // on the UI thread.
        FragmentManager fragMgr = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
        ModifyNameFragment modifyNameFragment = (ModifyNameFragment) fragMgr.findFragmentByTag("frag_modify_name");
        if (modifyNameFragment != null) {
            modifyNameFragment.closePublishFragment();
        }

        runOnUiThread(this::refreshProfile);
    }

    @Override
    public File getIslandGifFile() {
        // The base class supplies the file. Only when it exists is it loaded into img_river as an
        // animated GIF through Glide, and the file is returned whether or not it was used.
        File file = super.getIslandGifFile();
        if (file != null && file.exists()) {
            ImageView imageView = (ImageView) findViewById(R.id.img_river);
            com.bumptech.glide.request.BaseRequestOptions builder = com.bumptech.glide.Glide.with(imageView.getContext()).asGif().load(file);
            // The slot indexes the six-entry placeholder array, so it must lie in 0–5. For
            // example, slot 3 shows the night river while the GIF decodes, and slot 5 shows the
            // day background.
            int scene = ToastUtil.getTimeSlot();

            //按场景使用本地图作为占位
            int[] placeholders = new int[]{R.mipmap.island_st_bg,
                    R.mipmap.island_dusk_river,
                    R.mipmap.island_night_river,
                    R.mipmap.island_night_river,
                    R.mipmap.island_dusk_river,
                    R.mipmap.island_st_bg,
            };
            ((RequestBuilder) builder.placeholder(placeholders[scene])).into(imageView);
        }
        return file;
    }

    @Override
    public boolean playBackgroundMusic() {
        // The button is hidden first and shown again only when the base call reports true, so its
        // visibility always matches the result.
        boolean res = super.playBackgroundMusic();
        ImageView btnMusic = (ImageView) findViewById(R.id.btn_music);
        btnMusic.setVisibility(View.INVISIBLE);
        if (res) btnMusic.setVisibility(View.VISIBLE);
        return res;
    }

    /**
     * Called from onStart and onNetworkRestored; the nickname comes from AppManager's current
     * user.
     */
    public final void refreshProfile() {
        ImageView imgToux = (ImageView) findViewById(R.id.img_toux);
        ToastUtil.loadAvatar(imgToux);
        StrokeTextView txtName = (StrokeTextView) findViewById(R.id.txtName);
        txtName.setText(AppManager.getInstance().getCurrentUser().getNickname());
    }

    //显示定时场景
    public final void showSceneForTime() {
        int scene = ToastUtil.getTimeSlot();//[0,1,2,3,4,5]，[日间，傍晚，夜晚，中秋，国庆，圣诞]
        // Any value outside 0–5 falls to default: no scene animation starts and sceneAnimatorSet
        // keeps its previous value.
        switch (scene) {
            case 0:
                showDaySky();
                break;
            case 1:
                showDuskSky();
                break;
            case 2:
                showNightSky();
                break;
            case 3:
                showMidAutumnScene();
                break;
            case 4:
                showPlumScene();
                break;
            case 5:
                showSnowScene();
                break;
            default:
                break;
        }
    }

    // The running scene animation, cancelled in onDestroy.
    public AnimatorSet sceneAnimatorSet;

    public final void showDaySky() {
        //日间
        ImageView sunView = (ImageView) findViewById(R.id.img_sun);
        // The sun's alpha pulses 1.0 → 0.7 → 1.0 every 3400 ms and repeats forever. It is wrapped
        // in an AnimatorSet so the set can be stored for cancellation in onDestroy.
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(sunView, "alpha", 1.0f, 0.7f, 1.0f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        AnimatorSet bgAnimSet = new AnimatorSet();
        bgAnimSet.playTogether(sun_alpha);
        bgAnimSet.setInterpolator(new LinearInterpolator());
        bgAnimSet.start();
        sceneAnimatorSet = bgAnimSet;

        RollImageView bigRollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        bigRollImageView.setImageResId(R.mipmap.island_day_sky_full);

        // Called for its side effect of loading the river GIF; the returned file is ignored.
        getIslandGifFile();
    }

    public final void showDuskSky() {
        //傍晚
        ImageView sunView = (ImageView) findViewById(R.id.img_sun);
        // Dusk pulses deeper, down to 0.4, and faster, every 2400 ms, than the day and night
        // skies.
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(sunView, "alpha", 1.0f, 0.4f, 1.0f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(2400);
        AnimatorSet bgAnimSet = new AnimatorSet();
        bgAnimSet.playTogether(sun_alpha);
        bgAnimSet.setInterpolator(new LinearInterpolator());
        bgAnimSet.start();
        sceneAnimatorSet = bgAnimSet;

        RollImageView bigRollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        bigRollImageView.setImageResId(R.mipmap.island_dusk_sky_full);

        getIslandGifFile();
    }

    /**
     * Same sun timing as the day sky; only the sky image differs.
     */
    public final void showNightSky() {
        //晚上的场景
        ImageView sunView = (ImageView) findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(sunView, "alpha", 1.0f, 0.7f, 1.0f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        AnimatorSet bgAnimSet = new AnimatorSet();
        bgAnimSet.playTogether(sun_alpha);
        bgAnimSet.setInterpolator(new LinearInterpolator());
        bgAnimSet.start();
        sceneAnimatorSet = bgAnimSet;

        RollImageView bigRollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        bigRollImageView.setImageResId(R.mipmap.island_night_sky);

        getIslandGifFile();
    }

    public final void showMidAutumnScene() {
        //中秋场景
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        int screenWidth = ToastUtil.getScreenWidth(this);
        ToastUtil.getScreenHeight(this);
        ImageView sunView = (ImageView) findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(sunView, "alpha", 1.0f, 0.7f, 1.0f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);

        ImageView cloudView = (ImageView) findViewById(R.id.img_change);
        int width = ToastUtil.getViewWidth(cloudView);
        int height = ToastUtil.getViewHeight(cloudView);
        float startX = 0f;
        // The cloud drifts right by two thirds of the screen width plus its own width. With a 1080
        // px screen and a 300 px cloud, the float math gives (1080 + 300) * 2 / 3 = 920 px.
        float endX = (screenWidth + width) * 2f / 3;
        ObjectAnimator translationX = ObjectAnimator.ofFloat(cloudView, "translationX",
                startX, endX);//右移
        translationX.setDuration(60000);
        translationX.setRepeatCount(ObjectAnimator.INFINITE);

        float startY = 0f;
        float endY = -height;
        // Over the same 60 s the cloud rises by its own height. ObjectAnimator's default RESTART
        // repeat mode makes it jump back to its start at the end of each cycle.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(cloudView, "translationY",
                startY, endY);//上移
        translationY.setRepeatCount(ObjectAnimator.INFINITE);
        translationY.setDuration(60000);

        // Over the same 60 s cycle the cloud also fades from 0.7 to 0 and shrinks to 0.8 scale, so
        // it vanishes before the jump back.
        ObjectAnimator cloudAlpha = ObjectAnimator.ofFloat(cloudView, "alpha",
                0.7f, 0f);//逐渐消失
        cloudAlpha.setRepeatCount(ObjectAnimator.INFINITE);
        cloudAlpha.setDuration(60000);

        ObjectAnimator cloudScaleX = ObjectAnimator.ofFloat(cloudView, "scaleX",
                1.0f, 0.8f);//逐渐变小
        cloudScaleX.setRepeatCount(ObjectAnimator.INFINITE);
        cloudScaleX.setDuration(60000);

        ObjectAnimator cloudScaleY = ObjectAnimator.ofFloat(cloudView, "scaleY",
                1.0f, 0.8f);//逐渐变小
        cloudScaleY.setRepeatCount(ObjectAnimator.INFINITE);
        cloudScaleY.setDuration(60000);

        AnimatorSet bgAnimSet = new AnimatorSet();
        bgAnimSet.playTogether(sun_alpha, translationX, translationY, cloudAlpha,
                cloudScaleX, cloudScaleY);
        // An interpolator set on an AnimatorSet applies to all of its child animations, so all six
        // move at a constant rate.
        bgAnimSet.setInterpolator(new LinearInterpolator());
        bgAnimSet.start();
        sceneAnimatorSet = bgAnimSet;

        RollImageView bigRollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        // The mid-autumn scene reuses the night sky image.
        bigRollImageView.setImageResId(R.mipmap.island_night_sky);

        getIslandGifFile();
    }

    public final void showPlumScene() {
        //腊梅场景
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        ToastUtil.getScreenWidth(this);
        ToastUtil.getScreenHeight(this);
        ImageView sunView = (ImageView) findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(sunView, "alpha", 1.0f, 0.7f, 1.0f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        // The sun pulse here is started on its own rather than through an AnimatorSet.
        sun_alpha.start();

        // A one-element array lets the lambda replace the reference, because locals captured by a
        // lambda must be effectively final. The null check makes the particle view get built only
        // on the first layout change.
        ParticleView[] pv = new ParticleView[1];
        pv[0] = null;
        ImageView imageView = (ImageView) findViewById(R.id.img_meihua);
        // The listener stays attached, so later layout passes still call it, but they do nothing
        // once pv[0] is set.
        imageView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            //首次布局后添加粒子视图
            if (pv[0] == null) {
                ParticleConfig.Builder builder = new ParticleConfig.Builder(IslandActivity.this,
                        R.mipmap.particle_plum);

                builder.setLayers(4);
                builder.setMotion(5, true, true);
                ParticleConfig config = builder.build();

                ConstraintLayout focusLayout = (ConstraintLayout) findViewById(R.id.islandlayout);
                pv[0] = new ParticleView(IslandActivity.this, imageView, 0);
                // Inserted at child index 6 of islandlayout; by default, later children draw over
                // earlier ones, so the particles sit above the first six children.
                focusLayout.addView(pv[0], 6);
                pv[0].start(config, 100);
            }
        });

        getIslandGifFile();
    }

    public final void showSnowScene() {
        //雪花场景
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        ToastUtil.getScreenWidth(this);
        ToastUtil.getScreenHeight(this);
        // The snow scene pulses imageView76 rather than img_sun.
        ImageView imageView = (ImageView) findViewById(R.id.imageView76);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.7f, 1.0f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        sun_alpha.start();

        ParticleView[] pv = new ParticleView[1];
        pv[0] = null;
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.layout_snow);
        // Same one-time particle setup as the plum scene, but anchored to layout_snow and using
        // the snow image, with different constructor and start arguments.
        layout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            //首次布局后添加粒子视图
            if (pv[0] == null) {
                ParticleConfig.Builder builder = new ParticleConfig.Builder(IslandActivity.this,
                        R.mipmap.img_snow);

                builder.setLayers(4);
                builder.setMotion(5, true, true);
                ParticleConfig config = builder.build();

                ConstraintLayout focusLayout = (ConstraintLayout) findViewById(R.id.islandlayout);
                pv[0] = new ParticleView(IslandActivity.this, layout, 1);
                focusLayout.addView(pv[0], 6);
                pv[0].start(config, 400);
            }
        });

        getIslandGifFile();
    }

    public void stopRollAnimation() {
        // The null check lets layouts without img_big_roll pass through without a crash.
        RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        if (rollImageView != null) {
            rollImageView.cancelAnimation();
        }
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.INVISIBLE.
     */
    public void setChangeSceneVisibility(int visibility) {
        ImageView imgChangeScene = (ImageView) findViewById(R.id.img_change_scene);
        imgChangeScene.setVisibility(visibility);
    }

    @Override
    public void onDataPrepared() {
        // Each tagged fragment is updated only if attached, and the base handling runs last.
        FragmentManager fragMgr = getSupportFragmentManager();
        PopupPro popupPro = (PopupPro) fragMgr.findFragmentByTag("popup_pro_frag");
        if (popupPro != null) {
            popupPro.closePublishFragment();
        }
        ProFragment proFragment = (ProFragment) fragMgr.findFragmentByTag("pro_frag");
        if (proFragment != null) {
            proFragment.refreshExpiry();
        }
        UserInfoFragment userInfoFragment = (UserInfoFragment) fragMgr.findFragmentByTag("user_my_info_frag");
        if (userInfoFragment != null) {
            userInfoFragment.updateAvatar();
        }

        super.onDataPrepared();
    }

    @Override
    public void checkPauseTimeout() {
        FragmentManager fragMgr = getSupportFragmentManager();
        // Advances the publish fragment's tick count before the base timeout check.
        VoiceFatePublishFragment publishFragment = (VoiceFatePublishFragment) fragMgr.findFragmentByTag("voice_fate_publish_frag");
        if (publishFragment != null) {
            publishFragment.updateTickCount();
        }

        super.checkPauseTimeout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The log tag and the resize-on-keyboard input mode are set before super.onCreate runs.
        logTag = "Island";
        Log.d(logTag, "onCreate: ");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onCreate(savedInstanceState);
        // On API 21+ the status bar is made transparent with content laid out behind it; on API
        // 19–20 the translucent status flag is used instead.
        if (android.os.Build.VERSION.SDK_INT >= 21) {//5.0及以上
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        int scene = ToastUtil.getTimeSlot();
        // The day and dusk slots replace those flags with LIGHT_STATUS_BAR | LAYOUT_FULLSCREEN,
        // giving dark status icons over the bright skies; LAYOUT_STABLE is not part of this set.
        if (scene == 0 || scene == 1) {
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(option);
        }

        // Each slot has its own layout, and every findViewById below depends on it having been
        // set.
        if (scene == 0) {
            setContentView(R.layout.activity_island);
        } else if (scene == 1) {
            setContentView(R.layout.activity_island_dusk);
        } else if (scene == 2) {
            setContentView(R.layout.activity_island_night);
        } else if (scene == 3) {
            setContentView(R.layout.activity_island_night_zhongqiu);
        } else if (scene == 4) {
            setContentView(R.layout.activity_island_guoqing);
        } else if (scene == 5) {
            setContentView(R.layout.activity_island_shengdan);
        }

        // All badges start hidden; the onChatStarted call below then computes their real state.
        notifyBadge = (ImageView) findViewById(R.id.imageView17);
        notifyBadge.setVisibility(View.INVISIBLE);

        dotBadge = (ImageView) findViewById(R.id.img_dot);
        dotBadge.setVisibility(View.INVISIBLE);

        messageBadge = (ImageView) findViewById(R.id.imageView133);
        messageBadge.setVisibility(View.INVISIBLE);

        voiceFateBadge = (ImageView) findViewById(R.id.imgVoiceFateDot);
        voiceFateBadge.setVisibility(View.INVISIBLE);
        onChatStarted();
        TagManager.getInstance().requestBigTagsIfEmpty();
        AppManager.getInstance().requestGoShopMarket();
        //连续点击10次进入登录界面
        AtomicInteger testCount = new AtomicInteger();
        LinearLayout testTouch = (LinearLayout) findViewById(R.id.layout_test);
        testTouch.setOnClickListener((v) -> {
            testCount.getAndIncrement();
            if (testCount.get() >= 10) {
                // Opens login, closes the session, records the login state, then finishes this
                // screen.
                Activity activity = ActivityHolder.getInstance().getActivity();
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                SessionManager.getInstance().close();
                ToastUtil.setLoginState(true);
                finish();
            }
        });

        // Registers this activity with islandlayout as its container; onStart does this again so
        // the registration is restored when returning from other screens.
        ActivityHolder.getInstance().setActivity(this, R.id.islandlayout);

        AppManager userMgr = AppManager.getInstance();
        // The matching removeListener is in onDestroy.
        userMgr.addListener(this);
        userMgr.checkNotices();

        // Must come after setContentView, since every scene method looks up views from the chosen
        // layout.
        showSceneForTime();

        ImageView btnMusic = (ImageView) findViewById(R.id.btn_music);
        BackgroundMusicPlayer musicPlayer = BackgroundMusicPlayer.getInstance();
        // Mode 0 marks music the user paused. The click handler toggles play and pause and stores
        // mode 1 or 0 so the icon matches on the next start.
        if (musicPlayer.getMode() == 0)
            updateMusicIcon(false);
        else updateMusicIcon(true);
        btnMusic.setOnClickListener(view -> {
            if (musicPlayer.isPlaying()) {
                musicPlayer.pause();
                updateMusicIcon(false);
                musicPlayer.setMode(0);
            } else {
                musicPlayer.play();
                updateMusicIcon(true);
                musicPlayer.setMode(1);
            }
        });
        // The overridden playBackgroundMusic also shows or hides the music button based on whether
        // playback started.
        playBackgroundMusic();

        VoiceFateManager.getInstance().requestFates();
        VoiceFateManager.getInstance().loadSongs();

        ImageView imgChangeScene = (ImageView) findViewById(R.id.img_change_scene);
        imgChangeScene.setVisibility(View.INVISIBLE);
        // The scene switch button shows only when ToastUtil.showSceneSwitch is set.
        if (ToastUtil.showSceneSwitch) imgChangeScene.setVisibility(View.VISIBLE);
        imgChangeScene.setOnClickListener(view -> ActivityHolder.getInstance().getActivity().showChangeIslandPopup());
    }

    @Override
    public void onDestroy() {
        AppManager.getInstance().removeListener(this);
        // The scene's sky animation repeats without end, so it is cancelled with the screen.
        if (sceneAnimatorSet != null) {
            sceneAnimatorSet.cancel();
        }
        super.onDestroy();
    }

    public void onMessageClick(View view) {
        startActivity(new Intent(this, MessageActivity.class));
    }

    public void onDriftClick(View view) {
        // Leaving for drift, the profile, or the record list stops the sky roll; onResume restarts
        // it.
        startActivity(new Intent(this, DriftActivity.class));
        stopRollAnimation();
    }

    public void onFoundClick(View view) {
        startActivity(new Intent(this, FoundActivity.class));
    }

    public void onHeadPortraitClick(View view) {
        showMyInfoFragment();
        stopRollAnimation();
    }

    public void onThrowClick(View view) {
        showRecordListFragment();
        stopRollAnimation();
    }

    public void onEffectClick(View view) {
    }

    public void onVoiceFateClick(View view) {
        // With an empty fate list, the publish fragment opens in place of the list screen.
        if (VoiceFateManager.getInstance().getFates().size() == 0) {
            //无风声，弹出发布界面
            ActivityHolder.getInstance().getActivity().showVoiceFatePublishFragment();
        } else {
            startActivity(new Intent(this, VoiceFateActivity.class));
        }
    }

    @Override
    public void onRetryRequested() {
        // Rebuilds the settings panel of the mine fragment only if it is attached.
        MineInfoFragment mineInfoFragment = (MineInfoFragment)
                getSupportFragmentManager().findFragmentByTag("mine_frag");
        if (mineInfoFragment != null) {
            mineInfoFragment.setupSettingsPanel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The registration is repeated here, and the avatar and name are refreshed on every return
        // to the foreground.
        ActivityHolder.getInstance().setActivity(this, R.id.islandlayout);
        Log.d(logTag, "onStart: ");
        refreshProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the sky roll and recomputes every badge, since flags may have changed while
        // away.
        onDataRefreshed();
        onChatStarted();
        Log.d(logTag, "onResume: ");
    }

    @Override
    public void onPause() {
        // The roll is stopped before the base pause handling.
        stopRollAnimation();
        super.onPause();
        Log.d(logTag, "onPause: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, "onStop: ");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(logTag, "onRestart: ");
    }

    //连续点击两次退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checks run in order: a waiting fragment swallows the key, and more than one attached
        // fragment pops the back stack. Otherwise startTime, kept by the base class, opens a 2000
        // ms window: a press at t=0 shows the toast, a second at 1500 ms sends the finish
        // broadcast, and one at 2500 ms shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            FragmentManager fragMgr = getSupportFragmentManager();
            WaitForDataFragment frag = (WaitForDataFragment) getSupportFragmentManager()
                    .findFragmentByTag("wait_for_data_frag");
            if (frag != null) return true;

            if (fragMgr.getFragments().size() > 1) {
                fragMgr.popBackStack();
                return true;
            }

            if (System.currentTimeMillis() - startTime > 2000) {
                ToastUtil.showToast("再按一次退出程序", false);
                startTime = System.currentTimeMillis();
            } else {
                sendFinishBroadcast();
            }
            return true;
        }
        // Keys other than a back press go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
