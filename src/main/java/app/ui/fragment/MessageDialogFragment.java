/*
 * Lists the chat sessions that VoiceFateManager2 returns in sorted order, showing them in a
 * RecyclerView through UserDialogMediaAdapter. The public callbacks let other code push adds,
 * removals and status changes, each posted to the UI thread before it touches the adapter. On
 * creation, if the manager reports loaded and the list is empty, sessions are requested and
 * loading is shown; refreshMessages later clears it. Pull-to-refresh is turned off, and only a
 * load-more footer is wired.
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

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.VoiceFateManager2;
import app.chat.adapter.UserDialogMediaAdapter;
import app.model.Record;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class MessageDialogFragment extends DriftInputFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView messageList = null;
    public UserDialogMediaAdapter messageAdapter = null;

    /**
     * Besides onCreateView, this is the only method here that calls hideLoading, so it closes the
     * loading state opened by the session request in onCreateView.
     */
    public void refreshMessages() {
        this.getActivity().runOnUiThread(() -> {
            messageAdapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    /**
     * A newly added record means the list is no longer empty, so the empty hint is hidden; no
     * method here shows it again.
     */
    public void onMessageAdded(Record record) {
        this.getActivity().runOnUiThread(() -> {
            messageAdapter.addItem(record);
            rootView.findViewById(R.id.layout_none).setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Takes a long key rather than a Record, and the adapter removes the matching item. The empty
     * hint is not re-shown even if the list becomes empty.
     */
    public void onMessageRemoved(long record) {
        this.getActivity().runOnUiThread(() -> {
            messageAdapter.removeItem(record);
        });
    }

    public void onMessageStatusChanged() {
        this.getActivity().runOnUiThread(() -> {
            messageAdapter.notifyDataSetChanged();
        });
    }

    public void onMessageListUpdated() {
        this.getActivity().runOnUiThread(() -> {
            messageAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_msg_dialog, container, false);
        // The activity comes from ActivityHolder rather than from getActivity(), although the
        // callbacks above use getActivity() to reach the UI thread.
        activity = ActivityHolder.getInstance().getActivity();

        messageList = rootView.findViewById(R.id.contentDialogList);

        LinearLayoutManager llm = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        messageList.setLayoutManager(llm);

        hideLoading();

        // The adapter is built over this list, so the manager's later changes reach the screen
        // only through the notify calls above.
        List<Record> records = VoiceFateManager2.getInstance().getSortedSessions();

        // A session request is made only when the manager says it is loaded and the list is still
        // empty.
        if (VoiceFateManager2.getInstance().isVoiceFateLoaded() && records.size() == 0) {
            VoiceFateManager2.getInstance().requestChatSessions();
            showLoading();
        }

        messageAdapter = new UserDialogMediaAdapter(records);
        messageList.setAdapter(messageAdapter);
        // Keeps up to 100 off-screen rows built.
        messageList.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshDialogLayout);

        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);

        LoadingView bottomView = new LoadingView(getActivity());
        refreshLayout.setBottomView(bottomView);

        // Refresh is disabled, so the header view is set but a pull-down does not trigger it;
        // load-more stays active.
        refreshLayout.setEnableRefresh(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Loads nothing; it only calls finishLoadmore() after 500 ms.
                new Handler().postDelayed(() -> {
                    refreshLayout.finishLoadmore();
                }, 500);
            }
        });

        ConstraintLayout noneHint = rootView.findViewById(R.id.layout_none);

        TextView hintView = rootView.findViewById(R.id.txt_msg5);
        hintView.setText("暂无接唱记录，快去发现\n其他岛友的好声音吧~");
        noneHint.setVisibility(View.INVISIBLE);

        // The empty hint is shown only when isVoiceFateLoaded() is false and the list is empty at
        // creation; a chat that arrives hides it (onMessageAdded).
        if (VoiceFateManager2.getInstance().isVoiceFateLoaded() == false && records.size() == 0)
            noneHint.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("message system fragment", "onDestroyView: ");
    }
}
