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
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import app.AppConfig;
import app.chat.adapter.ChatAdapter2;
import app.model.BottleInfo;
import app.model.Record;
import app.base.ActivityHolder;
import app.base.DriftBottleManager;
import app.base.DriftInputFragment;
import app.base.DriftManager;
import app.base.PictureUploader;
import app.base.AppManager;
import app.base.VoicePlayer;
import app.model2.LocationInfo;
import app.model2.Place;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.driftbottle.DriftActivity;
import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Chat screen for one drift bottle. It has two modes, chosen by the "chatinfo" argument. When that
 * argument is null, the fragment shows a freshly picked bottle and `messages` backs the adapter
 * (manager mode 0). When it is set, the fragment shows an existing conversation and the adapter is
 * bound to the manager's list for `chatId` (mode 1).
 */
public class ChatFragment extends DriftInputFragment {
    public static final String TAG = ChatFragment.class.getSimpleName();

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;

    public ChatAdapter2 adapter = null;

    /**
     * Stays 0 until a conversation id is known. It is set from chatInfo, and later overwritten by
     * onMessageSent, onHistoryLoaded and onReceiveMessage. In history mode the send button refuses
     * to send while this is still 0.
     */
    public long chatId = 0;

    public long ownerId = 0;
    /**
     * Decides how onHistoryLoaded updates the list. With 0 it ends on the last item. With 1 (pull
     * to refresh) it stays at the new rows inserted at the top.
     */
    public int loadMode = 0;


    public Record chatInfo = null;

    /**
     * Only used as the adapter data in drift mode, and its first entry is the bottle itself. That
     * is why the message lookups below are guarded by mode 0.
     */
    public List<BottleInfo> messages = new ArrayList<>();

    public ConstraintLayout settingLayout = null;

    public static String getLogTag()
    {
        return TAG;
    }

    public static void addMediaMessageTo(ChatFragment fragment, long chatId, PictureUploader.UploadTask task, String localId)
    {
        fragment.addMediaMessage(chatId, task, localId);
    }

    public static void queueMediaMessageTo(ChatFragment fragment, long chatId, PictureUploader.UploadTask task, String localId)
    {
        fragment.queueMediaMessage(chatId, task, localId);
    }

    public static int setLoadMode(ChatFragment fragment, int mode)
    {
        fragment.loadMode = mode;
        return mode;
    }

