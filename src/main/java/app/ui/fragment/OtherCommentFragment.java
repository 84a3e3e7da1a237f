package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import app.chat.adapter.CommentAdapter3;
import app.base.ActivityHolder;
import app.base.CommentManager;
import app.base.DriftInputFragment;
import app.model2.Record;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Shows the comments posted by the user passed to the constructor. It reuses the fragment_found
 * layout, so the view ids match FoundFragment's.
 */
public class OtherCommentFragment extends DriftInputFragment {

    public String logTag = "OtherCommentFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public CommentAdapter3 adapter = null;
    public long userId;

    /**
     * Shows the empty message only if the cache is still empty when called. It never hides the
     * layout again.
     */
    public void showEmptyLayout() {
         getActivity().runOnUiThread(() -> {
             hideLoading();
                List<Record> records = CommentManager.getInstance().getUserComments(userId);
                if (records.size() == 0 ) {
                    ConstraintLayout layout_none = rootView.findViewById(R.id.layout_none);
                    layout_none.setVisibility(View.VISIBLE);
                    TextView txt_msg7 = (TextView) rootView.findViewById(R.id.txt_msg7);
                    txt_msg7.setText("ta还没有发表评论~");
                }
        });
    }

    /**
     * Runs on the UI thread, so CommentManager callbacks can call it from other threads. It ends
     * both the load animation and the spinner.
     */
    public void refreshAdapter() {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            refreshLayout.finishLoadmore();
            hideLoading();
        });
    }

    public void loadComments() {
        // Resets the spinner so it shows only when the cache is empty and a request is sent.
        hideLoading();
        // get comments
        List<Record> records = CommentManager.getInstance().getUserComments(userId);
        if (records.size() == 0 ) {
            CommentManager.getInstance().requestUserComments(userId);
            showLoading();
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets the list as fetched here. New results appear through refreshAdapter.
        adapter = new CommentAdapter3(records);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshNewLayout);
        // setup refreshLayout
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-down and overscroll are off, so only the callback overriding b below can trigger a
        // reload.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                CommentManager.getInstance().requestUserComments(getUserId(OtherCommentFragment.this));
                Handler handler = new Handler();
                // Runs after 500 ms whether or not the request has returned.
                handler.postDelayed(() -> {
                            layout.finishLoadmore();
                        },
                        500
                );
            }

        });
    }

    /**
     * userId must be set here, before onCreateView calls loadComments.
     */
    public OtherCommentFragment(long userId) {
        this.userId = userId;
        Bundle args = new Bundle();
        args.putLong("uid", userId);
        setArguments(args);
    }

    // The system rebuilds the page by this constructor and gives userId back in its arguments.
    public OtherCommentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        userId = getArguments().getLong("uid");
        rootView = inflater.inflate(R.layout.fragment_found, container, false);
        activity = ActivityHolder.getInstance().getActivity();
        loadComments();

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

    /**
     * Lets the anonymous listener read userId when the callback fires.
     */
    public static long getUserId(OtherCommentFragment fragment) {
        return fragment.userId;
    }

}
