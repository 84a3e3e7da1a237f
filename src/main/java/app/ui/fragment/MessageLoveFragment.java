/*
 * Shows the private chat list from ChatManager in a vertical RecyclerView and applies later
 * changes to it. onCreateView wires up the list, a refresh wrapper with both pull-refresh and
 * load-more turned off, and an empty placeholder with its text. It may also request data while a
 * loading indicator shows. The public update methods post their adapter work to the UI thread, so
 * they need the fragment attached and onCreateView already run.
 */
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
import app.chat.adapter.UserDialogAdapter;
import app.model.Record;
import app.base.ActivityHolder;
import app.base.ChatManager;
import app.base.DriftInputFragment;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class MessageLoveFragment extends DriftInputFragment {
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public UserDialogAdapter adapter = null;


    public void refreshList()
    {
        // Rebinds every row and hides the loading indicator that onCreateView shows while a
        // request is pending.
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    public void updateItem(Record record)
    {
        // Only adds the row; the empty placeholder is left as it is here.
        getActivity().runOnUiThread(() -> adapter.addItem(record));
    }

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
     * Identical to refreshAdapter: a full rebind on the UI thread that leaves the loading
     * indicator alone.
     */
    public void redrawAdapter()
    {
        getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_msg_love, container, false);

        activity = ActivityHolder.getInstance().getActivity();

        recyclerView = rootView.findViewById(R.id.contentLoveList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        hideLoading();
        List<Record> list = ChatManager.getInstance().getSortedChatList();
        // Data is requested only when ChatManager reports it as loaded and the list is still
        // empty; the indicator then stays on until refreshList runs.
        if (ChatManager.getInstance().isDataLoaded() == true && list.size() == 0)
        {
            ChatManager.getInstance().requestChatDialogInfo();
            showLoading();
        }
        adapter = new UserDialogAdapter(list);
        recyclerView.setAdapter(adapter);
        // Up to 100 off-screen rows are cached rather than rebound on scroll.
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshLoveLayout);
        final SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        final LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setEnableRefresh(false);
        // With load-more disabled as well, the listener below matters only if load-more is enabled
        // again; it then closes the footer after 500 ms without fetching anything.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                Handler handler = new Handler();
                handler.postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });

        ConstraintLayout layout = rootView.findViewById(R.id.layout_none);
        TextView text = rootView.findViewById(R.id.txt_msg5);
        text.setText("暂无私信消息，快去记录一下\n今天的内容吧~");
        // INVISIBLE keeps the placeholder's space in the layout. It becomes visible while data is
        // not yet loaded and the list is empty; a chat that arrives hides it
        // (MessageActivity.onChatInfoChanged).
        layout.setVisibility(View.INVISIBLE);
        // The emptiness test reads ChatManager's chatList field directly, not the list the adapter
        // was built from.
        if (ChatManager.getInstance().isDataLoaded() == false && ChatManager.getInstance().chatList.size() == 0)
        {
            layout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("message system fragment", "onDestroyView: ");
    }


}
