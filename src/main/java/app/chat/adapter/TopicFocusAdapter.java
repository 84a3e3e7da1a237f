/*
 * Shows followed topics, each a TagManager.FocusRecord, as "# name" rows with content and user
 * counts read from the record's subTag. Tapping a row asks the activity held by ActivityHolder to
 * show the fragment for that subTag's id.
 */
package app.chat.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.TagManager;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.List;

public class TopicFocusAdapter extends RecyclerView.Adapter<TopicFocusAdapter.TopicFocusHolder> {
    public List<TagManager.FocusRecord> topics = null;

    public TopicFocusAdapter(List<TagManager.FocusRecord> list) {
        this.topics = list;
    }

    @Override
    public TopicFocusHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_topic_focus, viewGroup, false);
        TopicFocusHolder tagHolder = new TopicFocusHolder(inflate);

        return tagHolder;
    }

    @Override
    public void onBindViewHolder(TopicFocusHolder holder, int position) {
        // Declared final so the click listener keeps the record bound at this moment; a recycled
        // holder gets a new listener on its next bind.
        final TagManager.FocusRecord focus = this.topics.get(position);

        holder.titleView.setText("# " + focus.subTag.subTagName);
        holder.titleView.setStrokeColor(Color.parseColor("#ffffff"));

        // Uses the same count text as SubTagAdapter type 0; for example, 5 and 2 give "5条内容 |
        // 2个岛友".
        holder.countView.setText(focus.subTag.contentNum+"条内容 | "+focus.subTag.userNum+"个岛友");

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHolder.getInstance().getActivity().showTagFragment(focus.subTag.subTagId);
            }
        });
    }

    @Override
    public void onViewRecycled(TopicFocusHolder holder) {
        // Only delegates, so no per-holder cleanup happens on recycling.
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // There is no null check, unlike in SubTagAdapter, so topics must be non-null whenever
        // RecyclerView asks for the count.
        return this.topics.size();
    }

    public static class TopicFocusHolder extends RecyclerView.ViewHolder {
        public StrokeTextView titleView = null;
        public TextView countView = null;
        public View rootView = null;

        public TopicFocusHolder(View v) {
            super(v);

            this.titleView = (StrokeTextView)v.findViewById(R.id.strokeTextView);
            this.countView = (TextView)v.findViewById(R.id.textView77);
            this.rootView = v;
        }
    }
}
