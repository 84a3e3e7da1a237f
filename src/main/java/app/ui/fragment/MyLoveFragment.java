/*
 * Shows the current user's love records in a vertical list that only supports load-more.
 * onCreateView inflates the layout, reads the uid and calls initList. initList takes the cached
 * records from BottleLoveManager, wraps them in a NoticeAdapter and sets up the refresh layout.
 * When that cache is empty but the user's update count is positive, initList requests the records
 * and shows a loading indicator. refreshList redraws the list from the adapter's data and ends
 * both loading states.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.BottleLoveManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.chat.adapter.NoticeAdapter;
import app.model.Topic;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Lists the love records of the current user. userId is set in onCreateView from the same
 * uid that UserInfoFragment uses.
 */
public class MyLoveFragment extends DriftInputFragment {
    public long userId;

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public NoticeAdapter adapter = null;
    public String tag="MyCommentFragment";
    /**
     * Posts to the UI thread because it touches views, and relies on initList having already set
     * adapter and refreshLayout; before that both are null.
     */
    public void refreshList() {
        getActivity().runOnUiThread(()->{
            adapter.notifyDataSetChanged();
            refreshLayout.finishLoadmore();
            hideLoading();
        });
    }
    /**
     * Calls hideLoading first so that a loading indicator stays only when this call issues a
     * request. Example: getUpdates() is 3 and the cache holds 0 records, so a request goes out and
     * loading shows; with 3 cached records, or with getUpdates() at 0, nothing is requested.
     */
    public void initList() {
        hideLoading();
        List<Topic> nlist = BottleLoveManager.getInstance().getRecordsForUser(userId);
        if (AppManager.getInstance().getCurrentUser().getUpdates()>0&&nlist.size() == 0) {
            BottleLoveManager.getInstance().requestMyLoveRecords(userId);
            showLoading();
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.contentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NoticeAdapter(nlist);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-to-refresh and over-scroll are off, so the footer's load-more is the only gesture
        // that fetches again.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView loadingBottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(loadingBottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                        BottleLoveManager.getInstance().requestMyLoveRecords(getUserId(MyLoveFragment.this));
                        // The footer closes after a fixed 500 ms whatever the request's outcome;
                        // refreshList also closes it when it is called.
                        new Handler().postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_love, container, false);
        activity = ActivityHolder.getInstance().getActivity();
        userId = AppManager.getInstance().getCurrentUser().getUid();
        //初始化列表
        initList();
        ((ImageView) rootView.findViewById(R.id.imageView32)).setOnClickListener(view ->
                getActivity().getSupportFragmentManager().popBackStack()
        );
        ConstraintLayout layout_none = rootView.findViewById(R.id.layout_none);
        layout_none.setVisibility(View.INVISIBLE);
        // The empty-state layout follows the user's update count, not the list size, so it shows
        // whenever getUpdates() is 0, even if records are cached.
        if(AppManager.getInstance().getCurrentUser().getUpdates()==0){
            layout_none.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

    public static long getUserId(MyLoveFragment myLoveFragment) {
        return myLoveFragment.userId;
    }
}
