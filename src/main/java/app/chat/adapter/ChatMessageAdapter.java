package app.chat.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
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
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import app.AppConfig;
import app.model.BottleInfo;
import app.model.Record;
import app.ui.fragment.ChatFragment4;
import app.base.ActivityHolder;
import app.base.BackgroundMusicPlayer;
import app.base.ChatManager;
import app.base.PictureUploader;
import app.base.VoicePlayer;
import app.base.VoiceFateManager2;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the BottleInfo rows of one chat. RecyclerView reuses holders across rows of the same view
 * type, so every bind resets the views an earlier row may have changed.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    /**
     * The list is held by reference, not copied. Whoever changes it must call a notify method on
     * this adapter.
     */
    public List<BottleInfo> messages;
    /**
     * Passed back to PictureUploader when a failed image is retried.
     */
    public long chatId;
    /**
     * The voice icon whose animation is running, or null when none is. Only one is tracked, so
     * starting a new clip stops the previous one first.
     */
    public ImageView animatingImage;

    public ChatMessageAdapter(List<BottleInfo> messages, long id){
        this.messages = messages;
        chatId = id;
        animatingImage = null;
    }

    /**
     * Notifies only the first row whose bottleId and replyTime both match. Later duplicates stay
     * stale, and no match does nothing.
     */
    public void refreshItemById(long bottle_id, long replay_timestamp){
        for(int i = 0; i < messages.size(); ++i){
            BottleInfo msg = messages.get(i);
            if(msg.bottleId == bottle_id && msg.replyTime == replay_timestamp){
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Same match as refreshItemById: the second argument is also compared with replyTime.
     */
    public void refreshItemByIdAlt(long bottle_id, long bid){
        for(int i = 0; i < messages.size(); ++i){
            BottleInfo msg = messages.get(i);
            if(msg.bottleId == bottle_id && msg.replyTime == bid){
                notifyItemChanged(i);
                break;
            }
        }
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Order matters here. time == 1 is checked first, so such a row gets layout 2 even when isRead
     * is set. Otherwise type is returned, and it must be 0 or 1, the only other values
     * onCreateViewHolder inflates.
     */
    @Override
    public int getItemViewType(int position){

        BottleInfo curMsg = messages.get(position);
        if(curMsg.time == 1){
            return 2;  //kefu xiaoxi
        }

        if(curMsg.isRead){
            return 3;  //contain hint message
        }

        return curMsg.type;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Log.d("onBindViewHolder 222", "-------------------------- onBindViewHolder, postion = " + position);

        BottleInfo curMsg = messages.get(position);

        // Hint rows only set their text and return before any other view is touched.
        if(curMsg.isRead){
            holder.messageText.setText(curMsg.remark);
            return;
        }

        // time logic
        boolean timeVisible = false;
        // The first row always shows its time. A later row shows it only when likeCount grew by at
        // least 5 * 60 over the previous row. A gap of 120 gives 120 / 60 = 2, so the label is
        // hidden; a negative gap also hides it.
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

        // An empty location is filled from the VoiceFateManager2 record's address and written back
        // into the message, so later binds skip the lookup. location must not be null here.
        if (curMsg.location.length() == 0){
            Record r = VoiceFateManager2.getInstance().findSession(curMsg.bottleId);
            if (r != null){
                curMsg.location = r.address;
            }
        }

        holder.avatarView.setVisibility(View.VISIBLE);
        ToastUtil.loadAvatar(curMsg.location, holder.avatarView);
        holder.avatarView.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showUserInfo(curMsg.time);
        });

        holder.leftStatusIcon.setVisibility(View.INVISIBLE);  // default is invisible
        holder.statusIcon.setVisibility(View.INVISIBLE);
        holder.statusIcon.setOnClickListener(null);
        holder.statusIcon.clearAnimation();
        holder.leftStatusIcon.clearAnimation();
        // blackHintText is null when the inflated layout has no txt_black, hence the check.
        if (null != holder.blackHintText)
            holder.blackHintText.setVisibility(View.GONE);

        // text messages
        if(curMsg.state == 0){

            // Text rows: kind picks the status icon. 0 clears it, 1 spins, 2 offers a resend, and
            // 4 and 5 show a blocked hint.
            holder.messageText.setText(curMsg.name);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setOnLongClickListener(v -> {
                ChatFragment4 chatFragment = (ChatFragment4) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_voicefate_frag");
                if (chatFragment != null) {
                    chatFragment.showOptionsMenu(v, curMsg);
                }
                return true;
            });
            holder.imageMessageView.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.INVISIBLE);
            if (curMsg.kind == 0){

                holder.statusIcon.setVisibility(View.INVISIBLE);
                holder.statusIcon.setClickable(false);
                holder.statusIcon.setImageResource(R.mipmap.chat_pick_wait);
                // Stops a spinner left over from a recycled holder that last showed kind 1.
                holder.statusIcon.clearAnimation();

            } else if (curMsg.kind == 1){  // sending in process

                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.mipmap.chat_pick_wait);

                // One full turn per second about the icon centre, repeated until cleared. The
                // linear interpolator keeps the speed even across turns.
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
                    // whole list rebinds, so the spinner replaces the failure icon at once.
                    // The voice-fate chat's manager holds the message and sends it.
                    Record session = VoiceFateManager2.getInstance().findSession(curMsg.bottleId);
                    if (session == null) return;
                    curMsg.kind = 1;
                    VoiceFateManager2.getInstance().sendMessage(curMsg.bottleId, curMsg.content, session.updatedTime, session.ownerId, 0, curMsg.name, null, null);
                    notifyDataSetChanged();
                });

            } else if (curMsg.kind == 4) {  // sending failed, kefu send black
                // Only rows inflated from item_chat_own reach blackHintText here; other layouts
                // skip the hint.
                if (getItemViewType(position) == 1) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setClickable(true);
                    holder.statusIcon.setImageResource(R.mipmap.send_failure);
                    holder.blackHintText.setVisibility(View.VISIBLE);
                    holder.blackHintText.setText("发送失败, 对方送给了你一个小黑屋");
                }
            } else if (curMsg.kind == 5) {
                if (getItemViewType(position) == 1) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setClickable(true);
                    holder.statusIcon.setImageResource(R.mipmap.send_failure);
                    holder.blackHintText.setVisibility(View.VISIBLE);
                    holder.blackHintText.setText("发送失败, 你已拉黑对方");
                }
            }
        }else if(curMsg.state == 1){  // image messages

            // Image rows use leftStatusIcon for kinds 0, 1 and 3.
            holder.messageText.setVisibility(View.INVISIBLE);
            holder.imageMessageView.setVisibility(View.VISIBLE);

            holder.voiceLayout.setVisibility(View.INVISIBLE);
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
                    // Retry passes chatId and the stored summary, then shows the spinner the same
                    // way the text resend does.
                    curMsg.kind = 1;
                    PictureUploader.getInstance().uploadChatPictureWithItem(curMsg.bottleId, curMsg.content, chatId, curMsg.summary, 0);
                    notifyDataSetChanged();
                });
            } else if (curMsg.kind == 4) {
                if (getItemViewType(position) == 1) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setClickable(true);
                    holder.statusIcon.setImageResource(R.mipmap.send_failure);
                    holder.blackHintText.setVisibility(View.VISIBLE);
                    holder.blackHintText.setText("发送失败, 对方送给了你一个小黑屋");
                }
            } else if (curMsg.kind == 5) {
                if (getItemViewType(position) == 1) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setClickable(true);
                    holder.statusIcon.setImageResource(R.mipmap.send_failure);
                    holder.blackHintText.setVisibility(View.VISIBLE);
                    holder.blackHintText.setText("发送失败, 你已拉黑对方");
                }
            }

            // Shown at half the receiver's size. The int fields truncate, so 801 x 600 becomes 400
            // x 300.
            ViewGroup.LayoutParams para = holder.imageMessageView.getLayoutParams();
            para.width = curMsg.receiver.getWidth2();
            para.height = curMsg.receiver.getHeight();
            para.width *= 0.5;
            para.height *= 0.5;
            holder.imageMessageView.setLayoutParams(para);

            // A non-anonymous summary is a path appended to the media host; an anonymous one is
            // used as the whole URL. The value is final so the click handler can capture it.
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
            holder.imageMessageView.setOnClickListener(v -> {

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
            });

            holder.imageMessageView.setOnLongClickListener(v -> {
                ChatFragment4 chatFragment = (ChatFragment4) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_voicefate_frag");
                if (chatFragment != null) {
                    chatFragment.showOptionsMenu(v, curMsg);
                }
                return true;
            });
        }else if(curMsg.state == 2){  // voice 语音

            // Voice rows hide text and image and show voiceLayout, which text and image rows set
            // INVISIBLE.
            holder.messageText.setVisibility(View.GONE);
            holder.imageMessageView.setVisibility(View.GONE);

            holder.voiceLayout.setVisibility(View.VISIBLE);
            holder.voiceDurationText.setText(ToastUtil.formatDuration(curMsg.level, 1));

            holder.voiceLayout.setOnClickListener(v -> {

                // Background music is paused only in mode 1, before the clip starts.
                if(BackgroundMusicPlayer.getInstance().getMode() == 1){
                    BackgroundMusicPlayer.getInstance().pause();
                }

                VoicePlayer.getInstance().playUrl(curMsg.avatarUrl);
                // When playback ends, the listener stops this holder's icon and clears
                // animatingImage.
                VoicePlayer.getInstance().playWithListener(()->{
                    if(holder.voiceIcon != null && holder.voiceIcon.getDrawable() instanceof GifDrawable){
                        GifDrawable drawable = (GifDrawable) holder.voiceIcon.getDrawable();
                        if(drawable.isRunning()) {
                            drawable.stop();
                            holder.voiceIcon.setImageResource(R.mipmap.wifi_03);
                        }
                    }
                    animatingImage = null;
                });

                // Stop the previous icon before this one takes over, so two rows never animate
                // together. Both reset to wifi_03.
                if(animatingImage != null && animatingImage.getDrawable() instanceof GifDrawable){
                    GifDrawable drawable = (GifDrawable) animatingImage.getDrawable();
                    if (drawable.isRunning()) {
                        drawable.stop();
                        animatingImage.setImageResource(R.mipmap.wifi_03);
                    }
                }

                animatingImage = holder.voiceIcon;
                Glide.with(animatingImage.getContext())
                        .asGif()
                        .load(R.mipmap.wifi)
                        .placeholder(R.mipmap.wifi_03)
                        .into(animatingImage);
            });
            holder.voiceLayout.setOnLongClickListener(v -> {
                ChatFragment4 chatFragment = (ChatFragment4) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_voicefate_frag");
                if (chatFragment != null) {
                    chatFragment.showOptionsMenu(v, curMsg);
                }
                return true;
            });
        }

        // Runs after the type branches, so a withdrawn row hides the content those branches just
        // showed. type 0 means the other side withdrew. For own rows that still have text in name,
        // a re-edit link puts that text back into the input.
        if(curMsg.status == 1){  // 已撤回
            holder.messageText.setVisibility(View.GONE);
            holder.avatarView.setVisibility(View.GONE);
            holder.imageMessageView.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);

            holder.withdrawHintText.setVisibility(View.VISIBLE);
            if (curMsg.type == 0){
                holder.withdrawHintText.setText("ta撤回了一条消息");
            }else {
                if (curMsg.name.length() > 0){
                    String content = "你撤回了一条消息 重新编辑";
                    SpannableString spanString = new SpannableString(content);

                    // Clicking copies name into the chat fragment's input; nothing happens if the
                    // fragment is not found.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            ChatFragment4 chatFragment = (ChatFragment4) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_voicefate_frag");
                            if (null != chatFragment) {
                                chatFragment.setInputText(curMsg.name);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(ds.linkColor); // 设置颜色
                            ds.setUnderlineText(false); // 设置下划线
                        }
                    };

                    // Draws the same range in #576b95 without an underline.
                    UnderlineSpan span = new UnderlineSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.parseColor("#576b95"));
                            ds.setUnderlineText(false); // 设置下划线
                        }
                    };
                    // Offsets 9 to 13 cover the last four characters of content; the space is
                    // index 8. Editing the string means moving these offsets.
                    spanString.setSpan(clickableSpan,9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(span,9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    holder.withdrawHintText.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
                    // A transparent highlight hides the background LinkMovementMethod would draw
                    // on the link while it is pressed.
                    holder.withdrawHintText.setHighlightColor(Color.TRANSPARENT);
                    holder.withdrawHintText.setText(spanString);
                } else {
                    holder.withdrawHintText.setText("你撤回了一条消息");
                }
            }
        }
    }

    /**
     * viewType 0 inflates item_chat_other, 1 item_chat_own, 2 item_chat_kefu and 3 item_chat_hint.
     * Any other value leaves holder null.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder holder = null;
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_other, parent, false);
            holder = new MessageViewHolder(view);
        }else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_own, parent, false);
            holder = new MessageViewHolder(view);
        }else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_kefu, parent, false);
            holder = new MessageViewHolder(view);
        }else if(viewType == 3){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_hint, parent, false);
            holder = new MessageViewHolder(view);
        }

        return holder;
    }

    /**
     * Looks up every view once. Ids absent from the inflated layout leave their field null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText;
        public ImageView avatarView;
        public TextView messageText;
        public ImageView imageMessageView;
        public ImageView leftStatusIcon;
        public ImageView statusIcon;
        public TextView blackHintText;

        public ConstraintLayout voiceLayout;
        public TextView voiceDurationText;
        public ImageView voiceIcon;
        public TextView withdrawHintText;

        public MessageViewHolder(View itemView) {

            super(itemView);

            timeText = itemView.findViewById(R.id.txt_time);
            avatarView = itemView.findViewById(R.id.img_toux);
            messageText = itemView.findViewById(R.id.txt_msg);
            imageMessageView = itemView.findViewById(R.id.imageView38);
            leftStatusIcon = itemView.findViewById(R.id.imageView42);
            statusIcon = itemView.findViewById(R.id.imageView43);
            blackHintText = itemView.findViewById(R.id.txt_black);

            voiceLayout = itemView.findViewById(R.id.voice_layout);
            voiceDurationText = itemView.findViewById(R.id.textView84);
            voiceIcon = itemView.findViewById(R.id.imageView134);
            withdrawHintText = itemView.findViewById(R.id.txtWithDrawHint);
        }
    }
}