    /**
     * Receives picker results and turns each picked image into an upload task plus a local
     * message. The fragment is found again by its tag rather than held directly. The lookup
     * depends on the fragment being registered as "chat_driftbottle_frag".
     */
    public static class PhotoSelectCallback implements OnResultCallbackListener<LocalMedia> {
        public long chatId;
        public PhotoSelectCallback(long chatId) { this.chatId = chatId;}
        @Override
        public void onResult(List<LocalMedia> result) {
            // Counts the picked items, so images picked in the same millisecond still get distinct
            // local ids.
            int index = 0;
            for (LocalMedia media : result) {
                Log.i(getLogTag(), "是否压缩:" + media.isCompressed());
                Log.i(getLogTag(), "压缩:" + media.getCompressPath());
                Log.i(getLogTag(), "原图:" + media.getPath());
                Log.i(getLogTag(), "绝对路径:" + media.getRealPath());
                Log.i(getLogTag(), "是否裁剪:" + media.isCut());
                Log.i(getLogTag(), "裁剪:" + media.getCutPath());
                Log.i(getLogTag(), "是否开启原图:" + media.isOriginal());
                Log.i(getLogTag(), "原图路径:" + media.getOriginalPath());
                Log.i(getLogTag(), "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(getLogTag(), "Size: " + media.getSize());
                String path =media.getCompressPath();
                Log.i("MMM", "onResult: " + media.toString());
                LocationInfo user = AppManager.getInstance().getCurrentUser();
                Date date = new Date();
                long ticks = date.getTime();
                // For example, uid 42, index 1 and ticks 5000 give "msg_42_1_5000". The
                // same string is stored in the message content and later matched by onMessageSent
                // and onSendResult.
                String localId = "msg_" + user.getUid() + "_" + index + "_" + ticks;

                ChatFragment fragment = (ChatFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");


                if (fragment != null) {
                    PictureUploader.UploadTask upload = PictureUploader.getInstance().uploadChatPictureWithTarget(chatId, localId, fragment.getOwnerId(), path, index);
                    // Mode 0 appends the message to this fragment's own list. Any other mode hands
                    // it to the manager's bottle list, which the adapter shows in history mode.
                    if (DriftBottleManager.getInstance().getMode() == 0)
                        ChatFragment.addMediaMessageTo(fragment, chatId, upload, localId);
                    else
                        ChatFragment.queueMediaMessageTo(fragment, chatId, upload, localId);
                }
                ++index;
            }

        }

        @Override
        public void onCancel() {
            // 取消
            Log.i(getLogTag(), "PictureSelector Cancel");
        }
    }

    /**
     * Drift-mode media message. `content` holds the local id until the server confirms the
     * message, so the pending entry can be found again by that string.
     */
    public final void addMediaMessage(long chatId, PictureUploader.UploadTask task, String localId)
    {
        LocationInfo user = AppManager.getInstance().getCurrentUser();

        BottleInfo chat = new BottleInfo(this.chatId, 1, 1, task.path, user.getUid(), 1, task.originalSize, task.scaledSize, 0);
        chat.content = localId;
        chat.anonymous = true;

        messages.add(chat);
        DriftBottleManager.getInstance().addPendingMsg(chat);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * History-mode counterpart: the message is not added to `messages`, because the adapter there
     * is bound to the manager's list.
     */
    public final void queueMediaMessage(long chatId, PictureUploader.UploadTask task, String localId)
    {
        LocationInfo user = AppManager.getInstance().getCurrentUser();

        BottleInfo chat = new BottleInfo(this.chatId, 1, 1, task.path, user.getUid(), 1, task.originalSize, task.scaledSize, 0);
        chat.content = localId;
        chat.anonymous = true;

        DriftBottleManager.getInstance().addMsgToBottle(chat);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Drift-mode text message, kept both in `messages` and in the manager's pending list.
     */
    public final void addOutgoingText(long chatId, String text, String localId)
    {
        LocationInfo user = AppManager.getInstance().getCurrentUser();

        BottleInfo chat = new BottleInfo(chatId, text, 1, 0, user.getUid(), 1, 0);
        chat.content = localId;

        messages.add(chat);
        DriftBottleManager.getInstance().addPendingMsg(chat);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * History-mode text message, stored only through the manager.
     */
    public final void queueOutgoingText(long chatId, String text, String localId)
    {
        LocationInfo user = AppManager.getInstance().getCurrentUser();

        BottleInfo chat = new BottleInfo(chatId, text, 1, 0, user.getUid(), 1, 0);
        chat.content = localId;

        DriftBottleManager.getInstance().addMsgToBottle(chat);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    public final void closeChat()
    {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void initHistoryView()
    {
        refreshLayout = rootView.findViewById(R.id.refreshChatLayout);
        recyclerView = rootView.findViewById(R.id.contentChatView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        hideLoading();

        List<BottleInfo> msgList = DriftBottleManager.getInstance().getMsgList(chatId);


        // With fewer than 14 cached messages, older ones are requested right away and the loading
        // indicator stays up until onHistoryLoaded. loadMode 0 makes that result end on the last
        // message.
        if (msgList.size() < 14)
        {
            loadMode = 0;
            DriftBottleManager.getInstance().requestOldMsgs(chatId);
            showLoading();
        }

        // In history mode the adapter shares the manager's list, so rows prepended there by
        // onHistoryLoaded appear without rebuilding the adapter.
        adapter = new ChatAdapter2(msgList, ownerId);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemViewCacheSize(300);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.wait_jh);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setHeaderHeight(32);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableOverScroll(true);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Marks this load as a pull to refresh, so the result is inserted above the
                // existing rows.
                setLoadMode(ChatFragment.this, 1);
                DriftBottleManager.getInstance().requestOldMsgs(getChatId(ChatFragment.this));

                final Handler handler = new Handler();
                // The refresh header is released half a second later, whether or not the request
                // has answered yet.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshing();
                    }
                }, 500);
            }
        });

        ImageView imageView = rootView.findViewById(R.id.imageView39);

        imageView.setOnClickListener(view -> {
            ActivityHolder.getInstance().getActivity().showReportFragment(chatId, 4);
        });
    }
    public static long getChatId(ChatFragment fragment) { return fragment.chatId;}


