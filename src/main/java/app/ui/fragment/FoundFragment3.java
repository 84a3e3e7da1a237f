package app.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.base.ActivityHolder;
import app.base.MainActivity;
import app.base.TagManager;
import app.chat.adapter.SubTagAdapter;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the sub-tags of one tag type. The adapter reads `items` directly, so every change to that
 * list must be followed by a notify call on the UI thread.
 */
public class FoundFragment3 extends Fragment {
    public boolean compact = false;
    public int type = 0;
    public List<TagManager.SubTag> items = new ArrayList<>();
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public SubTagAdapter adapter = null;
    public View rootView;
    public MainActivity session;

    /**
     * Hops to the UI thread because the list is shared with the adapter. Needs the fragment
     * attached and `initViews` already run, or `getActivity()` or `adapter` is null. Entries are
     * appended as given, with no de-duplication.
     */
    public void appendItems(List<TagManager.SubTag> more_items) {
        getActivity().runOnUiThread(() -> {
            this.items.addAll(more_items);
            this.adapter.notifyDataSetChanged();
        });
    }

    public void initViews() {
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.contentNewList);
        LinearLayoutManager ln = new LinearLayoutManager(this.session, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(ln);

        // Seeds the list from whatever the manager already holds. A null or empty result leaves
        // the list empty until `appendItems` delivers data.
        List<TagManager.SubTag> tags = TagManager.getInstance().getSubTags(this.type);
        if (tags != null && tags.size() > 0) {
            this.items.addAll(tags);
        }

        // The adapter keeps this same list instance. Replacing `items` instead of mutating it
        // would detach it from the adapter.
        this.adapter = new SubTagAdapter(this.items, this.compact, 0);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemViewCacheSize(200);

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("found_activity", "onScrollStateChanged newState = " + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("found_activity", "onScrolled dx = " + dx + ", dy = " + dy);
            }
        });

        this.refreshLayout = (TwinklingRefreshLayout) this.rootView.findViewById(R.id.refreshNewLayout);
        SinaRefreshView hv = new SinaRefreshView(this.session);
        hv.setArrowResource(R.mipmap.pick_arrow);
        this.refreshLayout.setHeaderView(hv);
        LoadingView bv = new LoadingView(this.session);
        this.refreshLayout.setBottomView(bv);
        // Refresh, load-more and overscroll are all off, so the header and bottom views set above
        // never get pulled into view.
        this.refreshLayout.setEnableLoadmore(false);
        this.refreshLayout.setEnableRefresh(false);
        this.refreshLayout.setEnableOverScroll(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.type = getArguments().getInt("type");
        this.compact = getArguments().getBoolean("compact");
        this.rootView = inflater.inflate(R.layout.fragment_found, container, false);
        this.session = ActivityHolder.getInstance().getActivity();
        // The views and adapter must exist before the request goes out, because its results arrive
        // through `appendItems`.
        this.initViews();
        /*获取下属标签并显示*/
        TagManager.getInstance().requestSubTags(this.type);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a recreated view does not add the cached tags a second time in
        // `initViews`.
        this.items.clear();
        super.onDestroyView();
        Log.d("sub fragment", "onDestroyView: ");
    }

    public FoundFragment3(int type, boolean is_compact) {
        this.type = type;
        this.compact = is_compact;
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("compact", is_compact);
        setArguments(args);
    }

    // The system rebuilds the page by this constructor and gives type and compact back in its
    // arguments.
    public FoundFragment3() {
    }
}
