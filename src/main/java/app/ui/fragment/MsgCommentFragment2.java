/*
 * Merges three kinds of records into one list of Slot rows, newest first: focus records, liked
 * topics and message records. While building the view, it checks four record sources. For each
 * source whose local cache looks empty while the current user's matching counter is positive, it
 * fires a request and bumps pendingLoads. A loading indicator then stays up while any requests are
 * outstanding. Each add callback appends its records, re-sorts the whole list, notifies the
 * adapter and decrements the counter. The list is AppManager's session list, so it is shared with
 * that manager.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.base.ActivityHolder;
import app.base.BottleLoveManager;
import app.base.CommentManager;
import app.base.DriftInputFragment;
import app.base.FocusManager;
import app.base.PraiseManager;
import app.base.AppManager;
import app.chat.adapter.MsgCommentAdapter;
import app.model.Topic;
import app.model2.Record;
import app.model2.Slot;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgCommentFragment2 extends DriftInputFragment {
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public MsgCommentAdapter adapter = null;
    /**
     * Counts requests issued in onCreateView that have not yet reported back. Each add callback
     * decrements it and hides loading once it reaches zero or below, so extra callbacks that drive
     * it negative still leave loading hidden.
     */
    public int pendingLoads = 0;
    public List<Slot> items = new ArrayList<>();

    /**
     * Does not post to the UI thread, so callers must already be on the main thread.
     */
    public void refreshList() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Each FocusRecord becomes a Slot of kind 3. Adding at index size() appends it to the end, and
     * the sort below then moves it into place.
     */
    public void addNoticeItems(List<FocusManager.FocusRecord> items) {
        getActivity().runOnUiThread(() -> {
            for (FocusManager.FocusRecord item : items) {
                Slot slot = new Slot(item, 3);
                this.items.add(this.items.size(), slot);
            }

            // Compares rhs against lhs, which gives descending order: a slot whose key compares
            // greater comes first. Re-sorting the whole list keeps the order correct no matter
            // which reply arrives first.
            Collections.sort(this.items, (lhs, rhs) -> {
                return ToastUtil.toSortKey(rhs.sortValue)
                        .compareTo(ToastUtil.toSortKey(lhs.sortValue));
            });

            this.adapter.notifyDataSetChanged();
            // Closes any running load-more footer animation.
            this.refreshLayout.finishLoadmore();
            // One reply has arrived. When the count falls to zero or below, the loading indicator
            // is hidden.
            --this.pendingLoads;
            if (this.pendingLoads <= 0) {
                this.hideLoading();
            }
        });
    }

    /**
     * Liked topics become Slots of kind 2 with a null first argument. They are then merged and
     * sorted exactly like the other kinds.
     */
    public void addLikeItems(List<Topic> items) {
        getActivity().runOnUiThread(() -> {
            for (Topic item : items) {
                Slot slot = new Slot(null, item, 2);
                this.items.add(this.items.size(), slot);
            }

            Collections.sort(this.items, (lhs, rhs) -> {
                return ToastUtil.toSortKey(rhs.sortValue)
                        .compareTo(ToastUtil.toSortKey(lhs.sortValue));
            });

            this.adapter.notifyDataSetChanged();
            this.refreshLayout.finishLoadmore();
            --this.pendingLoads;
            if (this.pendingLoads <= 0) {
                this.hideLoading();
            }
        });
    }

    /**
     * Message records become Slots of kind 1. The append, sort, notify and counter steps match the
     * two methods above.
     */
    public void addMessageItems(List<Record> items) {
        getActivity().runOnUiThread(() -> {
            for (Record record : items) {
                Slot slot = new Slot(null, record, 1);
                this.items.add(this.items.size(), slot);
            }

            Collections.sort(this.items, (lhs, rhs) -> {
                return ToastUtil.toSortKey(rhs.sortValue)
                        .compareTo(ToastUtil.toSortKey(lhs.sortValue));
            });

            this.adapter.notifyDataSetChanged();
            this.refreshLayout.finishLoadmore();
            --this.pendingLoads;
            if (this.pendingLoads <= 0) {
                this.hideLoading();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_msg_comment, container, false);
        this.activity = ActivityHolder.getInstance().getActivity();
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.contentNotifyCommentList);
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(manager);

        // From here on, the add callbacks, the adapter and the user manager's session list all
        // share this one list instance. It is taken before the requests, whose replies add to it.
        this.items = AppManager.getInstance().getSessionList();

        // The comment record is requested only when nothing is cached and the user's pending count
        // is above zero. An empty cache with a count of zero is treated as truly empty.
        List<?> texts = CommentManager.getInstance().getMyComments();
        if (texts.size() == 0 && AppManager.getInstance().getCurrentUser().getPendingCount() > 0) {
            CommentManager.getInstance().requestMyCommentRecord();
            this.pendingLoads++;
        }
        List<Topic> likes = BottleLoveManager.getInstance().getSortedLoveRecords();
        // The same rule applies to liked topics, keyed on the user's height counter. For example,
        // zero cached likes with a height of 3 triggers a request and raises pendingLoads by one.
        if (likes.size() == 0 && AppManager.getInstance().getCurrentUser().getHeight() > 0) {
            BottleLoveManager.getInstance().requestOldLoveRecords();
            this.pendingLoads++;
        }
        List<?> praises = PraiseManager.getInstance().sortPraiseItems();
        if (praises.size() == 0 && AppManager.getInstance().getCurrentUser().getAltitude() > 0) {
            PraiseManager.getInstance().requestOldPraiseRecords();
            this.pendingLoads++;
        }
        FocusManager.RecordList focused = FocusManager.getInstance().getFocusedList();
        // Unlike the other checks, this one fires when one record or none is cached. A list
        // holding a single record still triggers loadOldFocused.
        if (focused.records.size() <= 1 && AppManager.getInstance().getCurrentUser().getSpeed() > 0) {
            FocusManager.getInstance().loadOldFocused();
            this.pendingLoads++;
        }
        // Loading is first reset to hidden and shown again only if at least one request went out.
        // With pendingLoads at 0, no indicator appears.
        this.hideLoading();
        if (this.pendingLoads > 0) {
            this.showLoading();
        }

        ConstraintLayout layout_none = this.rootView.findViewById(R.id.layout_none);
        TextView t2 = this.rootView.findViewById(R.id.txt_msg2);
        t2.setText("暂无通知记录，快去记录一下\n今天的内容吧~");
        // The empty placeholder is shown only when all four user counters are zero. Otherwise it
        // is made invisible, which keeps its layout space.
        if (AppManager.getInstance().getCurrentUser().getPendingCount() == 0
                && AppManager.getInstance().getCurrentUser().getHeight() == 0
                && AppManager.getInstance().getCurrentUser().getAltitude() == 0
                && AppManager.getInstance().getCurrentUser().getSpeed() == 0) {
            layout_none.setVisibility(View.VISIBLE);
        }
        else {
            layout_none.setVisibility(View.INVISIBLE);
        }
        // A no-op listener makes the placeholder clickable, so taps on it are consumed there.
        layout_none.setOnClickListener((v) -> {
        });

        // The adapter wraps the shared session list, so rows added by the callbacks appear after
        // they notify it.
        this.adapter = new MsgCommentAdapter(this.items);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemViewCacheSize(100);
        this.refreshLayout = (TwinklingRefreshLayout) this.rootView.findViewById(R.id.refreshNotifyCommentLayout);
        SinaRefreshView hv = new SinaRefreshView(this.activity);
        hv.setArrowResource(R.mipmap.pick_arrow);
        this.refreshLayout.setHeaderView(hv);
        this.refreshLayout.setEnableOverScroll(false);
        // Pull-to-refresh is off but load-more keeps the library default. The load-more handler
        // below fetches nothing.
        this.refreshLayout.setEnableRefresh(false);
        LoadingView bv = new LoadingView(this.activity);
        this.refreshLayout.setBottomView(bv);
        this.refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Just closes the footer after 500 ms. new Handler() binds to the calling thread's
                // looper, which here is the main thread.
                new Handler().postDelayed(() -> refreshLayout.finishLoadmore(), 500L);
            }
        });
        return this.rootView;
    }
}
