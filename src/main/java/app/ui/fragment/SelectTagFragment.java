/*
 * Lets the user pick a topic for a post. There is one ViewPager2 page per big tag from TagManager,
 * each a FoundFragment3 for that tag id, with icon tabs that switch to their selected icon as
 * pages change. A custom-topic overlay builds a CurrentTag from typed text under the current
 * page's category. Both that overlay and the back button end in closePublishFragment, which pops
 * this page and tells the post editors beneath to show the topic. dispatchTagData routes incoming
 * sub-tags to the page fragment for their big tag.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.TagManager;
import app.storage.ToastUtil;

import com.google.android.material.tabs.TabLayoutMediator;

import com.google.android.material.tabs.TabLayout;
import com.callevex.driftbottle.R;

import java.util.List;
import java.util.Map;

public class SelectTagFragment extends DriftInputFragment {

    public String logTag = "SelectTagFragment";
    /**
     * tagNames, subFragments and tagIds are parallel arrays indexed by page position, filled in
     * the iteration order of getBigTags().values(). A subFragments entry stays null until
     * ViewPager2 asks for that page.
     */
    public String[] tagNames;
    public FoundFragment3[] subFragments;
    public int[] tagIds;

    /**
     * Icons indexed by page position. The tab mediator applies the unselected set, and
     * updateTabIcons swaps between the two sets.
     */
    public int[] unselectedIcons = new int[]{
            R.mipmap.tag_zh_unsel,
            R.mipmap.tag_sd_unsel,
            R.mipmap.tag_qg_unsel,
            R.mipmap.tag_xy_unsel,
            R.mipmap.tag_rc_unsel,
            R.mipmap.tag_kx_unsel};
    public int[] selectedIcons = new int[]{
            R.mipmap.tag_zh,
            R.mipmap.tag_sd,
            R.mipmap.tag_qg,
            R.mipmap.tag_xy,
            R.mipmap.tag_rc,
            R.mipmap.tag_kx};
    // 当前选择的话题分类
    public int currentPage = 0;

    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    public TabLayoutMediator tabMediator = null;
    /**
     * Kept so the watcher from an earlier opening of the overlay can be removed before a new one
     * is added, leaving one counter on the field.
     */
    private CounterTextWatcher counterWatcher = null;

    @Override
    public void closePublishFragment() {
        // popBackStack only enqueues the pop, so the editor lookups below run before the pop has
        // taken effect.
        activity.getSupportFragmentManager().popBackStack();
        // Popping this page resumes neither post editor below it, so each shows the topic now.
        WritePostFragment writePost = (WritePostFragment) activity.getSupportFragmentManager().findFragmentByTag("record_frag");
        if (writePost != null) {
            writePost.updateTopicText();
        }
        PostEditFragment postEdit = (PostEditFragment) activity.getSupportFragmentManager().findFragmentByTag("record_long_frag");
        if (postEdit != null) {
            postEdit.updateTopicLabel();
        }
    }

    /**
     * Finds the first page whose tag id equals bigTagId and appends the tags to its fragment; with
     * tagIds {3,7,9}, bigTagId 7 goes to page 1. Empty lists, unknown ids and pages not yet
     * created are ignored.
     */
    public void dispatchTagData(int bigTagId, List<TagManager.SubTag> tags) {
        if (tags.size() == 0) {
            return;
        }
        for (int i = 0; i < tagIds.length; i++) {
            if (tagIds[i] == bigTagId) {
                if (subFragments[i] != null) {
                    subFragments[i].appendItems(tags);
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sel_tag, container, false);
        activity = ActivityHolder.getInstance().getActivity();

        ConstraintLayout layout = rootView.findViewById(R.id.taglayout);
        layout.post(() -> layout.setBackgroundResource(R.mipmap.launch_bg));
        // 监听返回按钮
        ImageView backButton = rootView.findViewById(R.id.imageView4);
        backButton.setOnClickListener(v -> closePublishFragment());
        //监听定义话题按钮
        ImageView definedTagButton = rootView.findViewById(R.id.imageView18);
        // Each tap rewires the overlay's listeners; setOnClickListener replaces the earlier ones,
        // so handlers do not pile up.
        definedTagButton.setOnClickListener(view -> {
            //展现定义话题层
            ConstraintLayout constraintLayout = rootView.findViewById(R.id.layout_define);
            constraintLayout.setVisibility(View.VISIBLE);

            TextView textView = rootView.findViewById(R.id.textView3);
            // currentPage decides which category the custom topic is filed under.
            String tagName = tagNames[currentPage];
            textView.setText(tagName);
            //监听空白区域
            constraintLayout.setOnClickListener(v -> {
                //隐藏定义话题层
                constraintLayout.setVisibility(View.INVISIBLE);
                ToastUtil.hideKeyboard(v);
            });
            // 提示已输入字符
            TextView inputCountView = rootView.findViewById(R.id.textView8);
            // 监听输入输入框
            EditText editText = rootView.findViewById(R.id.editTextTextPersonName);
            ToastUtil.showKeyboard(editText);
            // 添加文字输入监听器
            if (counterWatcher != null) {
                editText.removeTextChangedListener(counterWatcher);
            }
            counterWatcher = new CounterTextWatcher(this, inputCountView);
            editText.addTextChangedListener(counterWatcher);
            //监听确认按钮
            ImageView confirmBtn = rootView.findViewById(R.id.imageView118);
            confirmBtn.setOnClickListener(view12 -> {
                String inputWord = editText.getText().toString();
                if (inputWord.length() == 0) {
                    ToastUtil.showToast("定义的话题为空", false);
                    return;
                }
                ToastUtil.hideKeyboard(view12);
                constraintLayout.setVisibility(View.INVISIBLE);
                //设置当前话题并返回
                TagManager.CurrentTag ct = new TagManager.CurrentTag(0L, inputWord, tagIds[currentPage]);
                // Custom topics use id 0 with the typed text and the big tag id of the page shown.
                TagManager.getInstance().setCurrentTag(ct);
                closePublishFragment();
            });
            //监听关闭按钮
            ImageView closeBtn = rootView.findViewById(R.id.imageView119);
            closeBtn.setOnClickListener(view1 -> {
                constraintLayout.setVisibility(View.INVISIBLE);
                ToastUtil.hideKeyboard(view1);
            });

        });

        // 话题类别
        Map<Integer, TagManager.BigTag> bigTags = TagManager.getInstance().getBigTags();
        tagNames = new String[bigTags.size()];
        subFragments = new FoundFragment3[bigTags.size()];
        tagIds = new int[bigTags.size()];
        int idx = 0;
        // Only names and ids are filled here; subFragments stays all null for createFragment to
        // fill.
        for (TagManager.BigTag tag : bigTags.values()) {
            tagNames[idx] = tag.bigTagName;
            tagIds[idx] = tag.bigTagId;
            idx++;
        }

        //标签栏initialize
        tabLayout = rootView.findViewById(R.id.msg_tab_layout);
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        tabLayout.setFocusableInTouchMode(false);

        // The click argument must be present. When true, it hides the custom-topic button, and it
        // is passed to every page fragment.
        final boolean clicked = (boolean) getArguments().getSerializable("click");
        if (clicked) {
            definedTagButton.setVisibility(View.INVISIBLE);
        }
        //本质是ViewPage
        viewPager = rootView.findViewById(R.id.sub_vp);
        //切换其它业务界面initialize
        viewPager.setAdapter(new FragmentStateAdapter(SelectTagFragment.this) {
            @Override
            public int getItemCount() {
                return subFragments.length;
            }

            @Override
            public Fragment createFragment(int position) {
                // Created once per position and cached, so dispatchTagData reaches the same
                // instance the pager shows.
                if (subFragments[position] == null) {
                    subFragments[position] = new FoundFragment3(tagIds[position], clicked);
                }
                return subFragments[position];
            }
        });
        //ViewPage切换时候tab跟悬着被切换
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentPage in step with the visible page for the custom-topic overlay.
                currentPage = position;
                updateTabIcons(position, tabLayout);
            }

        });

        //关联tab和viewPage
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            ImageView view = new ImageView(tabLayout.getContext());
            // Every tab starts with its unselected icon as a custom view, which updateTabIcons
            // later reads back.
            view.setImageResource(unselectedIcons[position]);
            tab.setCustomView(view);
        });
        // attach requires the ViewPager2 adapter, so it comes after setAdapter.
        tabMediator.attach();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("select tag fragment", "onDestroyView: ");
    }

    /**
     * Gives the tab at position its selected icon and every other tab its unselected one; with 3
     * tabs and position 1, tab 1 is selected and tabs 0 and 2 are not. It returns early if that
     * tab or its custom view is missing.
     */
    public final void updateTabIcons(int position, TabLayout tabLayout) {
        TabLayout.Tab tabAt = tabLayout.getTabAt(position);
        if (tabAt == null) {
            return;
        }
        ImageView view = (ImageView) tabAt.getCustomView();
        if (view == null) {
            return;
        }
        view.setImageResource(selectedIcons[position]);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != position) {
                TabLayout.Tab tabAt1 = tabLayout.getTabAt(i);
                ImageView view1 = (ImageView) tabAt1.getCustomView();
                view1.setImageResource(unselectedIcons[i]);
            }
        }
    }

}
