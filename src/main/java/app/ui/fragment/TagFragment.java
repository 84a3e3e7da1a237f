/*
 * Shows the records of one sub-tag, whose id comes from the "topicid" argument, in a RecyclerView
 * that supports only load-more. onCreateView calls requestNewBottle when no records are cached and
 * requestNewBottleV2 when some are. It then calls loadTopic, which builds the list over
 * TagManager.getPickedRecords(topicId). The refresh helpers post to the UI thread and need
 * loadTopic to have run, which happens only when topicId is positive.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.chat.adapter.FoundAdapter;
import app.base.IslandManager;
import app.base.DriftInputFragment;
import app.base.ActivityHolder;
import app.base.TagManager;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class TagFragment extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public FoundAdapter adapter = null;

    /**
     * adapter has no null check here, so this must only be called after loadTopic.
     */
    public void refreshAdapter()
    {
        getActivity().runOnUiThread(()->{
            adapter.notifyDataSetChanged();
        });
    }

    public void refreshAndScrollTop()
    {
        getActivity().runOnUiThread(()-> {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        });
    }



    /**
     * When sz is positive, the list is redrawn and nudged down 50 pixels. The load-more gesture
     * always ends. Example: sz 0 only calls finishLoadmore.
     */
    public void finishLoadMore(int sz)
    {
        getActivity().runOnUiThread(()->{
            if (sz > 0) {
                adapter.notifyDataSetChanged();
                recyclerView.scrollBy(0, 50);
            }

            refreshLayout.finishLoadmore();
        });
    }

    public void refreshAdapterOnUi()
    {
        getActivity().runOnUiThread(()->{adapter.notifyDataSetChanged();});
    }

    public void loadTopic(long topicId)
    {
        recyclerView = rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        List<IslandManager.RecordItem> items = TagManager.getInstance().getPickedRecords(topicId);
        // The adapter is built over the list from getPickedRecords, so records added to it show
        // after notifyDataSetChanged.
        adapter = new FoundAdapter(items, 1);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(200);

        refreshLayout = rootView.findViewById(R.id.refreshNewLayout);
        SinaRefreshView topView = new SinaRefreshView(getActivity());
        topView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(topView);
        // Pull-down refresh and overscroll are both off, so only the pull-up load-more gesture is
        // active.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);

        LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                TagManager.getInstance().requestOldBottle(topicId);
                // Ends the load-more gesture after 500 ms even when no reply has come. A later
                // finishLoadMore call then ends it again.
                new Handler().postDelayed(()->{
                    refreshLayout.finishLoadmore();
                }, 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tag, container, false);


        ImageView btn = rootView.findViewById(R.id.imageView86);
        btn.setOnClickListener(v->{


            getActivity().getSupportFragmentManager().popBackStack();

        });


        // The argument must be stored as a Long. If the key is missing, unboxing the null value
        // throws NullPointerException.
        long topicId = (Long)getArguments().getSerializable("topicid");
        if (topicId > 0)
        {
            List<IslandManager.RecordItem> items = TagManager.getInstance().getPickedRecords(topicId);
            // No cached records call requestNewBottle. Any cached records call requestNewBottleV2.
            // Either way loadTopic then builds the list.
            if (items.size() == 0)
             TagManager.getInstance().requestNewBottle(topicId);
            else if (items.size() > 0)
            {
                TagManager.getInstance().requestNewBottleV2(topicId);
            }
            loadTopic(topicId);
        }

        ImageView moreImage = rootView.findViewById(R.id.imageView67);
        moreImage.setOnClickListener(v->{

            TagManager.SubTag tag = TagManager.getInstance().getSubTag(topicId);
            // With no SubTag for this id, the current tag and lastTitle stay as they were, but the
            // record list still opens.
            if (tag != null)
            {
                TagManager.CurrentTag currentTag = new TagManager.CurrentTag(tag.subTagId, tag.subTagName, tag.bigId);
                TagManager.getInstance().setCurrentTag(currentTag);

                IslandManager.getInstance().lastTitle = tag.subTagName;
            }

            ActivityHolder.getInstance().getActivity().showRecordListFragment();

        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("tag fragment", "onDestroyView: ");
    }
}
