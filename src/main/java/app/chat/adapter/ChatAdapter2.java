package app.chat.adapter;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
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

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import app.AppConfig;
import app.model.BottleInfo;
import app.model.Record;
import app.ui.fragment.ChatFragment;
import app.base.ActivityHolder;
import app.base.BackgroundMusicPlayer;
import app.base.ChatManager;
import app.base.DriftBottleManager;
import app.base.DriftManager;
import app.base.PictureUploader;
import app.base.VoicePlayer;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds chat rows of four view types: other side, own, service and hint. The state field selects
 * text (0), image (1) or voice (2). Kind is the send status: 0 idle, 1 sending, 2 and 3 failed
 * text and image, 4 and 5 blacklisted.
 */
public class ChatAdapter2 extends RecyclerView.Adapter<ChatAdapter2.MessageViewHolder> {

    public List<BottleInfo> messages;
    public long myUserId; // 自己的用户ID

    static public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public ImageView imageMessageView;
        public ImageView avatarView;
        public TextView timeText;
        public ImageView imageSendStatus;
        public ImageView textSendStatus;
        public TextView blacklistHintText;
        public ConstraintLayout voiceLayout; // 如果是音频信息消息, 则显示这个
        public TextView voiceDurationText;
        public ImageView voicePlayIcon;
        public TextView revokeHintText; // 撤回后的提示文字

