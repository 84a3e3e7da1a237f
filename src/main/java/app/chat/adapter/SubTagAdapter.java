/*
 * Renders TagManager.SubTag entries as "# name" rows in one of two layouts chosen by the type
 * field. Type 0 adds a content and user count line and a click action. Type 1 loads the tag
 * picture through Glide. The same type value drives both inflation in onCreateViewHolder and
 * binding in onBindViewHolder, so which holder fields are filled depends on the layout that type
 * picked. In type 0, selectMode decides whether a click opens the tag's fragment, or stores the
 * tag as TagManager's current tag and calls closePublishFragment on the fragment found under
 * "select_tag_frag".
 */
package app.chat.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.TagManager;
import app.ui.fragment.SelectTagFragment;

import com.bumptech.glide.Glide;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.List;

public class SubTagAdapter extends RecyclerView.Adapter<SubTagAdapter.SubTagHolder> {
    /**
     * Kept by reference, and read again on every bind and count, so changes to the caller's list
     * show up after a notify call.
     */
    public List<TagManager.SubTag> tags = null;
    /**
     * Read inside the click listener when the click happens, not at bind time, so changing it
     * later affects rows that are already bound.
     */
    public boolean selectMode = false;
    /**
     * Only 0 and 1 are handled at bind time; with any other value binding sets only the title.
     */
    public int type = 0;

    public SubTagAdapter(List<TagManager.SubTag> list, boolean selectDlg, int type) {
        this.tags = list;
        this.selectMode = selectDlg;
        this.type = type;
    }

    @Override
    public SubTagHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // 0: 标签列表项，1: 推荐标签项，其他类型返回 null
        SubTagHolder tagHolder = null;
        if(this.type == 0) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sub_tag, viewGroup, false);
            tagHolder = new SubTagHolder(inflate);
        }
        else if(this.type == 1) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sub_tag_recomennd, viewGroup, false);
            tagHolder = new SubTagHolder(inflate);
        }

        return tagHolder;
    }

    @Override
    public void onBindViewHolder(SubTagHolder holder, int position) {
        // The position comes from RecyclerView and stays below getItemCount, which is 0 for a null
        // list, so tags is non-null here.
        final TagManager.SubTag tag = this.tags.get(position);

        // For example, subTagName "music" is shown as "# music".
        holder.titleView.setText("# " + tag.subTagName);
        holder.titleView.setStrokeColor(Color.parseColor("#ffffff"));

        if(this.type == 0) {
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        // Only the subTagId goes to the hosting activity; nothing is stored in
                        // TagManager on this path.
                        ActivityHolder.getInstance().getActivity().showTagFragment(tag.subTagId);
                    } else {
                        // The current tag also carries bigId, so later readers of TagManager see
                        // this row's parent id too.
                        TagManager.getInstance().setCurrentTag(new TagManager.CurrentTag(tag.subTagId, tag.subTagName, tag.bigId));
                        // If no fragment is registered under this tag, nothing is closed, but the
                        // current tag has already been set.
                        SelectTagFragment r = (SelectTagFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("select_tag_frag");
                        if (r != null) {
                            r.closePublishFragment();
                        }
                    }
                }
            });

            // For example, contentNum 12 and userNum 3 give "12条内容 | 3个岛友".
            holder.countView.setText(tag.contentNum+"条内容 | "+tag.userNum+"个岛友");
        }
        else if(this.type == 1) {
            // Shows the gray_light colour until the image arrives, then crops it to fill the view.
            Glide.with(holder.imageView.getContext()).load(tag.picUrl).centerCrop().placeholder(R.color.gray_light).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports 0 items, so RecyclerView never binds a row and tags is never
        // dereferenced.
        return (this.tags == null || this.tags.size() == 0) ? 0 : this.tags.size();
    }

    public static class SubTagHolder extends RecyclerView.ViewHolder {
        public StrokeTextView titleView = null;
        public TextView countView = null;
        public ImageView imageView = null;

        public View rootView = null;

        public SubTagHolder(View v) {
            super(v);

            // findViewById returns null for ids that the inflated layout lacks, so the set of
            // non-null fields depends on which layout type chose.
            this.countView = (TextView)v.findViewById(R.id.textView77);

            this.rootView = v;
            ConstraintLayout bgView = (ConstraintLayout)v.findViewById(R.id.layout_bg);
            this.titleView = (StrokeTextView)v.findViewById(R.id.strokeTextView);
            this.imageView = (ImageView)v.findViewById(R.id.img_pic);
        }
    }
}
