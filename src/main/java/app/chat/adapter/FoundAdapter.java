/*
 * Drives a RecyclerView feed that mixes four row kinds, chosen by each RecordItem's type: a tag
 * header (0), a post (1), a horizontal strip of sorted sub-tags (2) and a slot that hosts a
 * ready-made View carried in the item (3). getItemViewType passes item.type to onCreateViewHolder.
 * onCreateViewHolder inflates the matching layout into the one FoundHolder class. onBindViewHolder
 * then fills only the views that belong to that type. Taps go to the activity returned by
 * ActivityHolder, and likes and tag follows go through BottleLoveManager and TagManager. Holders
 * are recycled, so each bind sets text, visibility, listeners and constraint anchors again instead
 * of relying on what an earlier row left.
 */
package app.chat.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.base.BottleLoveManager;
import app.base.TagManager;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.AppManager;
import app.model2.Place;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.FoundImagesLayout;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.List;

public class FoundAdapter extends RecyclerView.Adapter<FoundAdapter.FoundHolder> {
    /**
     * The caller's list object itself is kept, not a copy. Row n reads items.get(n), and the list
     * size is the row count.
     */
    public List<IslandManager.RecordItem> items;
    /**
     * One flag shared by every type-2 row of this adapter. The strip's touch listener clears it on
     * ACTION_DOWN, sets it on any ACTION_MOVE and reads it on ACTION_UP to tell a tap from a drag.
     */
    public boolean dragging = false;
    //模式。0 时显示话题入口
    public int mode = 0;

    /**
     * mode is fixed at construction, and only the post branch of onBindViewHolder reads it.
     */
    public FoundAdapter(List<IslandManager.RecordItem> dataList, int modeV) {
        items = dataList;
        mode = modeV;
    }

