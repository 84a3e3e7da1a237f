/*
 * Renders a user's bottles as a dated timeline in a RecyclerView. Consecutive items with the same
 * month-day show the date and its icon only on the first one. Each row re-anchors its title,
 * content text, image grid and counters through ConstraintLayout params, depending on which fields
 * are empty. getItemViewType uses the attached fragments and the current user to decide whether
 * the per-row action icon shows; tapping that icon asks the fragment tagged my_record_frag for
 * visibility options. Tapping the row or its text opens the comment screen for the bottle id.
 * Holders are reused, so each branch writes the visibility for both of its outcomes.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.model2.Place;
import app.storage.ToastUtil;
import app.ui.fragment.MyRecordFragment;
import app.ui.fragment.OtherUserFragment;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.FoundImagesLayout;

import java.util.List;

public class UserBottleAdapter extends RecyclerView.Adapter<UserBottleAdapter.UserBottleViewHolder> {

    /**
     * Stored by reference. onBindViewHolder and getItemViewType index it directly, including
     * position - 1 for the date comparison.
     */
    public List<Place> bottles;

    public UserBottleAdapter(List<Place> list) {
        this.bottles = list;

    }

    @Override
    public UserBottleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_userbottle, parent, false);
        UserBottleViewHolder holder = new UserBottleViewHolder(view);
        return holder;
    }

    // 绑定每个Item显示的数据
    @Override
    public void onBindViewHolder(UserBottleViewHolder holder, int position) {
        Place item = bottles.get(position);

        // createdAt is multiplied by 1000L only for formatTime; isToday and isYesterday get the
        // raw value. The long literal keeps the product from overflowing int: 1700000000 becomes
        // 1700000000000.
        String dt1 = ToastUtil.formatTime(item.getCreatedAt() * 1000L, "MMdd");
        // 同一天的第一条显示日期，其余隐藏
        // The "MMdd" key has no year, so 03/15 of two different years counts as one day.
        boolean match = position > 0
                && dt1.equals(ToastUtil.formatTime(bottles.get(position - 1).getCreatedAt() * 1000L, "MMdd"));
        // INVISIBLE keeps the date and icon space in the layout. The title block is pinned under
        // layout_hx_top with no margin, while the first row of a day anchors it 16 px below the
        // date text.
        if (match) {
            holder.htIcon.setVisibility(View.INVISIBLE);
            holder.timeText.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams sLayout = (ConstraintLayout.LayoutParams)holder.titleLayout.getLayoutParams();
            sLayout.topToBottom = R.id.layout_hx_top;
            sLayout.topMargin = 0;
        }
        else {
            holder.htIcon.setVisibility(View.VISIBLE);
            holder.timeText.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams sLayout = (ConstraintLayout.LayoutParams)holder.titleLayout.getLayoutParams();
            sLayout.topToBottom = R.id.txt_time4;
            sLayout.topMargin = 16;
        }

        // The label is picked in this order: today, then yesterday, then the MM/dd form from
        // formatTime.
        if (ToastUtil.isToday(item.getCreatedAt()))
            holder.timeText.setText("今天");
        else if (ToastUtil.isYesterday(item.getCreatedAt()))
            holder.timeText.setText("昨天");
        else
            holder.timeText.setText(ToastUtil.formatTime(item.getCreatedAt() * 1000L, "MM/dd"));

        // A systemOpen of 4 replaces the like and reply counters and their icons with statusIcon;
        // any other value shows the counters. The same value is later handed to
        // showVisibilityOptions.
        if (item.getSystemOpen() == 4) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.leftIcon.setVisibility(View.INVISIBLE);
            holder.rightIcon.setVisibility(View.INVISIBLE);
            holder.likeCountText.setVisibility(View.INVISIBLE);
            holder.replyCountText.setVisibility(View.INVISIBLE);
        }
        else {
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.likeCountText.setVisibility(View.VISIBLE);
            holder.replyCountText.setVisibility(View.VISIBLE);
        }

        // This resets to VISIBLE first because a recycled holder may still carry INVISIBLE from a
        // row of type 0.
        holder.actionIcon.setVisibility(View.VISIBLE);
        if (getItemViewType(position) == 0) {
            holder.actionIcon.setVisibility(View.INVISIBLE);
        }

        // The fragment lookup runs at click time, so the tap does nothing when no fragment has
        // that tag. The cast requires the tagged fragment to be a MyRecordFragment.
        holder.actionIcon.setOnClickListener(v -> {
            MyRecordFragment frag = (MyRecordFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("my_record_frag");
            if (frag != null)
                frag.showVisibilityOptions(item.getBottleId(), item.getSystemOpen());
        });

        holder.contentText.setText(item.getText());
        holder.likeCountText.setText(String.valueOf(item.getLoveCount()));
        holder.replyCountText.setText(String.valueOf(item.getCommentCount()));
        holder.viewCountText.setText(String.valueOf(item.getScanCount()));
        // The bottle id goes into the tag and is parsed back with Long.valueOf on click, so its
        // string form must be a plain integer.
        holder.rootView.setTag(item.getBottleId());
        // The id is read back from the tag set just above, so the listener acts on the bottle of
        // the current bind. The second argument passed to showCommentFragment is 0L.
        holder.rootView.setOnClickListener(view -> {
            long seq = Long.valueOf(view.getTag().toString());
            ActivityHolder.getInstance().getActivity().showCommentFragment(seq, 0L);
        });

        // The text view gets its own tag and listener because setting a click listener makes it
        // clickable, and a clickable child consumes the tap before the row listener sees it.
        holder.contentText.setTag(item.getBottleId());
        holder.contentText.setOnClickListener(view -> {
            long seq = Long.valueOf(view.getTag().toString());
            ActivityHolder.getInstance().getActivity().showCommentFragment(seq, 0L);
        });
        // When bindFoundImages returns false, the grid is GONE and the like counter moves 48 px
        // under the content text, but only if text exists. With empty text, the counter's
        // constraint is left untouched here.
        if (!ToastUtil.bindFoundImages(item.getImageUrl(), holder.imagesLayout)) {
            holder.imagesLayout.setVisibility(View.GONE);
            if (item.getText().length() != 0) {
                ConstraintLayout.LayoutParams clayout = (ConstraintLayout.LayoutParams) holder.likeCountText.getLayoutParams();
                clayout.topToBottom = R.id.txt_msg4;
                clayout.topMargin = 48;
            }

        } else {
            // With images present, the like counter sits 48 px below the grid.
            holder.imagesLayout.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams clayout = (ConstraintLayout.LayoutParams) holder.likeCountText.getLayoutParams();
            clayout.topToBottom = R.id.found_images_layout;
            clayout.topMargin = 48;
            // Anchor chain for the image grid: below the content text when the text is
            // non-empty, else below the title when getTitle is non-empty, else below actionIcon
            // with no margin.
            if (item.getText().length() != 0) {
                ConstraintLayout.LayoutParams nlayout = (ConstraintLayout.LayoutParams) holder.imagesLayout.getLayoutParams();
                nlayout.topToBottom = R.id.txt_msg4;
                nlayout.topMargin = 48;
            }
            else {
                if (item.getTitle().length() == 0) {
                    ConstraintLayout.LayoutParams nlayout = (ConstraintLayout.LayoutParams) holder.imagesLayout.getLayoutParams();
                    nlayout.topToBottom = R.id.imageView57;
                    nlayout.topMargin = 0;
                }
                else {
                    ConstraintLayout.LayoutParams nlayout = (ConstraintLayout.LayoutParams) holder.imagesLayout.getLayoutParams();
                    nlayout.topToBottom = R.id.textView48;
                    nlayout.topMargin = 48;
                }
            }
        }

        // getTopicName supplies the "#" label and getTitle the title; an empty string hides each
        // one.
        String tag = item.getTopicName();
        // length() is called on the results of getTopicName, getTitle and getText, so each must
        // return a non-null string.
        if (tag.length() > 0) {
            holder.tagText.setText("#" + tag);
            holder.tagText.setVisibility(View.VISIBLE);
        }
        else
            holder.tagText.setVisibility(View.INVISIBLE);

        String title = item.getTitle();
        if (title.length() > 0) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);

            // With a title, the title sits directly under layout_title and the content text sits
            // 16 px below the title.
            ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams)holder.titleText.getLayoutParams();
            layout.topToBottom = R.id.layout_title;
            layout.topMargin = 0;
            ConstraintLayout.LayoutParams mlayout = (ConstraintLayout.LayoutParams)holder.contentText.getLayoutParams();
            mlayout.topToBottom = R.id.textView48;
            mlayout.topMargin = 16;
        }
        else {
            // Without a title, the title view stays INVISIBLE and the content text moves up under
            // actionIcon with no margin.
            holder.titleText.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams mlayout = (ConstraintLayout.LayoutParams)holder.contentText.getLayoutParams();
            mlayout.topToBottom = R.id.imageView57;
            mlayout.topMargin = 0;
        }

    }

    /**
     * Only defers to the base class; nothing per-holder is released when a row is recycled.
     */
    @Override
    public void onViewRecycled(@NonNull UserBottleViewHolder holder) {
        super.onViewRecycled(holder);
    }

    // 获取Item个数
    @Override
    public int getItemCount() {
        // There is no null check here, unlike VoiceFateAdapter, so bottles must be non-null.
        return bottles.size();
    }
    @Override
    public int getItemViewType(int position) {

        // Returns 0 for every row while a fragment tagged "user_other_info_frag" is attached.
        // Otherwise it returns 1 only when the item's author id equals the current user's
        // uid. All rows use the same layout; the type only decides whether actionIcon shows.
        OtherUserFragment other = (OtherUserFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("user_other_info_frag");

        if (other != null)
            return 0;
        else {
            // The current user from getCurrentUser is dereferenced without a check, so on this
            // path a user must be set.
            Place bottle = bottles.get(position);
            LocationInfo khachhang = AppManager.getInstance().getCurrentUser();
            if (bottle.getAuthorId() == khachhang.getUid())
                return 1;
            else
                return 0;
        }

    }

    /**
     * Looks up every child view once at creation, so binds only read fields. rootView is the item
     * view itself and carries the bottle-id tag.
     */
    public static class UserBottleViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView contentText;
        public TextView timeText;
        public TextView likeCountText;
        public TextView viewCountText;
        public TextView replyCountText;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public TextView tagText;
        public ImageView htIcon;
        public TextView titleText;
        public ImageView actionIcon;
        public ImageView statusIcon;
        public FoundImagesLayout imagesLayout;
        public ConstraintLayout titleLayout;
        public UserBottleViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            contentText = itemView.findViewById(R.id.txt_msg4);
            timeText = itemView.findViewById(R.id.txt_time4);
            likeCountText = itemView.findViewById(R.id.textView2);
            viewCountText = itemView.findViewById(R.id.textView16);
            replyCountText = itemView.findViewById(R.id.textView13);
            leftIcon = itemView.findViewById(R.id.imageView49);
            rightIcon = itemView.findViewById(R.id.imageView50);
            tagText = itemView.findViewById(R.id.textView51);
            htIcon = itemView.findViewById(R.id.imgHtIcon);
            titleText = itemView.findViewById(R.id.textView48);
            actionIcon = itemView.findViewById(R.id.imageView57);
            statusIcon = itemView.findViewById(R.id.imageView45);
            imagesLayout = itemView.findViewById(R.id.found_images_layout);
            titleLayout = itemView.findViewById(R.id.layout_title);
        }
    }
}
