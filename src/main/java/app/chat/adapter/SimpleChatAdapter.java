package app.chat.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import app.AppConfig;
import app.model.BottleInfo;
import app.base.ActivityHolder;
import app.base.PictureUploader;
import app.base.KefuChatManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat adapter without hint rows, voice playback or withdraw handling. Otherwise it follows the
 * same row rules, with KefuChatManager for resends.
 */
public class SimpleChatAdapter extends RecyclerView.Adapter<SimpleChatAdapter.SimpleMessageViewHolder> {

    /**
     * The list is held by reference, not copied. Callers must notify this adapter after changing
     * it.
     */
    public List<BottleInfo> messages;

    public SimpleChatAdapter(List<BottleInfo> messages){
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * time == 1 is checked first and gives layout 2. Otherwise type must be 0 or 1.
     */
    @Override
    public int getItemViewType(int position){

        BottleInfo curMsg = messages.get(position);
        if(curMsg.time == 1){
            return 2;  //kefu xiaoxi
        }

        return curMsg.type;
    }

    @Override
    public void onBindViewHolder(SimpleMessageViewHolder holder, int position) {
        Log.d("onBindViewHolder 222", "-------------------------- onBindViewHolder, postion = " + position);

        BottleInfo curMsg = messages.get(position);

        // time logic
        boolean timeVisible = false;
        // The first row always shows its time. A later row shows it only when likeCount grew by at
        // least 5 * 60 over the previous row. A gap of 120 gives 2, so the label is hidden.
        if (position - 1 >= 0){
            BottleInfo prevMsg = messages.get(position - 1);
            if((curMsg.likeCount - prevMsg.likeCount) / 60 < 5){
                timeVisible = false;
            }else{
                timeVisible = true;
            }
        }else {
            timeVisible = true;
        }

        if(timeVisible){
            String timeStr = ToastUtil.formatTime(curMsg.likeCount);
            holder.timeText.setText(timeStr);
            holder.timeText.setVisibility(View.VISIBLE);
        }else{
            holder.timeText.setVisibility(View.GONE);
        }

        // hide withdraw text view
        holder.withdrawHintText.setVisibility(View.GONE);

        // voiceLayout and blackHintText are null when the layout lacks them. Both are hidden
        // because this adapter never shows them.
        if (null != holder.voiceLayout)
            holder.voiceLayout.setVisibility(View.INVISIBLE);

        if (null != holder.blackHintText)
            holder.blackHintText.setVisibility(View.GONE);

        // Only rows of type 1 load the avatar from location; every other row gets the fixed
        // msg_head image.
        if (curMsg.type == 1){
            ToastUtil.loadAvatar(curMsg.location, holder.avatarView);
        } else {
            holder.avatarView.setImageResource(R.mipmap.msg_head);
        }

        holder.leftStatusIcon.setVisibility(View.INVISIBLE);  // default is invisible
        holder.statusIcon.setVisibility(View.INVISIBLE);
        // A reused holder keeps the spin of a sending row.
        holder.statusIcon.clearAnimation();
        holder.leftStatusIcon.clearAnimation();

        // text messages
        if(curMsg.state == 0){

            holder.messageText.setText(curMsg.name);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.imageMessageView.setVisibility(View.GONE);
            // kind 0 clears the icon, 1 spins and 2 offers a resend. Other kinds leave statusIcon
            // hidden from the reset above.
            if (curMsg.kind == 0){

                holder.statusIcon.setVisibility(View.INVISIBLE);
                holder.statusIcon.setClickable(false);
                holder.statusIcon.setImageResource(R.mipmap.chat_pick_wait);
                // Stops a spinner left over from a recycled holder that last showed kind 1.
                holder.statusIcon.clearAnimation();

            } else if (curMsg.kind == 1){  // sending in process

                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.mipmap.chat_pick_wait);

                // One full turn per second about the icon centre, repeated until cleared.
                RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator interpolator = new LinearInterpolator();
                rotateAnim.setInterpolator(interpolator);
                rotateAnim.setDuration(1000);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setFillAfter(true);
                holder.statusIcon.setAnimation(rotateAnim);

                holder.statusIcon.setClickable(false);

            } else if (curMsg.kind == 2){  // sending failed

                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setClickable(true);
                holder.statusIcon.setImageResource(R.mipmap.send_failure);
                holder.statusIcon.setOnClickListener(v -> {
                    // kind flips to 1 before the resend, whose reply may come at once, and the
                    // whole list rebinds, so the spinner shows at once.
                    curMsg.kind = 1;
                    KefuChatManager.getInstance().resendMessage(curMsg.bottleId, curMsg.content);
                    notifyDataSetChanged();
                });
            }
        }else if(curMsg.state == 1){  // image messages

            holder.messageText.setVisibility(View.INVISIBLE);
            holder.imageMessageView.setVisibility(View.VISIBLE);

            if (curMsg.kind == 0){

                holder.leftStatusIcon.setVisibility(View.INVISIBLE);
                holder.leftStatusIcon.setClickable(false);
                holder.leftStatusIcon.setImageResource(R.mipmap.chat_pick_wait);
                holder.leftStatusIcon.clearAnimation();

            } else if (curMsg.kind == 1){

                holder.leftStatusIcon.setVisibility(View.VISIBLE);
                holder.leftStatusIcon.setImageResource(R.mipmap.chat_pick_wait);

                RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator interpolator = new LinearInterpolator();
                rotateAnim.setInterpolator(interpolator);
                rotateAnim.setDuration(1000);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setFillAfter(true);
                holder.leftStatusIcon.setAnimation(rotateAnim);

                holder.leftStatusIcon.setClickable(false);
            }else if (curMsg.kind == 3){

                holder.leftStatusIcon.setVisibility(View.VISIBLE);
                holder.leftStatusIcon.setClickable(true);
                holder.leftStatusIcon.setImageResource(R.mipmap.send_failure);

                holder.leftStatusIcon.setOnClickListener(v -> {
                    // This retry passes no chat id, only bottleId, content and summary. The
                    // row is sending before the upload starts, so a quick failure marks it again.
                    curMsg.kind = 1;
                    PictureUploader.getInstance().uploadBottlePicture(curMsg.bottleId, curMsg.content, curMsg.summary);
                    notifyDataSetChanged();
                });
            }

            // Half the receiver's size with int truncation, so 801 x 600 becomes 400 x 300.
            ViewGroup.LayoutParams para = holder.imageMessageView.getLayoutParams();
            para.width = curMsg.receiver.getWidth2();
            para.height = curMsg.receiver.getHeight();
            para.width *= 0.5;
            para.height *= 0.5;
            holder.imageMessageView.setLayoutParams(para);

            // A non-anonymous summary is appended to the media host; an anonymous one is the whole
            // URL. The value is final for the click handler.
            final String url;
            if(!curMsg.anonymous) {
                url =  app.session.login.ServerLoginApi.mediaBase + curMsg.summary;
            }else{
                url =  curMsg.summary;
            }

            Glide.with(holder.imageMessageView.getContext())
                    .load(url)
                    .placeholder(R.color.gray_light)
                    .into(holder.imageMessageView);

            holder.messageText.setVisibility(View.INVISIBLE);
            holder.imageMessageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 预览图片
                    List<LocalMedia> selectList = new ArrayList<>();
                    LocalMedia media = new LocalMedia();
                    media.setPath(url);
                    selectList.add(media);

                    // 图片预览
                    PictureSelectionModel model =  PictureSelector.create(ActivityHolder.getInstance().getActivity()).themeStyle(R.style.picture_default_style);
                    model.setRequestedOrientation(-1);
                    model.isNotPreviewDownload(true);
                    model.imageEngine(AppConfig.getImageEngine());
                    model.openExternalPreview(0, selectList);
                }
            });
        }
    }

    /**
     * Only 0, 1 and 2 are inflated. Any other view type leaves holder null.
     */
    @Override
    public SimpleMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleMessageViewHolder holder = null;
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_other, parent, false);
            holder = new SimpleMessageViewHolder(view);
        }else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_own, parent, false);
            holder = new SimpleMessageViewHolder(view);
        }else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_kefu, parent, false);
            holder = new SimpleMessageViewHolder(view);
        }

        return holder;
    }

    /**
     * Ids missing from the inflated layout leave their field null.
     */
    public static class SimpleMessageViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText;
        public ImageView avatarView;
        public TextView messageText;
        public ImageView imageMessageView;
        public ImageView leftStatusIcon;
        public ImageView statusIcon;
        public TextView blackHintText;
        public ConstraintLayout voiceLayout;
        public TextView withdrawHintText;


        public SimpleMessageViewHolder(View itemView) {

            super(itemView);
            timeText = itemView.findViewById(R.id.txt_time);
            avatarView = itemView.findViewById(R.id.img_toux);
            messageText = itemView.findViewById(R.id.txt_msg);
            imageMessageView = itemView.findViewById(R.id.imageView38);
            leftStatusIcon = itemView.findViewById(R.id.imageView42);
            statusIcon = itemView.findViewById(R.id.imageView43);
            blackHintText = itemView.findViewById(R.id.txt_black);
            voiceLayout = itemView.findViewById(R.id.voice_layout);
            TextView voiceDurationText = itemView.findViewById(R.id.textView84);
            ImageView voiceIcon = itemView.findViewById(R.id.imageView134);
            withdrawHintText = itemView.findViewById(R.id.txtWithDrawHint);
        }
    }
}
