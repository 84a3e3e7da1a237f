/*
 * Shows VoiceFateManager's song list using the fragment_found layout, with pull-down disabled and
 * pull-up asking VoiceFateManager for more songs. onCreateView sets activity and then calls
 * initViews, which builds the adapter. notifyAdapterOnUi depends on both, so it only works after
 * the view exists.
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
import app.base.DriftInputFragment;
import app.base.VoiceFateManager;
import app.chat.adapter.VoiceFateSongAdapter;
import app.model2.Token;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class SubSongFragment extends DriftInputFragment {

    public String logTag = "SelectSubSongFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public VoiceFateSongAdapter adapter = null;

    public void notifyAdapterOnUi() {
        // Posted through the activity field, so it can be called from any thread. Both activity
        // and adapter are null until onCreateView runs.
        activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    public void initViews() {
        recyclerView = rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        // The overlay is hidden at once; no request is made here even when the song list starts
        // empty.
        hideLoading();
        List<Token> list = VoiceFateManager.getInstance().getSongs();
        adapter = new VoiceFateSongAdapter(list);
        recyclerView.setAdapter(adapter);
        // Up to 200 off-screen item views stay bound rather than being recycled.
        recyclerView.setItemViewCacheSize(200);

        refreshLayout = rootView.findViewById(R.id.refreshNewLayout);
        //设置头部View
        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Only the footer is active: the header is set, but refresh and overscroll are off.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        //设置底部View
        LoadingView bottomView = new LoadingView(activity);
        refreshLayout.setBottomView(bottomView);
        //上拉下拉刷新监听
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // The footer closes after 500 ms whether or not the song list has arrived; new
                // rows appear only once the adapter is notified.
                VoiceFateManager.getInstance().requestSongList();
                new Handler().postDelayed(
                        () -> refreshLayout.finishLoadmore(),
                        500);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses fragment_found, so contentNewList and refreshNewLayout are that layout's views.
        rootView = inflater.inflate(R.layout.fragment_found, container, false);
        activity = ActivityHolder.getInstance().getActivity();
        // 初始化UI控件
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

}
