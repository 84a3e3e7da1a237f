package com.callevex.driftbottle;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.base.ActivityHolder;
import app.base.BottleLoveManager;
import app.base.CommentManager;
import app.base.FocusManager;
import app.base.MainActivity;
import app.base.PraiseManager;
import app.model.Topic;
import app.model2.Record;
import app.ui.fragment.MessageLoveFragment;
import app.ui.fragment.MsgCommentFragment2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

/**
 * The message centre: page 0 is the private-chat list (loveFragment), page 1 the notices of
 * comments, loves, praises and new followers (commentFragment). The pages are created lazily by
 * the adapter, so every forwarder the managers call null-checks its target.
 */
public class MessageActivity extends MainActivity {
    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    public TabLayoutMediator tabMediator = null;
    public MessageLoveFragment loveFragment = null;
    public MsgCommentFragment2 commentFragment = null;
    /**
     * Indexed by page position and must cover both pages.
     */
    public String[] tabTitles = {"私信", "通知"};

    public void onChatListReady() {
        if (loveFragment != null)
            loveFragment.refreshList();
    }

    /**
     * ChatManager has already taken the row out of the list the page shows, so the page is only
     * redrawn.
     */
    public void removeChatItem(long chatId) {
        if (loveFragment != null)
            loveFragment.refreshAdapter();
    }

    /**
     * A new conversation or a new message of a listed one: the page shares ChatManager's list.
     */
    @Override
    public void onChatInfoChanged(app.model.Record chatInfo) {
        if (loveFragment != null) {
            loveFragment.refreshAdapter();
            // the list holds a chat now: its empty hint goes
            runOnUiThread(() -> loveFragment.rootView.findViewById(R.id.layout_none).setVisibility(View.INVISIBLE));
        }
    }

    /**
     * ChatManager.setChatOpen: a row's unread count was cleared.
     */
    @Override
    public void onChatStarted() {
        if (loveFragment != null)
            loveFragment.refreshAdapter();
    }

    @Override
    public void updateReadState() {
        if (loveFragment != null)
            loveFragment.refreshAdapter();
    }

    @Override
    public void refreshBlackState() {
        if (loveFragment != null)
            loveFragment.redrawAdapter();
    }

    public void showSystemMessages(List<Record> items) {
        if (commentFragment != null)
            commentFragment.addMessageItems(items);
    }

    public void showConversations(List<Topic> items) {
        if (commentFragment != null)
            commentFragment.addLikeItems(items);
    }

    public void showNoticeItems(List<FocusManager.FocusRecord> items) {
        if (commentFragment != null)
            commentFragment.addNoticeItems(items);
    }

    /**
     * Entering the notices clears the comment, love, praise and follower flags; each manager sends
     * its enter head only when its flag was set, and refreshes the dots through onChatStarted.
     */
    public final void enterNotices() {
        CommentManager.getInstance().setEntered(false);
        BottleLoveManager.getInstance().setHitLoveEnabled(false);
        PraiseManager.getInstance().setHitLoveMode(false);
        FocusManager.getInstance().setFocusMode(false);
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "MessageActivity";
        Log.d(logTag, "onCreate: ");
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_message);
        // Registered before the pages are created: they and the managers' replies reach this
        // activity through the holder, and its container hosts the chat and menu fragments.
        ActivityHolder.getInstance().setActivity(this, R.id.layout_message);

        tabLayout = findViewById(R.id.msg_tab_layout);
        tabLayout.setFocusableInTouchMode(false);

        viewPager = findViewById(R.id.sub_vp);
        // Pages restored with the activity are not passed through createFragment.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageLoveFragment)
                loveFragment = (MessageLoveFragment) fragment;
            else if (fragment instanceof MsgCommentFragment2)
                commentFragment = (MsgCommentFragment2) fragment;
        }
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Keeps the first instance in a field so the forwarders reach the page the pager
                // shows.
                if (position == 0) {
                    if (loveFragment == null) {
                        loveFragment = new MessageLoveFragment();
                    }
                    return loveFragment;
                }
                if (commentFragment == null) {
                    commentFragment = new MsgCommentFragment2();
                }
                return commentFragment;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1)
                    enterNotices();
            }
        });
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabTitles[position]));
        tabMediator.attach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume so the holder points back here after another screen has
        // replaced it.
        ActivityHolder.getInstance().setActivity(this, R.id.layout_message);
        Log.d(logTag, "onResume: ");
    }
}
