/*
 * Lists the records from IslandManager.getRecords in a RecyclerView inside a pull-to-refresh
 * layout. The adapter is handed that list object, and the notify methods here redraw from it.
 * Pulling down asks for newer records and pulling up for older ones. Replies arrive through
 * refreshNewMessages, showNoNewMessages, appendItems and showNoMoreMessages, and each switches to
 * the UI thread before touching views. If the list is empty when the view is created, an initial
 * request is sent and the loading indicator is shown.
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

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.chat.adapter.FoundAdapter;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.DriftInputFragment;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

// 最新漂流角落消息列表
public class FoundFragment extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public FoundAdapter adapter = null;

    /**
     * Posts the notify to the UI thread. The adapter check covers a call that arrives before
     * initList has run, but getActivity() is used unchecked, so the fragment must be attached.
     */
    public void refreshAdapterAsync() {
        getActivity().runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike refreshAdapterAsync, this method and refreshAdapterNow notify on the calling thread,
     * so they must be called from the UI thread.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshAdapterNow() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Relies on the activity field set in onCreateView and on the adapter, recyclerView and
     * refreshLayout that initList creates. It redraws the list, scrolls back to the top and ends
     * the refresh animation. It also clears IslandManager's new-pick flag if it is set and hides
     * the loader shown by the first load.
     */
    public void refreshNewMessages() {
        activity.runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
            refreshLayout.finishRefreshing();
            if (IslandManager.getInstance().isNewPick() == true) {
                IslandManager.getInstance().setNewPick(false);
            }
            hideLoading();
        });
    }

    public void showNoNewMessages() {
        activity.runOnUiThread(() -> {
            ToastUtil.showToast("暂无最新消息，请稍后重试~", false);
            refreshLayout.finishRefreshing();
            hideLoading();
        });
    }

    /**
     * iCount is how many items have already been added to the end of the list. Example: 20 items
     * after adding 5 gives notifyItemRangeInserted(15, 5). The list then scrolls down 50 pixels
     * and the load-more animation ends.
     */
    public void appendItems(int iCount) {
        activity.runOnUiThread(() -> {

            int iLast = adapter.getItemCount();
            adapter.notifyItemRangeInserted(iLast - iCount, iCount);
            recyclerView.scrollBy(0, 50);
            refreshLayout.finishLoadmore();

        });
    }

    public void showNoMoreMessages() {
        activity.runOnUiThread(() -> {
            ToastUtil.showToast("暂无消息，请稍后重试~", false);
            refreshLayout.finishLoadmore();
        });
    }

    /**
     * Runs on the calling thread with no switch. iRemove must be the position the item had before
     * it was removed.
     */
    public void removeItem(int iRemove) {
        adapter.notifyItemRemoved(iRemove);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_found, container, false);

        // Stores ActivityHolder's activity in the inherited field that the runOnUiThread callbacks
        // use. The loader is hidden first, so it shows only if the empty-list branch below turns
        // it on.
        activity = ActivityHolder.getInstance().getActivity();
        hideLoading();

        List<IslandManager.RecordItem> list = IslandManager.getInstance().getRecords();
        if (list.size() == 0) {
            // This first request passes true, while the pull-down request in onRefresh passes
            // false.
            IslandManager.getInstance().requestNewPick(true);
            showLoading();
        }

        initList();

        return rootView;

    }

    public void initList() {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        List<IslandManager.RecordItem> list = IslandManager.getInstance().getRecords();
        adapter = new FoundAdapter(list, 0);
        recyclerView.setAdapter(adapter);
        // Keeps up to 200 off-screen row views cached, so scrolling back to them avoids rebinding.
        recyclerView.setItemViewCacheSize(200);
        // This listener only logs scroll state changes and offsets.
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
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshNewLayout);
        // setup refreshLayout
        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        LoadingView bottomView = new LoadingView(activity);
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                // onLoadMore asks for older records and onRefresh for newer ones. In both, the layout call
                // runs after 500 ms whether or not data has arrived. The append and refresh
                // methods above repeat that call when results come in.
                IslandManager.getInstance().requestOldPick();
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                            layout.finishLoadmore();
                        },
                        500
                );
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout layout) {
                IslandManager.getInstance().requestNewPick(false);
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    layout.finishRefreshing();
                },
                500
                );
            }

        });
    }
}
