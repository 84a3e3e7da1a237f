/*
 * Binds a mixed list of Slot entries into one row layout, choosing the content by item.index.
 * Index 1 renders item.record as a comment reply, index 2 renders the Topic in item.source as a
 * like notice, and index 3 renders item.template as a follow notice. All three share
 * item_msg_comment, and each branch sets the visibility of the icons, reply text, message text and
 * picture itself, because reused holders keep the state of earlier binds. Taps go to the activity
 * in ActivityHolder to show a profile or the comment view, and picture taps open a PictureSelector
 * preview of every parsed image.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.AppConfig;
import app.base.ActivityHolder;
import app.base.FocusManager;
import app.model.Tip;
import app.model.Topic;
import app.model2.Record;
import app.model2.Slot;
import app.storage.ToastUtil;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class MsgCommentAdapter extends RecyclerView.Adapter<MsgCommentAdapter.MsgCommentViewHolder> {

    /**
     * Held by reference, so callers change this list and then notify the adapter.
     */
    public List<Slot> items;

    public MsgCommentAdapter(List<Slot> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MsgCommentViewHolder holder, int position) {
        Slot item = items.get(position);

        // An index other than 1, 2 or 3 binds nothing, leaving the holder as it was.
        if (item.index == 1) {
            // The like mark and the type mark are hidden here and shown only by the other
            // branches.
            holder.loveIcon.setVisibility(View.INVISIBLE);
            holder.typeIcon.setVisibility(View.INVISIBLE);
            holder.typeLabel.setVisibility(View.INVISIBLE);

            Record record = item.record;
            // Times are seconds turned into milliseconds; 1000L keeps the product a long.
            String time = ToastUtil.formatTime(record.getTime() * 1000L, "MM月dd日 HH:mm");
            holder.usernameText.setText(record.getAuthorName());
            holder.timeText.setText(time);

            ToastUtil.loadAvatar(record.getAuthorFaceUrl(), holder.avatar);
            // The author id is stored as a Long tag and read back by the click handler, which
            // casts it to long.
            holder.avatar.setTag(Long.valueOf(record.getAuthorId()));
            holder.avatar.setOnClickListener(v -> {
                // 发布者
                long owner = (long) v.getTag();
                ActivityHolder.getInstance().getActivity().showUserInfo(owner);
            });
            holder.root.setOnClickListener(v -> {
                ActivityHolder.getInstance().getActivity().showCommentFragment(record.getBottleId(), record.getCommentId());
            });

            holder.msgText.setText(record.getToText());
            holder.replyText.setText(record.getText());
            holder.replyText.setVisibility(View.VISIBLE);
            holder.replyText.setOnClickListener(v -> {
                ActivityHolder.getInstance().getActivity().showCommentFragment(record.getBottleId(), record.getCommentId());
            });

            // toImages must be non-null, and get(0) needs at least one parsed entry. The picture
            // then replaces the quoted text.
            if (record.toImages.length() > 0) {
                holder.picture.setVisibility(View.VISIBLE);
                holder.msgText.setVisibility(View.GONE);

                List<Tip> list = ToastUtil.parseTips(record.toImages);

                Glide.with(holder.picture.getContext()).load(list.get(0).title).centerCrop()
                        .placeholder(R.color.gray_light).into(holder.picture);

                holder.picture.setOnClickListener(v -> {
                    // Every parsed title becomes a LocalMedia path, and the preview opens at the
                    // first image.
                    List<LocalMedia> temp = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        LocalMedia media = new LocalMedia();
                        media.setPath(list.get(i).title);
                        temp.add(media);
                    }

                    PictureSelectionModel selector = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                            .themeStyle(R.style.picture_default_style);
                    selector.setRequestedOrientation(-1);
                    selector.isNotPreviewDownload(true);
                    selector.imageEngine(AppConfig.getImageEngine());
                    selector.openExternalPreview(0, temp);
                });
            } else {
                holder.picture.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.VISIBLE);
            }
        } else if (item.index == 2) {
            holder.loveIcon.setVisibility(View.VISIBLE);
            holder.typeIcon.setVisibility(View.INVISIBLE);
            holder.typeLabel.setVisibility(View.INVISIBLE);
            holder.replyText.setVisibility(View.GONE);

            // The Topic fields are read as follows: description is the message text, bottleCount
            // is a time in seconds, tagId is the user id, tagIcon is the name, tagName is the
            // avatar URL, and followCount and postCount are the ids passed to showCommentFragment.
            Topic source = item.source;
            holder.msgText.setText(source.description);
            String time = ToastUtil.formatTime(source.bottleCount * 1000L, "MM月dd日 HH:mm");
            holder.timeText.setText(time);

            holder.avatar.setTag(Long.valueOf(source.tagId));
            holder.usernameText.setText(source.tagIcon);

            ToastUtil.loadAvatar(source.tagName, holder.avatar);
            holder.avatar.setTag(Long.valueOf(source.tagId));
            holder.avatar.setOnClickListener(v -> {
                // 发布者
                long owner = (long) v.getTag();
                ActivityHolder.getInstance().getActivity().showUserInfo(owner);
            });
            holder.root.setOnClickListener(v -> {
                // order 0 opens the comment view with 0L as the second id; any other order passes
                // postCount. For example, order 0 with followCount 12 calls
                // showCommentFragment(12, 0).
                if (source.order == 0) {
                    ActivityHolder.getInstance().getActivity().showCommentFragment(source.followCount, 0L);
                } else {
                    ActivityHolder.getInstance().getActivity().showCommentFragment(source.followCount, source.postCount);
                }
            });

            // order also chooses between the two like icons.
            if (source.order == 0) {
                holder.loveIcon.setImageResource(R.mipmap.mybottle_com_love);
            } else {
                holder.loveIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
            }

            // A non-empty summary shows its first parsed image in place of the message text, and
            // it requires parseTips to return at least one entry.
            if (source.summary.length() > 0) {
                holder.picture.setVisibility(View.VISIBLE);
                List<Tip> list = ToastUtil.parseTips(source.summary);

                Glide.with(holder.picture.getContext()).load(list.get(0).title).centerCrop()
                        .placeholder(R.color.gray_light).into(holder.picture);

                holder.picture.setOnClickListener(v -> {
                    List<LocalMedia> temp = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        LocalMedia media = new LocalMedia();
                        media.setPath(list.get(i).title);
                        temp.add(media);
                    }

                    PictureSelectionModel selector = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                            .themeStyle(R.style.picture_default_style);
                    selector.setRequestedOrientation(-1);
                    selector.isNotPreviewDownload(true);
                    selector.imageEngine(AppConfig.getImageEngine());
                    selector.openExternalPreview(0, temp);
                });
                holder.msgText.setVisibility(View.GONE);
            } else {
                holder.msgText.setVisibility(View.VISIBLE);
                holder.picture.setVisibility(View.GONE);
            }
        } else if (item.index == 3) {
            // Follow notices show the type label and icon and hide the reply, message, picture and
            // like icon set by other row kinds.
            holder.typeLabel.setVisibility(View.VISIBLE);
            holder.typeIcon.setVisibility(View.VISIBLE);

            FocusManager.FocusRecord record = item.template;

            holder.usernameText.setText(record.nickname);
            ToastUtil.loadAvatar(record.faceUrl, holder.avatar);
            // The row and the avatar both open the followed user's profile by record.uid.
            holder.root.setOnClickListener(v -> {
                ActivityHolder.getInstance().getActivity().showUserInfo(record.uid);
            });
            holder.avatar.setOnClickListener(v -> {
                ActivityHolder.getInstance().getActivity().showUserInfo(record.uid);
            });

            String time = ToastUtil.formatTime(record.createTime * 1000L, "MM月dd日 HH:mm");
            holder.timeText.setText(time);

            holder.replyText.setVisibility(View.GONE);
            // INVISIBLE keeps the space of the picture and the message, so the row keeps its
            // height.
            holder.picture.setVisibility(View.INVISIBLE);
            holder.msgText.setVisibility(View.INVISIBLE);
            holder.loveIcon.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public MsgCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_comment, parent, false);
        return new MsgCommentViewHolder(convertView);
    }

    @Override
    public void onViewRecycled(@NonNull MsgCommentViewHolder holder) {
        super.onViewRecycled(holder);

    }

    /**
     * Caches every view of item_msg_comment that the three row kinds toggle.
     */
    public static class MsgCommentViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameText, replyText, timeText, msgText, typeLabel;
        public ImageView avatar, picture, loveIcon, typeIcon;
        public ConstraintLayout root;

        public MsgCommentViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.img_toux);
            usernameText = itemView.findViewById(R.id.txt_username);
            replyText = itemView.findViewById(R.id.txt_reply);
            timeText = itemView.findViewById(R.id.txt_time);
            msgText = itemView.findViewById(R.id.txt_msg);
            picture = itemView.findViewById(R.id.imageView);
            loveIcon = itemView.findViewById(R.id.imageView122);
            typeLabel = itemView.findViewById(R.id.textView82);
            typeIcon = itemView.findViewById(R.id.imageView130);

            LinearLayout divLayout = itemView.findViewById(R.id.div_layout);
            root = itemView.findViewById(R.id.layout_root);
        }
    }
}
