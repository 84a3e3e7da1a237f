/*
 * Hosts a two-page ViewPager2 linked to a TabLayout with custom icon tabs. Page 0 is a
 * MessageDialogFragment and page 1 a MsgCommentFragment. The pager adapter creates each page
 * lazily and keeps it in a field. The public notify methods forward to those fields, so each call
 * does nothing until its page has been created. Changing pages swaps tab icons and may clear the
 * page-1 dot. The back image pops the fragment back stack.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;
import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.VoiceFateManager;
import app.base.VoiceFateManager2;
import app.model.Record;

import com.google.android.material.tabs.TabLayout;
import com.callevex.driftbottle.R;

public class MyFriendFragment extends DriftInputFragment {
    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    public TabLayoutMediator tabMediator = null;
    public MsgCommentFragment loveFragment = null;
    public MessageDialogFragment voiceFragment = null;
    /**
     * Indexed by tab position. Both icon arrays hold two entries, matching the adapter's item
     * count of 2.
     */
    public int[] unselectedIcons = {
            R.mipmap.dlg_voice_title_unsel,
            R.mipmap.dlg_love_title_unsel,
    };
    public int[] selectedIcons = {
            R.mipmap.dlg_voice_title_sel,
            R.mipmap.dlg_love_title_sel,
    };

    /**
     * Removes the most recent transaction from the activity's fragment back stack.
     */
    @Override
    public void closePublishFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Forwards to the page-0 fragment and is skipped while the pager has not created it.
     */
    public void refreshVoiceFragment() {
        if (this.voiceFragment != null) {
            this.voiceFragment.refreshMessages();
        }
    }

    public void notifyVoiceEvent(Record record) {
        if (this.voiceFragment != null) {
            this.voiceFragment.onMessageAdded(record);
        }
    }

    /**
     * Passes the removed id to the page-0 fragment.
     */
    public void onItemChanged(long id) {
        if (this.voiceFragment != null) {
            this.voiceFragment.onMessageRemoved(id);
        }
    }

    /**
     * Forwards to the page-0 fragment held in voiceFragment, not to loveFragment.
     */
    public void refreshLoveFragment() {
        if (this.voiceFragment != null) {
            this.voiceFragment.onMessageStatusChanged();
        }
    }

    /**
     * Refreshes both pages: a message-list update on page 0 and an adapter notify on page 1, each
     * only if created.
     */
    public void clearUnread() {
        if (this.voiceFragment != null) {
            this.voiceFragment.onMessageListUpdated();
        }
        if (this.loveFragment != null) {
            this.loveFragment.notifyAdapterOnUi();
        }
    }

    /**
     * Has the same body as clearUnread.
     */
    public void clearUnreadBadge() {
        if (this.voiceFragment != null) {
            this.voiceFragment.onMessageListUpdated();
        }
        if (this.loveFragment != null) {
            this.loveFragment.notifyAdapterOnUi();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_my_frd, container, false);
        this.activity = ActivityHolder.getInstance().getActivity();
        this.initTabs();
        View back_img = rootView.findViewById(R.id.imageView32);
        back_img.setOnClickListener((v) -> {
            this.closePublishFragment();
        });
        // Requests dark status-bar icons and lets the layout extend under the status bar.
        this.getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        return this.rootView;
    }

    /**
     * Does nothing if the tab is missing or its custom view lacks either image. Otherwise it gives
     * the selected tab its selected icon and every other tab its unselected icon. For example,
     * selecting 1 gives tab 1 selectedIcons[1] and tab 0 unselectedIcons[0].
     */
    public final void updateTabIcons(int selectedPosition, TabLayout tabLayout) {
        TabLayout.Tab tab = tabLayout.getTabAt(selectedPosition);
        if (tab == null) {
            return;
        }

        // The custom view comes from the mediator's tab configuration, so this runs only correctly
        // after attach() has built the tabs.
        ImageView imageView74 = tab.getCustomView().findViewById(R.id.imageView74);
        ImageView point = tab.getCustomView().findViewById(R.id.imageView60);
        if (imageView74 == null || point == null) {
            return;
        }

        // Set selected icon
        imageView74.setImageResource(this.selectedIcons[selectedPosition]);

        // Update other tabs to unselected state
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != selectedPosition) {
                TabLayout.Tab otherTab = tabLayout.getTabAt(i);
                ImageView otherImageView74 = otherTab.getCustomView().findViewById(R.id.imageView74);
                otherImageView74.setImageResource(this.unselectedIcons[i]);
            }
        }
        // Entering page 1 resets the love-entered flag and hides that tab's dot. Tabs built later
        // will then not show it again. The page-0 dot is not touched here.
        if (selectedPosition == 1 && VoiceFateManager.getInstance().isHitLoveEntered()) {
            VoiceFateManager.getInstance().setHitLoveEntered(false);
            point.setVisibility(View.INVISIBLE);
        }
    }

    public final void initTabs() {
        this.tabLayout = this.rootView.findViewById(R.id.msg_tab_layout);
        this.tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        this.tabLayout.setFocusableInTouchMode(false);
        this.viewPager = this.rootView.findViewById(R.id.sub_vp);
        // FragmentStateAdapter(this) manages pages through this fragment's child fragment manager.
        // With an item count of 2, positions are only 0 or 1.
        this.viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        if (voiceFragment == null) {
                            voiceFragment = new MessageDialogFragment();
                        }
                        return voiceFragment;
                    }
                    case 1: {
                        if (loveFragment == null) {
                            loveFragment = new MsgCommentFragment();
                        }
                        return loveFragment;
                    }
                    default:
                        return null;
                }
            }
        });
        // Each page change updates the tab icons and may clear the page-1 dot.
        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabIcons(position, tabLayout);
            }
        });
        // Runs once per tab when attached. It inflates item_msg_tabitem with no parent, starts
        // with the unselected icon and a hidden dot, then shows the dot from manager flags: the
        // love-entered flag for tab 1 and the voice-fate-open flag for tab 0.
        this.tabMediator = new TabLayoutMediator(this.tabLayout, this.viewPager,
                (tab, position) -> {
                    // Custom tab view inflation
                    View customView = getLayoutInflater().inflate(R.layout.item_msg_tabitem, null);
                    ImageView imageView74 = customView.findViewById(R.id.imageView74);
                    imageView74.setImageResource(this.unselectedIcons[position]);
                    ImageView point = customView.findViewById(R.id.imageView60);
                    point.setVisibility(View.INVISIBLE);
                    if (position == 1 && VoiceFateManager.getInstance().isHitLoveEntered()) {
                        point.setVisibility(View.VISIBLE);
                    }
                    if (position == 0 && VoiceFateManager2.getInstance().isVoiceFateOpen()) {
                        point.setVisibility(View.VISIBLE);
                    }

                    tab.setCustomView(customView);
                });
        // attach() requires the pager to already have an adapter, which is why it comes after
        // setAdapter.
        this.tabMediator.attach();
    }
}
