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
import app.chat.adapter.UserBottleAdapter;
import app.model2.Place;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.DriftInputFragment;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Lists the bottles published by the user given by targetId. They are requested on first display
 * when none are cached.
 */
public class OtherRecordFragment extends DriftInputFragment
{
    public String logTag = "OtherRecordFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public UserBottleAdapter adapter = null;
    public long targetId;

    // The system rebuilds a page by the empty constructor and gives the id back in its arguments.
    public OtherRecordFragment()
    {
    }

    public OtherRecordFragment(long id)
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
    public static long getTargetId(OtherRecordFragment thiz)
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
     * Shows the placeholder only if the manager's list is still empty, and never hides it
     * afterwards.
     */
    public void showEmptyState()
    {
        getActivity().runOnUiThread(() -> {
            hideLoading();
            List<Place> places = IslandManager.getInstance().getUserBottles(targetId);
            if (places.size() == 0)
            {
                ConstraintLayout layout = rootView.findViewById(R.id.layout_none);
                layout.setVisibility(View.VISIBLE);
                TextView text = rootView.findViewById(R.id.txt_msg7);
                text.setText("ta还没有发表记录~");
            }
        });
    }

    public void initViews()
    {
        recyclerView = rootView.findViewById(R.id.contentNewList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        hideLoading();
        // An empty cache triggers a request and the loading indicator. The adapter keeps this
        // list, and refreshList passes it no new data.
        List<Place> places = IslandManager.getInstance().getUserBottles(targetId);
        if (places.size() == 0)
        {
            IslandManager.getInstance().requestUserBottle(targetId);
            showLoading();
        }
        adapter = new UserBottleAdapter(places);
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
                IslandManager.getInstance().requestUserBottle(OtherRecordFragment.getTargetId(OtherRecordFragment.this));
                // Handler() binds to the calling thread's looper. The call runs after 500 ms
                // regardless of the request's progress.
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
