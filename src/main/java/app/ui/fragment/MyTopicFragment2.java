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
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.chat.adapter.TopicFocusAdapter;
import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.TagManager;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Lists the topics followed by the user given by targetId. The log tag uses a different name than
 * the class.
 */
public class MyTopicFragment2 extends DriftInputFragment
{
    public String logTag = "MyTopicFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public TopicFocusAdapter adapter = null;
    public long targetId;

    // The system rebuilds a page by the empty constructor and gives the id back in its arguments.
    public MyTopicFragment2()
    {
    }

    public MyTopicFragment2(long id)
    {
        targetId = id;
        Bundle args = new Bundle();
        args.putLong("uid", id);
        setArguments(args);
    }

    /**
     * Static accessor so the anonymous refresh listener can read the enclosing fragment's
     * targetId.
     */
    public static long getTargetId(MyTopicFragment2 thiz)
    {
        return thiz.targetId;
    }

    /**
     * Posts to the UI thread. It needs initViews to have run, since adapter and refreshLayout
     * start as null.
     */
    public void refreshList()
    {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            refreshLayout.finishLoadmore();
            hideLoading();
        });
    }

    /**
     * Shows the placeholder only if the manager still has no focus records, and never hides it
     * afterwards.
     */
    public void showEmptyState()
    {
        getActivity().runOnUiThread(() -> {
            hideLoading();
            List<TagManager.FocusRecord> records = TagManager.getInstance().getFocusRecords(targetId);
            if (records.size() == 0)
            {
                ConstraintLayout layout = rootView.findViewById(R.id.layout_none);
                layout.setVisibility(View.VISIBLE);
                TextView text = rootView.findViewById(R.id.txt_msg7);
                text.setText("ta还没有关注话题~");
            }
        });
    }

    public void initViews()
    {
        hideLoading();
        // An empty cache triggers a request and the loading indicator. The adapter keeps this
        // list, and refreshList passes it no new data.
        List<TagManager.FocusRecord> records = TagManager.getInstance().getFocusRecords(targetId);
        if (records.size() == 0)
        {
            TagManager.getInstance().requestFocusRecords(targetId);
            showLoading();
        }

        recyclerView = rootView.findViewById(R.id.contentNewList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TopicFocusAdapter(records);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshNewLayout);
        final SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-down refresh and overscroll are off, and load-more keeps the layout's default.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        final LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                TagManager.getInstance().requestFocusRecords(MyTopicFragment2.getTargetId(MyTopicFragment2.this));
                // Handler() binds to the calling thread's looper. The call runs after 500 ms
                // regardless of whether the request has answered.
                Handler handler = new Handler();
                handler.postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        targetId = getArguments().getLong("uid");
        // Shares its layout and view ids with the other profile fragments.
        rootView = inflater.inflate(R.layout.fragment_found, container, false);
        activity = ActivityHolder.getInstance().getActivity();
        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }
}
