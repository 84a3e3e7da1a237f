/*
 * Shows a vertical list of drift-bottle chat records from DriftBottleManager and keeps it in step
 * with later changes. onCreateView builds the list, the refresh wrapper, the close button and the
 * empty placeholder, and may ask the manager for data while a loading indicator shows. The public
 * update methods can be called afterwards from any thread: each posts its adapter work to the UI
 * thread. They need the fragment attached and onCreateView already run, because adapter and
 * rootView are set there. onDestroyView may restore the window's system UI flags.
 */
package app.ui.fragment;

import android.app.Activity;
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
import app.chat.adapter.UserDialogAltAdapter;
import app.model.Record;
import app.base.ActivityHolder;
import app.base.DriftBottleManager;
import app.base.DriftInputFragment;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class ChatDialogFragment extends DriftInputFragment
{
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public UserDialogAltAdapter adapter = null;

    /**
     * Posts a full rebind of the adapter to the UI thread and hides the loading indicator that
     * onCreateView shows when it requests data.
     */
    public void refreshList()
    {
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    /**
     * Adds one record through the adapter and hides the empty placeholder, since the list can no
     * longer be empty; both steps run on the UI thread.
     */
    public void updateItem(Record record)
    {
        getActivity().runOnUiThread(() -> {
            adapter.addItem(record);
            rootView.findViewById(R.id.layout_none).setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Removes the entry matching targetId through the adapter, on the UI thread.
     */
    public void removeItem(long targetId)
    {
        getActivity().runOnUiThread(() -> adapter.removeItem(targetId));
    }

    // 刷新chatlist adapter的显示
    public void refreshAdapter()
    {
        getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    /**
     * Does the same work as refreshAdapter: a full notifyDataSetChanged on the UI thread that
     * leaves the loading indicator alone.
     */
    public void redrawAdapter()
    {
        getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_chat_dlg_driftbottle, container, false);

        // The activity field comes from ActivityHolder rather than getActivity(), and the layout
        // manager below is built with it.
        activity = ActivityHolder.getInstance().getActivity();

        recyclerView = rootView.findViewById(R.id.contentLoveList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The indicator starts hidden and is shown only when the branch below sends a request.
        hideLoading();
        List<Record> list = DriftBottleManager.getInstance().getSortedBottles();
        // A request goes out only when the manager reports the list as loaded and it is still
        // empty; the indicator then stays on until refreshList hides it.
        if (DriftBottleManager.getInstance().isListLoaded() == true && list.size() == 0)
        {
            DriftBottleManager.getInstance().requestChatDlgInfo();
            showLoading();
        }
        // The adapter is built once from the list read above; later changes reach it through the
        // update methods.
        adapter = new UserDialogAltAdapter(list);
        recyclerView.setAdapter(adapter);
        // Keeps up to 100 off-screen item views cached instead of rebinding them on scroll.
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshLoveLayout);
        final SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        final LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        // Pull-to-refresh is off but load-more stays on, and its handler below only closes the
        // footer after 500 ms without asking for more data.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                // Handler() binds to the looper of the calling thread, so finishLoadmore runs on
                // that thread after the delay.
                Handler handler = new Handler();
                handler.postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });

        Activity curAct = getActivity();
        // Requests dark status-bar icons and content drawn under the status bar; onDestroyView may
        // replace these flags.
        curAct.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ImageView imageView = rootView.findViewById(R.id.imageView115);
        imageView.setOnClickListener((View view) -> {
            closePublishFragment();
        });

        ConstraintLayout layout = rootView.findViewById(R.id.layout_none);
        layout.setVisibility(View.INVISIBLE);
        // The placeholder shows only before loading, and only while the list is empty. A chat that
        // arrives hides it (updateItem).
        if (DriftBottleManager.getInstance().isListLoaded() == false && list.size() == 0)
        {
            layout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The window flags are reset only for these two ToastUtil.getTimeSlot() values. For any other value
        // the light status bar set in onCreateView stays in force. This runs before super while
        // getActivity() is still usable.
        if (ToastUtil.getTimeSlot() == 2
                || ToastUtil.getTimeSlot() == 3)
        {
            Activity curAct = getActivity();
            curAct.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        super.onDestroyView();
        Log.d("message system fragment", "onDestroyView: ");
    }
}
