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
import com.bumptech.glide.RequestBuilder;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import app.AppConfig;
import app.ui.fragment.ChatFragment2;
import app.base.PictureUploader;
import app.base.ActivityHolder;
import app.base.ChatManager;
import app.model.BottleInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat message adapter with four row layouts picked in getItemViewType: item_chat_other (0),
 * item_chat_own (1), item_chat_kefu (2) and item_chat_hint (3).
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {
    /**
     * This is the caller's list; retry clicks change kind on these same objects in place.
     */
    public List<BottleInfo> messages;

    public ChatAdapter(List<BottleInfo> messages){
        this.messages = messages;
    }

    //刷新一个item时使用
    public void refreshMessage(long anTime, long anChatId) {
        for (int i = 0; i < this.messages.size(); i++) {
            BottleInfo message = this.messages.get(i);
            //找到某条消息，进行刷新
            if (message.bottleId == anTime && message.replyTime == anChatId) {
                notifyItemChanged(i);
                break; // 找到并更新了该项，退出循环
            }
        }
    }

    /**
     * Same lookup and single-row rebind as refreshMessage.
     */
    public void refreshMessageStatus(long anTime, long anChatId) {
        for (int i = 0; i < this.messages.size(); i++) {
            BottleInfo message = this.messages.get(i);
            //找到某条消息，进行刷新
            if (message.bottleId == anTime && message.replyTime == anChatId) {
                notifyItemChanged(i);
                break; // 找到并更新了该项，退出循环
            }
        }
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * time 1 wins over isRead, so such a message uses the service layout even if it is a hint;
     * otherwise type must be 0 or 1, the only other layouts built in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        BottleInfo message = messages.get(position);
        if(message.time == 1){
            //客服
            return 2;
        }else if(message.isRead){
            // 如果是提示，则返回类型3
            return 3;
        }else{
            return message.type; // 返回消息的类型，用于区分发送和接收的消息
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Log.d("onBindViewHolder 222", "-------------------------- onBindViewHolder, postion = " + position);

        BottleInfo loMessage = messages.get(position);

        //是一条提示
        if(loMessage.isRead){
            // Hint rows set only textMsg and return before any other view is touched.
            holder.textMsg.setText(loMessage.remark);
            return;
        }


        // The first row always shows its time. A later row hides it when (likeCount - previous
        // likeCount) / 60 is below 5; e.g. a gap of 299 gives 4 (hidden), 300 gives 5 (shown), and
        // a negative gap is always hidden.
        boolean isShowTime        = true;
        if (position-1 >= 0)
        {
            BottleInfo loMessagePrev  = messages.get(position-1);
            long    timeDiff        = (loMessage.likeCount - loMessagePrev.likeCount)/60;

            if (timeDiff < 5)
            {
                isShowTime = false;
            }
        }

        // 〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓
        // 处理时间显示问题_不需要显示的直接隐藏
        // 〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓〓
        if (isShowTime)
        {
            holder.timeText.setText(ToastUtil.formatTime(loMessage.likeCount));
            holder.timeText.setVisibility(View.VISIBLE);
        }else{
            holder.timeText.setVisibility(View.GONE);
        }


        //隐藏撤回提示
        holder.withdrawHint.setVisibility(View.GONE);
        //显示头像
        holder.avatar.setVisibility(View.VISIBLE);

        // A reused holder may come from a withdrawn row, hence the withdrawHint and avatar resets
        // above; the avatar is then set from location.
        ToastUtil.loadAvatar(loMessage.location, holder.avatar);

        holder.avatar.setOnClickListener(v -> {
            // 处理头像点击事件
            long anAnonymousID 	= loMessage.time;
            ActivityHolder.getInstance().getActivity().showUserInfo(anAnonymousID);

        });

        //隐藏按钮
        holder.imageStatus.setVisibility(View.INVISIBLE);
        // Icons and blackHint are reset on every bind because a reused holder keeps the previous
        // row's state; the null check covers layouts without txt_black.
        holder.textStatus.setVisibility(View.INVISIBLE);
        // A reused holder keeps the spin of a sending row and the resend listener of a failed one.
        holder.imageStatus.clearAnimation();
        holder.textStatus.clearAnimation();
        holder.textStatus.setOnClickListener(null);
        //隐藏拉黑提示
        if(holder.blackHint != null){
            holder.blackHint.setVisibility(View.GONE);
        }

        // state 0 is a text message and 1 an image; any other state keeps only the shared settings
        // above.
        if(loMessage.state == 0){
            //显示文本
            holder.voiceLayout.setVisibility(View.INVISIBLE);
            holder.textMsg.setText(loMessage.name);
            holder.textMsg.setVisibility(View.VISIBLE);
            holder.textMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The fragment is looked up by tag "chat_frag"; when it is absent the menu is
                    // skipped, and returning true still consumes the long press.
                    ChatFragment2 loChatFrag = (ChatFragment2)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                    if (loChatFrag != null){
                        loChatFrag.showMessageMenu(v, loMessage);
                    }
                    return true;
                }
            });

            //隐藏图片
            holder.imageMsg.setVisibility(View.GONE);


            //显示状态按钮
            if(loMessage.kind == 0){
                // kind 0 hides the icon and stops a spinner that a reused holder may still be
                // running.
                holder.textStatus.setVisibility(View.INVISIBLE);
                holder.textStatus.setClickable(false);
                holder.textStatus.setImageResource(R.mipmap.chat_pick_wait);
                holder.textStatus.clearAnimation();
            }else if(loMessage.kind == 1){
                holder.textStatus.setVisibility(View.VISIBLE);
                holder.textStatus.setImageResource(R.mipmap.chat_pick_wait);

                // One full turn about the icon's centre every 1000 ms, repeated until it is
                // cleared by the next bind.
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator lin = new LinearInterpolator();
                rotate.setInterpolator(lin);
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setFillAfter(true);

                // 开始加载动画
                holder.textStatus.setAnimation(rotate);
                holder.textStatus.setClickable(false);
            }else if(loMessage.kind == 2){
                //错误状态
                holder.textStatus.setVisibility(View.VISIBLE);
                // Text send failures are kind 2 and image failures kind 3; the retry listener is
                // attached only in these branches.
                holder.textStatus.setClickable(true);
                // Retry sets kind 1 on the shared object before it resends bottleId and content
                // (the reply may come at once), and refreshes every row, so the spinner shows
                // straight away.
                holder.textStatus.setImageResource(R.mipmap.send_failure);

                //textStatus按钮
                holder.textStatus.setOnClickListener((v) -> {
                    //重置状态
                    loMessage.kind = 1;
                    //重新发送消息
                    ChatManager.getInstance().resendMessage(loMessage.bottleId, loMessage.content);
                    //刷新
                    notifyDataSetChanged();
                    return;
                });
            }else if(loMessage.kind == 4){

                // Blocked hints for kind 4 and 5 appear only on own messages, view type 1; other
                // rows show nothing for these kinds.
                if (this.getItemViewType(position) == 1){
                    holder.textStatus.setVisibility(View.VISIBLE);
                    holder.textStatus.setClickable(true);
                    holder.textStatus.setImageResource(R.mipmap.send_failure);

                    holder.blackHint.setVisibility(View.VISIBLE);
                    holder.blackHint.setText("发送失败, 对方送给了你一个小黑屋");
                }

            }else if(loMessage.kind == 5){
                if (this.getItemViewType(position) == 1){
                    holder.textStatus.setVisibility(View.VISIBLE);
                    holder.textStatus.setClickable(true);
                    holder.textStatus.setImageResource(R.mipmap.send_failure);


                    holder.blackHint.setVisibility(View.VISIBLE);
                    holder.blackHint.setText("发送失败, 你已拉黑对方");
                }
            }

        }else if(loMessage.state == 1){
            //显示图片
            //隐藏文本
            holder.voiceLayout.setVisibility(View.INVISIBLE);
            holder.textMsg.setVisibility(View.INVISIBLE);
            holder.imageMsg.setVisibility(View.VISIBLE);

            //显示状态按钮
            if(loMessage.kind == 0){
                holder.imageStatus.setVisibility(View.INVISIBLE);
                holder.imageStatus.setClickable(false);
                holder.imageStatus.setImageResource(R.mipmap.chat_pick_wait);
                holder.imageStatus.clearAnimation();
            }else if(loMessage.kind == 1){
                holder.imageStatus.setVisibility(View.VISIBLE);
                holder.imageStatus.setImageResource(R.mipmap.chat_pick_wait);
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                LinearInterpolator lin = new LinearInterpolator();
                rotate.setInterpolator(lin);
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setFillAfter(true);

                // 开始加载动画
                holder.imageStatus.setAnimation(rotate);
                holder.imageStatus.setClickable(false);
            }else if(loMessage.kind == 3){
                //错误状态
                holder.imageStatus.setVisibility(View.VISIBLE);
                // Retry sets kind 1, re-uploads with bottleId, content and summary, and refreshes
                // every row, so the spinner shows at once.
                holder.imageStatus.setClickable(true);
                holder.imageStatus.setImageResource(R.mipmap.send_failure);

                //重新发送按钮
                holder.imageStatus.setOnClickListener((v) -> {
                    //重置状态
                    loMessage.kind = 1;
                    //重新发送消息
                    PictureUploader.getInstance().uploadChatPicture(loMessage.bottleId, loMessage.content, loMessage.summary, 0);
                    //刷新
                    notifyDataSetChanged();
                    return;
                });
            }else if(loMessage.kind == 4){
                if (this.getItemViewType(position) == 1){
                    holder.textStatus.setVisibility(View.VISIBLE);
                    holder.textStatus.setClickable(true);
                    holder.textStatus.setImageResource(R.mipmap.send_failure);


                    holder.blackHint.setVisibility(View.VISIBLE);
                    holder.blackHint.setText("发送失败, 对方送给了你一个小黑屋");
                }
            }else if(loMessage.kind == 5){
                if (this.getItemViewType(position) == 1){
                    holder.textStatus.setVisibility(View.VISIBLE);
                    holder.textStatus.setClickable(true);
                    holder.textStatus.setImageResource(R.mipmap.send_failure);


                    holder.blackHint.setVisibility(View.VISIBLE);
                    holder.blackHint.setText("发送失败, 你已拉黑对方");
                }
            }


            // 设置图片大小
            ViewGroup.LayoutParams layoutParams = holder.imageMsg.getLayoutParams();
            // The image is shown at half the receiver's size, truncated: 601 x 400 becomes 300 x
            // 200.
            layoutParams.width = loMessage.receiver.getWidth2();
            layoutParams.height = loMessage.receiver.getHeight();

            //进行缩放
            layoutParams.width = (int)(layoutParams.width * 0.5);
            layoutParams.height = (int)(layoutParams.height * 0.5);
            holder.imageMsg.setLayoutParams(layoutParams);

            //获取图片，更新到msgImg
            String loPath = loMessage.summary;
            // Anonymous messages use summary as the full path; otherwise summary is appended to
            // the fixed image host.
            if(!loMessage.anonymous){
                loPath = app.session.login.ServerLoginApi.mediaBase + loMessage.summary;
            }

            ((RequestBuilder) Glide.with(holder.imageMsg.getContext())
                    .load(loPath) // 加载网络图片的URL
                    .placeholder(R.color.gray_light)) // 设置占位图
                    .into(holder.imageMsg); // 加载图片到ImageView

            holder.textMsg.setVisibility(View.INVISIBLE);
            // loPath is reassigned above, so the lambda needs this copy, which never changes.
            String loPreviewPath = loPath;
            //点击图片后进行预览
            holder.imageMsg.setOnClickListener((v)->{

                // The preview is opened on a single-item list at index 0.
                List<LocalMedia> result = new ArrayList<>();
                LocalMedia loMediaItem = new LocalMedia();
                loMediaItem.setPath(loPreviewPath);
                result.add(loMediaItem);

                PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance().getActivity()).themeStyle(R.style.picture_default_style);
                model.setRequestedOrientation(0xFFFFFFFF);

                model.isNotPreviewDownload(true);

                model.imageEngine(AppConfig.getImageEngine());
                //启动预览
                model.openExternalPreview(0, result);
            });

            holder.imageMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ChatFragment2 loChatFrag = (ChatFragment2)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                    if (loChatFrag != null){
                        loChatFrag.showMessageMenu(v, loMessage);
                    }
                    return true;
                }
            });
        }

        //如果被撤回了
        if(loMessage.status == 1){

            //显示撤回条
            holder.textMsg.setVisibility(View.GONE);
            // Runs after the state branches and overrides them: content, avatar and image are
            // hidden and only withdrawHint shows.
            holder.avatar.setVisibility(View.GONE);
            holder.imageMsg.setVisibility(View.GONE);
            holder.withdrawHint.setVisibility(View.VISIBLE);

            //如果是自己发的，显示短按文字转文本编辑
            if(loMessage.type == 0){
                // type 0 is a received message, so the other party withdrew it.
                holder.withdrawHint.setText("ta撤回了一条消息");
            }else{
                // Only a withdrawn message with text in name offers the 重新编辑 link, which passes
                // name to the chat fragment's setInputText.
                if(loMessage.name.length() > 0){

                    SpannableString spannable = new SpannableString("你撤回了一条消息 重新编辑");
                    // Span 9 to 13 covers exactly 重新编辑: indexes 0–7 are the notice and 8 is the
                    // space, so change both spans if the text changes.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            ChatFragment2 loChatFrag = (ChatFragment2)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                            if (loChatFrag != null){
                                loChatFrag.setInputText(loMessage.name);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            //不用显示底线
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);
                        }
                    }, 9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


                    // 设置链接文字颜色，不显示底线
                    spannable.setSpan(new UnderlineSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.parseColor("#576b95"));
                            ds.setUnderlineText(false);

                        }
                    }, 9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


                    // 必须设置MovementMehtod, 否则点击无效
                    holder.withdrawHint.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.withdrawHint.setHighlightColor(Color.TRANSPARENT);  //if you don't want to change Backgroundcolor
                    // 设置文字
                    holder.withdrawHint.setText(spannable);
                }else{
                    holder.withdrawHint.setText("你撤回了一条消息");
                }
            }
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown view types leave ret null, so getItemViewType must return only 0 to 3.
        MessageViewHolder ret = null;
        if (viewType == 0) {
            // 加载接收消息的布局
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_other, parent, false);
            ret = new MessageViewHolder(view);
        } else if (viewType == 1) {
            // 加载发送消息的布局
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_own, parent, false);
            ret = new MessageViewHolder(view);
        }else if(viewType == 2){
            //客服的布局
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_kefu, parent, false);
            ret = new MessageViewHolder(view);
        }else if(viewType == 3){
            //提示的布局
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_hint, parent, false);
            ret = new MessageViewHolder(view);
        }
        return ret;
    }

    // ViewHolder 类用于保存项目视图的引用
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public ImageView 	    avatar;
        public TextView 	    timeText;
        public TextView 	    textMsg;
        public ImageView 	    imageMsg;
        public ImageView 	    imageStatus;
        public ImageView       textStatus;
        public TextView        blackHint;

        public ConstraintLayout voiceLayout;
        public TextView        withdrawHint;

        public MessageViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for ids the inflated layout lacks, so not every field is
            // set in every row type.
            timeText = (TextView) itemView.findViewById(R.id.txt_time);
            avatar = (ImageView) itemView.findViewById(R.id.img_toux);
            textMsg = (TextView) itemView.findViewById(R.id.txt_msg);

            imageMsg = (ImageView)itemView.findViewById(R.id.imageView38);
            imageStatus = (ImageView)itemView.findViewById(R.id.imageView42);
            textStatus = (ImageView)itemView.findViewById(R.id.imageView43);
            blackHint = (TextView)itemView.findViewById(R.id.txt_black);

            //语音的布局
            voiceLayout = (ConstraintLayout)itemView.findViewById(R.id.voice_layout);
            TextView voiceText = (TextView)itemView.findViewById(R.id.textView84);
            ImageView typeImage = (ImageView)itemView.findViewById(R.id.imageView134);

            //撤回的状态提示
            withdrawHint = (TextView)itemView.findViewById(R.id.txtWithDrawHint);
        }
    }
}
