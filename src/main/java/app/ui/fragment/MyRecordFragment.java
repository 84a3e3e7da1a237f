/*
 * Shows the current user's own bottles in a vertical list that can only load more at the bottom,
 * with a per-bottle option panel for changing visibility or deleting. onCreateView inflates the
 * layout and then calls setupBottleList, which fetches the list from IslandManager and asks for it
 * from the server only when the list is empty and the user's accuracy is above zero. The callbacks
 * onBottleRemoved, refreshBottleList and onBottleVisibilityChanged switch to the UI thread and
 * redraw the adapter. The adapter is built once over that fetched list, so a redraw shows new data
 * only if that same list object changes.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import app.chat.adapter.UserBottleAdapter;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.model2.Place;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.callevex.driftbottle.R;

import java.util.List;

public class MyRecordFragment extends DriftInputFragment {

    public String tag = "MyRecordFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView bottleList = null;
    public UserBottleAdapter adapter = null;
    /**
     * Captured once in the constructor. setupBottleList uses it, while onLoadMore reads the
     * current user's uid again each time it is called.
     */
    public long userId;

    /**
     * Reads the current user when the fragment is constructed, so AppManager must already hold a
     * current user at that point.
     */
    public MyRecordFragment() {
        super();
        userId = AppManager.getInstance().getCurrentUser().getUid();
    }

    /**
     * Runs on the UI thread because it may be called from another thread. It redraws the whole
     * list rather than removing one row, so the removal shows only if the backing list has already
     * dropped the bottle.
     */
    public void onBottleRemoved(long bottleId) {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            ToastUtil.showToast("操作成功", false);
        });
    }

    /**
     * Also ends the loading indicator that setupBottleList starts when it has to request bottles
     * from the server.
     */
    public void refreshBottleList() {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    /**
     * Looks up the views and sets every listener again on each call, so the handlers always act on
     * the bottleID and visibility of the latest call. Each button hides the panel before it acts.
     */
    public void showVisibilityOptions(long bottleID, int currentVisibility) {
        // 显示对应的选项栏
        ConstraintLayout option = (ConstraintLayout) rootView.findViewById(R.id.layout_option);
        option.setVisibility(View.VISIBLE);
        option.setOnClickListener(v -> {
            option.setVisibility(View.INVISIBLE);
        });
        TextView txt_changeSee = rootView.findViewById(R.id.textView26);
        int targetVisibility;
        // Toggles between two codes: a current value of 4 offers 0, and any other value offers 4.
        // For example, currentVisibility 2 sets the label to the second text and sends 4.
        if (currentVisibility == 4) {
            txt_changeSee.setText("所有人可见");
            targetVisibility = 0;
        } else {
            txt_changeSee.setText("仅自己可见");
            targetVisibility = 4;
        }
        txt_changeSee.setOnClickListener(v -> {
            option.setVisibility(View.INVISIBLE);
            IslandManager.getInstance().setBottleSystemOpen(bottleID, targetVisibility);
        });
        TextView txt_deleteBot = (TextView) rootView.findViewById(R.id.textView22);
        txt_deleteBot.setOnClickListener(v -> {
            option.setVisibility(View.INVISIBLE);
            IslandManager.getInstance().deleteMyBottle(bottleID);
        });
        TextView txt_cancel = (TextView) rootView.findViewById(R.id.textView27);
        txt_cancel.setOnClickListener(v -> {
            option.setVisibility(View.INVISIBLE);
        });
    }

    public void onBottleVisibilityChanged(long bottleID, int visibility) {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            ToastUtil.showToast("操作成功", false);
        });
    }

    /**
     * Needs rootView, so onCreateView must inflate it before calling this.
     */
    public void setupBottleList() {
        hideLoading();
        List<Place> bottlePartialList = IslandManager.getInstance().getUserBottles(userId);
        LocationInfo localUser = AppManager.getInstance().getCurrentUser();
        // A request goes out only when nothing is held locally and accuracy is positive. With
        // accuracy 0, the list stays empty and onCreateView shows the empty layout instead.
        if (localUser.getAccuracy() > 0 && bottlePartialList.size() == 0) {
            IslandManager.getInstance().requestUserBottle(userId);
            showLoading();
        }
        bottleList = rootView.findViewById(R.id.contentBottleList);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        bottleList.setLayoutManager(manager);
        adapter = new UserBottleAdapter(bottlePartialList);
        bottleList.setAdapter(adapter);
        bottleList.setItemViewCacheSize(100);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshOtherBottleLayout);
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-to-refresh and overscroll are turned off, so the only gesture left is loading more
        // at the bottom.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                IslandManager.getInstance().requestUserBottle(AppManager.getInstance().getCurrentUser().getUid());
                // Stops the footer animation after 500 ms whether or not the reply has arrived.
                // Any new rows then come in through refreshBottleList. The no-argument Handler
                // binds to the looper of the calling thread.
                new Handler().postDelayed(() -> {
                    refreshLayout.finishLoadmore();
                }, 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_record, container, false);
        // activity comes from ActivityHolder rather than getActivity(). The back and refresh
        // buttons both use it.
        activity = ActivityHolder.getInstance().getActivity();
        View buttonBack = rootView.findViewById(R.id.imageView32);
        buttonBack.setOnClickListener(v -> {
            activity.getSupportFragmentManager().popBackStack();
        });
        setupBottleList();
        ImageView buttonRefresh = (ImageView) rootView.findViewById(R.id.imageView113);
        buttonRefresh.setOnClickListener(v -> {
            activity.showRecordListFragment();
        });
        ConstraintLayout defaultLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_none);
        defaultLayout.setVisibility(View.INVISIBLE);
        // Uses the same accuracy value that setupBottleList checks. The empty layout is hidden by
        // default and shown only when accuracy is exactly 0.
        if (AppManager.getInstance().getCurrentUser().getAccuracy() == 0) {
            defaultLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }
}
