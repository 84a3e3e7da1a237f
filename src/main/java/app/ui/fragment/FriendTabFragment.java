/*
 * Shows two swipeable pages of FoundListFragment under a tab row whose tabs are icons, with the
 * indicator line made transparent. onCreateView inflates the layout and then calls setupTabs,
 * which needs rootView to be set first. setupTabs gives the pager an adapter that creates each
 * page and caches it in fragments, then links the tabs to the pager through TabLayoutMediator.
 * Each page change swaps the tab icons through selectTabIcon, and the cached pages let
 * notifyFirstTab and notifySecondTab reach the live lists from outside.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;

import com.google.android.material.tabs.TabLayout;
import com.callevex.driftbottle.R;

public class FriendTabFragment extends DriftInputFragment {


    public TabLayout tabLayout = null;
    public ViewPager2 viewPager = null;
    public TabLayoutMediator tabMediator = null;
    /**
     * Filled lazily by createFragment, slot 0 for page 0 and slot 1 for page 1. A slot stays null
     * until its page is first created, which is why the notify methods check for null.
     */
    public FoundListFragment[] fragments = new FoundListFragment[3];

    public int[] unselectedIcons = {R.mipmap.frd_focus_unsel,R.mipmap.frd_focused_unsel};
    public int[] selectedIcons = {R.mipmap.frd_focus_sel, R.mipmap.frd_focused_sel};

    /**
     * Asks the first page to refresh its adapter, and does nothing before that page exists.
     */
    public void notifyFirstTab(){
        if (fragments[0]!=null) {
            fragments[0].refreshAdapter();
        }

    }

    public void notifySecondTab(){
        if (fragments[1]!=null) {
            fragments[1].reloadAdapter();
        }
    }

    public final void setupTabs(){
        tabLayout = rootView.findViewById(R.id.msg_tab_layout);
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        tabLayout.setFocusableInTouchMode(false);
        viewPager = rootView.findViewById(R.id.sub_vp);

        // The adapter has to be set before tabMediator.attach(), because TabLayoutMediator reads
        // the pager's adapter when it attaches.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                Fragment fragment = null;
                // Reusing the cached instance keeps fragments pointing at the page object the
                // pager shows. Page 0 gets FoundListFragment(1) and page 1 gets
                // FoundListFragment(2).
                if (position == 0) {
                    if (fragments[position] == null) {
                        fragments[position] = new FoundListFragment(1);
                    }
                    fragment = fragments[position];
                }else if (position == 1) {
                    if (fragments[position] == null) {
                        fragments[position] = new FoundListFragment(2);
                    }
                    fragment = fragments[position] ;
                }

                return fragment;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectTabIcon(position,tabLayout);
            }
        });
        // Each tab gets an ImageView as its custom view, showing the unselected icon.
        // selectTabIcon later finds this view and swaps its image.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) ->{
                    ImageView imgView = new ImageView(tabLayout.getContext());
                    imgView.setImageResource(unselectedIcons[position]);
                    tab.setCustomView(imgView);
                }
        );



        tabMediator.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_frd,container,false);

        this.activity = ActivityHolder.getInstance().getActivity();

        View imagev = rootView.findViewById(R.id.imageView32);
        imagev.setOnClickListener(view -> {
            closePublishFragment();


        });

        setupTabs();
        return rootView;
    }

    /**
     * Gives the tab at position its selected icon and resets every other tab to its unselected
     * icon. For example, with two tabs and position 1, tab 1 shows selectedIcons[1] and tab 0
     * shows unselectedIcons[0]. If the tab or its custom view does not exist yet, the call changes
     * nothing.
     */
    public final void selectTabIcon(int position, TabLayout tabLayout) {
        int tabCount = tabLayout.getTabCount();
        View cusview;
        ImageView imgView;
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) {
            return;
        }
        cusview = tab.getCustomView();
        if (cusview==null){
            return;
        }

        imgView = (ImageView) cusview;

        imgView.setImageResource(selectedIcons[position]);

        for(int i=0;i<tabCount;i++){
            if (i!=position){
                tab = tabLayout.getTabAt(i);
                imgView = (ImageView) tab.getCustomView();
                imgView.setImageResource(unselectedIcons[i]);
            }
        }
    }
}
