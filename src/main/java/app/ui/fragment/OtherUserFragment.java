/*
 * Shows another user's profile: the header fields, follow and chat buttons, an avatar preview, and
 * a four-tab pager of that user's records, comments, loves and topics. onCreateView builds the
 * pager and then calls loadUserInfo. loadUserInfo reads the target uid from the "uid" argument and
 * fills the views from AppManager's cached user. On a cache miss it shows placeholders, requests
 * the user and returns. loadUserInfoAsync can then run it again on the UI thread. The paired show
 * and hide methods forward to whichever child fragments the pager has created, and do nothing for
 * pages that don't exist yet.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.AppConfig;
import app.base.ActivityHolder;
import app.base.ChatManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.model.Record;
import app.model2.LocationInfo;
import app.session.SessionManager;
import app.storage.ToastUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserFragment extends DriftInputFragment {

    /**
     * Stays 0 until loadUserInfo reads the argument. The pager's createFragment passes whatever
     * value this field holds when a page is first built.
     */
    public long uid = 0;
    public ImageView focusButton;
    public LocationInfo userInfo = null;
    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    public TabLayoutMediator tabMediator = null;
    public OtherRecordFragment recordFragment = null;
    public OtherCommentFragment commentFragment = null;
    public OtherLoveFragment loveFragment = null;
    public MyTopicFragment2 topicFragment = null;

    /**
     * Indexed by tab position, so both arrays must keep the same order and length as the four
     * pages from getItemCount.
     */
    public int[] unselectedIcons = {
            R.mipmap.other_record_unself,
            R.mipmap.other_comment_unself,
            R.mipmap.other_love_unself,
            R.mipmap.other_topic_unsel
    };

    public int[] selectedIcons = {
            R.mipmap.other_record,
            R.mipmap.other_comment,
            R.mipmap.other_love,
            R.mipmap.other_topic
    };

    /**
     * Fills the header with "--" placeholders while the user is not cached. The buttons are not
     * wired on this path.
     */
    public final void showPlaceholderInfo() {
        StrokeTextView txt_username = (StrokeTextView) rootView.findViewById(R.id.txt_username);
        txt_username.setText("--");
        txt_username.setStrokeColor(Color.parseColor("#ffffff"));
        TextView cons = (TextView) rootView.findViewById(R.id.textView15);
        cons.setText("星座--");
        TextView island = rootView.findViewById(R.id.textView9);
        island.setText("岛龄：--天");
        TextView position = rootView.findViewById(R.id.textView10);
        position.setText("位置--");
        StrokeTextView hobby1 = (StrokeTextView) rootView.findViewById(R.id.txthobby1);
        StrokeTextView hobby2 = (StrokeTextView) rootView.findViewById(R.id.txthobby2);
        StrokeTextView hobby3 = (StrokeTextView) rootView.findViewById(R.id.txthobby3);
        hobby1.setText("--");
        hobby2.setText("--");
        hobby3.setText("--");
    }

    public final void setupViewPager() {
        tabLayout = rootView.findViewById(R.id.msg_tab_layout);
        // A color value of 0 is fully transparent, which hides the indicator line. The selected
        // tab is shown only by swapping icons in updateTabIcons.
        tabLayout.setSelectedTabIndicatorColor(0);
        tabLayout.setFocusableInTouchMode(false);
        viewPager = rootView.findViewById(R.id.sub_vp);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Each child is created once and kept in a field so the show and hide methods can
                // reach it. Because uid is read here, the child receives the value loadUserInfo
                // stored in onCreateView, not the 0 the field held when the adapter was set.
                switch (position) {
                    case 0:
                        if (recordFragment == null) {
                            recordFragment = new OtherRecordFragment(uid);
                        }
                        return recordFragment;
                    case 1:
                        if (commentFragment == null) {
                            commentFragment = new OtherCommentFragment(uid);
                        }
                        return commentFragment;
                    case 2:
                        if (loveFragment == null) {
                            loveFragment = new OtherLoveFragment(uid);
                        }
                        return loveFragment;
                    case 3:
                        if (topicFragment == null) {
                            topicFragment = new MyTopicFragment2(uid);
                        }
                        return topicFragment;
                    default:
                        return null;
                }
            }
            @Override
            public int getItemCount() {
                // Must match the number of cases above and the length of both icon arrays. A
                // larger count would reach the null default and overrun the arrays.
                return 4;
            }
        });
        // Registered before the mediator attaches, so an early page-selected call can arrive
        // before the tabs have custom views. The null checks in updateTabIcons cover this.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabIcons(position,  tabLayout);
            }
        });
        // Every tab starts with its unselected icon as a custom ImageView. updateTabIcons later
        // casts getCustomView back to ImageView, so the custom view must stay an ImageView.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            ImageView mainTabIcon = new ImageView(tabLayout.getContext());
            mainTabIcon.setImageResource(unselectedIcons[position]);
            tab.setCustomView(mainTabIcon);
        });
        tabMediator.attach();
    }

    /**
     * Needs focusButton, which only loadUserInfo assigns. Focused passes false to setSelectedState
     * and unfocused passes true.
     */
    public final void updateFocusIcon(boolean isFocused) {
        if (isFocused) {
            focusButton.setImageResource(R.mipmap.user_info_focused);
            ToastUtil.setSelectedState(false, focusButton);
        } else {
            focusButton.setImageResource(R.mipmap.user_info_focus);
            ToastUtil.setSelectedState(true, focusButton);
        }
    }

    /**
     * Highlights the tab at position and resets all others. For example, position 2 sets the
     * selected love icon and the unselected record, comment and topic icons. It returns early if
     * the tab or its custom view does not exist yet.
     */
    public final void updateTabIcons(int position, TabLayout tabLayout) {
        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);
        if (selectedTab == null) {
            return;
        }
        ImageView selectedTabIcon = (ImageView) selectedTab.getCustomView();
        if (selectedTabIcon == null) {
            return;
        }
        selectedTabIcon.setImageResource(selectedIcons[position]);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != position) {
                ImageView tabIcon = (ImageView) tabLayout.getTabAt(i).getCustomView();
                tabIcon.setImageResource(unselectedIcons[i]);
            }
        }
    }

    @Override
    public void closePublishFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void showRecordPage() {
        if (recordFragment != null) {
            recordFragment.refreshList();
        }
    }

    public void hideRecordPage() {
        if (recordFragment != null) {
            recordFragment.showEmptyState();
        }
    }

    /**
     * Re-runs loadUserInfo on the UI thread, for example after the request made on a cache miss
     * has filled the cache.
     */
    public void loadUserInfoAsync() {
        getActivity().runOnUiThread(() -> {
            loadUserInfo();
        });
    }

    public void loadUserInfo() {
        // The argument is cast to Long and unboxed, so the fragment must be created with a Long
        // stored under "uid".
        uid = (Long) getArguments().getSerializable("uid");
        userInfo = AppManager.getInstance().getCachedUser(uid);
        // On a miss nothing below runs, so focusButton stays unset and the buttons keep no
        // listeners until loadUserInfo is called again with the user cached.
        if (userInfo == null) {
            showPlaceholderInfo();
            AppManager.getInstance().requestUserInfo(uid);
            return;
        }
        focusButton = (ImageView) rootView.findViewById(R.id.imageButton14);
        // The follow icon starts from the cached connected flag.
        if (userInfo.isConnected()) {
            updateFocusIcon(true);
        } else {
            updateFocusIcon(false);
        }
        focusButton.setOnClickListener(v -> {
            if (ToastUtil.isLoggedIn() == false) {
                return;
            }
            if (userInfo == null) {
                ToastUtil.showToast("数据正在加载中,请稍后重试", false);
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // The payload key "uid" carries getUid(). For example, a uid of 12345
                // sends {"uid":12345}.
                data.put("uid", userInfo.getUid());
                // Flips the local flag and icon right after sending, without waiting for a server
                // reply, so the cached LocationInfo shows the new state at once.
                if (userInfo.isConnected()) {
                    SessionManager.getInstance().sendMessage("cancelfocus", data.toString());
                    userInfo.setConnected(false);
                    updateFocusIcon(false);
                } else {
                    SessionManager.getInstance().sendMessage("focus", data.toString());
                    userInfo.setConnected(true);
                    updateFocusIcon(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        ImageView chatBtn = (ImageView) rootView.findViewById(R.id.imageView34);
        chatBtn.setOnClickListener(v -> {
            // getMaxRetries is used as the chat permission level, and isEnabled decides whether
            // chat opens at all.
            int privacyLevel = userInfo.getMaxRetries();
            if (userInfo.isEnabled()) {
                Record chatRecord = ChatManager.getInstance().findChatByUid(userInfo.getUid());
                // With no existing chat, a new Record with id 0 is built from the user's
                // uid, nickname and face URL.
                if (chatRecord == null) {
                    chatRecord = new Record(0, userInfo.getUid(), userInfo.getNickname(), userInfo.getFaceUrl());
                }
                ActivityHolder.getInstance().getActivity().showChatFragment(chatRecord);
            } else if (privacyLevel == 1) {
                ToastUtil.showToast("对方设置需要[关注]才可私信", false);
            } else if (privacyLevel == 2) {
                ToastUtil.showToast("对方设置[相互关注]才可私信", false);
            }
        });
        StrokeTextView txt_username = (StrokeTextView) rootView.findViewById(R.id.txt_username);
        txt_username.setText(userInfo.getNickname());
        txt_username.setStrokeColor(Color.parseColor("#ffffff"));
        String cons_str = userInfo.getCountryCode();
        TextView cons = (TextView) rootView.findViewById(R.id.textView15);
        cons.setText("星座--");
        // The value is used only when it is non-empty. Otherwise the "--" placeholder stays.
        if (cons_str.length() > 0) {
            cons.setText(cons_str);
        }
        TextView island = rootView.findViewById(R.id.textView9);
        // Shows the island age as getLastFixTime followed by the day unit. For example, 30 is
        // shown as 岛龄：30天.
        island.setText("岛龄：" + userInfo.getLastFixTime() + "天");
        ImageView img_toux = (ImageView) rootView.findViewById(R.id.img_toux);
        ToastUtil.loadAvatar(userInfo.getFaceUrl(), img_toux);
        // Tapping the avatar passes a one-item list holding the avatar from getFaceUrl().
        img_toux.setOnClickListener(v -> {
            List<LocalMedia> selectList = new ArrayList<>();
            LocalMedia media1 = new LocalMedia();
            media1.setPath(userInfo.getFaceUrl());
            selectList.add(media1);
            PictureSelectionModel selectionModel = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                    .themeStyle(R.style.picture_default_style);
            // openExternalPreview below opens the one-item list at index 0, so the preview starts
            // on the avatar.
            selectionModel.setRequestedOrientation(-1);
            selectionModel.isNotPreviewDownload(true);
            selectionModel.imageEngine(AppConfig.getImageEngine());
            selectionModel.openExternalPreview(0, selectList);
        });
        TextView position = rootView.findViewById(R.id.textView10);
        String address = userInfo.getAddress();
        position.setText("位置--");
        if (address.length() > 0) {
            position.setText(address);
        }
        ImageView boy_girl = rootView.findViewById(R.id.imageView29);
        // INVISIBLE keeps the icon's layout space. It becomes visible only when getSex() is 1
        // or 2.
        boy_girl.setVisibility(View.INVISIBLE);
        if (userInfo.getSex() == 1) {
            boy_girl.setImageResource(R.mipmap.user_sex_boy);
            boy_girl.setVisibility(View.VISIBLE);
        } else if (userInfo.getSex() == 2) {
            boy_girl.setImageResource(R.mipmap.user_sex_girl);
            boy_girl.setVisibility(View.VISIBLE);
        }
        StrokeTextView hobby1 = (StrokeTextView) rootView.findViewById(R.id.txthobby1);
        StrokeTextView hobby2 = (StrokeTextView) rootView.findViewById(R.id.txthobby2);
        StrokeTextView hobby3 = (StrokeTextView) rootView.findViewById(R.id.txthobby3);
        hobby1.setText("--");
        hobby2.setText("--");
        hobby3.setText("--");
        // Expects at least three entries. Each slot that is null or empty keeps its "--"
        // placeholder, so a missing second hobby still shows the first and third.
        String[] hobbies = AppManager.getInstance().getHobbyNames(userInfo.getStreet());
        if (hobbies[0] != null && hobbies[0].length() > 0) {
            hobby1.setText(hobbies[0]);
        }
        if (hobbies[1] != null && hobbies[1].length() > 0) {
            hobby2.setText(hobbies[1]);
        }
        if (hobbies[2] != null && hobbies[2].length() > 0) {
            hobby3.setText(hobbies[2]);
        }
        TextView txt_get_cmt = (TextView) rootView.findViewById(R.id.txt_get_cmt);
        // The comment, love and follower counts come from getPendingCount, getHeight and getSpeed,
        // each with a unit suffix. formatTextSpans then styles each label after its text is set.
        txt_get_cmt.setText(userInfo.getPendingCount() + "个");
        formatTextSpans(txt_get_cmt);
        TextView txt_get_love = rootView.findViewById(R.id.txt_get_love);
        txt_get_love.setText(userInfo.getHeight() + "个");
        formatTextSpans(txt_get_love);
        TextView text_get_focus = rootView.findViewById(R.id.txt_get_focus);
        text_get_focus.setText(userInfo.getSpeed() + "人");
        formatTextSpans(text_get_focus);
        // The chat button is hidden when a fragment tagged chat_driftbottle_frag is already in the
        // activity.
        ChatFragment chatFragment = (ChatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
        if (chatFragment != null) {
            chatBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Calls showEmptyLayout on the comment page, while hideCommentPage calls refreshAdapter. Both
     * do nothing until the pager has created that page.
     */
    public void showCommentPage() {
        if (commentFragment != null) {
            commentFragment.showEmptyLayout();
        }
    }

    public void hideCommentPage() {
        if (commentFragment != null) {
            commentFragment.refreshAdapter();
        }
    }

    public void showLovePage() {
        if (loveFragment != null) {
            loveFragment.refreshList();
        }
    }

    public void hideLovePage() {
        if (loveFragment != null) {
            loveFragment.showEmptyState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_userother_info, container, false);
        // Runs before loadUserInfo. Pages are built later by the adapter, so by then uid has been
        // read from the arguments.
        setupViewPager();
        loadUserInfo();
        View buttonBack = rootView.findViewById(R.id.imageView21);
        buttonBack.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("user info fragment", "onDestroyView: ");
    }

    /**
     * Refreshes the topic list if the page exists. hideTopicPage shows its empty state instead.
     */
    public void showTopicPage() {
        if (topicFragment != null) {
            topicFragment.refreshList();
        }
    }

    public void hideTopicPage() {
        if (topicFragment != null) {
            topicFragment.showEmptyState();
        }
    }
}
