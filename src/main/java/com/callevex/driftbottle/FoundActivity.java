/*
 * Hosts three swipeable pages in a ViewPager2 with a TabLayout: position 0 is the hot page
 * (FoundFragment2), 1 the topic page (FoundFragment4) and 2 the new page (FoundFragment).
 * Callbacks inherited from MainActivity are forwarded to whichever of those fragments already
 * exists. Tab icons are swapped by hand on every page change, and tab 2 and a notice dot also
 * reflect flags held by several manager singletons. onCreate may also show a one-time market
 * prompt panel and request an express ad whose view is handed to IslandManager.
 */
package com.callevex.driftbottle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.base.BottleLoveManager;
import app.base.IslandManager;
import app.base.ChatManager;
import app.base.CommentManager;
import app.base.FocusManager;
import app.base.MainActivity;
import app.base.PraiseManager;
import app.ads.csj.CsjAdManager;
import app.ui.fragment.FoundFragment;
import app.ui.fragment.FoundFragment2;
import app.ui.fragment.FoundFragment4;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.storage.UserPrefs;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class FoundActivity extends MainActivity {
    public ImageView closeButton = null;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public ViewPager2.OnPageChangeCallback pageChangeListener;
    public TabLayoutMediator tabMediator;
    /**
     * Indexed by page position, so icon i belongs to page i; selectedIcons is the parallel array
     * used for the current page.
     */
    public int[] normalIcons = {R.mipmap.found_hot, R.mipmap.found_topic, R.mipmap.found_new};
    public int[] selectedIcons = {R.mipmap.found_hot_sel, R.mipmap.found_topic_sel, R.mipmap.found_new_sel};

    /**
     * Filled either by the scan of restored fragments in onCreate or lazily by createFragment, so
     * each can still be null when a callback arrives, which is why every forwarding method checks
     * first.
     */
    public FoundFragment newFragment = null;
    public FoundFragment2 hotFragment = null;
    public FoundFragment4 topicFragment = null;

    public ImageView noticeDot = null;

    public void initExtras() {
    }

    @Override
    public void onVoiceStarted() {
        if (newFragment != null) {
            newFragment.refreshNewMessages();
        }
    }

    @Override
    public void onVoiceStopped() {
        if (topicFragment != null) {
            topicFragment.showNoMoreMessage();
        }
    }

    @Override
    public void onPermissionsGranted() {
        if (newFragment != null)
            newFragment.refreshAdapterAsync();
        if (hotFragment != null)
            hotFragment.notifyAdapterOnUi();
        if (topicFragment != null)
            topicFragment.notifyAdapterOnUi();
    }


    @Override
    public void onRecordStateChanged(boolean hasMore, int type) {
        if (topicFragment != null)
            topicFragment.onDataLoaded(hasMore, type);
    }

    @Override
    public void onDialogDismissed() {
        // Turns off swiping between pages; onLoadStarted is the call that turns it back on.
        viewPager.setUserInputEnabled(false);
    }

    @Override
    public void onListUpdated() {
        if (newFragment != null)
            newFragment.refreshAdapter();
        if (hotFragment != null)
            hotFragment.notifyAdapter();
    }

    @Override
    public void onLoadStarted() {
        viewPager.setUserInputEnabled(true);
    }

    @Override
    public void onScrollEnd() {
        if (newFragment != null)
            newFragment.showNoNewMessages();
    }

    @Override
    public void onSearchCleared() {
        if (hotFragment != null)
            hotFragment.showEmptyHint();
    }

    @Override
    public void onMusicStateChanged(boolean hasMore,int type) {
        if (hotFragment != null)
            hotFragment.finishRefresh(hasMore,type);
    }

    @Override
    public void onTypeChanged(int type) {
        if (newFragment != null)
            newFragment.removeItem(type);
    }

    @Override
    public void onChatStarted() {
        // The body touches tab and dot views, so it is posted through runOnUiThread. It needs the
        // tabs created by tabMediator.attach(), which is why its first call in onCreate comes
        // after attach.
        runOnUiThread(() -> {
            // Tab 2 gets the dot variant of its icon while isNewPick is true, and the plain
            // variant otherwise, in each case choosing the selected or normal image from the tab's
            // own selection state.
            if (IslandManager.getInstance().isNewPick()) {
                TabLayout.Tab tab = tabLayout.getTabAt(2);
                ImageView imageView = (ImageView) tab.getCustomView();
                if(tab.isSelected()){
                    imageView.setImageResource(R.mipmap.found_new_sel_dot);
                }else{
                    imageView.setImageResource(R.mipmap.found_new_dot);
                }
            }else{
                TabLayout.Tab tab = tabLayout.getTabAt(2);
                ImageView imageView = (ImageView) tab.getCustomView();
                if(tab.isSelected()){
                    imageView.setImageResource(R.mipmap.found_new_sel);
                }else{
                    imageView.setImageResource(R.mipmap.found_new);
                }
            }
            if (noticeDot != null) {
                // The notice dot shows when any one of the five manager flags is set; INVISIBLE
                // rather than GONE keeps its layout space.
                if (ChatManager.getInstance().isChatOpen() || CommentManager.getInstance().isEntered() || BottleLoveManager.getInstance().isHitLoveEnabled() ||
                        PraiseManager.getInstance().isHitLoveMode() || FocusManager.getInstance().isFocusMode()) {
                    noticeDot.setVisibility(View.VISIBLE);
                } else {
                    noticeDot.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onPublishDone() {
        if (newFragment != null) {
            newFragment.showNoMoreMessages();
        }
    }

    @Override
    public void onPageChanged(int type) {
        if (newFragment != null)
            newFragment.appendItems(type);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FoundActivity";
        Log.d(logTag, "onCreate: ");
        super.onCreate(savedInstanceState);
        // After the activity is recreated, the FragmentManager restores the page fragments itself;
        // binding the fields to those instances lets createFragment reuse them and lets callbacks
        // reach the fragments actually on screen.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof FoundFragment2) hotFragment = (FoundFragment2) f;
            else if (f instanceof FoundFragment4) topicFragment = (FoundFragment4) f;
            else if (f instanceof FoundFragment) newFragment = (FoundFragment) f;
        }
        // On Lollipop and later the status bar is made transparent and content is laid out behind
        // it; on KitKat the translucent status flag is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // setSystemUiVisibility replaces the whole flag set, so after this line the decor view has
        // only FULLSCREEN layout and a light status bar, not the LAYOUT_STABLE flag set above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_found);

        tabLayout = findViewById(R.id.msg_tab_layout);
        // Selection is shown through the icon images, so the sliding indicator is hidden.
        tabLayout.setSelectedTabIndicatorColor(android.graphics.Color.TRANSPARENT);
        tabLayout.setFocusableInTouchMode(false);

        closeButton = (ImageView)findViewById(R.id.imageView113);
        closeButton.setOnClickListener(v -> showRecordListFragment());

        viewPager = findViewById(R.id.sub_vp);
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            // Reuses the field if it is already set, so a restored or earlier fragment is never
            // duplicated; the null return is only reachable for positions outside 0 to 2.
            @Override
            public Fragment createFragment(int type) {
                switch (type) {
                    case 0:
                        if (hotFragment == null) {
                            hotFragment = new FoundFragment2();
                        }
                        return hotFragment;
                    case 1:
                        if (topicFragment == null) {
                            topicFragment = new FoundFragment4();
                        }
                        return topicFragment;
                    case 2:
                        if (newFragment == null) {
                            newFragment = new FoundFragment();
                        }
                        return newFragment;
                }
                return null;
            }


            @Override
            public int getItemCount() {
                return 3;// 页面总数
            }
        });
        pageChangeListener = new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                // If this fires before the mediator has created tabs, updateTabIcons returns early
                // on its null checks.
                updateTabIcons(position, tabLayout); // 根据位置更新图标
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeListener);
        // The screen opens on the topic page without a scroll animation.
        viewPager.setCurrentItem(1, false);
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Position 1 is given its selected icon up front because it is the page set as current
            // just before the mediator attaches.
            if (position == 1) {
                ImageView imageView = new ImageView(tabLayout.getContext());
                imageView.setImageResource(selectedIcons[position]);
                tab.setCustomView(imageView);
            } else {
                ImageView imageView = new ImageView(tabLayout.getContext());
                imageView.setImageResource(normalIcons[position]);
                tab.setCustomView(imageView);
            }
        });

        tabMediator.attach();
        initExtras();
        // Registers this activity with its container id; onResume repeats the call so the
        // registration is restored after another activity has taken it, and App's background
        // handler reads the container id from the holder.
        ActivityHolder.getInstance().setActivity(this, R.id.foundlayout);

        ConstraintLayout setlayout = (ConstraintLayout) findViewById(R.id.settinglayout);
        setlayout.setVisibility(View.INVISIBLE);
        // goShopPending is a one-shot flag: it is cleared at once so the panel appears only on the
        // first onCreate after it was set.
        if (ToastUtil.goShopPending) {
            ToastUtil.goShopPending = false;
            setlayout.setVisibility(View.VISIBLE);
            ImageView imageView63 = (ImageView) findViewById(R.id.imageView63);
            // Picks a market package name from the login channel string; for a channel not listed,
            // pkg keeps its initial value. The first argument to clickGoShopMarket tells which
            // button was pressed: 1 here, 2 for imageView62, 0 for imageView30.
            imageView63.setOnClickListener(v -> {
                setlayout.setVisibility(View.INVISIBLE);
                String pkg = "";
                if (ServerLoginApi.channel.equals("vivo")) {
                    pkg = "com.bbk.appstore";
                } else if (ServerLoginApi.channel.equals("oppo")) {
                    pkg = "com.oppo.market";
                } else if (ServerLoginApi.channel.equals("baidu")) {
                    pkg = "com.baidu.appsearch";
                } else if (ServerLoginApi.channel.equals("yybao")) {
                    pkg = "com.tencent.android.qqdownloader";
                } else if (ServerLoginApi.channel.equals("meizu")) {
                    pkg = "com.meizu.mstore";
                } else if (ServerLoginApi.channel.equals("wandj")) {
                    pkg = "com.wandoujia.phoenix2";
                } else if (ServerLoginApi.channel.equals("360")) {
                    pkg = "com.qihoo.appstore";
                } else if (ServerLoginApi.channel.equals("xiaomi")) {
                    pkg = "com.xiaomi.market";
                } else if (ServerLoginApi.channel.equals("huawei")) {
                    pkg = "com.huawei.appmarket";
                }
                ToastUtil.openMarket(this, pkg);
                AppManager.getInstance().clickGoShopMarket(1,ServerLoginApi.channel);
            });
            ImageView imageKefu = (ImageView) findViewById(R.id.imageView62);
            imageKefu.setOnClickListener(v -> {
                showChatKefuFragment();
                AppManager.getInstance().clickGoShopMarket(2,ServerLoginApi.channel);
            });
            ImageView imageView30 = (ImageView) findViewById(R.id.imageView30);
            imageView30.setOnClickListener(v -> {
                setlayout.setVisibility(View.INVISIBLE);
                AppManager.getInstance().clickGoShopMarket(0,ServerLoginApi.channel);
            });
        }
        IslandManager.getInstance().setNewRecord(false);
        noticeDot = (ImageView) findViewById(R.id.imgNoticeDot);
        noticeDot.setVisibility(View.INVISIBLE);
        ImageView imageView = (ImageView) findViewById(R.id.imgMessage);
        imageView.setOnClickListener(v -> startActivity(new Intent(FoundActivity.this, MessageActivity.class)));
        // Sets the initial state of tab 2's icon and the notice dot now that both views exist.
        onChatStarted();
        int screenWidth = ToastUtil.getScreenWidth(this);
        // The ad is made 32 dp narrower than the screen; for example, if pxToDp returns 360 for
        // the screen width, the ad is requested at 328 dp.
        int adWidthInDp = ToastUtil.pxToDp(this, screenWidth) - 32;


        // Requested only when both preference flags are on; the banner view is handed to
        // IslandManager when ready and removed from it when closed, and onDestroy releases the ad.
        if(UserPrefs.isOpenCsj() && UserPrefs.isStreamCsj()) {
            CsjAdManager.getInstance().loadExpressAd(this, adWidthInDp, new BannerListener() {
                @Override
                public void onBannerReady(View bannerView) {
                    IslandManager.getInstance().addViewItem(bannerView);
                }

                @Override
                public void onBannerClosed() {
                    IslandManager.getInstance().removeViewItem();
                }
            });
        }
    }

    /**
     * Gives the tab at position its selected icon and resets every other tab to its normal icon,
     * then refreshes the fragment of the newly selected page if it exists. Example: position 0
     * while isNewPick is true leaves tab 0 as found_hot_sel, tab 1 as found_topic and tab 2 as
     * found_new_dot.
     */
    public final void updateTabIcons(int position, TabLayout tabLayout) {
        TabLayout.Tab tab;
        tab = tabLayout.getTabAt(position);
        // Both early returns cover calls made before the mediator has created tabs or set their
        // custom views.
        if (tab == null) return;

        ImageView imageView = (ImageView) tab.getCustomView();
        if (imageView == null) return;
        imageView.setImageResource(selectedIcons[position]);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != position) {
                // Assumes every tab carries the ImageView set by the mediator's configure
                // callback.
                ImageView imageView2 = (ImageView) tabLayout.getTabAt(i).getCustomView();
                imageView2.setImageResource(i == 2 && IslandManager.getInstance().isNewPick() ? R.mipmap.found_new_dot : normalIcons[i]);
            }
        }
        if (position == 2 && newFragment != null) {
            // For the new page the selected icon set above is swapped for its dot variant when
            // isNewPick is true.
            if(IslandManager.getInstance().isNewPick()) {
                imageView.setImageResource(R.mipmap.found_new_sel_dot);
            }
            newFragment.refreshAdapterNow();
        } else if (position == 0 && hotFragment != null) {
            hotFragment.notifyAdapterNow();
        } else if (position == 1 && topicFragment != null) {
            topicFragment.notifyAdapter();
        }
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the express ad loaded in onCreate, whether or not one was requested.
        CsjAdManager.getInstance().destroyExpressAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause: ");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(logTag, "onRestart: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityHolder.getInstance().setActivity(this, R.id.foundlayout);
        onChatStarted();
        Log.d(logTag, "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, "onStop: ");
    }

    /**
     * Callback passed to CsjAdManager.loadExpressAd; onBannerReady receives the ad view and
     * onBannerClosed signals that it should be taken out again.
     */
    public interface BannerListener{
        void onBannerReady(View bannerView);
        void onBannerClosed();
    }
}