        public MessageViewHolder(View view)
        {
            super(view);

            timeText = (TextView)view.findViewById(R.id.txt_time);
            avatarView = (ImageView)view.findViewById(R.id.img_toux);
            messageText = (TextView) view.findViewById(R.id.txt_msg);
            imageMessageView = (ImageView)view.findViewById(R.id.imageView38);
            imageSendStatus = (ImageView)view.findViewById(R.id.imageView42);
            textSendStatus = (ImageView)view.findViewById(R.id.imageView43);
            blacklistHintText = (TextView)view.findViewById(R.id.txt_black);
            voiceLayout = (ConstraintLayout)view.findViewById(R.id.voice_layout);
            voiceDurationText = (TextView)view.findViewById(R.id.textView84);
            voicePlayIcon = (ImageView)view.findViewById(R.id.imageView134);
            revokeHintText = (TextView)view.findViewById(R.id.txtWithDrawHint);
        }
    }

    public ChatAdapter2(List<BottleInfo> msgs, long myId) {
        // The adapter keeps the caller's list itself, so callers that change it must notify the
        // adapter.
        messages = msgs;
        this.myUserId = myId;
    }

    /**
     * Refreshes only the first item whose bottleId and replyTime both match. Nothing happens when
     * none does.
     */
    public void updateMessage(long tempChatId, long firstPickUserTime)
    {
        for (int i = 0; i < messages.size(); ++i) {
            BottleInfo bottle = messages.get(i);
            if (bottle.bottleId == tempChatId && bottle.replyTime == firstPickUserTime) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Same matching rule as updateMessage: bottleId against the first argument, replyTime against
     * the second, first match only.
     */
    public void refreshMessage(long remoteChatId, long tempChatId)
    {
        for (int i = 0; i < messages.size(); ++i) {
            BottleInfo bottle = messages.get(i);
            if (bottle.bottleId == remoteChatId && bottle.replyTime == tempChatId) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        BottleInfo bottle = messages.get(position);
        // The order of checks matters. time == 1 wins over isRead, so such a row gets view type 2
        // even when isRead is set. Only rows with neither flag fall through to their own type.
        if (bottle.time == 1) {
            return 2;
        }

        if (bottle.isRead) {
            return 3;
        }

        return bottle.type;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        Log.d("onBindViewHolder 222", "-------------------------- onBindViewHolder, postion = " + position);

        BottleInfo bottle = messages.get(position);

        ///////////////////////////////////////////////////////////
        // 如果是系统提示信息
        if (bottle.isRead) {
            holder.messageText.setText(bottle.remark);
            return;
        }
        //////////////////////////////////////////////////////////

        boolean showTime = false;
        // 如果时间相差超过5分钟, 显示时间提示文字
        if (position-1>=0)
        {
            BottleInfo bottle1 = messages.get(position-1);

            // likeCount is treated as seconds and divided with integer division, so rows 1000 and
            // 1299 give 299/60 = 4 and hide the time, while 1000 and 1300 give 5 and show it. A
            // negative difference also hides it. The previous row counts even when it is a hint
            // row.
            if ((bottle.likeCount - bottle1.likeCount) / 60 < 5)
                showTime = false;
            else
                showTime = true;
        }
        else
        {
            showTime = true;
        }

        if (showTime)
        {
            String time = ToastUtil.formatTime(bottle.likeCount);
            holder.timeText.setText(time);
            holder.timeText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.timeText.setVisibility(View.GONE);
        }

        holder.revokeHintText.setVisibility(View.GONE); // 撤回的提示文字

        // 显示头像

        // 如果本地位置信息为空, 则查询本地缓存
        if (bottle.location.length()==0)
        {
            Record bottle2 = DriftBottleManager.getInstance().getBottleByChatId(bottle.bottleId);
            if (bottle2!=null)
            {
                bottle.location = bottle2.address;
            }
        }

        holder.avatarView.setVisibility(View.VISIBLE);
        ToastUtil.loadAvatar(bottle.location, holder.avatarView);
        // The click passes this item's time field to showUserInfo.
        holder.avatarView.setOnClickListener(view -> {

            ActivityHolder.getInstance().getActivity().showUserInfo(bottle.time);
        });

        // 默认不显示消息发送失败标志
        holder.imageSendStatus.setVisibility(View.INVISIBLE);
        holder.textSendStatus.setVisibility(View.INVISIBLE);
        // A reused holder keeps the spin of a sending row and the resend listener of a failed one.
        holder.imageSendStatus.clearAnimation();
        holder.textSendStatus.clearAnimation();
        holder.textSendStatus.setOnClickListener(null);
        // The view is null in layouts that lack txt_black.
        if (holder.blacklistHintText != null) {
            holder.blacklistHintText.setVisibility(View.GONE);
        }

        // 文字信息
        if (bottle.state == 0) {
            holder.messageText.setText(bottle.name);
            holder.messageText.setVisibility(View.VISIBLE);
            // 设置消息长按事件
            holder.messageText.setOnLongClickListener((view) -> {

                // 显示消息长按菜单
                ChatFragment fragment = (ChatFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
                if (fragment != null) {
                    fragment.showMessageMenu(view, bottle);
                }

                return true;
            });

            holder.imageMessageView.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.INVISIBLE);

            holder.textSendStatus.setVisibility(View.INVISIBLE);
            holder.textSendStatus.setClickable(false);

            // Kind 0 clears any spinner left running by a recycled row that was sending.
            if (bottle.kind == 0)
            {
                holder.textSendStatus.setVisibility(View.INVISIBLE);
                holder.textSendStatus.setClickable(false);
                holder.textSendStatus.setImageResource(R.mipmap.chat_pick_wait);
                holder.textSendStatus.clearAnimation();
            }
            else if (bottle.kind == 1)
            {
                // 文本正在发送
                holder.textSendStatus.setVisibility(View.VISIBLE);
                holder.textSendStatus.setImageResource(R.mipmap.chat_pick_wait);

                // One full turn per 1000 ms about the icon's centre, repeated until cleared.
                RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new LinearInterpolator()); // 不停顿
                animation.setDuration(1000);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setFillAfter(true);
                holder.textSendStatus.setAnimation(animation);

                holder.textSendStatus.setClickable(false);
            }
            else if (bottle.kind == 2)
            {
                holder.textSendStatus.setVisibility(View.VISIBLE);
                holder.textSendStatus.setClickable(true);
                holder.textSendStatus.setImageResource(R.mipmap.send_failure);
                // Mark the item as sending before the resend, whose reply may come at once, and
                // rebind everything so the spinner replaces the failure icon.
                holder.textSendStatus.setOnClickListener((view) -> {

                    bottle.kind = 1; // 文本正在发送
                    // The drift chat's manager holds the message and sends it; a picked bottle's
                    // first answer has no chat yet and goes to the bottle's thrower.
                    Record chat = DriftBottleManager.getInstance().getBottleByChatId(bottle.bottleId);
                    long toUid = chat != null ? chat.ownerId : DriftManager.getInstance().getCurrentBottle().getAuthorId();
                    DriftBottleManager.getInstance().sendMsg(bottle.bottleId, bottle.content, myUserId, toUid, 0, bottle.name, null, null);
                    notifyDataSetChanged();
                });
            }
            else if (bottle.kind == 4)
            {
                // Blacklist states are drawn only on rows of view type 1, which are own messages.
                if (getItemViewType(position) == 1) {
                    // 对方把我拉黑了
                    holder.textSendStatus.setVisibility(View.VISIBLE);
                    holder.textSendStatus.setClickable(true);
                    holder.textSendStatus.setImageResource(R.mipmap.send_failure);

                    holder.blacklistHintText.setVisibility(View.VISIBLE);
                    holder.blacklistHintText.setText("\u53d1\u9001\u5931\u8d25, \u5bf9\u65b9\u9001\u7ed9\u4e86\u4f60\u4e00\u4e2a\u5c0f\u9ed1\u5c4b");
                }
            }
            else if (bottle.kind == 5)
            {
                if (getItemViewType(position) == 1) {

                    // 我把对方拉黑, 撤回消息
                    holder.textSendStatus.setVisibility(View.VISIBLE);
                    holder.textSendStatus.setClickable(true);
                    holder.textSendStatus.setImageResource(R.mipmap.send_failure);

                    holder.blacklistHintText.setVisibility(View.VISIBLE);
                    holder.blacklistHintText.setText("\u53d1\u9001\u5931\u8d25, \u4f60\u5df2\u62c9\u9ed1\u5bf9\u65b9");
                }
            }
        }
        // 图片信息
        else if (bottle.state == 1) {
            holder.messageText.setVisibility(View.INVISIBLE);
            holder.imageMessageView.setVisibility(View.VISIBLE);
            holder.voiceLayout.setVisibility(View.INVISIBLE);

            // 发送状态
            if (bottle.kind == 0)
            {
                holder.imageSendStatus.setVisibility(View.INVISIBLE);
                holder.imageSendStatus.setClickable(false);
                holder.imageSendStatus.setImageResource(R.mipmap.chat_pick_wait);
                holder.imageSendStatus.clearAnimation();
            }
            else if (bottle.kind == 1)
            {
                // 图片正在发送
                holder.imageSendStatus.setVisibility(View.VISIBLE);
                holder.imageSendStatus.setImageResource(R.mipmap.chat_pick_wait);

                RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new LinearInterpolator()); // 不停顿
                animation.setDuration(1000);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setFillAfter(true);
                holder.imageSendStatus.setAnimation(animation);

                holder.imageSendStatus.setClickable(false);
            }
            else if (bottle.kind == 3)
            {
                holder.imageSendStatus.setVisibility(View.VISIBLE);
                holder.imageSendStatus.setClickable(true);
                holder.imageSendStatus.setImageResource(R.mipmap.send_failure);
                // 点击重发
                holder.imageSendStatus.setOnClickListener(view -> {
                    bottle.kind = 1; // 图片正在发送
                    PictureUploader.getInstance().uploadChatPictureWithTarget(bottle.bottleId, bottle.content, myUserId,
                            bottle.summary, 0);
                    notifyDataSetChanged();
                });
            }
            else if (bottle.kind == 4)
            {
                if (getItemViewType(position) == 1) {
                    // 对方把我拉黑了
                    holder.textSendStatus.setVisibility(View.VISIBLE);
                    holder.textSendStatus.setClickable(true);
                    holder.textSendStatus.setImageResource(R.mipmap.send_failure);

                    holder.blacklistHintText.setVisibility(View.VISIBLE);
                    holder.blacklistHintText.setText("\u53d1\u9001\u5931\u8d25, \u5bf9\u65b9\u9001\u7ed9\u4e86\u4f60\u4e00\u4e2a\u5c0f\u9ed1\u5c4b");
                }
            }
            else if (bottle.kind == 5)
            {
                if (getItemViewType(position) == 1) {

                    // 我把对方拉黑, 撤回消息
                    holder.textSendStatus.setVisibility(View.VISIBLE);
                    holder.textSendStatus.setClickable(true);
                    holder.textSendStatus.setImageResource(R.mipmap.send_failure);

                    holder.blacklistHintText.setVisibility(View.VISIBLE);
                    holder.blacklistHintText.setText("\u53d1\u9001\u5931\u8d25, \u4f60\u5df2\u62c9\u9ed1\u5bf9\u65b9");
                }
            }

            // The view is sized from the receiver's dimensions at half scale, truncated. For
            // example, 800x600 becomes 400x300 and 301 becomes 150.
            ViewGroup.LayoutParams lyParams = holder.imageMessageView.getLayoutParams();
            lyParams.width = bottle.receiver.getWidth2();
            lyParams.height = bottle.receiver.getHeight();

            // 缩小为原尺寸的一半
            lyParams.width = (int)((double)lyParams.width * 0.5);
            lyParams.height = (int)((double)lyParams.height * 0.5);

            holder.imageMessageView.setLayoutParams(lyParams);

            String url = bottle.summary; // 域名是否要去掉
            // For anonymous items summary is used as the full address. Otherwise it is a path
            // appended to the image host.
            if (!bottle.anonymous)
                url = app.session.login.ServerLoginApi.mediaBase + bottle.summary;

            ((RequestBuilder) com.bumptech.glide.Glide.with(holder.imageMessageView.getContext())
                    .load(url)
                    .placeholder(R.color.gray_light))
                    .into(holder.imageMessageView);

            holder.messageText.setVisibility(View.INVISIBLE);


            // The listener needs an effectively final copy because url is reassigned above.
            String finalUrl = url;
            // 点击打开预览窗口
            holder.imageMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The preview is opened with a single item built from this row's address.
                    List<com.luck.picture.lib.entity.LocalMedia> list = new ArrayList<com.luck.picture.lib.entity.LocalMedia>();
                    com.luck.picture.lib.entity.LocalMedia mediaInfo = new com.luck.picture.lib.entity.LocalMedia();
                    mediaInfo.setPath(finalUrl);
                    list.add(mediaInfo);

                    PictureSelectionModel model =
                            PictureSelector.create(ActivityHolder.getInstance().getActivity()).themeStyle(R.style.picture_default_style);// 主题样式设置
                    model.setRequestedOrientation(-1);
                    model.isNotPreviewDownload(true);
                    model.imageEngine(AppConfig.getImageEngine());
                    model.openExternalPreview(0, list);
                }
            });

            holder.imageMessageView.setOnLongClickListener((v) -> {

                // 显示消息长按菜单
                ChatFragment fragment = (ChatFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
                if (fragment != null) {
                    fragment.showMessageMenu(v, bottle);
                }

                return true;
            });
        }
        // 音频信息
        else if (bottle.state == 2) {
            holder.messageText.setVisibility(View.GONE);
            holder.imageMessageView.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.VISIBLE);

            // Duration text comes from level, formatted with argument 1.
            holder.voiceDurationText.setText(ToastUtil.formatDuration(bottle.level, 1));
            holder.voiceLayout.setOnClickListener(view -> {

                // 暂停背景音乐
                if (BackgroundMusicPlayer.getInstance().getMode() == 1)
                {
                    BackgroundMusicPlayer.getInstance().pause();
                }

                // 播放音频
                VoicePlayer.getInstance().playUrl(bottle.avatarUrl);
                // A completion listener that resets the play icon is registered only for view
                // types 0 and 1. The view type is read from the position captured at bind time.
                if (getItemViewType(position) == 0)
                {
                    VoicePlayer.getInstance().playWithListener(()->
                    {
                        // 停止动图播放
                        ImageView playIcon2 = holder.voicePlayIcon;
                        if (playIcon2 != null) {

                            // The icon may still hold the static placeholder, so only the animated
                            // drawable set by the click below is stopped.
                            android.graphics.drawable.Drawable drawable = playIcon2.getDrawable();
                            if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable && ((com.bumptech.glide.load.resource.gif.GifDrawable) drawable).isRunning()) {
                                ((com.bumptech.glide.load.resource.gif.GifDrawable) drawable).stop();
                                holder.voicePlayIcon.setImageResource(R.mipmap.wifi_03);
                            }
                        }
                    });
                }
                else if (getItemViewType(position) == 1)
                {
                    VoicePlayer.getInstance().playWithListener(()->
                    {
                        // 停止动图播放
                        ImageView playIcon2 = holder.voicePlayIcon;
                        if (playIcon2 != null) {

                            // The icon may still hold the static placeholder, so only the animated
                            // drawable set by the click below is stopped.
                            android.graphics.drawable.Drawable drawable = playIcon2.getDrawable();
                            if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable && ((com.bumptech.glide.load.resource.gif.GifDrawable) drawable).isRunning()) {
                                ((com.bumptech.glide.load.resource.gif.GifDrawable) drawable).stop();
                                holder.voicePlayIcon.setImageResource(R.mipmap.wifi_03);
                            }
                        }
                    });
                }

                // 显示声波动画
                ((RequestBuilder) com.bumptech.glide.Glide.with(holder.voicePlayIcon.getContext())
                        .asGif()
                        .load(R.mipmap.wifi)
                        .placeholder(R.mipmap.wifi_03))
                        .into(holder.voicePlayIcon);
            });

            holder.voiceLayout.setOnLongClickListener((view) -> {

                // 显示长按消息菜单
                ChatFragment fragment = (ChatFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
                if (fragment!=null)
                {
                    fragment.showMessageMenu(view, bottle);
                }

                return true;
            });
        }

        // 是否已撤回
        if (bottle.status == 1)
        {
            // 消息正文不显示
            holder.messageText.setVisibility(View.GONE);
            // 头像不显示
            holder.avatarView.setVisibility(View.GONE);
            // 图片不显示
            holder.imageMessageView.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);

            // 设置消息撤回提示文字
            holder.revokeHintText.setVisibility(View.VISIBLE);

            // Type 0 is a message from the other side (see onCreateViewHolder), so it gets the
            // third-person hint without a link.
            if (bottle.type == 0)
            {
                holder.revokeHintText.setText("ta\u64a4\u56de\u4e86\u4e00\u6761\u6d88\u606f");
            }
            else
            {
                // Only own messages reach here. A non-empty name marks a text message, which gets
                // the re-edit link that puts the text back into the input box.
                if (bottle.name.length() > 0) // 文本消息
                {
                    SpannableString ss = new SpannableString("\u4f60\u64a4\u56de\u4e86\u4e00\u6761\u6d88\u606f \u91cd\u65b0\u7f16\u8f91");
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            // 处理消息撤回提示(重新编辑)
                            ChatFragment fragment = (ChatFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
                            if (fragment!=null)
                            {
                                fragment.setInputText(bottle.name);
                            }
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);
                        }
                    }, 9, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // Overrides the link paint over the same range to a fixed colour, still
                    // without underline.
                    ss.setSpan(new UnderlineSpan(){

                        @Override
                        public void updateDrawState(@NonNull TextPaint tp) {
                            tp.setColor(Color.parseColor("#576b95"));//改變顏色
                            tp.setUnderlineText(false);//去除下劃線
                        }
                    }, 9, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // Without a movement method the ClickableSpan never receives taps.
                    holder.revokeHintText.setMovementMethod(LinkMovementMethod.getInstance());

                    // 去除点击后的雾状高亮
                    holder.revokeHintText.setHighlightColor(Color.TRANSPARENT);

                    holder.revokeHintText.setText(ss);
                }
                else
                {
                    holder.revokeHintText.setText("\u4f60\u64a4\u56de\u4e86\u4e00\u6761\u6d88\u606f");
                }
            }
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        MessageViewHolder holder = null;
        // Only view types 0 to 3 inflate a layout, so getItemViewType must never yield any other
        // value.
        if (viewType == 0)
        {
            // 对端发来的即时消息
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_other, parent, false);
            holder = new MessageViewHolder(view);
        }
        else if (viewType == 1)
        {
            // 自己发出的即时消息
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_own, parent, false);
            holder = new MessageViewHolder(view);
        }
        else if (viewType == 2)
        {
            // 客服系统消息
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_kefu, parent, false);
            holder = new MessageViewHolder(view);
        }
        else if (viewType == 3)
        {
            // 聊天消息提示(无关例如撤回提示)
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_hint, parent, false);
            holder = new MessageViewHolder(view);
        }

        return holder;
    }
}