    /**
     * Shared click handler for the username and avatar. It reads the user id from the tapped
     * view's tag instead of capturing it, so a recycled row opens the id written by its latest
     * bind.
     */
    public void openProfile(View view) {
        // The tag must hold a Long. The rows bound below store getAuthorId() in the username and
        // avatar tags.
        long tag = (Long) view.getTag();
        ActivityHolder.getInstance().getActivity().showUserInfo(tag);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns item.type unchanged, so RecordItem.type must be 0, 1, 2 or 3 for onCreateViewHolder
     * to have a layout for it.
     */
    public int getItemViewType(int position) {
        IslandManager.RecordItem item = items.get(position);
        return item.type;
    }

    @Override
    public void onBindViewHolder(final FoundHolder holder, int position) {
        IslandManager.RecordItem item = items.get(position);
        // Post row. Author and post ids are written into view tags here, and the listeners read
        // them back when tapped.
        if (item.type == 1) {
            final Place island = item.bottle;
            final String time = ToastUtil.formatTime(island.getCreatedAt());
            holder.username.setTag(island.getAuthorId());
            holder.username.setText(island.getAuthorName());
            holder.username.setOnClickListener(view -> openProfile(view));
            holder.messageText.setText(island.getText());
            holder.timeText.setText(time);
            holder.loveCount.setText(String.valueOf(island.getLoveCount()));
            holder.avatar.setTag(island.getAuthorId());
            ToastUtil.loadAvatar(island.getAuthorFaceUrl(), holder.avatar);
            holder.avatar.setOnClickListener(view -> openProfile(view));

            // The post id goes into the tags of the comment count, the whole row and the reply
            // button. A tap on any of the three opens showCommentFragment with that id and 0.
            long islandId = island.getBottleId();
            holder.commentCount.setTag(islandId);
            holder.commentCount.setText(String.valueOf(island.getCommentCount()));
            holder.commentCount.setOnClickListener(view -> {
                long id = (Long) view.getTag();
                ActivityHolder.getInstance().getActivity().showCommentFragment(id, 0);
            });
            holder.rootView.setTag(islandId);
            holder.rootView.setOnClickListener(view -> {
                long id = (Long) view.getTag();
                ActivityHolder.getInstance().getActivity().showCommentFragment(id, 0);
            });
            holder.replyButton.setTag(islandId);
            holder.replyButton.setOnClickListener(view -> {
                long id = (Long) view.getTag();
                ActivityHolder.getInstance().getActivity().showCommentFragment(id, 0);
            });

            //初始化点赞按钮。
            if (island.getMyLoveId() > 0) {
                holder.loveButton.setImageResource(R.mipmap.mybottle_com_love);
            } else {
                holder.loveButton.setImageResource(R.mipmap.mybottle_love);
            }

            holder.loveButton.setTag(islandId);
            holder.loveCount.setText(String.valueOf(island.getLoveCount()));
            // The toggle follows BottleLoveManager.hasLove at tap time, not getMyLoveId(). The
            // count is adjusted from the displayed text, for example "12" becomes "13" or "11".
            // This relies on loveCount holding plain digits, as set just above.
            holder.loveButton.setOnClickListener(view -> {
                // A tap for which ToastUtil.isClickAllowed() returns false changes nothing:
                // neither the manager state, the icon nor the count.
                if (ToastUtil.isClickAllowed()) {
                    if (BottleLoveManager.getInstance().hasLove(islandId)) {
                        BottleLoveManager.getInstance().cancelHitLove(islandId);
                        holder.loveButton.setImageResource(R.mipmap.mybottle_love);
                        holder.loveCount.setText(String.valueOf(Long.valueOf(holder.loveCount.getText().toString()) - 1));
                    } else {
                        BottleLoveManager.getInstance().sendHitLove(islandId);
                        holder.loveButton.setImageResource(R.mipmap.mybottle_love_sel);
                        holder.loveCount.setText(String.valueOf(Long.valueOf(holder.loveCount.getText().toString()) + 1));
                    }
                }
            });
            holder.viewCount.setText(String.valueOf(island.getScanCount()));
            // Tapping avatarFrame opens showReportFragment for this post, with 0 as the second
            // argument.
            holder.avatarFrame.setOnClickListener(view -> {
                ActivityHolder.getInstance().getActivity().showReportFragment(island, 0);
            });
            // The default place label comes from the post's coordinate text. An empty string hides
            // both the icon and the label but keeps their space, because they are set INVISIBLE.
            if (island.getCoordinateText().length() > 0) {
                holder.tagText.setText(island.getCoordinateText());
                holder.iconLeft.setVisibility(View.VISIBLE);
                holder.tagText.setVisibility(View.VISIBLE);
            } else {
                holder.iconLeft.setVisibility(View.INVISIBLE);
                holder.tagText.setVisibility(View.INVISIBLE);
            }

            //当前用户的情况
            if (island.getAuthorId() == AppManager.getInstance().getCurrentUser().getUid()) {
                if (AppManager.getInstance().getCurrentUser().getPriority() == 1) {
                    holder.iconLeft.setVisibility(View.INVISIBLE);
                    holder.tagText.setVisibility(View.INVISIBLE);
                } else if (AppManager.getInstance().getCurrentUser().getAddress().length() > 0) {
                    holder.tagText.setText(AppManager.getInstance().getCurrentUser().getAddress());
                    holder.iconLeft.setVisibility(View.VISIBLE);
                    holder.tagText.setVisibility(View.VISIBLE);
                }
            }



            //图片部分。根据图片，调整布局
            if (ToastUtil.bindFoundImages(island.getImageUrl(), holder.imagesLayout) == false) {
                holder.imagesLayout.setVisibility(View.GONE);

                //没有图片时，根据文字调整位置。
                if (island.getText().length() == 0) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.avatarFrame.getLayoutParams();
                    layoutParams.topToBottom = R.id.img_toux;
                    layoutParams.topMargin = ToastUtil.dpToPx(holder.avatarFrame.getContext(), 16);
                } else {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.avatarFrame.getLayoutParams();
                    layoutParams.topToBottom = R.id.txt_msg;
                    layoutParams.topMargin = ToastUtil.dpToPx(holder.avatarFrame.getContext(), 16);
                }
            } else {
                holder.imagesLayout.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.avatarFrame.getLayoutParams();
                layoutParams.topToBottom = R.id.found_images_layout;
                // This margin is a raw 48 pixels, while the other margins here pass dp through
                // dpToPx. At a density of 2, the 16 dp margins come out as 32 px and this one
                // stays 48 px.
                layoutParams.topMargin = 48;

                //图片位置。如果可以，把图片放在subtitle下面。
                if (island.getText().length() == 0) {
                    if (island.getTitle().length() == 0) {
                        ConstraintLayout.LayoutParams layoutParams_img = (ConstraintLayout.LayoutParams) holder.imagesLayout.getLayoutParams();
                        layoutParams_img.topToBottom = R.id.img_toux;
                        layoutParams_img.topMargin = ToastUtil.dpToPx(holder.imagesLayout.getContext(), 16);
                    } else {
                        ConstraintLayout.LayoutParams layoutParams_img = (ConstraintLayout.LayoutParams) holder.imagesLayout.getLayoutParams();
                        layoutParams_img.topToBottom = R.id.textView71;
                        layoutParams_img.topMargin = ToastUtil.dpToPx(holder.imagesLayout.getContext(), 16);
                    }
                } else {
                    ConstraintLayout.LayoutParams layoutParams_img = (ConstraintLayout.LayoutParams) holder.imagesLayout.getLayoutParams();
                    layoutParams_img.topToBottom = R.id.txt_msg;
                    layoutParams_img.topMargin = ToastUtil.dpToPx(holder.imagesLayout.getContext(), 16);
                }
            }

            //话题部分，只在模式0时显示
            holder.topicLayout.setOnClickListener(null);
            if (mode == 0) {
                String fcommunity = island.getTopicName();
                if (fcommunity.length() > 0) {
                    holder.topicName.setVisibility(View.VISIBLE);
                    holder.iconTopLeft.setVisibility(View.VISIBLE);
                    holder.iconTopRight.setVisibility(View.VISIBLE);
                    holder.topicName.setText(fcommunity);
                    // The topic is opened by island.getTopicId(), not by the topic name shown.
                    holder.topicLayout.setOnClickListener(view -> ActivityHolder.getInstance().getActivity().showTagFragment(island.getTopicId()));
                } else {
                    holder.topicName.setVisibility(View.INVISIBLE);
                    holder.iconTopLeft.setVisibility(View.INVISIBLE);
                    holder.iconTopRight.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.topicName.setVisibility(View.INVISIBLE);
                holder.iconTopLeft.setVisibility(View.INVISIBLE);
                holder.iconTopRight.setVisibility(View.INVISIBLE);
            }

            //tag部分。根据tag，调整布局
            String subTagName = island.getTitle();
            if (subTagName.length() > 0) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                holder.subtitleText.setText(subTagName);

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.subtitleText.getLayoutParams();
                layoutParams.topToBottom = R.id.img_toux;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.subtitleText.getContext(), 16);

                ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) holder.messageText.getLayoutParams();
                layoutParams1.topToBottom = R.id.textView71;
                layoutParams1.topMargin = ToastUtil.dpToPx(holder.messageText.getContext(), 8);
            } else {
                holder.subtitleText.setVisibility(View.INVISIBLE);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.messageText.getLayoutParams();
                layoutParams.topToBottom = R.id.img_toux;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.messageText.getContext(), 16);
            }
        } else if (item.type == 0) {
            // Tag header row. For example, contentNum 120 and userNum 35 give "120条内容 | 35个岛友",
            // and the name shows as "# " followed by subTagName, with a white stroke.
            final TagManager.SubTag headerItem = item.headerItem;
            holder.tagCountText.setText(headerItem.contentNum + "条内容" + " | " + headerItem.userNum + "个岛友");
            holder.tagName.setText("# " + headerItem.subTagName);
            holder.tagName.setStrokeColor(Color.parseColor("#ffffff"));

            // check if the tag is focused
            if (TagManager.getInstance().isFocused(headerItem.subTagId) == true) {
                holder.followButton.setImageResource(R.mipmap.user_info_focused);
                ToastUtil.setSelectedState(false, holder.followButton);
            } else {
                holder.followButton.setImageResource(R.mipmap.user_info_focus);
                ToastUtil.setSelectedState(true, holder.followButton);
            }
            // The listener asks TagManager again at tap time instead of using the state shown at
            // bind time. It then sets the image and selected state to match the call it just made.
            holder.followButton.setOnClickListener(view -> {
                if (ToastUtil.isClickAllowed()) {
                    if (TagManager.getInstance().isFocused(headerItem.subTagId) == true) {
                        TagManager.getInstance().cancelFocusTag(headerItem.bigId, headerItem.subTagId, headerItem.subTagName);
                        holder.followButton.setImageResource(R.mipmap.user_info_focus);
                        ToastUtil.setSelectedState(true, holder.followButton);
                    } else {
                        TagManager.getInstance().focusTag(headerItem.bigId, headerItem.subTagId, headerItem.subTagName);
                        holder.followButton.setImageResource(R.mipmap.user_info_focused);
                        ToastUtil.setSelectedState(false, holder.followButton);
                    }
                }
            });
            // With no cover, the follow button is anchored under imageView41. With a cover, it
            // goes under the cover (imageView31), which Glide then loads with a gray placeholder.
            if (headerItem.picUrl.length() == 0) {
                holder.coverImage.setVisibility(View.GONE);

                //没有封面图时，调整关注按钮的位置。
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.followButton.getLayoutParams();
                layoutParams.topToBottom = R.id.imageView41;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.followButton.getContext(), 16);
            } else {
                //tag关注的位置，放在coverImage下面。

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.followButton.getLayoutParams();
                layoutParams.topToBottom = R.id.imageView31;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.followButton.getContext(), 16);


                holder.coverImage.setVisibility(View.VISIBLE);
                ((RequestBuilder) Glide.with(holder.coverImage.getContext())
                        .load(headerItem.picUrl)
                        .placeholder(R.color.gray_light))
                        .into(holder.coverImage);
            }

            // An empty intro hides the intro text and moves tagIcon up under the count text
            // (textView7). Otherwise tagIcon sits under the intro (textView30), and the intro is
            // shown.
            if (headerItem.intro.length() == 0) {
                holder.tagIntroText.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.tagIcon.getLayoutParams();
                layoutParams.topToBottom = R.id.textView7;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.followButton.getContext(), 16);
            } else {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.tagIcon.getLayoutParams();
                layoutParams.topToBottom = R.id.textView30;
                layoutParams.topMargin = ToastUtil.dpToPx(holder.followButton.getContext(), 16);

                holder.tagIntroText.setVisibility(View.VISIBLE);
                holder.tagIntroText.setText(headerItem.intro);
            }
        } else if (item.type == 2) {
            // Sub-tag strip. Each bind creates a new horizontal LinearLayoutManager and a new
            // SubTagAdapter fed by TagManager.getSortedSubTags(). expressButton opens
            // showSelectTagFragment(true).
            holder.imageRecycler.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(ActivityHolder.getInstance().getActivity(), LinearLayoutManager.HORIZONTAL, false);
            holder.imageRecycler.setLayoutManager(manager);

            List<TagManager.SubTag> topicDataList = TagManager.getInstance().getSortedSubTags();
            SubTagAdapter adapter = new SubTagAdapter(topicDataList, true, 1);
            holder.imageRecycler.setAdapter(adapter);
            // The strip keeps up to 200 off-screen child views before it recycles any of them.
            holder.imageRecycler.setItemViewCacheSize(200);
            holder.expressButton.setOnClickListener(view -> ActivityHolder.getInstance().getActivity().showSelectTagFragment(true));

            // 横向列表的触摸处理，没有拖动时点击打开对应话题
            holder.imageRecycler.setClickable(true);
            holder.imageRecycler.setEnabled(true);
            // Returning false leaves the event to the RecyclerView, so scrolling still works and
            // this listener only watches the gesture. ACTION_DOWN calls onDialogDismissed, and
            // both ACTION_UP and ACTION_CANCEL call onLoadStarted.
            holder.imageRecycler.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ActivityHolder.getInstance().getActivity().onDialogDismissed();
                    dragging = false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    dragging = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ActivityHolder.getInstance().getActivity().onLoadStarted();
                    // A gesture with no ACTION_MOVE counts as a tap and opens the tag under the
                    // finger. The child's adapter position indexes a fresh getSortedSubTags()
                    // result, so it points at the right tag only while that list keeps the order
                    // and size SubTagAdapter got at bind time. A null or empty list opens nothing.
                    if (dragging == false) {
                        View viewOrigin = holder.imageRecycler.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                        if (viewOrigin != null) {
                            SubTagAdapter.SubTagHolder childViewHolder = (SubTagAdapter.SubTagHolder) holder.imageRecycler.getChildViewHolder(viewOrigin);
                            int childPosition = childViewHolder.getAdapterPosition();

                            List<TagManager.SubTag> topicDataList1 = TagManager.getInstance().getSortedSubTags();
                            if (topicDataList1 != null && topicDataList1.size() > 0) {
                                TagManager.SubTag subTag = topicDataList1.get(childPosition);
                                long topic = subTag.subTagId;
                                ActivityHolder.getInstance().getActivity().showTagFragment(topic);
                            }
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ActivityHolder.getInstance().getActivity().onLoadStarted();
                }

                return false;
            });
        } else if (item.type == 3) {
            // A view can have only one parent. If item.view is already attached, including to
            // another holder's container, it is detached first and then added here.
            holder.expressContainer.removeAllViews();
            if (item.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.view.getParent()).removeView(item.view);
            }
            // The container now holds only item.view, because removeAllViews cleared whatever the
            // holder showed in its previous binding.
            holder.expressContainer.addView(item.view);
        }
    }

    @Override
    public FoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FoundHolder holder = null;
        // Each view type inflates its own layout into the same FoundHolder class. Only view types
        // 0 to 3 are mapped to a layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_info, parent, false);
            holder = new FoundHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found, parent, false);
            holder = new FoundHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_topic, parent, false);
            holder = new FoundHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_ad, parent, false);
            holder = new FoundHolder(v);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(FoundHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * One holder class serves all four layouts. findViewById returns null for ids that are not in
     * the inflated layout, so each row can use only the fields of its own type. That is why
     * onBindViewHolder touches fields strictly by type.
     */
    public static class FoundHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView messageText;
        public TextView timeText;
        public TextView loveCount, viewCount, commentCount, tagText;
        public ImageView avatar, iconLeft, iconTopLeft, iconTopRight;
        public ImageButton replyButton, loveButton;
        public View rootView;
        public ConstraintLayout topicLayout;
        public TextView topicName, subtitleText;
        public ImageView avatarFrame;
        public FoundImagesLayout imagesLayout;

        // tag view
        public ImageView coverImage, followButton, tagIcon;
        public StrokeTextView tagName;
        public TextView tagCountText;
        public TextView tagIntroText;

        // topic view
        public ImageView expressButton;
        public RecyclerView imageRecycler;
        public FrameLayout expressContainer;

        public FoundHolder(View itemView) {
            super(itemView);

            // Views of the tag header layout.
            coverImage = (ImageView) itemView.findViewById(R.id.imageView31);
            tagName = (StrokeTextView) itemView.findViewById(R.id.strokeTextView4);
            followButton = (ImageView) itemView.findViewById(R.id.imageView51);
            tagCountText = (TextView) itemView.findViewById(R.id.textView7);
            tagIntroText = (TextView) itemView.findViewById(R.id.textView30);
            tagIcon = (ImageView) itemView.findViewById(R.id.imageView87);

            // Views of the post layout. rootView is the whole row and takes the click that opens
            // the comments.
            avatar = (ImageView) itemView.findViewById(R.id.img_toux);
            username = (TextView) itemView.findViewById(R.id.txt_username);
            messageText = (TextView) itemView.findViewById(R.id.txt_msg);
            timeText = (TextView) itemView.findViewById(R.id.txt_time);
            loveCount = (TextView) itemView.findViewById(R.id.txt_love2);
            viewCount = (TextView) itemView.findViewById(R.id.textView21);
            commentCount = (TextView) itemView.findViewById(R.id.txt_leave_msg2);
            replyButton = (ImageButton) itemView.findViewById(R.id.replyBtn);
            loveButton = (ImageButton) itemView.findViewById(R.id.loveBtn);
            avatarFrame = (ImageView) itemView.findViewById(R.id.imageView66);
            iconLeft = (ImageView) itemView.findViewById(R.id.imageView65);
            tagText = (TextView) itemView.findViewById(R.id.txt_tag4);
            subtitleText = (TextView) itemView.findViewById(R.id.textView71);
            topicName = (TextView) itemView.findViewById(R.id.textView72);
            topicLayout = (ConstraintLayout) itemView.findViewById(R.id.layout_topic);
            TextView loveText = (TextView) itemView.findViewById(R.id.textView58);
            iconTopLeft = (ImageView) itemView.findViewById(R.id.imageView85);
            iconTopRight = (ImageView) itemView.findViewById(R.id.imageView91);
            rootView = itemView;
            imagesLayout = (FoundImagesLayout) itemView.findViewById(R.id.found_images_layout);

            // topic view
            expressButton = (ImageView) itemView.findViewById(R.id.imageView95);
            imageRecycler = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            expressContainer = (FrameLayout) itemView.findViewById(R.id.express_container);
        }
    }
}
