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
import app.chat.adapter.NoticeAdapter;
import app.model.Topic;
import app.base.BottleLoveManager;
import app.base.ActivityHolder;
import app.base.DriftInputFragment;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Lists the love records sent by the user given by targetId. When the manager has none cached, the
 * list is requested on first display.
 */
public class OtherLoveFragment extends DriftInputFragment
{
    public String logTag = "OtherLoveFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public NoticeAdapter adapter = null;
    public long targetId;

    // The system rebuilds a page by the empty constructor and gives the id back in its arguments.
    public OtherLoveFragment()
    {
    }

    public OtherLoveFragment(long id)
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
    public static long getTargetId(OtherLoveFragment thiz)
    {
        return thiz.targetId;
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. It needs initViews
     * to have run first, since adapter and refreshLayout start as null.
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
     * Re-reads the manager's list and shows the placeholder only if that list is still empty. It
     * never hides the placeholder again.
     */
    public void showEmptyState()
    {
        getActivity().runOnUiThread(() -> {
            hideLoading();
            List<Topic> list = BottleLoveManager.getInstance().getRecordsForUser(targetId);
            if (list.size() == 0)
            {
                ConstraintLayout layout = rootView.findViewById(R.id.layout_none);
                layout.setVisibility(View.VISIBLE);
                TextView text = rootView.findViewById(R.id.txt_msg7);
                text.setText("ta还没有送出小心心~");
            }
        });
    }

    public void initViews()
    {
        hideLoading();
        // An empty cache triggers a request and the loading indicator. The adapter is built from
        // this same list, and refreshList only notifies the adapter without passing new data.
        List<Topic> list = BottleLoveManager.getInstance().getRecordsForUser(targetId);
        if (list.size() == 0)
        {
            BottleLoveManager.getInstance().requestMyLoveRecords(targetId);
            showLoading();
        }

        recyclerView = rootView.findViewById(R.id.contentNewList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NoticeAdapter(list);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshNewLayout);
        final SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-down refresh and overscroll are switched off here, and load-more is left at the
        // layout's default.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        final LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                BottleLoveManager.getInstance().requestMyLoveRecords(OtherLoveFragment.getTargetId(OtherLoveFragment.this));
                // Handler() binds to the calling thread's looper. The delayed call runs 500 ms
                // later, whether or not the request has answered.
                Handler handler = new Handler();
                handler.postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        targetId = getArguments().getLong("uid");
        // The other profile fragments inflate this same layout and look up the same view ids.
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
