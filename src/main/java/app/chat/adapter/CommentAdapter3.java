/*
 * Binds a list of Record items into comment rows showing the author name, avatar, formatted time
 * and reply text. Each row shows either the quoted text or the first image of the quoted image
 * set. Avatar taps open the author's profile, and taps on the row or the reply text open the
 * comment view for the record's bottle and comment ids, all through the activity held by
 * ActivityHolder. Tapping the image opens a PictureSelector preview of every parsed image.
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
import app.model.Tip;
import app.model2.Record;
import app.storage.ToastUtil;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter3 extends RecyclerView.Adapter<CommentAdapter3.CommentViewHolder> {

    /**
     * Held by reference, so callers change this list and then notify the adapter.
     */
    public List<Record> items;

    public CommentAdapter3(List<Record> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Record item = items.get(position);

        // The record time is in seconds, and 1000L makes the millisecond product a long. For
        // example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
        String time = ToastUtil.formatTime(item.getTime() * 1000L, "MM月dd日 HH:mm");
        holder.usernameText.setText(item.getAuthorName());
        holder.timeText.setText(time);

        ToastUtil.loadAvatar(item.getAuthorFaceUrl(), holder.avatar);
        // The author id is stored as a Long tag so the click handler reads it back from the view;
        // the cast to long there relies on the tag being a Long.
        holder.avatar.setTag(Long.valueOf(item.getAuthorId()));
        holder.avatar.setOnClickListener(v -> {
            // 发布者
            long owner = (long) v.getTag();
            ActivityHolder.getInstance().getActivity().showUserInfo(owner);
        });
        // The row and the reply text both open the same comment view.
        holder.root.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showCommentFragment(item.getBottleId(), item.getCommentId());
        });

        holder.msgText.setText(item.getToText());
        holder.replyText.setText(item.getText());
        holder.replyText.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showCommentFragment(item.getBottleId(), item.getCommentId());
        });

        // toImages must be non-null. Both visibilities are set in each branch because a reused
        // holder keeps whatever the previous bind left.
        if (item.toImages.length() > 0) {
            holder.picture.setVisibility(View.VISIBLE);
            holder.msgText.setVisibility(View.GONE);

            // get(0) below requires parseTips to return at least one entry for any non-empty
            // string; only the first entry's title is shown in the row.
            List<Tip> list = ToastUtil.parseTips(item.toImages);

            Glide.with(holder.picture.getContext()).load(list.get(0).title).centerCrop()
                    .placeholder(R.color.gray_light).into(holder.picture);

            holder.picture.setOnClickListener(v -> {
                // Every parsed title becomes a LocalMedia path, and the preview opens at index 0.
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
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_comment, parent, false);
        return new CommentViewHolder(convertView);
    }

    @Override
    public void onViewRecycled(@NonNull CommentViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Caches the views of item_msg_comment; root is the whole row's click target.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameText, replyText, timeText, msgText;
        public ImageView avatar, picture;
        public ConstraintLayout root;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.img_toux);
            usernameText = itemView.findViewById(R.id.txt_username);
            replyText = itemView.findViewById(R.id.txt_reply);
            timeText = itemView.findViewById(R.id.txt_time);
            msgText = itemView.findViewById(R.id.txt_msg);
            picture = itemView.findViewById(R.id.imageView);

            LinearLayout divLayout = itemView.findViewById(R.id.div_layout);
            root = itemView.findViewById(R.id.layout_root);
        }
    }
}
