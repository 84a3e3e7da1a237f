/*
 * Shows a full-screen pager over the PictureSet passed under "list", opening at index count. User
 * swiping is turned off, so the page changes only through code. A TabLayout linked by
 * TabLayoutMediator draws one dot per picture, and the page-change callback keeps the selected dot
 * and selectedItem in step with the current page. The return button opens an options panel: its
 * download entry saves selectedItem, and its share entry swaps in a panel of share targets.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.PictureUploader;
import app.base.ShareManager;
import app.base.AppManager;
import app.base.WeChatManager;

import com.google.android.material.tabs.TabLayoutMediator;

import com.google.android.material.tabs.TabLayout;
import com.callevex.driftbottle.R;

public class PhotoPagerFragment extends DriftInputFragment {
    /**
     * One slot per picture, filled lazily by createFragment so each position reuses its own
     * PhotoViewFragment.
     */
    public PhotoViewFragment[] fragments = null;
    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    /**
     * The pictures entry for the page now shown. It is read by the download action and starts as
     * pictures.get(count).
     */
    public String selectedItem = "";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container,false);
        activity = ActivityHolder.getInstance().getActivity();
        PictureUploader.PictureSet photoList = (PictureUploader.PictureSet)getArguments().getSerializable("list");

        fragments = new PhotoViewFragment[photoList.pictures.size()];
        tabLayout = rootView.findViewById(R.id.msg_tab_layout);
        // A color of 0 is fully transparent, which hides the underline indicator; the custom dot
        // images show the selection instead.
        tabLayout.setSelectedTabIndicatorColor(0);
        // 设置tablayout不能获得焦点
        tabLayout.setFocusableInTouchMode(false);

        viewPager = rootView.findViewById(R.id.page);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                if(fragments[position] == null)
                    fragments[position] = new PhotoViewFragment(photoList.pictures.get(position));
                return fragments[position];
            }

            @Override
            public int getItemCount() {
                return photoList.pictures.size();
            }
        });

        // count must be a valid index into pictures, or get throws before the pager is shown.
        selectedItem = photoList.pictures.get(photoList.count);
        // Passing false jumps straight to the starting page without a scroll animation.
        viewPager.setCurrentItem(photoList.count, false);
        disableSwipe();
        // 设置滑动监听
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position, tabLayout);
                selectedItem = photoList.pictures.get(position);
            }
        });

        // The dot at position count starts selected and all others unselected. When there is only
        // one picture its dot is hidden.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            ImageView imageView = new ImageView(tabLayout.getContext());
            imageView.setImageResource(R.mipmap.pic_dot_unsel);
            if(position == photoList.count)
                imageView.setImageResource(R.mipmap.pic_dot_sel);
            tab.setCustomView(imageView);

            if (photoList.pictures.size() == 1) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }).attach();

        ImageView returnButton = (ImageView) rootView.findViewById(R.id.imageView73);
        // The return button opens the options panel rather than leaving the screen.
        returnButton.setOnClickListener((View v) -> {
            showOptionPanel();
        });

        ConstraintLayout shareLayout = (ConstraintLayout)rootView.findViewById(R.id.share_Layout);
        shareLayout.setVisibility(View.INVISIBLE);
        ConstraintLayout setLayout = (ConstraintLayout)rootView.findViewById(R.id.set_layout);
        setLayout.setVisibility(View.INVISIBLE);
        LinearLayout pLayout = (LinearLayout)rootView.findViewById(R.id.option_layout);
        pLayout.setVisibility(View.VISIBLE);

        // Tapping the backdrop hides the options, as the cancel entry does.
        setLayout.setOnClickListener((View v) -> {
            setLayout.setVisibility(View.INVISIBLE);
        });
        TextView shareTextView = (TextView) pLayout.findViewById(R.id.textView7);
        shareTextView.setOnClickListener((View v) -> {
            pLayout.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
        });
        TextView downloadTextView = (TextView) pLayout.findViewById(R.id.textView2);
        downloadTextView.setOnClickListener((View v) -> {
            // Downloads the picture on the current page and then hides the backdrop.
            AppManager.getInstance().downloadPicture(this.getContext(), selectedItem);
            setLayout.setVisibility(View.INVISIBLE);
        });
        TextView cancelTextView = (TextView) pLayout.findViewById(R.id.textView3);
        cancelTextView.setOnClickListener((View v) -> {
            setLayout.setVisibility(View.INVISIBLE);
        });

        // 分享操作
        ImageView wechatView = (ImageView)shareLayout.findViewById(R.id.imageView58);
        wechatView.setOnClickListener((View v) -> {
            WeChatManager.getInstance().share(1, 1, "");
        });

        ImageView friendView = (ImageView)shareLayout.findViewById(R.id.imageView59);
        friendView.setOnClickListener((View v) -> {
            WeChatManager.getInstance().share(1, 0, "");
        });

        ImageView qzone = (ImageView)shareLayout.findViewById(R.id.imageView70);
        qzone.setOnClickListener((View v) -> {
            ShareManager.getInstance().shareToQQ(1, ShareManager.qqZoneScene, "");
        });

        ImageView qfriend = (ImageView)shareLayout.findViewById(R.id.imageView72);
        qfriend.setOnClickListener((View v) -> {
            ShareManager.getInstance().shareToQQ(1, ShareManager.qqFriendScene, "");
        });

        return rootView;
    }

    public void disableSwipe() {
        viewPager.setUserInputEnabled(false);
    }

    public void enableSwipe() {
        viewPager.setUserInputEnabled(true);
    }

    // show the option panel
    public void showOptionPanel() {
        // Runs on the UI thread. It shows the backdrop and the option list and hides the share
        // panel, so a panel left open by an earlier share is reset.
        getActivity().runOnUiThread(() -> {
            ConstraintLayout setLayout = (ConstraintLayout)rootView.findViewById(R.id.set_layout);
            setLayout.setVisibility(View.VISIBLE);

            LinearLayout pLayout = (LinearLayout)rootView.findViewById(R.id.option_layout);
            pLayout.setVisibility(View.VISIBLE);

            ConstraintLayout shareLayout = (ConstraintLayout)rootView.findViewById(R.id.share_Layout);
            shareLayout.setVisibility(View.INVISIBLE);
        });
    }

    // 动画效果
    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // For transit 4099 only, this builds a 300 ms scale from 0.5 to 1 with a fade-in on entry,
        // reversed on exit, both around the view's centre. Any other transit gets a scale and
        // alpha of 0, which keeps the view invisible for the 300 ms.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation=null;
        Animation alphaAnimation = null;
        if (transit == 4099) {
            //从0.5放大到1，以自己中心（中心比例为0.5，0.5）
            if (enter) {
                scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,  Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
                alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
                alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            }
        }

        if (scaleAnimation == null || alphaAnimation==null) {
            scaleAnimation = new ScaleAnimation(0, 0, 0, 0);
            alphaAnimation = new AlphaAnimation(0, 0);
        }

        scaleAnimation.setDuration(300);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    // 更新状态点
    public final void updateDots(int position, TabLayout tabLayout) {
        // Marks the dot at position as selected and every other dot unselected, and returns early
        // if that tab or its custom view is missing. For example, with 4 pictures and position 2,
        // tab 2 gets pic_dot_sel and tabs 0, 1 and 3 get pic_dot_unsel.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) {
            return;
        }
        ImageView view = (ImageView) tab.getCustomView();
        if (view == null) {
            return;
        }
        view.setImageResource(R.mipmap.pic_dot_sel);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i == position) {
                continue;
            }
            view = (ImageView) tabLayout.getTabAt(i).getCustomView();
            view.setImageResource(R.mipmap.pic_dot_unsel);
        }
    }
}
