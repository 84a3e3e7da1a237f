/*
 * Shows the island rank list in a vertical RecyclerView inside a TwinklingRefreshLayout, and asks
 * IslandManager for more hot bottles when the user pulls. onCreateView requests data up front if
 * the list is empty, then initViews binds the adapter to the list getRankList returns. Each pull
 * gesture sets loadMode before it sends its request. finishRefresh and showEmptyHint post to the
 * UI thread, so they can be called off it, and there they read loadMode to close the matching
 * indicator and hide the loading overlay.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.DriftInputFragment;
import app.chat.adapter.FoundAdapter;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Shows the rank list from IslandManager with pull-down and pull-up loading. loadMode
 * remembers which direction the last request came from, so the completion callbacks pick the
 * matching branch.
 */
public class FoundFragment2 extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public FoundAdapter adapter = null;
    /**
     * Set by the pull callbacks: 0 in onLoadMore (footer) and 1 in onRefresh (header).
     * finishRefresh and showEmptyHint branch on it, so it is set before each request is sent.
     */
    public int loadMode = 0; // 0下拉  1上拉

    /**
     * Uses getActivity(), which is null while the fragment is detached; the other UI-thread
     * helpers use the activity field instead.
     */
    public void notifyAdapterOnUi() {
        getActivity().runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on the calling thread, which has to be the UI thread because RecyclerView adapters may
     * only be notified there.
     */
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyAdapterNow() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the list and closes whichever indicator loadMode names. Without forceView, a
     * footer load (mode 0) nudges the list down 50 px, while a header refresh (mode 1) jumps back
     * to position 0.
     */
    public void finishRefresh(boolean forceView, int recordCount) {
        activity.runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            if (loadMode == 0) {
                refreshLayout.finishLoadmore();
                if (!forceView) {
                    recyclerView.scrollBy(0, 50);
                }
            } else {
                refreshLayout.finishRefreshing();
                if (!forceView) {
                    recyclerView.scrollToPosition(0);
                }
            }
            hideLoading();
        });
    }

    /**
     * Chooses the indicator the same way as finishRefresh, but leaves the adapter untouched and
     * shows a toast saying nothing is available.
     */
    public void showEmptyHint() {
        activity.runOnUiThread(() -> {
            ToastUtil.showToast("暂无消息，请稍后重试~", false);
            if (loadMode == 0) {
                refreshLayout.finishLoadmore();
            } else {
                refreshLayout.finishRefreshing();
            }
            hideLoading();
        });
    }

    public void initViews() {
        recyclerView = rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        List<IslandManager.RecordItem> rankList = IslandManager.getInstance().getRankList();
        adapter = new FoundAdapter(rankList, 0);
        recyclerView.setAdapter(adapter);
        // Keeps up to 200 off-screen item views bound instead of handing them to the recycler
        // pool.
        recyclerView.setItemViewCacheSize(200);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("found_activity", "onScrollStateChanged newState = " + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("found_activity", "onScrolled dx = " + dx + ", dy = " + dy);
            }
        });

        refreshLayout = rootView.findViewById(R.id.refreshNewLayout);
        //设置头部View
        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        //设置底部View
        LoadingView bottomView = new LoadingView(activity);
        refreshLayout.setBottomView(bottomView);
        //上拉下拉刷新监听
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // The footer closes after 500 ms whether or not the request has answered. The
                // argument to requestHotBottle always equals the loadMode just set.
                loadMode = 0;
                IslandManager.getInstance().requestHotBottle(0);
                new Handler().postDelayed(
                        () -> refreshLayout.finishLoadmore(),
                        500);
            }

            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                loadMode = 1;
                IslandManager.getInstance().requestHotBottle(1);
                new Handler().postDelayed(
                        () -> refreshLayout.finishRefreshing(),
                        500);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_found, container, false);
        // activity must be set before initViews, which passes it to the layout manager and to both
        // refresh views.
        activity = ActivityHolder.getInstance().getActivity();

        // Hidden first so the overlay appears only when nothing is loaded yet. For example, an
        // empty rank list triggers one request with argument 0 and shows the overlay, while a
        // filled list skips both.
        hideLoading();
        // 主动请求列表
        List<IslandManager.RecordItem> rankList = IslandManager.getInstance().getRankList();
        if (rankList.size() == 0) {
            IslandManager.getInstance().requestHotBottle(0);
            showLoading();
        }
        // 初始化UI控件
        initViews();
        return rootView;
    }
}
