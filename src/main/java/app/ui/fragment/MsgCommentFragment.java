/*
 * Lists the current user's like records from VoiceFateManager, loading older ones when the list is
 * empty but the user's like count says some exist. An empty-state panel shows only when the user
 * has no likes and nothing is loaded. notifyAdapterOnUi refreshes the list and drops the loading
 * overlay once the data changes. The pull header is disabled and the footer only animates briefly.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.base.VoiceFateManager;
import app.chat.adapter.LoveVoiceAdapter;
import app.model2.Stamp;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class MsgCommentFragment extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public LoveVoiceAdapter adapter = null;

    public MsgCommentFragment() {
        new ArrayList<>();
    }

    /**
     * Posts through getActivity(), so it needs the fragment attached and the adapter already
     * created by onCreateView.
     */
    public void notifyAdapterOnUi() {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_msg_comment, container, false);
        activity = ActivityHolder.getInstance().getActivity();

        recyclerView = rootView.findViewById(R.id.contentNotifyCommentList);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        hideLoading();
        // 主动加载一轮历史消息
        List<Stamp> messages = VoiceFateManager.getInstance().getSortedMessages();
        // A load starts only when the message list is empty and getLikeCount is above 0. For
        // example, 0 messages and 3 likes starts a load and shows the overlay, while 0 likes loads
        // nothing.
        if (messages.size() == 0 && AppManager.getInstance().getCurrentUser().getLikeCount() > 0) {
            VoiceFateManager.getInstance().loadOldLoveRecords();
            showLoading();
        }

        ConstraintLayout noneLayout = rootView.findViewById(R.id.layout_none);
        TextView txtHint = rootView.findViewById(R.id.txt_msg2);
        txtHint.setText("暂无岛友点赞记录，快去\n发布声音吧~");
        // Visibility rules: 0 likes shows the panel and any loaded message hides it again, so it
        // is visible only with 0 likes and 0 messages.
        noneLayout.setVisibility(View.INVISIBLE);
        if (AppManager.getInstance().getCurrentUser().getLikeCount() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        }
        if (messages.size() > 0) {
            noneLayout.setVisibility(View.INVISIBLE);
        }
        noneLayout.setOnClickListener(view -> {

        });

        adapter = new LoveVoiceAdapter(messages);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshNotifyCommentLayout);
        //设置头部View
        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);

        refreshLayout.setEnableOverScroll(false);
        refreshLayout.setEnableRefresh(false);
        //设置底部View
        LoadingView bottomView = new LoadingView(activity);
        refreshLayout.setBottomView(bottomView);
        //上拉下拉刷新监听
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Nothing is requested here; the footer just closes after 500 ms.
                new Handler().postDelayed(
                        () -> refreshLayout.finishLoadmore(),
                        500);
            }

        });
        return rootView;
    }

}
