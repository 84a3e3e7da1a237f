/*
 * Binds Topic records into item_msg_love rows, reading their fields as notice data. description is
 * the text, bottleCount is a time in seconds, tagIcon is the name shown, tagName is the avatar
 * address and tagId is the user id behind the avatar. Tapping the row opens showCommentFragment
 * with followCount, and order decides both the icon and whether postCount is passed as the second
 * argument. A non-empty summary is parsed into Tip entries whose title fields are image paths. The
 * text is then replaced by a picture that opens a full preview.
 */
package app.chat.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import app.AppConfig;
import app.model.Topic;
import app.model.Tip;
import app.base.ActivityHolder;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.FoundImagesLayout;

import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeHolder> {
    public List<Topic> items;

    public NoticeAdapter(List<Topic> dataList) {
        items = dataList;
    }

    @Override
    public void onBindViewHolder(final NoticeHolder holder, int position) {
        // Logs each bind position under the tag noticeadapter.
        Log.d("noticeadapter", "-------------------------- onBindViewHolder, postion = " + position);

        final Topic msg = (Topic) items.get(position);
        String desc = msg.description;
        holder.messageText.setText(desc);
        // bottleCount is multiplied by 1000 to turn seconds into milliseconds, so 90 becomes
        // 90000. The result is shown in the "MM月dd日 HH:mm" pattern.
        String time = ToastUtil.formatTime(msg.bottleCount * 1000L, "MM月dd日 HH:mm");
        holder.timeText.setText(time);
        holder.avatar.setTag(msg.tagId);
        holder.username.setText(msg.tagIcon);
        ToastUtil.loadAvatar(msg.tagName, holder.avatar);

        holder.avatar.setTag(msg.tagId);
        // The user id is read back from the tag at tap time, so tagId must be stored as a Long.
        holder.avatar.setOnClickListener(view -> {
            long callerNo = (Long) view.getTag();
            ActivityHolder.getInstance().getActivity().showUserInfo(callerNo);
        });
        // order 0 passes 0L as the second argument, and any other order passes msg.postCount.
        holder.rootLayout.setOnClickListener(view -> {
            if (msg.order == 0) {
                ActivityHolder.getInstance().getActivity().showCommentFragment(msg.followCount, 0L);
            } else {
                ActivityHolder.getInstance().getActivity().showCommentFragment(msg.followCount, msg.postCount);
            }
        });

        if (msg.order == 0) {
            holder.likeIcon.setImageResource(R.mipmap.mybottle_com_love);
        } else {
            holder.likeIcon.setImageResource(R.mipmap.mybottle_love_mz_sel);
        }

        // pictures.get(0) needs parseTips to return at least one entry for any non-empty summary.
        // Only the first picture is shown, center-cropped, with a gray placeholder.
        if (msg.summary.length() > 0) {
            holder.messageText.setVisibility(View.GONE);
            holder.pictureView.setVisibility(View.VISIBLE);

            List<Tip> pictures = ToastUtil.parseTips(msg.summary);
            ((RequestBuilder) ((RequestBuilder) Glide.with(holder.pictureView.getContext())
                    .load(pictures.get(0).title)
                    .centerCrop())
                    .placeholder(R.color.gray_light))
                    .into(holder.pictureView);

            // The preview gets every parsed path, in order, starts at index 0 and does not offer
            // download.
            holder.pictureView.setOnClickListener(view -> {
                List<com.luck.picture.lib.entity.LocalMedia> selectedImages = new ArrayList<>();
                for(int k = 0; k < pictures.size(); k ++) {
                    com.luck.picture.lib.entity.LocalMedia image = new com.luck.picture.lib.entity.LocalMedia();
                    image.setPath(pictures.get(k).title);
                    selectedImages.add(image);
                }
                // 打开图片预览
                PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance().getActivity()).themeStyle(R.style.picture_default_style);
                model.setRequestedOrientation(-1);
                model.isNotPreviewDownload(true);
                model.imageEngine(AppConfig.getImageEngine());
                model.openExternalPreview(0, selectedImages);
            });

            // The last visibility call on messageText in this branch wins, so the text is
            // INVISIBLE and keeps its space beside the picture.
            holder.messageText.setVisibility(View.INVISIBLE);
        } else {
            // Both views are set again because a recycled holder may come from a picture row.
            holder.messageText.setVisibility(View.VISIBLE);
            holder.pictureView.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public NoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_love, parent, false);
        return new NoticeHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(NoticeHolder holder) {
        super.onViewRecycled(holder);
    }

    public static class NoticeHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView messageText;
        public TextView timeText;
        public ImageView avatar;
        public ConstraintLayout rootLayout;
        public ImageView pictureView, likeIcon;

        public NoticeHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.img_toux);
            username = (TextView) itemView.findViewById(R.id.txt_username);
            messageText = (TextView) itemView.findViewById(R.id.txt_msg);
            timeText = (TextView) itemView.findViewById(R.id.txt_time);
            pictureView = (ImageView) itemView.findViewById(R.id.imageView28);
            FoundImagesLayout imagesLayout = (FoundImagesLayout) itemView.findViewById(R.id.found_images_layout);
            LinearLayout divLayout = (LinearLayout) itemView.findViewById(R.id.div_layout);
            rootLayout = (ConstraintLayout) itemView.findViewById(R.id.layout_root);
            likeIcon = (ImageView) itemView.findViewById(R.id.imageView19);
        }
    }
}
