/*
 * Shows the topics a user follows, taken from TagManager for the current user's uid, with pull-up
 * paging. A button opens the tag picker through the activity's showSelectTagFragment. loadTopics
 * builds the list and the refresh layout, and refreshAdapter redraws the list and hides the
 * loader. A step count of zero on the current user shows the empty layout. A positive count clears
 * the cached list and requests it again.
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

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.chat.adapter.TopicFocusAdapter;
import app.base.DriftInputFragment;
import app.base.TagManager;
import app.base.ActivityHolder;
import app.base.AppManager;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class MyTopicFragment extends DriftInputFragment {

    public String logTag = "MyTopicFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public TopicFocusAdapter adapter = null;
    /**
     * The uid whose follows are listed; onCreateView sets it before calling loadTopics, which
     * reads it.
     */
    public long userId;

    /**
     * Posts to the UI thread and relies on loadTopics having already created the adapter.
     */
    public void refreshAdapter() {
        getActivity().runOnUiThread(() -> {
           adapter.notifyDataSetChanged();
           hideLoading();
        });
    }

    public void loadTopics() {

        hideLoading();
        List<TagManager.FocusRecord> list = TagManager.getInstance().getFocusRecords(userId);
        // Example: a step of 3 clears the list, requests it and shows the loader. A step of 0
        // keeps the list as it is and sends no request here.
        if (AppManager.getInstance().getCurrentUser().getStep() > 0) {
            // The strip, topic pages and new follows also add to the list, so it is asked for
            // again from its start.
            list.clear();
            TagManager.getInstance().requestFocusRecords(userId);
            showLoading();
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.contentList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter holds the same list object that may have just been cleared, so it starts
        // empty whenever that branch ran.
        adapter = new TopicFocusAdapter(list);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // setup refreshLayout
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                // getUserId reads the uid field of the outer fragment, the value set in
                // onCreateView.
                TagManager.getInstance().requestFocusRecords(getUserId(MyTopicFragment.this));
                Handler handler = new Handler();
                // layout.finishLoadmore() runs 500 ms later whether or not the request has returned. The
                // Handler posts to the looper of the thread that created it.
                handler.postDelayed(() -> {
                            layout.finishLoadmore();
                        },
                        500
                );
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_topic, container, false);

        activity = ActivityHolder.getInstance().getActivity();

        ImageView open = rootView.findViewById(R.id.imageView92);
        open.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showSelectTagFragment(true);
        });

        // userId must be set before loadTopics, which uses it both for the lookup and for the
        // request.
        userId = AppManager.getInstance().getCurrentUser().getUid();
        loadTopics();

        ImageView back = rootView.findViewById(R.id.imageView32);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        // The empty layout is reset to hidden and shown only for a step of 0, the same case in
        // which loadTopics sends no request.
        ConstraintLayout layout_none = rootView.findViewById(R.id.layout_none);
        layout_none.setVisibility(View.INVISIBLE);
        if (AppManager.getInstance().getCurrentUser().getStep() == 0) {
            layout_none.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

    /**
     * Static accessor used by the anonymous load-more listener; returns the fragment's userId
     * field.
     */
    public static long getUserId(MyTopicFragment fragment) {
        return fragment.userId;
    }

}
