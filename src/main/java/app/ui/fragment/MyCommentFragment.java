/*
 * Shows the current user's comments from CommentManager in a vertical RecyclerView where loading
 * more is on and pull-to-refresh is off. setupList builds the list from the comments
 * CommentManager already holds. It requests more and shows a loading state when the user's comment
 * count is positive but none are cached. refreshList redraws the list and clears the loading and
 * load-more states on the UI thread. A close button pops the back stack, and an empty-state layout
 * is shown when the comment count is 0.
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

import app.base.ActivityHolder;
import app.base.CommentManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.chat.adapter.CommentAdapter3;
import app.model2.Record;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class MyCommentFragment extends DriftInputFragment {
    public String tag = "MyCommentFragment";

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView contentList = null;
    public CommentAdapter3 adapter = null;

    /**
     * Posts to the UI thread so callers on other threads can use it; adapter and refreshLayout
     * must already be set by setupList.
     */
    public void refreshList(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebinds every row from the adapter's current data.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadmore();
                hideLoading();
            }
        });
    }

    public void setupList(){
        // Clears any earlier loading state before deciding whether to show it again.
        hideLoading();

        final long userId = AppManager.getInstance().getCurrentUser().getUid();

        // size() is called on this below, so CommentManager must return a non-null list.
        List<Record> comments = CommentManager.getInstance().getUserComments(userId);
        // For example, a comment count of 3 with 0 cached comments triggers a request and the
        // loading state, while a count of 0 or any cached comments skips both.
        if (AppManager.getInstance().getCurrentUser().getCommentCount() > 0 && comments.size() == 0) {
            CommentManager.getInstance().requestUserComments(userId);

            showLoading();
        }

        this.contentList = (RecyclerView)rootView.findViewById(R.id.contentList);

        // 纵向列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        this.contentList.setLayoutManager(layoutManager);

        this.adapter = new CommentAdapter3(comments);
        this.contentList.setAdapter(adapter);
        // Keeps up to 100 off-screen item views ready for reuse without rebinding.
        this.contentList.setItemViewCacheSize(100);

        this.refreshLayout = (TwinklingRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        this.refreshLayout.setHeaderView(headerView);

        // Only loading more from the bottom stays enabled; pull-down refresh and overscroll are
        // both off.
        this.refreshLayout.setEnableRefresh(false);
        this.refreshLayout.setEnableOverScroll(false);

        LoadingView footerView = new LoadingView(getActivity());
        this.refreshLayout.setBottomView(footerView);

        this.refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Requests the same user's comments again, using the userId captured when
                // setupList ran.
                CommentManager.getInstance().requestUserComments(userId);

                // The footer is closed after 500 ms whether or not the request has finished;
                // refreshList also closes it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishLoadmore();
                    }
                }, 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_comment, container, false);
        // activity is taken from ActivityHolder, and setupList runs after rootView is inflated
        // because it looks up views inside it.
        this.activity = ActivityHolder.getInstance().getActivity();

        setupList();

        ImageView btnClose = (ImageView) rootView.findViewById(R.id.imageView32);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Hidden by default and shown only when the user's comment count is exactly 0, whatever
        // the cached list holds.
        ConstraintLayout backView = (ConstraintLayout)rootView.findViewById(R.id.layout_none);
        backView.setVisibility(View.INVISIBLE);
        if(AppManager.getInstance().getCurrentUser().getCommentCount() == 0){
            backView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only logs; the view fields keep their references after the view is destroyed.
        Log.d(tag, "onDestroyView: ");
    }
}
