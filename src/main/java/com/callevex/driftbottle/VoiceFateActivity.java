/*
 * Shows a swipeable pager of Listing items taken from VoiceFateManager. When a swipe settles, the
 * selected item becomes the current, picked listing. onCreate loads the list, asking for more when
 * it holds fewer than 30, and binds it to a VoiceFateAdapter. It also pauses background music in
 * mode 1 and wires the message, drift and publish buttons; onDestroy resumes the music and resets
 * playback. Upload results, refresh signals, permission grants and timer ticks go to the adapter
 * or to the publish fragment tagged "voice_fate_publish_frag". Methods that touch adapter or
 * viewPager assume onCreate has already assigned them.
 */
package com.callevex.driftbottle;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import androidx.fragment.app.FragmentManager;

import app.chat.adapter.VoiceFateAdapter;
import app.ui.fragment.VoiceFatePublishFragment;
import app.comment.popup.PopupPro;
import app.base.BackgroundMusicPlayer;
import app.base.VoiceFateManager;
import app.base.ActivityHolder;
import app.base.MainActivity;
import app.base.VoiceFateManager2;
import app.model2.Listing;
import app.storage.ToastUtil;

import java.util.List;

public class VoiceFateActivity extends MainActivity {
    /**
     * Null until onCreate finds the pager view.
     */
    public ViewPager2 viewPager = null;
    /**
     * Index last reported by onPageSelected; it is read only when scrolling settles, to choose
     * which listing to mark.
     */
    public int currentPage = 0;
    /**
     * Null until onCreate finds it, which is why onChatStarted checks it before use.
     */
    public ImageView noticeDot;
    public VoiceFateAdapter adapter = null;

