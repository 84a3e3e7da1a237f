/*
 * Feeds a RecyclerView for a bottle's detail page. Row 0 is always a header describing the bottle,
 * and the rows after it come from items (comments and replies) or from likers, depending on mode.
 * The constructor flattens root comments and their replies from CommentManager into items, and
 * addComment, expandReplies, updateComment and appendComments keep that list in step as data
 * changes. getItemViewType picks one of four layouts, and onBindViewHolder routes to
 * bindCommentItem or bindLoveItem, both of which hand position 0 to bindHeader. Tapping the
 * header's heart or comment controls flips mode and refreshes the whole list.
 */
package app.chat.adapter;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Topic;
import app.model2.Place;
import app.model2.Record;
import app.storage.ToastUtil;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.CommentManager;
import app.base.PraiseManager;
import app.base.AppManager;
import app.ui.fragment.CommentFragment;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.FoundImagesLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter positions are one more than indexes into items or likers, because position 0 is reserved
 * for the header in both modes.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * Bottle shown in the header; addComment raises its comment count for each comment or reply it
     * is given.
     */
    public Place bottle;
    /**
     * Rows below the header in display order: each root comment, followed by either all its
     * replies or a single collapsed reply whose subCommentCount stands for the rest.
     */
    public List<Record> items = new ArrayList<>();
    /**
     * Rows for the likers list; getItemCount reads its size whenever mode is not 1, so it must not
     * be null then.
     */
    public List<Topic> likers;
    /**
     * 1 shows items and 2 shows likers; getItemCount and onBindViewHolder treat any value but 1 as
     * the likers list.
     */
    public int mode = 1;

    // Constructor
    public CommentAdapter(Place bottle, List<Long> commentIds, List<Topic> likers) {
        // Every id must resolve to a record, because the result of getComment is used without a
        // null check; each root is copied into items.
        for (Long commentId : commentIds) {
            Record comment = CommentManager.getInstance().getComment(commentId);
            items.add(comment.copy());

            List<Long> replyIds = CommentManager.getInstance().getReplyIds(commentId);
            // When the first reply has subCommentCount > 0, only that reply is added and it stands
            // for the collapsed thread; otherwise every reply id is added in order. Example: for
            // ids [10, 11, 12], reply 10 reporting 5 adds one row, and reporting 0 adds three
            // rows.
            if (replyIds.size() > 0) {
                Record firstReply = CommentManager.getInstance().getComment(replyIds.get(0));
                if (firstReply.getSubCommentCount() > 0) {
                    items.add(firstReply.copy());
                } else {
                    for (Long replyId : replyIds) {
                        Record reply = CommentManager.getInstance().getComment(replyId);
                        items.add(reply.copy());
                    }
                }
            }
        }
        this.likers = likers;
        this.bottle = bottle;
        this.mode = 1;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 is the header, 1 a root comment, 2 a reply and 3
        // a liker; any other value leaves holder null.
        CommentViewHolder holder = null;
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_found, parent, false);
            holder = new CommentViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
            holder = new CommentViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_reply, parent, false);
            holder = new CommentViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_focus, parent, false);
            holder = new CommentViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        if (mode == 1) {
            bindCommentItem(holder, position);
        } else {
            bindLoveItem(holder, position);
        }
    }

    /**
     * Opens the reply box in the fragment tagged comment_frag, addressed to item. Nothing happens
     * if item was written by the current user, has author id 88, or that fragment is not attached.
     */
    public final void showCommentDialog(Record item) {
        long userId = AppManager.getInstance().getCurrentUser().getUid();
        if (item.getAuthorId() == userId) return;
        if (item.getAuthorId() == 88L) return;
        CommentFragment frag = (CommentFragment) ActivityHolder.getInstance().getActivity()
                .getSupportFragmentManager().findFragmentByTag("comment_frag");
        if (frag != null) {
            frag.replyTo(item);
        }
    }

    /**
     * Spins the icon a full turn every 2000 ms around its own centre until stopRotation clears it;
     * the linear interpolator keeps the speed even across turns.
     */
    public final void startRotation(ImageView loadingIcon) {
        loadingIcon.setVisibility(View.VISIBLE);
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(2000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(true);
        loadingIcon.startAnimation(rotate);
    }

    /**
     * bindCommentItem calls this on each reply bind, so a recycled holder never keeps spinning
     * from an earlier row.
     */
    public final void stopRotation(ImageView loadingIcon) {
        loadingIcon.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
    }

    /**
     * Adds a new comment or reply to items and CommentManager and returns the adapter position it
     * landed at. It returns -1 for a root comment and for a reply whose root cannot be found; the
     * bottle's count is raised before either return.
     */
    public int addComment(Record item) {
        bottle.setCommentCount(bottle.getCommentCount() + 1);
        long replyTo = item.getParentId();

        // parentId 0 marks a root comment, which is appended at the end of the list.
        if (replyTo == 0) {
            items.add(item);
            CommentManager.getInstance().insertComment(item);
            return -1;
        }

        // A -1 from findRootId returns before items or the manager are touched.
        long rootId = CommentManager.getInstance().findRootId(replyTo);
        if (rootId == -1) return -1;

        // pos counts the rows before the insertion point. foundCount stays 0 before the root and
        // is 2 from the row after it onward.
        int pos = 0;
        int foundCount = 0;

        // the reply is placed behind its root comment and the replies already known for it
        for (Record comment : items) {
            if (comment.getCommentId() == rootId) {
                ++foundCount;
            }
            // On the root row foundCount rises from 1 to 2 and pos steps past the root, so the
            // next row is the first one checked for placement.
            if (foundCount < 2 && foundCount > 0) {
                ++foundCount;
                pos++;
                continue;
            }
            if (foundCount < 2) {
                pos++;
                continue;
            }
            // A following row with subCommentCount > 0 is a collapsed reply. The new reply only
            // raises its hidden count and goes into the manager, so items gains no row and the
            // returned position is the row under the root.
            if (comment.getSubCommentCount() > 0) {
                comment.setSubCommentCount(comment.getSubCommentCount() + 1);
                CommentManager.getInstance().insertComment(item);
            } else {
                // Otherwise the reply goes after the replies the manager already lists for the
                // root, counted before insertComment runs. Example: a root at index 2 makes pos 3
                // here, three known reply ids make pos 6, and the reply is inserted at index 6.
                int replySize = CommentManager.getInstance().getReplyIds(rootId).size();
                pos += replySize;
                items.add(pos, item);
                CommentManager.getInstance().insertComment(item);
            }
            break;
        }
        // The root is the last row: the reply goes after it.
        if (foundCount == 2 && pos == items.size()) {
            items.add(item);
            CommentManager.getInstance().insertComment(item);
        }
        // Adding one turns the list index into an adapter position, because row 0 is the header.
        // In the example above this returns 7. When the root is not in the list, the loop inserts
        // nothing and this returns items.size() + 1.
        return pos + 1;
    }

    /**
     * Finds the first row whose id equals the second argument, clears its collapsed count and
     * inserts the looked-up replies directly after it. Any reply whose id equals that same
     * argument is skipped, so the row is not duplicated; the whole list is then refreshed.
     */
    public void expandReplies(long commentId, long rootId, List<Long> replyIds) {
        for (int i = 0; i < items.size(); i++) {
            Record comment = items.get(i);
            if (comment.getCommentId() != rootId) continue;
            comment.setSubCommentCount(0);
            // i now points just past the matched row, which is the index where addAll inserts.
            i = i + 1;
            List<Record> toAdd = new ArrayList<>();
            for (Long replyId : replyIds) {
                Record reply = CommentManager.getInstance().getComment(replyId);
                if (reply.getCommentId() == rootId) continue;
                toAdd.add(reply);
            }
            items.addAll(i, toAdd);
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * Copies text, avatar URL, author id and name from comment onto the row with the same id and
     * leaves its counts and praise state alone. An id not in items changes nothing.
     */
    public void updateComment(Record comment) {
        int i = 0;
        for (Record item : items) {
            if (item.getCommentId() != comment.getCommentId()) {
                i++;
                continue;
            }
            item.setText(comment.getText());
            item.setAuthorFaceUrl(comment.getAuthorFaceUrl());
            item.setAuthorId(comment.getAuthorId());
            item.setAuthorName(comment.getAuthorName());
            // The increment turns the list index into an adapter position past the header.
            // Example: a match at index 4 notifies position 5.
            i++;
            notifyItemChanged(i);
            return;
        }
    }

    /**
     * Appends a page at the end and refreshes every row.
     */
    public void appendComments(List<Record> comments) {
        items.addAll(items.size(), comments);
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header in either mode, so an empty list still shows the header.
        int count = mode == 1 ? items.size() : likers.size();
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 0;
        // In mode 1 rows map to items[position - 1]: parentId 0 gives the root layout, and any
        // other parent gives the reply layout.
        if (mode == 1) {
            Record item = items.get(position - 1);
            if (item.getParentId() == 0) return 1;
            else return 2;
        } else if (mode == 2) {
            return 3;
        }
        return 0;
    }

    /**
     * Switching mode changes both the row count and the row types, so a full refresh is needed
     * rather than a single item change.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * Highlights the comment tab in the given header holder, dims the heart tab and rebinds all
     * rows as comments. bindHeader reapplies the same styling from mode, so the tab state survives
     * rebinding.
     */
    public final void showAllComments(CommentViewHolder holder) {
        holder.loveButton.setImageResource(R.mipmap.mybottle_love);
        holder.allLoveCountText.setTextColor(Color.parseColor("#999999"));
        holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg_sel);
        holder.allCommentCountText.setTextColor(Color.parseColor("#2c90c5"));
        holder.allLabelText.setText("所有评论");
        mode = 1;
        notifyDataSetChanged();
    }

    /**
     * Mirrors showAllComments for the likers list: the heart tab takes the #2c90c5 highlight and
     * mode becomes 2.
     */
    public final void showAllLoves(CommentViewHolder holder) {
        holder.loveButton.setImageResource(R.mipmap.mybottle_love_self);
        holder.allLoveCountText.setTextColor(Color.parseColor("#2c90c5"));
        holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg);
        holder.allCommentCountText.setTextColor(Color.parseColor("#999999"));
        holder.allLabelText.setText("所有爱心");
        mode = 2;
        notifyDataSetChanged();
    }

    /**
     * Fills the header from bottle with the author, text, time, cover, topic link, location,
     * images and the two counters. It sets the header listeners again on every bind.
     */
    public final void bindHeader(CommentViewHolder holder, int position, final Place bottle) {
        // createdAt is multiplied by 1000 before formatting, so it is treated as seconds.
        String time = ToastUtil.formatTime(bottle.getCreatedAt() * 1000L, "YYYY年MM月dd日 HH:mm");

        // The cover shows only when getSystemOpen() returns 4; INVISIBLE keeps its space in the
        // layout.
        if (bottle.getSystemOpen() == 4) {
            holder.coverImage.setVisibility(View.VISIBLE);
        } else {
            holder.coverImage.setVisibility(View.INVISIBLE);
        }

        // An empty topic name hides the link and its two icons. A non-empty one opens getTopicId
        // on tap.
        String link = bottle.getTopicName();
        if (link.length() > 0) {
            holder.userLinkText.setVisibility(View.VISIBLE);
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.VISIBLE);

            holder.userLinkText.setText(link);
            holder.userLinkText.setOnClickListener(v -> {
                ActivityHolder.getInstance().getActivity().showTagFragment(bottle.getTopicId());
            });
        } else {
            holder.userLinkText.setVisibility(View.INVISIBLE);
            holder.leftIcon.setVisibility(View.INVISIBLE);
            holder.rightIcon.setVisibility(View.INVISIBLE);
        }

        holder.usernameText.setText(bottle.getAuthorName());
        holder.messageText.setText(bottle.getText());
        holder.timeText.setText(time);
        holder.avatarImage.setTag(bottle.getAuthorId());

        ToastUtil.loadAvatar(bottle.getAuthorFaceUrl(), holder.avatarImage);
        holder.avatarImage.setOnClickListener((v) -> {
            // The tag holds the bottle's author id, which is read back as a Long and opened as a
            // profile.
            long userId = (Long) v.getTag();
            ActivityHolder.getInstance().getActivity().showUserInfo(userId);
        });

        // Both each counter and its icon switch tabs, so either can be tapped.
        holder.allCommentCountText.setText("" + bottle.getCommentCount());
        holder.allLoveCountText.setText("" + bottle.getLoveCount());
        holder.allLoveCountText.setOnClickListener((v) -> showAllLoves(holder));
        holder.loveButton.setOnClickListener((v) -> showAllLoves(holder));
        holder.allCommentCountText.setOnClickListener((v) -> showAllComments(holder));
        holder.replyButton.setOnClickListener((v) -> showAllComments(holder));

        // The tab styling is reapplied from mode on every bind and matches what showAllComments or
        // showAllLoves last set.
        if (mode == 1) {
            holder.loveButton.setImageResource(R.mipmap.mybottle_love);
            holder.allLoveCountText.setTextColor(Color.parseColor("#999999"));
            holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg_sel);
            holder.allCommentCountText.setTextColor(Color.parseColor("#2c90c5"));
            holder.allLabelText.setText("所有评论");
        } else {
            holder.loveButton.setImageResource(R.mipmap.mybottle_love_self);
            holder.allLoveCountText.setTextColor(Color.parseColor("#2c90c5"));
            holder.replyButton.setImageResource(R.mipmap.mybottle_leave_msg);
            holder.allCommentCountText.setTextColor(Color.parseColor("#999999"));
            holder.allLabelText.setText("所有爱心");
        }

        // Empty coordinate text hides both the location icon and the location text but keeps their
        // space.
        String location = bottle.getCoordinateText();
        if (location.length() > 0) {
            holder.tagText.setText(location);
            holder.tagIcon.setVisibility(View.VISIBLE);
            holder.tagText.setVisibility(View.VISIBLE);
        } else {
            holder.tagIcon.setVisibility(View.INVISIBLE);
            holder.tagText.setVisibility(View.INVISIBLE);
        }

        // bindFoundImages reports whether any image was loaded. The layout params below depend on that
        // and on whether message and tag text are present. Headers are reused, so each branch sets
        // the params it relies on.
        boolean hasImages = ToastUtil.bindFoundImages(bottle.getImageUrl(), holder.foundImagesLayout);
        // With no images, the love counter is anchored 24 dp below the message only when there is
        // message text; with empty text its earlier constraint is kept.
        if (!hasImages) {
            holder.foundImagesLayout.setVisibility(View.GONE);
            if (bottle.getText().length() > 0) {
                ConstraintLayout.LayoutParams layoutParams =
                        (ConstraintLayout.LayoutParams) holder.allLoveCountText.getLayoutParams();
                layoutParams.topToBottom = R.id.txt_msg;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.coverImage.getContext(), 24);
            }
        } else {
            // With images, the counter sits 24 dp below the image block. The block goes 16 dp
            // under the message, under the subtitle when only a title exists, or under the avatar
            // when both are empty.
            holder.foundImagesLayout.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) holder.allLoveCountText.getLayoutParams();
            layoutParams.topToBottom = R.id.found_images_layout;
            layoutParams.topMargin = ToastUtil.dpToPx(holder.coverImage.getContext(), 24);
            if (bottle.getText().length() == 0) {
                if (bottle.getTitle().length() == 0) {
                    ConstraintLayout.LayoutParams imgLayoutParams =
                            (ConstraintLayout.LayoutParams) holder.foundImagesLayout.getLayoutParams();
                    imgLayoutParams.topToBottom = R.id.img_toux;
                    imgLayoutParams.topMargin = ToastUtil.dpToPx(holder.foundImagesLayout.getContext(), 16);
                } else {
                    ConstraintLayout.LayoutParams imgLayoutParams =
                            (ConstraintLayout.LayoutParams) holder.foundImagesLayout.getLayoutParams();
                    imgLayoutParams.topToBottom = R.id.textView61;
                    imgLayoutParams.topMargin = ToastUtil.dpToPx(holder.foundImagesLayout.getContext(), 16);
                }
            } else {
                ConstraintLayout.LayoutParams imgLayoutParams =
                        (ConstraintLayout.LayoutParams) holder.foundImagesLayout.getLayoutParams();
                imgLayoutParams.topToBottom = R.id.txt_msg;
                imgLayoutParams.topMargin = ToastUtil.dpToPx(holder.foundImagesLayout.getContext(), 16);
            }
        }

        // A title shows the subtitle 16 dp under the avatar and pushes the message under the
        // subtitle. Without one, the message moves up to 16 dp under the avatar.
        String subtitle = bottle.getTitle();
        if (subtitle.length() > 0) {
            holder.subNameText.setVisibility(View.VISIBLE);
            holder.subNameText.setText(subtitle);
            ConstraintLayout.LayoutParams subTextLayout =
                    (ConstraintLayout.LayoutParams) holder.subNameText.getLayoutParams();
            subTextLayout.topToBottom = R.id.img_toux;
            subTextLayout.topMargin = ToastUtil.dpToPx(holder.subNameText.getContext(), 16);

            ConstraintLayout.LayoutParams messageLayout =
                    (ConstraintLayout.LayoutParams) holder.messageText.getLayoutParams();
            messageLayout.topToBottom = R.id.textView61;
            messageLayout.topMargin = ToastUtil.dpToPx(holder.messageText.getContext(), 16);
        } else {
            holder.subNameText.setVisibility(View.INVISIBLE);

            ConstraintLayout.LayoutParams messageLayout =
                    (ConstraintLayout.LayoutParams) holder.messageText.getLayoutParams();
            messageLayout.topToBottom = R.id.img_toux;
            messageLayout.topMargin = ToastUtil.dpToPx(holder.messageText.getContext(), 16);
        }
    }

    /**
     * Binds a comment or reply row and passes position 0 to bindHeader. Listeners are set on every
     * bind because holders are reused for other records.
     */
    public final void bindCommentItem(CommentViewHolder holder, int position) {
        mode = 1;
        if (position == 0) {
            bindHeader(holder, position, bottle);
            return;
        }

        final Record comment = items.get(position - 1);
        // Uses the same seconds-to-milliseconds scaling as the header, with a shorter month-day
        // pattern.
        String time = ToastUtil.formatTime(comment.getTime() * 1000L, "MM月dd日 HH:mm");

        holder.usernameText.setText(comment.getAuthorName());
        holder.messageText.setText(comment.getText());
        holder.timeText.setText(time);
        ToastUtil.loadAvatar(comment.getAuthorFaceUrl(), holder.avatarImage);
        // The author id is stored on the avatar's tag, and the click handler reads it at click
        // time, from the record bound last.
        holder.avatarImage.setTag(comment.getAuthorId());
        holder.avatarImage.setOnClickListener((v) -> {
            long userId = (Long) v.getTag();
            ActivityHolder.getInstance().getActivity().showUserInfo(userId);
        });
        // Taps on the row or its text open the reply box for this comment. Long presses on either
        // open the report screen with 1 as the second argument.
        holder.itemView.setOnClickListener((v) -> showCommentDialog(comment));
        holder.messageText.setOnClickListener((v) -> showCommentDialog(comment));

        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showReportFragment(comment, 1);
            return true;
        });
        holder.messageText.setLongClickable(true);
        holder.messageText.setOnLongClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showReportFragment(comment, 1);
            return true;
        });

        // Only reply rows get the reply prefix and the expand control.
        int itemType = getItemViewType(position);
        if (itemType == 2) {
            holder.replyUsernameText.setText(comment.getToName());

            // The prefix is coloured 0x00000000, whose alpha is zero, so it takes up space in the
            // text but is not drawn; the name itself is set on replyUsernameText.
            String replyTo = "回复" + comment.getToName() + ":  ";
            SpannableStringBuilder spannable = new SpannableStringBuilder(replyTo + comment.getText());
            ForegroundColorSpan color = new ForegroundColorSpan(0x00000000);
            spannable.setSpan(color, 0, replyTo.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.messageText.setText(spannable);
            // The expand control starts hidden, so a recycled holder does not keep an earlier
            // row's control.
            holder.subCountLayout.setVisibility(View.GONE);

            // subCommentCount picks the control: 3 or fewer shows none, 4 to 7 expands inline, and
            // 8 or more opens a popup. Example: 5 shows the inline text with 5, and 8 shows the
            // popup text with 8.
            int additionalCount = comment.getSubCommentCount();
            stopRotation(holder.loadingIcon);

            if (additionalCount > 3 && additionalCount < 8) {
                holder.subCountLayout.setVisibility(View.VISIBLE);
                holder.expandText.setVisibility(View.VISIBLE);
                holder.expandText.setText("展开更多" + additionalCount + "个回复  >");
                holder.subCountLayout.setOnClickListener(v -> {
                    startRotation(holder.loadingIcon);
                    long rootId = comment.getParentId();
                    // When at most one reply id is known for the parent, the spinner keeps running
                    // and more replies are requested. Otherwise the known ids are expanded inline
                    // at once.
                    List<Long> replyIds = CommentManager.getInstance().getReplyIds(rootId);
                    if (replyIds.size() <= 1) {
                        holder.expandText.setVisibility(View.INVISIBLE);
                        CommentManager.getInstance().requestSubCommentLess(
                                comment.getCommentId(), comment.getParentId());
                    } else {
                        stopRotation(holder.loadingIcon);
                        // expandReplies matches its second argument against row ids, so this
                        // reply's own id is passed there and the expansion lands directly below
                        // this row.
                        expandReplies(rootId, comment.getCommentId(), replyIds);
                    }
                });
            } else if (additionalCount >= 8) {
                holder.subCountLayout.setVisibility(View.VISIBLE);
                holder.expandText.setVisibility(View.VISIBLE);
                holder.expandText.setText("查看全部" + additionalCount + "个回复  >");
                holder.subCountLayout.setOnClickListener(v -> {
                    ActivityHolder.getInstance().getActivity().showSubCommentPopup(comment);
                });
            }
        }

        holder.ownerBadge.setVisibility(View.INVISIBLE);
        // The badge marks comments whose author id equals the bottle's author id. A bottle no
        // longer cached shows no badge.
        Place place = IslandManager.getInstance().getBottle(comment.getBottleId());
        if (place != null && comment.getAuthorId() == place.getAuthorId()) {
            holder.ownerBadge.setVisibility(View.VISIBLE);
        }

        // A positive myPraiseId marks the current user's praise on this record.
        if (comment.getMyPraiseId() > 0) {
            holder.loveIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
        } else {
            holder.loveIcon.setImageResource(R.mipmap.mybottle_love_mz);
        }

        holder.loveCountText.setText("" + comment.getPraiseCount());
        holder.loveIcon.setOnClickListener(v -> {
            // isClickAllowed gates repeated taps. The praised state comes from PraiseManager, not
            // the record, and the shown count is parsed from the text and moved by one, so the
            // text must hold a plain integer.
            if (ToastUtil.isClickAllowed()) {
                long commentId = comment.getCommentId();
                if (PraiseManager.getInstance().hasPraised(commentId)) {
                    PraiseManager.getInstance().cancelPraise(commentId);
                    holder.loveIcon.setImageResource(R.mipmap.mybottle_love_mz);
                    TextView tv = holder.loveCountText;
                    tv.setText(String.valueOf(Long.valueOf(tv.getText().toString()) - 1));
                } else {
                    PraiseManager.getInstance().praise(commentId);
                    holder.loveIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
                    TextView tv = holder.loveCountText;
                    tv.setText(String.valueOf(Long.valueOf(tv.getText().toString()) + 1));
                }
            }
        });
    }

    /**
     * Binds a liker row from likers[position - 1] and passes position 0 to bindHeader.
     */
    public void bindLoveItem(CommentViewHolder holder, int position) {
        mode = 2;
        if (position == 0) {
            bindHeader(holder, position, bottle);
            return;
        }

        final Topic liker = likers.get(position - 1);
        // liker.tagIcon is shown as the name, liker.tagName is loaded as the avatar URL, and
        // liker.tagId is the user id opened on tap.
        holder.usernameText.setText(liker.tagIcon);
        ToastUtil.loadAvatar(liker.tagName, holder.avatarImage);
        holder.rootLayout.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showUserInfo(liker.tagId);
        });
    }

    /**
     * One holder type serves all four layouts. findViewById returns null for ids a layout lacks,
     * so which fields can be used depends on the view type.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView coverImage;
        public ImageView avatarImage;
        public TextView usernameText;
        public TextView subNameText;
        public TextView messageText;
        public TextView timeText;
        public ImageView tagIcon;
        public TextView tagText;
        public FoundImagesLayout foundImagesLayout;
        public TextView allCommentCountText;
        public TextView allLoveCountText;
        public ImageButton replyButton;
        public ImageButton loveButton;
        public TextView allLabelText;
        public TextView replyUsernameText;
        public ImageView ownerBadge;
        public TextView userLinkText;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public ImageView loveIcon;
        public TextView loveCountText;
        public ConstraintLayout rootLayout;
        public ConstraintLayout subCountLayout;
        public TextView expandText;
        public ImageView loadingIcon;

        public CommentViewHolder(View v) {
            super(v);
            coverImage = v.findViewById(R.id.imageView120);
            avatarImage = v.findViewById(R.id.img_toux);
            usernameText = v.findViewById(R.id.txt_username);
            subNameText = v.findViewById(R.id.textView61);
            messageText = v.findViewById(R.id.txt_msg);
            timeText = v.findViewById(R.id.txt_time);
            tagIcon = v.findViewById(R.id.imageView65);
            tagText = v.findViewById(R.id.txt_tag4);
            foundImagesLayout = v.findViewById(R.id.found_images_layout);
            allCommentCountText = v.findViewById(R.id.txt_allcomment2);
            allLoveCountText = v.findViewById(R.id.txt_alllove);
            replyButton = v.findViewById(R.id.replyBtn2);
            loveButton = v.findViewById(R.id.loveBtn2);
            allLabelText = v.findViewById(R.id.textView62);
            replyUsernameText = v.findViewById(R.id.txt_username6);
            ownerBadge = v.findViewById(R.id.imageView112);
            userLinkText = v.findViewById(R.id.textView73);
            leftIcon = v.findViewById(R.id.imageView93);
            rightIcon = v.findViewById(R.id.imageView111);
            // tagIcon and loveIcon look up the same id, so in a layout that has it both fields
            // point to one view.
            loveIcon = v.findViewById(R.id.imageView65);
            loveCountText = v.findViewById(R.id.txt_tag);
            rootLayout = v.findViewById(R.id.layout_root);
            subCountLayout = v.findViewById(R.id.layout_sub_count);
            expandText = v.findViewById(R.id.textView98);
            loadingIcon = v.findViewById(R.id.imageView149);
        }
    }
}