    public void initDriftView(Place place)
    {
        refreshLayout = rootView.findViewById(R.id.refreshChatLayout);
        recyclerView = rootView.findViewById(R.id.contentChatView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);


        // The bottle itself is shown as the first message of the chat
        BottleInfo bottleInfo = new BottleInfo(0L, place.getText(), 0, 0, place.getAuthorId(), 0, 0);
        if (place.getMsgType() == 1) {
            bottleInfo.avatarUrl = place.getVoiceUrl();
            bottleInfo.level = place.getVoiceLength();
            bottleInfo.state = 2;
        }
        bottleInfo.likeCount = place.getCreatedAt();
        bottleInfo.location = place.getAuthorFaceUrl();
        messages.add(bottleInfo);


        // Any history loaded for this screen ends on the last item.
        loadMode = 0;

        adapter = new ChatAdapter2(messages, ownerId);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemViewCacheSize(300);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.wait_jh);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setHeaderHeight(32);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableOverScroll(true);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                setLoadMode(ChatFragment.this, 1);
                DriftBottleManager.getInstance().requestOldMsgs(getChatId(ChatFragment.this));

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshing();
                    }
                }, 500);
            }
        });

        ImageView imageView = rootView.findViewById(R.id.imageView39);

        imageView.setOnClickListener(view -> {
            // If the bottle is already known to the manager, the report uses that record's id with
            // kind 4. Otherwise it reports the current bottle with kind 3.
            Record record = DriftBottleManager.getInstance().getBottleByBottleId(place.getBottleId());
            if (record == null) {
                ActivityHolder.getInstance().getActivity().showReportFragment(DriftManager.getInstance().getCurrentBottle(), 3);
            }
            else {
                ActivityHolder.getInstance().getActivity().showReportFragment(record.id, 4);
            }
        });
    }

    public final void setTitleText(String text)
    {
        StrokeTextView textView = rootView.findViewById(R.id.strokeTextView3);
        textView.setText(text);
        textView.setFontPath("fonts/FZZDHJW.TTF") ;
        textView.setStrokeColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onKeyboardOpened() {
        // Guards the empty list, where the last index would be -1.
        if ((adapter.getItemCount() - 1) >= 0)
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * In drift mode with only the bottle entry present (nothing sent yet), back shows the settings
     * panel instead of leaving. In every other case it closes the chat.
     */
    public void handleBack() {
        if (chatInfo == null && messages.size() == 1) {
            settingLayout.setVisibility(View.VISIBLE);
        }
        else
            closeChat();
    }

    /**
     * In mode 0 a removal ignores the passed index. The position is recomputed by matching
     * replyTime to bottleId and that entry is removed. A refused delete removes nothing, as its
     * bottleId 0 would match the bottle's own row. In mode 1 the caller's index is used unchanged.
     */
    public void removeMessage(int index, int errorId, long bottleId)
    {
        if (errorId == 0 && DriftBottleManager.getInstance().getMode() == 0)
        {
            index = 0;
            for (Iterator<BottleInfo> iterator = messages.iterator(); iterator.hasNext();) {
                BottleInfo msg = iterator.next();
                if (msg.replyTime == bottleId) {
                    iterator.remove();
                    break;
                }
                ++index;
            }
        }

        final int index2 = index;

        // Adapter calls are posted to the UI thread, so this method can be called from any thread.
        getActivity().runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            if (errorId == 0)
                adapter.notifyItemRemoved(index2);
            else
                ToastUtil.showToast("操作失败,请重试", false);
        });
    }

    public void updateMessageProgress(long chatId, long bottleId)
    {
        activity.runOnUiThread(() -> {
            adapter.updateMessage(chatId, bottleId);
        });
    }

    /**
     * Matches the pending message by its local id in `content`, then writes in the server values.
     * Only the first match is updated. kind 0 is the value set once a message is confirmed.
     */
    public void onMessageSent(long bottleId, long replyTime, String content, long timestamp)
    {
        chatId = bottleId;
        for (BottleInfo msg : messages) {
            if (msg.content.equals(content))
            {
                msg.replyTime = replyTime;
                msg.bottleId = bottleId;
                msg.likeCount = timestamp;
                msg.kind = 0;
                break;
            }
        }

        activity.runOnUiThread(() -> {
            adapter.updateMessage(bottleId, replyTime);
        });
    }

    /**
     * Only the first message whose content equals the local id is marked. It gets kind 2 (3 for a
     * picture), except type 600 gives kind 4 and type 601 gives kind 5. Those two types also stamp
     * the current time in seconds and suppress the failure toast. Outside mode 0 no message is
     * touched, but an error still shows the toast.
     */
    public void onSendResult(boolean error, String content, int type)
    {
        boolean error0 = error;
        if (DriftBottleManager.getInstance().getMode() == 0) {
            for (BottleInfo msg : messages) {
                if (msg.content.equals(content)) {

                    msg.kind = msg.state == 1 ? 3 : 2;

                    if (type == 600) {
                        msg.kind = 4;
                        msg.likeCount = System.currentTimeMillis() / 1000;
                        error0 = false;
                    }
                    else if (type == 601) {
                        msg.kind = 5;
                        msg.likeCount = System.currentTimeMillis() / 1000;
                        error0 = false;
                    }
                    break;
                }
            }
        }

        final boolean error1 = error0;

        activity.runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            if (error1) ToastUtil.showToast("数据发送失败, 请重新发送", false);
        });
    }

    /**
     * Same index rule as removeMessage. The entry is kept with its withdrawn flag set, so the row
     * is redrawn rather than removed.
     */
    public void markMessageWithdrawn(int index, int errorId, long bottleId)
    {
        if (errorId == 0 && DriftBottleManager.getInstance().getMode() == 0)
        {
            index = 0;
            for (BottleInfo msg : messages) {
                if (msg.replyTime == bottleId) {
                    msg.status = 1;
                    break;
                }
                ++index;
            }
        }

        final int index2 = index;

        getActivity().runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            if (errorId == 0)
                adapter.notifyItemChanged(index2);
            else
                ToastUtil.showToast("操作失败,请重试", false);
        });
    }

    public long getOwnerId() { return ownerId;}

    /**
     * `chatId` is set before the UI work is posted. New rows are prepended to the manager's list
     * at position 0, and count is how many rows the adapter is told of (0 in drift mode, whose
     * adapter shows `messages`, or for a null or empty batch).
     */
    public void onHistoryLoaded(long bottleId, List<BottleInfo> msgs, boolean finished)
    {
        chatId = bottleId;

        getActivity().runOnUiThread(() -> {
            int count = 0;
            if (msgs !=null && msgs.size() > 0)
            {
                DriftBottleManager.getInstance().getMsgList(bottleId).addAll(0, msgs);
                if (chatInfo != null)
                    count = msgs.size();
            }


            // An unfinished result releases the header and disables pull to refresh.
            if (finished == false)
            {
                List<BottleInfo> msgList = DriftBottleManager.getInstance().getMsgList(chatId);
                if (msgList.size() != 0 && msgList.size() > 0) {
                    BottleInfo msg = msgList.get(0);
                    if (msg.isRead == true)
                    {
                    }
                }
                refreshLayout.finishRefreshing();
                refreshLayout.setEnableRefresh(false);
            }

            // Inserting at the top keeps the rows already shown, in both modes.
            adapter.notifyItemRangeInserted(0, count);
            if (loadMode == 1)
            {
                // The small scroll then moves the view 50 pixels back toward the new rows.
                recyclerView.scrollBy(0, -50);
            }
            else
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);

            hideLoading();
        });
    }

    public boolean exitOnDestroy = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        activity = ActivityHolder.getInstance().getActivity();

        // Picture uploads read the chat mode from ToastUtil.
        ToastUtil.chatMode = 1;

        rootView.findViewById(R.id.imageView21).setOnClickListener(view -> handleBack());

        TextView content = rootView.findViewById(R.id.editText3);
        ImageButton send = rootView.findViewById(R.id.imageButton13);

        send.setOnClickListener(v -> {
            // In history mode, sending waits until the conversation id is known.
            if (chatInfo != null && chatId == 0) {
                ToastUtil.showToast("数据正在加载中,请稍后",false);
            }
            else {
                String message = content.getText().toString();
                // Rejects empty and whitespace-only input.
                if (message.length() == 0 || message.trim().length() == 0) {
                    ToastUtil.showToast("不能发布空白信息", false);
                } else {
                    // Drift mode replies to the current bottle and adds the message locally. The
                    // message is listed before it is sent, so that the reply finds it.
                    // History mode sends to the record's id and queues the message through the
                    // manager. In this path the local id has no index: uid 42 and ticks 5000
                    // give "msg_42_5000".
                    if (chatInfo == null) {
                        LocationInfo user = AppManager.getInstance().getCurrentUser();
                        Date date = new Date();
                        long ticks = date.getTime();
                        String localId = "msg_" + user.getUid() + "_" + ticks;

                        Place bottle = DriftManager.getInstance().getCurrentBottle();

                        addOutgoingText(chatId, message, localId);
                        DriftBottleManager.getInstance().sendMsg(chatId, localId, bottle.getBottleId(), bottle.getAuthorId(), 0, message, null, null);
                    }
                    else {
                        LocationInfo user = AppManager.getInstance().getCurrentUser();
                        Date date = new Date();
                        long ticks = date.getTime();
                        String localId = "msg_" + user.getUid() + "_" + ticks;
                        queueOutgoingText(chatId, message, localId);
                        DriftBottleManager.getInstance().sendMsg(chatInfo.id, localId, chatInfo.fromId, chatInfo.ownerId, 0, message, null, null);
                    }

                    // The input is cleared only after a non-blank message has been handed over.
                    content.setText("");
                }
            }
        });

        registerKeyboardListener();
        ImageButton addPic = (ImageButton) rootView.findViewById(R.id.img_add_pic);
        addPic.setOnClickListener(view -> openImagePicker());

        hideLoading();

        // A null argument selects drift mode. Each branch sets the manager mode after building its
        // view.
        chatInfo = (Record) getArguments().getSerializable("chatinfo");
        if (chatInfo == null)
        {
            Place bottle = DriftManager.getInstance().getCurrentBottle();
            setTitleText(bottle.getAuthorName());
            this.ownerId = bottle.getBottleId();
            initDriftView(bottle);
            DriftBottleManager.getInstance().setMode(0);
        }
        else {
            this.chatId = chatInfo.id;
            ownerId = chatInfo.fromId;
            setTitleText(chatInfo.title);
            initHistoryView();

            DriftBottleManager.getInstance().setMode(1);
        }

        settingLayout = rootView.findViewById(R.id.settinglayout);
        settingLayout.setVisibility(View.INVISIBLE);

        ImageView imageView63 = rootView.findViewById(R.id.imageView63);
        imageView63.setOnClickListener(v -> {
            closeChat();
            // onDestroyView reads this flag to decide whether to call cancelThrow.
            exitOnDestroy = true;
        });

        ImageView imageView62 = rootView.findViewById(R.id.imageView62);
        imageView62.setOnClickListener(v -> {
            settingLayout.setVisibility(View.INVISIBLE);
        });

        ConstraintLayout optLayout1 = rootView.findViewById(R.id.layout1);
        optLayout1.setOnClickListener(v->{
            optLayout1.setVisibility(View.INVISIBLE);
        });
        optLayout1.setVisibility(View.INVISIBLE);

        ConstraintLayout optLayout2 = rootView.findViewById(R.id.layout2);
        optLayout2.setOnClickListener(v->{
            optLayout2.setVisibility(View.INVISIBLE);
        });
        optLayout2.setVisibility(View.INVISIBLE);

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Teardown clears the current bottle and stops voice playback whichever mode was open. The
        // system UI flags are only reset when no chat dialog fragment is present and the time slot
        // is 2 or 3. When that dialog exists, its adapter is refreshed instead.
        activity.onChatStarted();
        activity.dismissReportFragment();
        if (exitOnDestroy)
            ((DriftActivity)ActivityHolder.getInstance().getActivity()).cancelThrow();
        DriftManager.getInstance().setCurrentBottle(null);
        VoicePlayer.getInstance().stop();
        ChatDialogFragment dialogFragment = (ChatDialogFragment)(activity.getSupportFragmentManager().findFragmentByTag("chat_drfitbottle_dlg_frag"));
        if (dialogFragment == null && (ToastUtil.getTimeSlot() == 2 || ToastUtil.getTimeSlot() == 3))
        {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (dialogFragment != null)
            dialogFragment.refreshAdapter();
        super.onDestroyView();
        Log.d("chat drift bottle fragment", "onDestroyView: ");
    }

    public void refreshView()
    {
        getActivity().runOnUiThread(()->{
                hideLoading();
        });
    }


    /**
     * Only mode 0 appends the incoming message to `messages`. The adapter refresh runs in both
     * modes.
     */
    public void onReceiveMessage(BottleInfo message)
    {
        if (message != null && DriftBottleManager.getInstance().getMode() == 0)
        {
            chatId = message.bottleId;
            messages.add(message);
        }

        activity.runOnUiThread(()->{
            adapter.refreshMessage(message.bottleId, message.replyTime);
            int count = adapter.getItemCount() - 1;

            if (count >= 0) recyclerView.scrollToPosition(count);
        });
    }

    public void openImagePicker() {
        // The current `chatId` is captured when the picker opens. Results then go through
        // PhotoSelectCallback.
        PictureSelectionModel selectionModel = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                .openGallery(PictureMimeType.ofImage());

        selectionModel.imageEngine(AppConfig.getImageEngine());
        selectionModel.setPictureUIStyle(com.luck.picture.lib.style.PictureSelectorUIStyle.ofDefaultStyle());
        selectionModel.isZoomAnim(true);
        selectionModel.selectionMode(1);
        selectionModel.isCompress(true);
        selectionModel.synOrAsy(false);
        selectionModel.compressQuality(80);
        selectionModel.maxSelectNum(1);
        selectionModel.forResult(new PhotoSelectCallback(this.chatId));
    }

    public void setInputText(String text)
    {
        TextView input = (TextView) rootView.findViewById(R.id.editText3);
        input.setText(text);
    }

    /**
     * Own messages (type 1) offer withdraw, copy and delete. Other messages offer report, copy and
     * delete. Both menus use the same child ids, so each child is looked up inside its own layout.
     * The listeners are replaced on every call, so they always act on the message that was
     * pressed.
     */
    public void showMessageMenu(View view, BottleInfo message)
    {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];


        if (message.type == 1)
        {
            ConstraintLayout layout = rootView.findViewById(R.id.layout1);
            layout.setVisibility(View.VISIBLE);

            ConstraintLayout optLayout = rootView.findViewById(R.id.layout_chat_opt_own);

            TextView textView1 = optLayout.findViewById(R.id.textView90);
            textView1.setOnClickListener(v->{
                layout.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
                DriftBottleManager.getInstance().withdrawMsg(message.bottleId, message.replyTime);
            });

            TextView textView2 = optLayout.findViewById(R.id.textView92);
            textView2.setOnClickListener(v->{
                ToastUtil.copyToClipboard(v.getContext(), message.name);
                layout.setVisibility(View.INVISIBLE);
            });

            TextView textView3 = optLayout.findViewById(R.id.textView93);
            textView3.setOnClickListener(v->{
                layout.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
                DriftBottleManager.getInstance().deleteMsg(message.bottleId, message.replyTime);
            });

            ConstraintLayout.LayoutParams lp =(ConstraintLayout.LayoutParams) optLayout.getLayoutParams();
            // Right-aligns the menu with the pressed view and places it just above that view. For
            // example, x 100, view width 300 and menu width 200 give a left margin of 200. With y
            // 800 and menu height 120, the top margin is 680.
            lp.leftMargin = x + view.getWidth() - optLayout.getWidth();
            lp.topMargin = y - optLayout.getHeight();

            optLayout.requestLayout();
        }
        else {
            ConstraintLayout layout = rootView.findViewById(R.id.layout2);
            layout.setVisibility(View.VISIBLE);

            ConstraintLayout optLayout = rootView.findViewById(R.id.layout_chat_opt_other);

            TextView textView1 = optLayout.findViewById(R.id.textView90);
            textView1.setOnClickListener(v->{
                layout.setVisibility(View.INVISIBLE);

                ToastUtil.showToast("举报成功,我们会第一时间进行处理", false);
                AppManager.getInstance().report(message.bottleId, message.name, 4);
            });

            TextView textView2 = optLayout.findViewById(R.id.textView92);
            textView2.setOnClickListener(v->{
                ToastUtil.copyToClipboard(v.getContext(), message.name);
                layout.setVisibility(View.INVISIBLE);
            });

            TextView textView3 = optLayout.findViewById(R.id.textView93);
            textView3.setOnClickListener(v->{
                layout.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
                DriftBottleManager.getInstance().deleteMsg(message.bottleId, message.replyTime);
            });

            optLayout.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams lp =(ConstraintLayout.LayoutParams) optLayout.getLayoutParams();
            // For messages from others, the menu lines up with the view's left edge instead.
            lp.leftMargin = x;
            lp.topMargin = y - optLayout.getHeight();

            optLayout.requestLayout();
        }
    }


}