    /**
     * Posts a full rebind to the UI thread, so it can be called from any thread; every page is
     * redrawn, not only the changed ones.
     */
    public void refreshAdapter() {
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onChatStarted() {

        // Also called at the end of onCreate, so the dot reflects the manager flags as soon as the
        // screen opens.
        runOnUiThread(() -> {
            if (noticeDot != null) {
                // Either flag is enough: the dot shows when VoiceFateManager2 reports open or
                // VoiceFateManager reports the hit-love entry.
                if (VoiceFateManager2.getInstance().isVoiceFateOpen() || VoiceFateManager.getInstance().isHitLoveEntered()) {
                    noticeDot.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the dot's layout space, so nearby views do
                    // not shift when it toggles.
                    noticeDot.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    @Override
    public void checkPauseTimeout() {
        // Ticks the adapter's record timer and the publish fragment's counter before the base
        // class runs its own timeout check.
        adapter.updateRecordTimer();
        VoiceFatePublishFragment voiceFatePublishFragment = (VoiceFatePublishFragment) getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
        if (voiceFatePublishFragment != null) {
            voiceFatePublishFragment.updateTickCount();
        }

        super.checkPauseTimeout();
    }

    @Override
    public void onMessageReceived(int what, String text) {
        runOnUiThread(() -> {
            // Looks the fragment up through the activity held by ActivityHolder, which onCreate
            // sets to this activity.
            VoiceFatePublishFragment voiceFatePublishFragment = (VoiceFatePublishFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
            if (voiceFatePublishFragment != null) {
                voiceFatePublishFragment.onUploadResult(what, text);
            } else {
                // With no publish fragment open, the waiting state is cleared; only result code 2
                // also shows the failure toast.
                ActivityHolder.getInstance().getActivity().notifyWaitForData();
                if (what == 2) {
                    ToastUtil.showToast("数据加载失败,请重试", false);
                }
            }

        });
    }

    @Override
    public void onRefreshStarted() {
        runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            // Advances one page. Example: with 5 items on page 4, nextIndex is 5, which is not
            // below 5, so the pager stays and no toast appears. notifyWaitForData has already run
            // either way.
            int nextIndex = viewPager.getCurrentItem() + 1;
            if (nextIndex >= adapter.getItemCount()) {
                return;
            }
            viewPager.setCurrentItem(nextIndex, true);
            ToastUtil.showToast("接唱成功", false);
        });

    }


    public void clickBack(View view) {
        this.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // logTag is assigned before super.onCreate so the base class sees it during its own setup.
        logTag = "voice_fate";
        Log.d("voice_fate", "onCreate: ");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
        // On Lollipop and later the status bar becomes transparent and content is laid out beneath
        // it; on KitKat the translucent flag is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0全透明实现
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4到5.0全透明实现
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // setSystemUiVisibility replaces earlier flags rather than adding to them, so the final
        // state is light status bar plus fullscreen layout on every version.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_voice_fate);
        // Registers this activity and its container id; the later
        // ActivityHolder.getInstance().getActivity() calls depend on this.
        ActivityHolder.getInstance().setActivity(this, R.id.layout_voice_fate);
        noticeDot = findViewById(R.id.imgNoticeDot);
        viewPager = findViewById(R.id.page_voice);

        // The same list reference is given to the adapter and read by the page callback, so pager
        // positions index directly into it.
        List<Listing> fates = VoiceFateManager.getInstance().getFates();
        // The request happens even when the list is empty, so an empty screen still asks for data.
        if (fates.size() < 30) VoiceFateManager.getInstance().requestFates();
        // Page 0 is shown without any scroll, so the callback would never mark it; it is picked
        // here and made current after the adapter is set.
        if (fates.size() > 0) {
            Listing lsi = fates.get(0);
            VoiceFateManager.getInstance().markPicked(lsi.sequence);
        }
        adapter = new VoiceFateAdapter(fates);
        viewPager.setAdapter(adapter);
        if (fates.size() > 0) {
            VoiceFateManager.getInstance().setCurrentFate(fates.get(0));
        }
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll state 0 is ViewPager2.SCROLL_STATE_IDLE.
                Log.d("test", "onPageScrollStateChanged state = " + state);
                // On state 0, the onPageSelected page is marked viewed, made current, redrawn and
                // picked, and playback stops. fates.get(currentPage) needs currentPage within the
                // list.
                if (state == 0) {
                    Listing fate = fates.get(currentPage);
                    fate.archived = true;
                    VoiceFateManager.getInstance().setCurrentFate(fate);
                    adapter.notifyItemChanged(currentPage);
                    adapter.resetPlayback();
                    VoiceFateManager.getInstance().markPicked(fate.sequence);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("test", "onPageScrolled position = " + position + ", positionOffsetPixels = " + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("test", "onPageSelected position = " + position);
                // Only records the index; the per-page work waits for the idle state so that pages
                // passed mid-swipe are not marked.
                currentPage = position;
            }
        });
        // pause background music while in voice fate mode
        if (BackgroundMusicPlayer.getInstance().getMode() == 1) {
            BackgroundMusicPlayer.getInstance().pause();
        }
        ImageView btnMessage = (ImageView) findViewById(R.id.imgMessage);
        btnMessage.setOnClickListener(v -> {
            // Stops any playing item before the message fragment opens over the pager.
            adapter.resetPlayback();
            ActivityHolder.getInstance().getActivity().showMessageVoicefateFragment();
        });

        ImageView btnDrift = (ImageView) findViewById(R.id.imageView146);
        // Hidden by default and shown only when ToastUtil.showDriftButton is set.
        btnDrift.setVisibility(View.INVISIBLE);
        if (ToastUtil.showDriftButton) {
            btnDrift.setVisibility(View.VISIBLE);
        }
        btnDrift.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showSexOptionPopup();
        });
        onChatStarted();
    }

    @Override
    public void onDestroy() {
        // Restarts music only in mode 1 and only if it is not already playing, so it does not
        // restart over itself.
        if (BackgroundMusicPlayer.getInstance().getMode() == 1 && !BackgroundMusicPlayer.getInstance().isPlaying()) {
            BackgroundMusicPlayer.getInstance().play();
        }
        // Playback is reset before super.onDestroy so the adapter stops audio while the activity
        // still exists.
        adapter.resetPlayback();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event is intercepted; every other key goes straight to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 非首界面，则委托Fragment回退
            FragmentManager mgr = getSupportFragmentManager();
            List<?> list = mgr.getFragments();
            // With more than one entry, the key is consumed after mgr.popBackStack(). Otherwise
            // default back handling applies.
            if (list.size() > 1) {
                mgr.popBackStack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPublishClick(View view) {
        // Stops playback before the publish fragment opens, in the same way as the message button.
        adapter.resetPlayback();
        ActivityHolder.getInstance().getActivity().showVoiceFatePublishFragment();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 304 starts recording only with a non-empty grant and an existing publish fragment. 305
        // notifies the adapter only with a non-empty grant. super runs in every case.
        if (requestCode == 304) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VoiceFatePublishFragment voiceFatePublishFragment = (VoiceFatePublishFragment) getSupportFragmentManager().findFragmentByTag("voice_fate_publish_frag");
                if (voiceFatePublishFragment != null) {
                    voiceFatePublishFragment.startRecording();
                }
            }
        } else if (requestCode == 305) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The adapter must already exist, so this relies on onCreate having run.
                adapter.startRecording();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDataPrepared() {
        // Closes the publish fragment through the "popup_pro_frag" popup, when one is present,
        // before the base class handles the prepared data.
        PopupPro popupPro = (PopupPro) getSupportFragmentManager().findFragmentByTag("popup_pro_frag");
        if (popupPro != null) {
            popupPro.closePublishFragment();
        }

        super.onDataPrepared();
    }
}
