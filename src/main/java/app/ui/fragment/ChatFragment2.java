/*
 * Shows a one-to-one chat screen. It reads a Record from the arguments and wires the title, input
 * box, send and picture buttons and the two popup menus. If the record id is 0 it asks ChatManager
 * to create the chat and waits for loadChat; otherwise it binds the message list at once. Results
 * from ChatManager come back through the public callbacks (loadChat, prependMessages,
 * appendMessage, onSendResult, onDeleteResult, onStatusChanged, onUploadProgress), and each one
 * switches to the UI thread before touching the adapter. chatId stays 0 until a chat is known, and
 * sending text or pictures is refused until then.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;

import app.AppConfig;
import app.chat.adapter.ChatAdapter;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.LocationInfo;
import app.base.ActivityHolder;
import app.base.ChatManager;
import app.base.DriftInputFragment;
import app.base.PictureUploader;
import app.base.AppManager;
import app.base.VoicePlayer;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.Date;
import java.util.List;

// 与单一用户的聊天窗口
public class ChatFragment2 extends DriftInputFragment {
    public static final String logTag = ChatFragment2.class.getSimpleName();
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    /**
     * Stays null until setupChatList runs. onKeyboardOpened checks for null, but the other
     * UI-thread callbacks use it directly, so they expect setupChatList to have run first.
     */
    public ChatAdapter chatAdapter = null;
    /**
     * Server-side chat id. A value of 0 means no chat has been created or loaded yet, and both the
     * send button and openPicturePicker show a waiting toast instead of acting.
     */
    public long chatId = 0;
    /**
     * Controls how prependMessages scrolls after inserting older messages. With 1 the list is
     * nudged up by 50 px so the view stays near the top; with 0 it jumps to the last item.
     * setupChatList's initial load sets 0, and pull-to-refresh sets 1.
     */
    public int pageMode = 0; // 0:底部跳转 1:顶部定位
    /**
     * Set only when a new chat is being created. The next setupChatList call then inserts the
     * greeting row once and clears the flag.
     */
    public boolean needsWelcome = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container,false);
        activity = ActivityHolder.getInstance().getActivity();
        ToastUtil.chatMode = 0;

        // The arguments must carry a serializable Record under "chatinfo". Its title becomes the
        // header text, its id decides between creating and loading a chat, and its ownerId is
        // passed to createChat and sendMessage.
        Record chat = (Record)getArguments().getSerializable("chatinfo");
        StrokeTextView chatTitle = (StrokeTextView)rootView.findViewById(R.id.strokeTextView3);
        chatTitle.setText(chat.title);
        // 设置字体
        chatTitle.setFontPath("fonts/FZZDHJW.TTF");
        chatTitle.setStrokeColor(Color.parseColor("#ffffff"));

        View retView = rootView.findViewById(R.id.imageView21);
        retView.setOnClickListener((k)->{
            closePublishFragment();
        });

        TextView textView = (TextView) rootView.findViewById(R.id.editText3);
        ImageButton sendButton = (ImageButton)rootView.findViewById(R.id.imageButton13);
        sendButton.setOnClickListener((k)->{
            if(chatId == 0) {
                ToastUtil.showToast("数据正在加载中,请稍后", false);
                return;
            }

            String content = textView.getText().toString();
            // Whitespace-only input is rejected. For example, "   " has length 3 but a trimmed
            // length of 0, so it falls through to the empty-message toast.
            if(content.length() != 0 && content.trim().length() != 0) {
                // 发送聊天消息
                LocationInfo user = AppManager.getInstance().getCurrentUser();
                Date nowdate = new Date();
                // Builds a unique message id. For example, uid 1700 sent at 1700000000123 ms
                // gives "msg_1700_1700000000123".
                String content2 = "msg_"+user.getUid()+"_"+nowdate.getTime();
                // The local copy is added first, and then the same generated id is handed to
                // ChatManager.sendMessage, so both records share one id.
                sendTextMessage(chatId, content, content2);
                ChatManager.getInstance().sendMessage(chatId, content2, chat.ownerId, 0, content, null, null);

                // The input is cleared only on the send path; a rejected blank entry is left as
                // typed.
                textView.setText("");
            } else {
                ToastUtil.showToast("不能发布空白信息", false);
            }
        });

        // 注册键盘监听
        registerKeyboardListener();

        // 添加图片按钮
        ImageButton picButton = (ImageButton)rootView.findViewById(R.id.img_add_pic);
        picButton.setOnClickListener((View v) -> {
            openPicturePicker();
        });

        // Both overlay menus start hidden, and tapping anywhere on an overlay hides it again. This
        // is how the popups opened by showMessageMenu are dismissed.
        ConstraintLayout menu1 = (ConstraintLayout)rootView.findViewById(R.id.layout1);
        menu1.setOnClickListener((View v) -> {
            menu1.setVisibility(View.INVISIBLE);
        });
        menu1.setVisibility(View.INVISIBLE);
        ConstraintLayout menu2 = (ConstraintLayout)rootView.findViewById(R.id.layout2);
        menu2.setOnClickListener((View v) -> {
            menu2.setVisibility(View.INVISIBLE);
        });
        menu2.setVisibility(View.INVISIBLE);

        // With id 0 the list is not built here. loadChat later stores the new id and calls
        // setupChatList, and needsWelcome makes that first build add the greeting row.
        if(chat.id == 0) {
            // 创建新的会话
            ChatManager.getInstance().createChat(chat.ownerId);
            needsWelcome = true;
        } else {
            chatId = chat.id;
            setupChatList();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Tears down in this order: tell the host activity via onChatStarted, dismiss any report
        // overlay, stop voice playback and restore the main view, and only then let the superclass
        // destroy the view.
        activity.onChatStarted();
        activity.dismissReportFragment();
        // 停止语音
        VoicePlayer.getInstance().stop();
        activity.restoreMainView();
        super.onDestroyView();
        Log.d("chat fragment", "onDestroyView: ");
    }

    // 滚动到最后一条消息
    @Override
    public void onKeyboardOpened() {
        // The count check skips scrolling when the list is empty, where the target position would
        // be -1.
        if(chatAdapter != null && chatAdapter.getItemCount()-1 >= 0) {
            recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);
        }
    }

    // 配置并打开图片选择器
    public void openPicturePicker() {
        // Opens the gallery for images only, with one selection at most (selectionMode 1,
        // maxSelectNum 1) and compression at quality 80. The result goes to a PictureResultHandler
        // that captures the chatId current at this moment.
        if(chatId == 0) {
            ToastUtil.showToast("数据正在加载中,请稍后", false);
            return;
        }
        PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance().getActivity()).openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage());
        model.imageEngine(AppConfig.getImageEngine());
        model.setPictureUIStyle(com.luck.picture.lib.style.PictureSelectorUIStyle.ofDefaultStyle());
        model.isZoomAnim(true);
        model.selectionMode(1);
        model.isCompress(true);
        model.synOrAsy(false);
        model.compressQuality(80);
        model.maxSelectNum(1);
        model.forResult(new PictureResultHandler(chatId));
    }

    /**
     * The whole list is redrawn whatever the outcome. retCode is not read; only isServerError
     * decides whether the failure toast is shown.
     */
    public void onSendResult(int retCode, boolean isServerError) {
        activity.runOnUiThread(() -> {
            chatAdapter.notifyDataSetChanged();
            if(isServerError) {
                ToastUtil.showToast("数据发送失败, 请重新发送", false);
            }
        });
    }

    public void onDeleteResult(int deleteCount, int retCode2) {
        // Clears the activity's wait state first, because the delete action showed it through
        // showWaitForDataFragment. On retCode2 == 0 the value deleteCount is used as the adapter
        // position to remove; otherwise a failure toast is shown.
        getActivity().runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            if(retCode2 == 0) {
                chatAdapter.notifyItemRemoved(deleteCount);
            } else {
                ToastUtil.showToast("操作失败,请重试", false);
            }
        });
    }

    // 状态改变
    public void onStatusChanged(int clientId, int optCode) {
        // Same pattern as onDeleteResult. It ends the wait state, and on optCode 0 it redraws the
        // row at adapter position clientId (used after a recall); any other code shows a failure
        // toast.
        getActivity().runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            if(optCode == 0) {
                chatAdapter.notifyItemChanged(clientId);
            } else {
                ToastUtil.showToast("操作失败,请重试", false);
            }
        });
    }

    public void onUploadProgress(long uniqId, long progress) {
        // Progress is matched to a row by uniqId, which is the id generated when the picture was
        // picked.
        activity.runOnUiThread(() -> {
            chatAdapter.refreshMessage(uniqId, progress);
        });
    }

    // 聊天加载完毕
    public void loadChat(long chatId) {
        // The id is stored on the calling thread so the send and picture actions unlock at once.
        // The list is then built on the UI thread, because setupChatList touches views.
        this.chatId = chatId;
        getActivity().runOnUiThread(()->{
            setupChatList();
            hideLoading();
        });
    }

    // 追加聊天记录
    public void prependMessages(long chatId, List<BottleInfo> messages, boolean refresh) {
        // Inserts an older page at index 0 of ChatManager's list and notifies that range. When
        // refresh is false, the greeting row is also placed at the top if the list is empty or its
        // first item is unread, and pull-to-refresh is turned off. For example, 10 older messages,
        // refresh false and an unread first item give itemCount 11.
        this.chatId = chatId;
        getActivity().runOnUiThread(()->{
            int itemCount = 0;
            if(messages != null) {
                if(messages.size() > 0) {
                    ChatManager.getInstance().getMessages(chatId).addAll(0, messages);
                    itemCount = messages.size();
                }
            }

            if(!refresh) {
                List<BottleInfo> oldMessages = ChatManager.getInstance().getMessages(this.chatId);
                boolean needAdd = false;
                // The greeting is added when the list is empty or its top item has isRead false. A
                // list whose first item is already read gets no greeting.
                if(oldMessages.size() == 0 || (oldMessages.size() > 0 && oldMessages.get(0).isRead == false)) {
                    needAdd = true;
                }
                if(needAdd) {
                    BottleInfo temp = new BottleInfo("礼貌并有趣的打招呼，是一段良好关系的开始~");
                    oldMessages.add(0, temp);
                    itemCount++;
                }

                refreshLayout.finishRefreshing();
                // With refresh false, the refresh spinner is stopped and further pulls are
                // disabled, so this call is the last page load for this view.
                refreshLayout.setEnableRefresh(false);
            }

            // 刷新
            if(pageMode == 1) {
                chatAdapter.notifyItemRangeInserted(0, itemCount);
                recyclerView.scrollBy(0, -50);
            } else {
                chatAdapter.notifyItemRangeInserted(0, itemCount);
                recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);
            }

            hideLoading();
        });
    }

    public void refreshView() {
        getActivity().runOnUiThread(() -> {
            // 取消动画
            hideLoading();
        });
    }

    public void appendMessage(BottleInfo message) {
        activity.runOnUiThread(() -> {
            // Updates the existing row identified by bottleId and replyTime instead of inserting a
            // new one, then scrolls to the last item if the list is not empty.
            chatAdapter.refreshMessageStatus(message.bottleId, message.replyTime);

            int pos = chatAdapter.getItemCount()-1;
            if(pos >= 0) {
                recyclerView.scrollToPosition(pos);
            }
        });
    }

    public final void sendTextMessage(long chatId, String content, String uniqId) {
        // Builds the outgoing message from the content, then sets its content field to the
        // generated uniqId. It adds the message through ChatManager and scrolls to the end. It
        // touches recyclerView, so it must run on the UI thread after setupChatList.
        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        BottleInfo message = new BottleInfo(chatId, content, 1, 0, userInfo.getUid(), 1, 0);
        message.content = uniqId;
        // 本地添加消息
        ChatManager.getInstance().addMessage(message);
        // 刷新消息
        recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);
    }

    // 发送图片的消息
    public final void sendPictureMessage(PictureUploader.UploadTask ack) {
        // Called by PictureResultHandler with the task returned by uploadChatPicture. It builds an
        // anonymous picture message from the task's path and its original and scaled sizes, copies
        // extraText into content, adds the message and scrolls to the bottom.
        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        BottleInfo message = new BottleInfo(chatId, 1, 1, ack.path, userInfo.getUid(), 1, ack.originalSize, ack.scaledSize, 0);
        message.content = ack.extraText;
        message.anonymous = true;
        // 本地添加消息
        ChatManager.getInstance().addMessage(message);
        // 刷新消息
        recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);
    }

    // 创建Recycler
    public void setupChatList() {
        // Runs either from onCreateView, when the chat id is known, or from loadChat. It
        // configures pull-to-refresh, creates the adapter over ChatManager's list for chatId, and
        // hooks up the report menu.
        refreshLayout = (TwinklingRefreshLayout)rootView.findViewById(R.id.refreshChatLayout);
        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.wait_jh);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setHeaderHeight(32);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableOverScroll(true);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A pull asks ChatManager for an older page in top mode. The spinner is stopped
                // after 500 ms whether or not data has arrived; the page itself is inserted later
                // by prependMessages.
                pageMode = 1; // 客户操作
                // 加载更多数据
                ChatManager.getInstance().loadOldMessages(chatId);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshing();
                    }
                }, 500);
            }
        });

        recyclerView = (RecyclerView)rootView.findViewById(R.id.contentChatView);
        // 设置LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // 设置适配器
        List<BottleInfo> messages = ChatManager.getInstance().getMessages(chatId);

        // 如果需要插入欢迎界面
        if(needsWelcome) {
            // The greeting is inserted only once, because the flag is cleared here.
            // Pull-to-refresh is turned off for a freshly created chat.
            BottleInfo temp = new BottleInfo("礼貌并有趣的打招呼，是一段良好关系的开始~");
            messages.add(0, temp);
            needsWelcome = false;
            refreshLayout.setEnableRefresh(false);
        }
        hideLoading();

        // Fewer than 14 cached messages trigger an initial older-page load in bottom mode, with
        // the loading indicator shown. For example, 3 cached messages load more, while 14 do not.
        // hideLoading runs first, so the indicator stays only when this load starts.
        if(messages.size() < 14) {
            pageMode = 0;
            ChatManager.getInstance().loadOldMessages(chatId);
            showLoading();
        }
        chatAdapter = new ChatAdapter(messages);
        recyclerView.setAdapter(chatAdapter);
        // Keeps up to 300 off-screen rows built, so scrolling back through a long chat does not
        // rebind each row.
        recyclerView.setItemViewCacheSize(300);
        // 显示最后一条数据
        recyclerView.scrollToPosition(chatAdapter.getItemCount()-1);

        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // 滚动监听(未做处理)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        ImageView chatMenu = (ImageView)rootView.findViewById(R.id.imageView39);
        chatMenu.setOnClickListener((View v) -> {
            // The menu icon opens the report screen for this chat, passing chatId and the value 2.
            ActivityHolder.getInstance().getActivity().showReportFragment(chatId, 2);
        });
    }

    public void setInputText(String content) {
        TextView textView = (TextView) rootView.findViewById(R.id.editText3);
        textView.setText(content);
    }

    public void showMessageMenu(View view, BottleInfo message) {
        // Shows the own-message popup (type 1: recall, copy, delete) or the other-user popup
        // (report, copy, delete), placed from the pressed view's screen position. The listeners
        // are rebound on every call so they act on the message passed in this time.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // 获得坐标
        int x = location[0];
        int y = location[1];

        if (message.type == 1) {   // 自己的消息
            ConstraintLayout menu = (ConstraintLayout)rootView.findViewById(R.id.layout1);
            menu.setVisibility(View.VISIBLE);

            ConstraintLayout menuLayout = (ConstraintLayout)rootView.findViewById(R.id.layout_chat_opt_own);
            TextView recallTextView = (TextView)menuLayout.findViewById(R.id.textView90);
            recallTextView.setOnClickListener((View v) -> {
                menu.setVisibility(View.INVISIBLE);

                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
                ChatManager.getInstance().withdrawMessage(message.bottleId, message.replyTime);
            });
            TextView copyTextView = (TextView)menuLayout.findViewById(R.id.textView92);
            copyTextView.setOnClickListener((View v) -> {
                // Copy puts message.name on the clipboard, not message.content.
                ToastUtil.copyToClipboard(v.getContext(), message.name);
                menu.setVisibility(View.INVISIBLE);
            });
            TextView deleteTextView = (TextView)menuLayout.findViewById(R.id.textView93);
            deleteTextView.setOnClickListener((View v) -> {
                menu.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
                ChatManager.getInstance().deleteMessage(message.bottleId, message.replyTime);
            });

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) menuLayout.getLayoutParams();
            // Right-aligns the own-message menu with the bubble and places it its own height
            // above. For example, a view at x 100 with width 400 and a menu width of 200 gives
            // leftMargin 300.
            lp.leftMargin = x+view.getWidth()-menuLayout.getWidth();
            lp.topMargin = y - menuLayout.getHeight();
            menuLayout.requestLayout();
        } else {    // 他人的消息
            ConstraintLayout menu = (ConstraintLayout)rootView.findViewById(R.id.layout2);
            menu.setVisibility(View.VISIBLE);

            ConstraintLayout menuLayout = (ConstraintLayout)rootView.findViewById(R.id.layout_chat_opt_other);
            TextView reportTextView = (TextView)menuLayout.findViewById(R.id.textView90);
            reportTextView.setOnClickListener((View v) -> {
                menu.setVisibility(View.INVISIBLE);
                ToastUtil.showToast("举报成功,我们会第一时间进行处理", false);
                AppManager.getInstance().report(message.bottleId, message.name, 2);
            });
            TextView copyTextView = (TextView)menuLayout.findViewById(R.id.textView92);
            copyTextView.setOnClickListener((View v) -> {
                ToastUtil.copyToClipboard(v.getContext(), message.name);
                menu.setVisibility(View.INVISIBLE);
            });
            TextView deleteTextView = (TextView)menuLayout.findViewById(R.id.textView93);
            deleteTextView.setOnClickListener((View v) -> {
                menu.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

                ChatManager.getInstance().deleteMessage(message.bottleId, message.replyTime);
            });

            menuLayout.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) menuLayout.getLayoutParams();
            // The other-user menu is left-aligned with the pressed view and sits its own height
            // above the view's top.
            lp.leftMargin = x;
            lp.topMargin = y - menuLayout.getHeight();
            menuLayout.requestLayout();
        }
    }

    /**
     * Static, so it holds only the chatId captured when the picker opened. For each picked item it
     * starts an upload of the compressed file and passes the returned task to the fragment tagged
     * "chat_frag", if that fragment is found, which shows the message locally.
     */
    public static class PictureResultHandler implements OnResultCallbackListener<LocalMedia> {
        public long chatId;

        public PictureResultHandler(long chatId) {
            this.chatId = chatId;
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            int i = 0;
            for (LocalMedia media : result) {
                Log.i(logTag, "是否压缩:" + media.isCompressed());
                Log.i(logTag, "压缩:" + media.getCompressPath());
                Log.i(logTag, "原图:" + media.getPath());
                Log.i(logTag, "绝对路径:" + media.getRealPath());
                Log.i(logTag, "是否裁剪:" + media.isCut());
                Log.i(logTag, "裁剪:" + media.getCutPath());
                Log.i(logTag, "是否开启原图:" + media.isOriginal());
                Log.i(logTag, "原图路径:" + media.getOriginalPath());
                Log.i(logTag, "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(logTag, "Size: " + media.getSize());

                // Only the compressed path is uploaded, which depends on the picker having been
                // opened with isCompress(true).
                String path = media.getCompressPath();

                Log.i("MMM", "onResult: " + media.toString());

                // 上传图片
                LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
                Date nowdate = new Date();
                // The item index keeps ids distinct when several items are handled in the same
                // millisecond. For example, uid 1700, index 0 and time 1700000000123 give
                // "msg_1700_0_1700000000123".
                String content2 = "msg_"+userInfo.getUid()+"_"+i+"_"+nowdate.getTime();

                PictureUploader.UploadTask ack = PictureUploader.getInstance().uploadChatPicture(chatId, content2, path, i++);

                // 刷新主界面消息
                ChatFragment2 fragment = (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                if(fragment != null) {
                    fragment.sendPictureMessage(ack);
                }
            }
        }

        @Override
        public void onCancel() {
            Log.i(logTag, "PictureSelector Cancel");
        }
    }
}
