/*
 * Builds a song-selection screen with a TabLayout and a ViewPager2. The pager reports a single
 * page, so only the page-0 SubSongFragment is created and the mediator builds one tab. Two buttons
 * close the screen. One closes it directly, and the other first stores selected index 1 in
 * VoiceFateManager. Each tab is a bare ImageView whose icon updateTabIcon swaps on page selection.
 */
package app.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;
import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.VoiceFateManager;

import com.google.android.material.tabs.TabLayout;
import com.callevex.driftbottle.R;

public class VoiceFateFragment extends DriftInputFragment {
    /**
     * Log tag used by onResume and onStart.
     */
    public String tag = "SelectVoiceFateFragment";
    public SubSongFragment voiceFragment = null;
    public SubSongFragment singerFragment = null;
    /**
     * Indexed by tab position, like selectedIcons below. Both arrays hold two entries although
     * only one page exists.
     */
    public int[] unselectedIcons = {
            R.mipmap.voice_fate_sel_danqu_unsel,
            R.mipmap.voice_fate_sel_singer_unsel,
    };
    public int[] selectedIcons = {
            R.mipmap.voice_fate_sel_danqu,
            R.mipmap.voice_fate_sel_singer,
    };
    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    public TabLayoutMediator tabMediator = null;

    /**
     * Forwards to the page-0 fragment and does nothing before the pager has created it.
     */
    public void refreshVoiceFragment() {
        if (this.voiceFragment != null) {
            this.voiceFragment.notifyAdapterOnUi();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_sel_voicefate, container, false);
        this.activity = ActivityHolder.getInstance().getActivity();
        ConstraintLayout layout = rootView.findViewById(R.id.layout_sel_song);
        // The background is posted to the view's message queue, so it is applied after
        // onCreateView returns rather than during inflation.
        layout.post(() -> {
            layout.setBackgroundResource(R.mipmap.found_bg);
        });
        ImageView img1 = rootView.findViewById(R.id.imageView4);
        img1.setOnClickListener((v) -> {
            this.closePublishFragment();
        });
        ImageView img11 = rootView.findViewById(R.id.imageView18);
        img11.setOnClickListener((v) -> {
            // The index is stored before closing, so code reading VoiceFateManager afterwards sees
            // selection 1.
            VoiceFateManager.getInstance().setSelectedIndex(1);
            this.closePublishFragment();
        });

        this.tabLayout = this.rootView.findViewById(R.id.msg_tab_layout);
        this.tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        this.tabLayout.setFocusableInTouchMode(false);
        this.viewPager = this.rootView.findViewById(R.id.sub_vp);
        this.viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // With one page, createFragment only ever receives position 0.
                return 1;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        if (voiceFragment == null) {
                            voiceFragment = new SubSongFragment();
                        }
                        return voiceFragment;
                    }
                    case 1: {
                        if (singerFragment == null) {
                            singerFragment = new SubSongFragment();
                        }
                        return singerFragment;
                    }
                    default:
                        return null;
                }
            }
        });
        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabIcon(position, tabLayout);
            }
        });
        this.tabMediator = new TabLayoutMediator(this.tabLayout, this.viewPager,
                (tab, position) -> {
                    // The whole custom view is an ImageView. updateTabIcon relies on this when it
                    // casts getCustomView.
                    Context context = this.tabLayout.getContext();
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(this.unselectedIcons[position]);
                    tab.setCustomView(imageView);
                });
        // attach() runs after setAdapter, which it requires, and builds one tab per page.
        this.tabMediator.attach();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only logs.
        Log.d("select tag fragment", "onDestroyView: ");
    }

    @Override
    public void onResume() {
        /*这里是fragment的生命周期*//*fragment重新位于屏幕前面*/
        super.onResume();
        // Only logs the lifecycle step.
        Log.d(tag, "onResume: ");
    }

    @Override
    public void onStart() {
        /*这里是fragment的生命周期*//*启动时候使用*/
        super.onStart();
        Log.d(tag, "onStart: ");
    }

    /**
     * Returns early if the tab or its custom view is missing. Otherwise it gives the selected tab
     * its selected icon and resets every other tab. With a single tab, the loop changes nothing.
     */
    public final void updateTabIcon(int position, TabLayout tabLayout) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) {
            return;
        }
        ImageView imageView = (ImageView) tab.getCustomView();
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(this.selectedIcons[position]);
        // Update other tab icons
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != position) {
                ImageView otherImageView = (ImageView) tabLayout.getTabAt(i).getCustomView();
                otherImageView.setImageResource(this.unselectedIcons[i]);
            }
        }
    }
}
