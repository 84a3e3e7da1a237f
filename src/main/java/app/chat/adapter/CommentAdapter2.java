/*
 * Shows a root comment and its reply thread as one flat RecyclerView list, where adapter position
 * 0 is rootComment and position p is comments.get(p - 1). rebuildList reads the root's reply ids
 * from CommentManager, keeps the direct children of the root in order, and places every deeper
 * reply right after the direct child it descends from. insertComment and updateComment then edit
 * that list in place. getItemViewType picks one layout for the root and first-level replies and
 * another for deeper replies, and onBindViewHolder fills both and wires the avatar, reply-target,
 * report and like handlers.
 */
package app.chat.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.popup.PopupSubCommentFragment;
import app.base.PraiseManager;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.AppManager;
import app.base.CommentManager;
import app.model2.Record;
import app.model2.Place;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter2 extends RecyclerView.Adapter<CommentAdapter2.CommentViewHolder> {

    /**
     * Shown at position 0 and used as the grouping key: a record whose parentId equals this
     * commentId counts as a first-level reply.
     */
    public Record rootComment;
    /**
     * Flattened thread without the root, in which each first-level reply is followed by the
     * replies grouped under it, so adapter positions are these indexes plus one.
     */
    public List<Record> comments = new ArrayList<>();

    /**
     * Fills comments at construction, so rootComment is assigned first because rebuildList reads
     * its id.
     */
    public CommentAdapter2(Record rootComment, List<Long> filterIds) {
        this.rootComment = rootComment;
        rebuildList();
    }

    /**
     * Adds a record to both the list and CommentManager and returns a list index or -1, and does
     * not notify the adapter. A direct reply to the root is appended and returns -1. A deeper
     * reply goes after its first-level ancestor's block: with comments [A, a1, a2, B] and a new
     * reply under A, cnt is 2 and A matches at index 0, so the record lands at index 3 and 3 is
     * returned.
     */
    public int insertComment(Record comment) {
        long fatherId = comment.getParentId();
        if (fatherId == rootComment.getCommentId()) {
            comments.add(comment);
            CommentManager.getInstance().insertComment(comment);
            return -1;
        } else {
            //确定是要插入到回复下面还是主留言下面
            int insertPosition = 0;
            long replyId = CommentManager.getInstance().findAncestorBelow(fatherId, rootComment.getCommentId());
            // No first-level ancestor was found, so nothing is inserted or stored.
            if (replyId == -1) {
                return -1;
            }
            // The count is read before insertComment, so it does not include the new comment.
            long cnt = CommentManager.getInstance().countReplies(rootComment.getCommentId(), replyId);
            // insertPosition tracks the list index while scanning; if replyId is not in the list,
            // nothing is inserted and comments.size() + 1 is returned.
            for (Record reply : comments) {
                //在对应的一级下面寻找插入点
                if (reply.getCommentId() == replyId) {
                    // Index insertPosition + 1 is just past the ancestor's existing cnt replies,
                    // which rebuildList keeps contiguous after it.
                    insertPosition += cnt;
                    comments.add(insertPosition + 1, comment);
                    CommentManager.getInstance().insertComment(comment);
                    break;
                }
                insertPosition++;
            }
            return insertPosition + 1;
        }
    }

    /**
     * 重新加载整个列表
     */
    public void rebuildList() {
        // Both passes below walk these ids in the returned order, so that order is kept among
        // first-level replies and within each group.
        List<Long> filterIds = CommentManager.getInstance().getReplyIds(rootComment.getCommentId());

        comments.clear();
        List<Record> tmp = new ArrayList<>();
        Map<Long, List<Record>> repliesMap = new HashMap<>();
        //分组  保持了原来的顺序
        for (long id : filterIds) {
            Record r = CommentManager.getInstance().getComment(id);
            if (r.getParentId() == rootComment.getCommentId()) {
                tmp.add(r);
            }
        }

        for (long id : filterIds) {
            Record r = CommentManager.getInstance().getComment(id);
            if (r.getParentId() == rootComment.getCommentId()) {
                continue;
            }
            long replyId = r.getParentId();
            // Climbs the parent chain until reaching the record whose parent is the root, and that
            // record's id becomes the group key, so a reply nested at any depth is shown under its
            // first-level ancestor.
            for (; ; ) {
                Record parent = CommentManager.getInstance().getComment(replyId);
                if (parent.getParentId() == rootComment.getCommentId()) {
                    //找到这一楼下面有没有子留言 ，有就加上 没有就新建
                    List<Record> list = repliesMap.get(replyId);
                    if (list == null) {
                        List<Record> sub = new ArrayList<>();
                        sub.add(r);
                        repliesMap.put(replyId, sub);
                    } else {
                        list.add(r);
                    }
                    break;
                }
                replyId = parent.getParentId();
            }
        }

        //接下来拼接一级和二级留言
        for (Record m : tmp) {
            comments.add(m);
            List<Record> sub = repliesMap.get(m.getCommentId());
            if (sub != null && sub.size() > 0) {
                comments.addAll(comments.size(), sub);
            }
        }

        // Any part of the list may have changed, so all rows are rebound.
        notifyDataSetChanged();


    }

    /***
     * 更新某一个留言的显示内容
     */
    public void updateComment(Record comment) {
        int pos = 0;
        // Copies the displayed fields into the existing record rather than replacing it, and only
        // the first match is updated; the root is never matched here.
        for (Record record : comments) {
            if (record.getCommentId() == comment.getCommentId()) {
                record.setText(comment.getText());
                record.setAuthorFaceUrl(comment.getAuthorFaceUrl());
                record.setAuthorId(comment.getAuthorId());
                record.setAuthorName(comment.getAuthorName());
                // Incrementing before notifying turns the list index into the adapter position,
                // which is offset by one for the root row.
                ++pos;
                notifyItemChanged(pos);
                break;
            }
            ++pos;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for rootComment at position 0.
        return comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 covers the root and first-level replies, and type 2 covers any deeper reply.
        if (position == 0) {
            return 1;
        }
        if (comments.get(position - 1).getParentId() == rootComment.getCommentId()) {
            return 1;
        } else {
            return 2;
        }
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            return new CommentViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment_reply, parent, false);
            return new CommentViewHolder(view);
        }
        // getItemViewType produces only types 1 and 2.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // Visibility is reset on every bind because holders are recycled, and the root row keeps
        // its header space but hides it.
        holder.headerLayout.setVisibility(View.VISIBLE);
        //设置header
        if (position == 0) {
            holder.headerLayout.setVisibility(View.INVISIBLE);
        }
        // headerText is null when the inflated layout lacks that view, and it is shown only at
        // position 1, the first row after the root.
        if (holder.headerText != null) {
            holder.headerText.setVisibility(View.GONE);
            if (position == 1) {
                holder.headerText.setVisibility(View.VISIBLE);
            }
        }

        final Record record = position == 0 ? rootComment : comments.get(position - 1);
        //设置时间
        String timeStr = ToastUtil.formatTime(record.getTime() * 1000L, "MM月dd日 HH:mm");
        holder.nameView.setText(record.getAuthorName());
        holder.contentView.setText(record.getText());
        holder.timeView.setText(timeStr);
        ToastUtil.loadAvatar(record.getAuthorFaceUrl(), holder.avatarView);

        // The author id is stored as the tag and read back at click time, so the listener uses the
        // author of the row that is currently bound.
        holder.avatarView.setTag(record.getAuthorId());
        holder.avatarView.setOnClickListener((View v) -> {
            long visitId = (long) v.getTag();
            ActivityHolder.getInstance().getActivity().showUserInfo(visitId);
        });

        //开启页面
        holder.itemView.setOnClickListener((View v) -> showSubComments(record));
        holder.contentView.setOnClickListener((View v) -> showSubComments(record));
        //开启dialog
        holder.itemView.setLongClickable(true);
        // A long press on the row or its text opens the report screen for this record and returns
        // true to consume the event.
        holder.itemView.setOnLongClickListener((View v) -> {
            ActivityHolder.getInstance().getActivity().showReportFragment(record, 1);
            return true;
        });
        holder.contentView.setLongClickable(true);
        holder.contentView.setOnLongClickListener((View v) -> {
            ActivityHolder.getInstance().getActivity().showReportFragment(record, 1);
            return true;
        });

        if (getItemViewType(position) == 2) {
            holder.replyToView.setText(record.getToName());
            // The prefix stays in the text but is painted transparent, so it takes up space while
            // the name is shown in replyToView; for a toName of Bob the first 8 characters are
            // hidden.
            String replyPrefix = "回复" + record.getToName() + ":  ";
            SpannableStringBuilder builder = new SpannableStringBuilder(replyPrefix + record.getText());
            builder.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, replyPrefix.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentView.setText(builder);
            // The expand row and spinner start hidden and stopped on every bind, so a recycled
            // holder carries no state over.
            holder.repliesLayout.setVisibility(View.GONE);
            int cnt = record.getSubCommentCount();
            stopRotation(holder.loadingIcon);
            // Shown only when the record has more than three sub-comments, so a count of 5 gives
            // 展开更多5个回复  >.
            if (cnt > 3) {
                holder.repliesLayout.setVisibility(View.VISIBLE);
                holder.expandView.setVisibility(View.VISIBLE);
                holder.expandView.setText("展开更多" + cnt + "个回复  >");
                holder.repliesLayout.setOnClickListener((View v) -> {
                    //显示动画
                    startRotation(holder.loadingIcon);
                    List<Long> replies = CommentManager.getInstance().getReplyIds(record.getCommentId());
                    // With no cached reply ids, the text is hidden and more are requested while
                    // the spinner keeps running; with cached ids the spinner stops at once.
                    if (replies.size() == 0) {
                        holder.expandView.setVisibility(View.INVISIBLE);
                        //拉取数据
                        CommentManager.getInstance().requestSubCommentMore(record.getCommentId(), record.getParentId());
                    } else {
                        stopRotation(holder.loadingIcon);
                    }
                });
            }
        }

        holder.ownMarkView.setVisibility(View.INVISIBLE);
        Place place = IslandManager.getInstance().getBottle(record.getBottleId());
        // Marks comments written by the owner of the bottle, while the bottle is cached.
        if (place != null && record.getAuthorId() == place.getAuthorId()) {
            holder.ownMarkView.setVisibility(View.VISIBLE);
        }

        // A positive myPraiseId marks the record as liked by the current user.
        if (record.getMyPraiseId() > 0L) {
            holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
        } else {
            holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz);
        }
        holder.likeCountView.setText("" + record.getPraiseCount());
        holder.likeIcon.setOnClickListener((View v) -> {
            // Taps rejected by ToastUtil.isClickAllowed are ignored.
            if (!ToastUtil.isClickAllowed()) {
                return;
            }
            long commentId = record.getCommentId();
            // The toggle checks PraiseManager rather than the record, and the count changes by
            // parsing the displayed number, so the record's praise fields are left as they were.
            if (PraiseManager.getInstance().hasPraised(commentId)) {
                //取消点赞
                PraiseManager.getInstance().cancelPraise(commentId);
                holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz);
                holder.likeCountView.setText(String.valueOf(Long.valueOf(holder.likeCountView.getText().toString()) - 1));
            } else {
                PraiseManager.getInstance().praise(commentId);
                holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
                holder.likeCountView.setText(String.valueOf(Long.valueOf(holder.likeCountView.getText().toString()) + 1));
            }
        });
    }

    /**
     * One holder class serves both layouts, and views missing from the inflated layout stay null,
     * so type-specific fields are only touched for their own type.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {


        //公共
        public ImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public TextView contentView;

        public ImageView ownMarkView;
        public TextView headerText;
        public LinearLayout headerLayout;

        //主留言
        public ConstraintLayout repliesLayout;
        /**
         * Spinner that startRotation and stopRotation run and halt while more replies load.
         */
        public ImageView loadingIcon;
        public TextView expandView;

        //回复
        public TextView replyToView;

        //点赞
        public ImageView likeIcon;
        public TextView likeCountView;

        public CommentViewHolder(View itemView) {
            super(itemView);

            //公共
            avatarView = itemView.findViewById(R.id.img_toux);
            nameView = itemView.findViewById(R.id.txt_username);
            contentView = itemView.findViewById(R.id.txt_msg);
            timeView = itemView.findViewById(R.id.txt_time);
            replyToView = itemView.findViewById(R.id.txt_username6);

            ownMarkView = itemView.findViewById(R.id.imageView112);

            headerText = itemView.findViewById(R.id.textView102);
            headerLayout = itemView.findViewById(R.id.linearLayout10);

            //点赞
            likeIcon = itemView.findViewById(R.id.imageView65);
            likeCountView = itemView.findViewById(R.id.txt_tag);

            repliesLayout = itemView.findViewById(R.id.layout_sub_count);
            expandView = itemView.findViewById(R.id.textView98);
            loadingIcon = itemView.findViewById(R.id.imageView149);

        }
    }


    /**
     * Does nothing for records written by the current user; otherwise, if the
     * popup_sub_comment_frag fragment is attached, it sets this record as the reply target.
     */
    public final void showSubComments(Record record) {
        if (record.getAuthorId() == AppManager.getInstance().getCurrentUser().getUid()) {
            return;
        }
        PopupSubCommentFragment dialog = (PopupSubCommentFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("popup_sub_comment_frag");
        if (dialog != null) {
            dialog.setReplyTarget(record);
        }
    }

    /**
     * 开始旋转
     */
    public final void startRotation(ImageView iv) {
        iv.setVisibility(View.VISIBLE);

        // Makes a full turn around the image's center every 2000 ms, linear and repeating without
        // end, with fillAfter keeping the last frame.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        iv.startAnimation(rotateAnimation);
    }

    // 停止旋转
    public final void stopRotation(ImageView iv) {

        // Hides the icon and drops its animation, so a later startRotation begins from the start.
        iv.setVisibility(View.GONE);
        iv.clearAnimation(); // 清除动画
    }

}
