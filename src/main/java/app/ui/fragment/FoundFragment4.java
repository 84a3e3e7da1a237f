/*
 * Shows a topic list in a RecyclerView inside a TwinklingRefreshLayout. Pull-down calls
 * IslandManager.requestTopicBottle(1) and pull-up calls requestTopicBottle(0). Either gesture also
 * records its kind in loadMode, so that the later callbacks onDataLoaded and showNoMoreMessage end
 * the same gesture. onCreateView runs initRecyclerView first, which assigns refreshLayout,
 * recyclerView and adapter. When the list from getTopicList() is empty, onCreateView adds one
 * blank RecordItem, requests the first page, sends "getsubtagrecommend" and shows the loading
 * view.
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
import app.session.SessionManager;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class FoundFragment4 extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public FoundAdapter adapter = null;
    /**
     * Set to 0 by onLoadMore and to 1 by onRefresh. It decides whether finishLoadmore() or finishRefreshing() ends the
     * refresh and how the list scrolls when no more data arrives.
     */
    public int loadMode = 0;

    /**
     * Uses getActivity() instead of the activity field, and checks adapter because this may be
     * called before initRecyclerView has assigned it.
     */
    public void notifyAdapterOnUi()
    {
        getActivity().runOnUiThread(() -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    /**
     * Has no thread hop, so callers must already be on the UI thread.
     */
    public void notifyAdapter()
    {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Shows the toast and ends whichever gesture loadMode names, so a pull-down ends with
     * finishRefreshing and a pull-up ends with finishLoadmore.
     */
    public void showNoMoreMessage()
    {
        activity.runOnUiThread(()->{

            ToastUtil.showToast("暂无消息，请稍后重试~", false);

            if (loadMode == 0)
            {
                refreshLayout.finishLoadmore();
            }else{
                refreshLayout.finishRefreshing();
            }
            hideLoading();
        });
    }

    /**
     * Example: after a pull-down, loadMode is 1, so with moreData false the layout calls
     * finishRefreshing and then jumps to position 0. After a pull-up with moreData false, it
     * nudges the list down 50 pixels instead.
     */
    public void onDataLoaded(boolean moreData, int type)
    {
        activity.runOnUiThread(() -> {

            adapter.notifyDataSetChanged();

            if (loadMode == 0)
            {
                refreshLayout.finishLoadmore();
            }else{
                refreshLayout.finishRefreshing();
            }

            if (!moreData)
            {
                if (loadMode == 0) {
                    recyclerView.scrollBy(0, 50);
                }
                else{
                    recyclerView.scrollToPosition(0);
                }
            }

            hideLoading();
        });
    }

    public void initRecyclerView()
    {
        recyclerView = rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is built over the list that IslandManager returns, so other code that fills
        // that list becomes visible after notifyDataSetChanged.
        List<IslandManager.RecordItem> newList = IslandManager.getInstance().getTopicList();
        adapter = new FoundAdapter(newList, 0);
        recyclerView.setAdapter(adapter);
        // Keeps up to 200 off-screen item views bound, so scrolling back over them does not
        // rebind.
        recyclerView.setItemViewCacheSize(200);

        // The listener only logs scroll state and offsets and has no effect on loading.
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
        SinaRefreshView topView = new SinaRefreshView(activity);
        topView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(topView);
        LoadingView bottomView = new LoadingView(activity);
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                loadMode = 0;
                // Sets loadMode before the request, so a reply that arrives later finishes the
                // matching gesture.
                IslandManager.getInstance().requestTopicBottle(0);
                // The Handler is created on the UI thread here, so after 500 ms it ends the
                // load-more even when no reply has come. A late reply then calls finishLoadmore a
                // second time.
                new Handler().postDelayed(()->{
                    refreshLayout.finishLoadmore();
                }, 500);
            }
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                loadMode = 1;
                IslandManager.getInstance().requestTopicBottle(1);

                new Handler().postDelayed(()->{
                    refreshLayout.finishRefreshing();
                }, 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_found, container, false);
        activity = ActivityHolder.getInstance().getActivity();
        initRecyclerView();
        hideLoading();
        List<IslandManager.RecordItem> newList = IslandManager.getInstance().getTopicList();
        // An empty list gets a blank RecordItem so the adapter has a row to draw while the first
        // request is pending.
        if (newList.size() == 0) {
            IslandManager.RecordItem item = new IslandManager.RecordItem();

            newList.add(item);

            IslandManager.getInstance().requestTopicBottle(0);
            SessionManager.getInstance().sendMessage("getsubtagrecommend", "{}");
            showLoading();

        }

        return rootView;
    }
}
