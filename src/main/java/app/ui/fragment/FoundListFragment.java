package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.chat.adapter.FriendAdapter;
import app.base.DriftInputFragment;
import app.base.FocusManager;
import app.base.AppManager;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

/**
 * Shows one of three FocusManager lists, chosen by type: friends for 0, focus for 1, focused for
 * 2.
 */
public class FoundListFragment extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public FriendAdapter foundAdapter = null;

    public int type;

    /**
     * type must be 0, 1 or 2. Any other value leaves foundAdapter null, and refreshAdapter would
     * then throw.
     */
    public FoundListFragment(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    // The system rebuilds the page by this constructor and gives type back in its arguments.
    public FoundListFragment() {
    }

    /**
     * The work is posted to the UI thread, so this can be called from any thread, but only while
     * the fragment is attached to an activity.
     */
    public void refreshAdapter() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                foundAdapter.notifyDataSetChanged();
                hideLoading();
            }
        });
    }


    public void reloadAdapter() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                foundAdapter.notifyDataSetChanged();
                hideLoading();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        type = getArguments().getInt("type");

        rootView = inflater.inflate(R.layout.fragment_found, container, false);

        recyclerView = rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 1, false);
        recyclerView.setLayoutManager(layoutManager);


        if (type == 0) {

            FocusManager.RecordList list = FocusManager.getInstance().getFriendList();
            foundAdapter = new FriendAdapter(list.records, type);
        } else if (type == 1) {

            FocusManager.RecordList list = FocusManager.getInstance().getFocusList();

            // The indicator is cleared first, so it shows only when a load is actually started.
            hideLoading();
            // More records are fetched only when the count is above zero but the list holds
            // exactly one record. The indicator stays up until refreshAdapter or reloadAdapter
            // hides it.
            if (AppManager.getInstance().getCurrentUser().getSatellites() > 0 && list.records.size() == 1) {

                FocusManager.getInstance().loadOldFocus();
                showLoading();
            }

            foundAdapter = new FriendAdapter(list.records, type);
        } else if (type == 2) {

            FocusManager.RecordList list = FocusManager.getInstance().getFocusedList();

            hideLoading();
            // The count pushes carry no unfollows, so the list is asked for again from its start
            // (behind its count line) each time, by the live count.
            list.records.subList(1, list.records.size()).clear();
            list.records.get(0).position = list.count;
            if (list.count > 0) {

                FocusManager.getInstance().loadOldFocused();
                showLoading();
            }

            foundAdapter = new FriendAdapter(list.records, type);
        }

        recyclerView.setAdapter(foundAdapter);
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshNewLayout);
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-down refresh is off, so b is reached only through the bottom load-more view.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView loadingView = new LoadingView(getActivity());

        refreshLayout.setBottomView(loadingView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {

                // The call to getType reads the same field as type.
                if (getType(FoundListFragment.this) == 0) {
                    FocusManager.getInstance().loadOldFriends();
                } else if (getType(FoundListFragment.this) == 1) {
                    FocusManager.getInstance().loadOldFocus();
                } else if (getType(FoundListFragment.this) == 2) {
                    FocusManager.getInstance().loadOldFocused();
                }

                // The bottom indicator closes after 500 ms whatever the load result. The Handler
                // is tied to the looper of the thread that calls b.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishLoadmore();
                    }
                }, 500);


            }
        });
        return rootView;
    }

    public static int getType(FoundListFragment fragment) {
        return fragment.type;
    }
}
