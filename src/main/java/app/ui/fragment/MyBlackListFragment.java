/*
 * Shows the current user's block list from AppManager in a RecyclerView, with pull-up loading and
 * no pull-down refresh. The list is fetched on creation only when the stored list is empty and the
 * user is ready. A user who is not ready gets the empty layout instead. refreshAdapter redraws the
 * list and posts its notify to the UI thread.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.chat.adapter.BlackListAdapter;
import app.base.AppManager;
import app.model2.LocationInfo;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class MyBlackListFragment extends Fragment {

    public View rootView;
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public BlackListAdapter adapter = null;

    /**
     * getActivity() and adapter are used without checks, so the fragment must be attached and
     * onCreateView must already have built the adapter.
     */
    public void refreshAdapter() {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_black, container, false);
        View back = rootView.findViewById(R.id.imageView32);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        List<AppManager.BlackUser> users = AppManager.getInstance().getBlackUsers();
        // Example: an empty list with a ready user sends requestBlackList. A non-empty list, or a
        // user who is not ready, sends nothing here.
        if (users.size() == 0 && userInfo.isReady()) {
            AppManager.getInstance().requestBlackList();
        }

        ConstraintLayout layout_none = rootView.findViewById(R.id.layout_none);
        // The empty layout is shown only for a user who is not ready; an empty list for a ready
        // user leaves it at the layout's default.
        if (userInfo.isReady() == false) {
            layout_none.setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.contentList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter wraps the list returned by getBlackUsers, the same object whose size was
        // checked above.
        adapter = new BlackListAdapter(users);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // setup refreshLayout
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-down refresh and overscroll are off, so the pull-up in onLoadMore is the only
        // gesture that sends further requests.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                AppManager.getInstance().requestBlackList();
                Handler handler = new Handler();
                // finishLoadmore runs 500 ms later whether or not requestBlackList has returned.
                handler.postDelayed(() -> {
                            layout.finishLoadmore();
                        },
                        500
                );
            }

        });

        return rootView;
    }
}
