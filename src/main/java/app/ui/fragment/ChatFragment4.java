/*
 * Shows one conversation as a scrolling list of message bubbles, with a text box, a picture picker
 * and a per-message option menu. onCreateView reads the Record passed under "chatinfo" and copies
 * its ids into fields. initViews then builds the adapter on the list VoiceFateManager2 keeps for
 * that chat, and asks for older messages when that list is empty. Outgoing text and pictures are
 * put into that shared list through applyMessage before they go to the server. The callbacks
 * loadMessages, onMessageAdded, updateProgress, onSendResult, onDeleteResult and onChangeResult
 * each move to the UI thread before notifying the adapter. loadMode is set before each history
 * request and decides whether a loaded page scrolls to the bottom or stays near the top.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import app.AppConfig;
import app.chat.adapter.ChatMessageAdapter;
import app.model.BottleInfo;
import app.model.Record;
import app.model2.LocationInfo;
import app.base.AppManager;
import app.base.DriftInputFragment;
import app.base.MainActivity;
import app.base.PictureUploader;
import app.base.PictureUploader.UploadTask;
import app.base.VoicePlayer;
import app.base.ActivityHolder;
import app.base.VoiceFateManager2;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.Date;
import java.util.List;

/**
 * 消息显示面板
 */
public class ChatFragment4 extends DriftInputFragment  {
    /**
     * Log tag, also used by the static MediaCallback, which has no fragment instance of its own.
     */
    public static final String TAG = ChatFragment4.class.getSimpleName();
    /**
     * Pull-down header above the list. Pulling it requests older messages. loadMessages stops its
     * spinner and turns pulling off after a page whose bLast is false.
     */
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView=null;
    /**
     * Built in initViews on VoiceFateManager2's list for targetId. The methods below only tell it
     * which rows changed, because the rows live in that shared list.
     */
    public ChatMessageAdapter adapter=null;

    /**
     * Stays 0 until onCreateView copies chatInfo.id into it. The send button refuses to send
     * while it is 0.
     */
    public long targetId=0;		//聊天对象ID
    /**
     * Copied from chatInfo.ownerId in onCreateView; handed to ChatMessageAdapter and read back
     * through getOwnerId.
     */
    public long ownerId=0;

    public int loadMode=0; //消息加载模式 0：最新的信息 1：更新的信息，需要向下滚动

    /**
     * Read from the "chatinfo" argument. Its id, ownerId and updatedTime go with every text send,
     * and updatedTime goes with every picture upload.
     */
    public Record chatInfo =null;

    /**
     * Looked up and hidden in onCreateView; the option menu shows the layout1 and layout2 overlays
     * instead.
     */
    public ConstraintLayout settingLayout=null;
    public ChatFragment4() {
        // Required empty public constructor
    }

    /**
     * Needs rootView to be inflated already; the font asset and the white stroke are applied again
     * on every call.
     */
    public final void setTitle(String titlename)
    {
        StrokeTextView txt_title = (StrokeTextView) rootView.findViewById(R.id.strokeTextView3);
        txt_title.setText(titlename);
        txt_title.setFontPath("fonts/FZZDHJW.TTF");
        txt_title.setStrokeColor(Color.parseColor("#ffffff"));
    }

    /**
     * Leaving the chat pops the activity's back stack; the popped view's teardown then runs
     * onDestroyView below.
     */
    @Override
    public  void closePublishFragment()
    {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Delete reply for row pos. The UI-thread block calls notifyWaitForData whatever the
     * errorcode, so it pairs with showWaitForDataFragment in the option menu. Only errorcode 0
     * removes the row; any other code shows a retry toast.
     */
    public void onDeleteResult(int pos,int errorcode,long ownerid)
    {
        getActivity().runOnUiThread(()-> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();

            if (errorcode == 0) {
                adapter.notifyItemRemoved(pos);
            } else {
                ToastUtil.showToast("操作失败,请重试", false);
            }
        });
    }

    /**
     * Upload progress for one message, matched by bottleid rather than by position; posted to the
     * UI thread because adapter changes must happen there.
     */
    public void updateProgress(long bottleid,long progress)
    {
        activity.runOnUiThread(()-> {
            adapter.refreshItemById(bottleid, progress);
        });
    }

    /**
     * VoiceFateManager2.onMessageStatus: a message was refused or failed; its row redraws.
     */
    public void onSendResult()
    {
        activity.runOnUiThread(()-> adapter.notifyDataSetChanged());
    }

    /**
     * Like onDeleteResult, but a success redraws row pos in place instead of removing it.
     */
    public void onChangeResult(int pos,int errorcode,long ownerid)
    {
        getActivity().runOnUiThread(()-> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();

            if (errorcode == 0) {
                //刷新需要标红的气泡
                adapter.notifyItemChanged(pos);
            } else {
                ToastUtil.showToast("操作失败,请重试", false);
            }
        });
    }

    /**
     * Each page is prepended to the list returned by getMessages(chatid). With 20 items present and 5
     * received, the new ones take positions 0-4 and insertCount is 5. A null or empty page inserts
     * nothing and leaves insertCount at 0.
     */
    public void loadMessages(long chatid,List<BottleInfo> chats,boolean bLast)
    {
        // Set before posting to the UI thread, so the send button's zero check passes as soon as
        // any page for this chat arrives.
        targetId = chatid;
        //合并
        getActivity().runOnUiThread(()-> {

            int insertCount = 0;
            // Pages are prepended, so older messages sit above the current ones. insertCount is
            // the only size the notify calls below use.
            if (chats != null && chats.size() > 0) {
                List<BottleInfo> mergedChats = VoiceFateManager2.getInstance().getMessages(chatid);
                mergedChats.addAll(0, chats);
                insertCount = chats.size();
            }

            // A non-last page stops the pull spinner. bHasNext ends false here whatever the list
            // holds, so pulling is then switched off.
            if (!bLast) {
                List<BottleInfo> mergedChats = VoiceFateManager2.getInstance().getMessages(targetId);

                boolean bHasNext = true;
                if (mergedChats.size() == 0 || mergedChats.size() <= 0) {
                    bHasNext = true;
                } else {
                    bHasNext = mergedChats.get(0).isRead;
                }
                bHasNext = false;
                refreshLayout.finishRefreshing();

                if (!bHasNext)
                    refreshLayout.setEnableRefresh(false);
            }
            // loadMode 1 (a pull for history) keeps the view near the top: the inserted rows go
            // above and the list moves up 50 px. Mode 0 (first load) jumps to the newest row, e.g.
            // position 24 when 25 rows exist.
            if (loadMode == 1)
            {
                adapter.notifyItemRangeInserted(0, insertCount);
                recyclerView.scrollBy(0, -50);
            }
            else
            {
                adapter.notifyItemRangeInserted(0, insertCount);
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }

            // Ends the spinner that initViews shows while the first page is awaited.
            hideLoading();
        });
    }


    /**
     * Only hides the loading spinner, on the UI thread; no rows are notified.
     */
    public void scheduleRefresh()
    {
        getActivity().runOnUiThread(()-> {
            hideLoading();
        });
    }

    public long getOwnerId(){
        return ownerId;
    }

    /**
     * A message entry changed, found by bottleId and replyTime. The list then scrolls to its
     * newest row.
     */
    public void onMessageAdded(BottleInfo bottleOne)
    {
        activity.runOnUiThread(()-> {
            adapter.refreshItemByIdAlt(bottleOne.bottleId, bottleOne.replyTime);
            // An empty list gives -1 here, and the guard then skips the scroll.
            int pos = adapter.getItemCount() - 1;
            if (pos >= 0)
                recyclerView.scrollToPosition(pos);
        });
    }

    //选择图片
    public void openPictureSelector()
    {
        // 进入相册
        PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                .openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage());
        model.imageEngine(AppConfig.getImageEngine());
        model.setPictureUIStyle(com.luck.picture.lib.style.PictureSelectorUIStyle.ofDefaultStyle());
        model.isZoomAnim(true);
        // Single selection of at most one image, with compression on, so onResult reads
        // getCompressPath.
        model.selectionMode(1);
        model.isCompress(true);
        model.synOrAsy(false);
        model.compressQuality(80);
        model.maxSelectNum(1);
        // targetId is taken now, so the pictures go to the chat that was open when the gallery
        // opened.
        model.forResult(new MediaCallback(targetId));
    }

    /**
     * Static, so it holds no reference to the fragment while the gallery is open; the live
     * fragment is looked up again when results come back.
     */
    public static class MediaCallback implements OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {
        public long chatId;

        public MediaCallback(long chatId) {
            this.chatId = chatId;
        }

        @Override
        public void onResult(List<com.luck.picture.lib.entity.LocalMedia> result) {
            // index keeps ids distinct within one batch, even in the same millisecond. Example
            // ids: "msg_<uid>_0_<millis>" and "msg_<uid>_1_<millis>".
            int index=0;
            for (com.luck.picture.lib.entity.LocalMedia media : result) {
                Log.i(TAG, "是否压缩:" + media.isCompressed());
                Log.i(TAG, "压缩:" + media.getCompressPath());
                Log.i(TAG, "原图:" + media.getPath());
                Log.i(TAG, "绝对路径:" + media.getRealPath());
                Log.i(TAG, "是否裁剪:" + media.isCut());
                Log.i(TAG, "裁剪:" + media.getCutPath());
                Log.i(TAG, "是否开启原图:" + media.isOriginal());
                Log.i(TAG, "原图路径:" + media.getOriginalPath());
                Log.i(TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(TAG, "Size: " + media.getSize());
                // The compressed file is uploaded, not the original, because the selector was
                // opened with isCompress(true).
                String filepath = media.getCompressPath();
                Log.i("MMM","onResult: " + media.toString());
                LocationInfo curruser = AppManager.getInstance().getCurrentUser();
                Date serverDate=new Date();
                //开始上传
                //localId
                String localId = "msg_" + curruser.getUid() + "_" + index + "_" + serverDate.getTime();
                // The fragment is found by the tag "chat_voicefate_frag". If no fragment holds
                // that tag, the picture is neither uploaded nor shown, though index still
                // advances.
                ChatFragment4 chatFrag = (ChatFragment4)(ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_voicefate_frag"));
                if (chatFrag != null) {
                    // The upload starts first; its task then supplies the path and sizes that
                    // sendPictureMessage puts into the local bubble under the same localId.
                    UploadTask task = PictureUploader.getInstance().uploadChatPictureWithItem(chatId,localId,chatFrag.chatInfo.updatedTime,filepath,index);
                    chatFrag.sendPictureMessage(task,localId);
                }
                index++;
            }
        }

        @Override
        public void onCancel() {
            // A cancel only logs; nothing is uploaded or shown.
            Log.i(TAG, "PictureSelector Cancel");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // Stored for the runOnUiThread calls in updateProgress, onSendResult and onMessageAdded.
        activity = (MainActivity)this.getActivity();



        ToastUtil.chatMode = 2;
        Bundle arguments = this.getArguments();
        chatInfo =(Record) arguments.getSerializable("chatinfo");
        // Without chat data there is no id to send to, so the fragment closes at once and none of
        // the views below are set up.
        if (chatInfo == null) {
            ToastUtil.showToast("数据错误", false);
            closePublishFragment();
            return rootView;
        }


        rootView.findViewById(R.id.imageView21).setOnClickListener(v-> {
            closePublishFragment();
        });
        TextView edtInput = (TextView)rootView.findViewById(R.id.editText3);

        ImageButton btnSend = (ImageButton)rootView.findViewById(R.id.imageButton13);
        btnSend.setOnClickListener(v-> {

            if (chatInfo != null && targetId == 0) {
                ToastUtil.showToast("数据正在加载中,请稍后", false);
                return;
            }

            String msg = edtInput.getText().toString();
            // The trim check rejects text made only of spaces, e.g. "   " trims to length 0.
            if (msg.length() == 0 || msg.trim().length() == 0) {
                ToastUtil.showToast("不能发布空白信息", false);
                return;
            }
            LocationInfo curruser = AppManager.getInstance().getCurrentUser();
            Date serverDate=new Date();

            //localId
            String localId = "msg_" + curruser.getUid() + "_" + serverDate.getTime();

            //显示 (first: the reply, read on the socket's thread, looks the message up by localId)
            sendTextMessage(targetId, msg, localId);

            //发送给服务器
            VoiceFateManager2.getInstance().sendMessage(chatInfo.id, localId, chatInfo.updatedTime, chatInfo.ownerId, 0, msg, null, null);
            // The box is cleared only after both the local bubble and the server call have been
            // issued.
            edtInput.setText("");
        });


        registerKeyboardListener();

        ImageButton btnaddpic = (ImageButton)rootView.findViewById(R.id.img_add_pic);
        btnaddpic.setOnClickListener(v->{

            openPictureSelector();
        });

        targetId = chatInfo.id;
        ownerId = chatInfo.ownerId;
        setTitle(chatInfo.title);
        initViews();

        settingLayout = rootView.findViewById(R.id.settinglayout);
        settingLayout.setVisibility(View.INVISIBLE);

        // Overlay behind the menu for the user's own messages. A tap anywhere on it hides it, and
        // with it the menu; it starts hidden.
        ConstraintLayout layoutother = (ConstraintLayout) rootView.findViewById(R.id.layout1);
        layoutother.setOnClickListener(v-> {
            layoutother.setVisibility(View.INVISIBLE);
        });
        layoutother.setVisibility(View.INVISIBLE);

        // The same dismiss-on-tap overlay, used by the menu for the other side's messages.
        ConstraintLayout layoutme = (ConstraintLayout) rootView.findViewById(R.id.layout2);
        layoutme.setOnClickListener(v-> {
            layoutme.setVisibility(View.INVISIBLE);
        });
        layoutme.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /**
     * Playback stops before the view goes away. The friend list, found by the tag
     * "message_voicefate_frag", is refreshed if it is still present.
     */
    @Override
    public void onDestroyView() {

        //停止播放，如果有
        VoicePlayer.getInstance().stop();

        MyFriendFragment fragfriend = (MyFriendFragment) ActivityHolder.getInstance().getActivity().
                getSupportFragmentManager().findFragmentByTag("message_voicefate_frag");

        //普通消息列表处理
        if (fragfriend != null)
            fragfriend.refreshLoveFragment();

        super.onDestroyView();
    }

    /**
     * Fills the same editText3 box that the send button reads.
     */
    public void setInputText(String text)
    {
        TextView txt_input = (TextView) rootView.findViewById(R.id.editText3);
        txt_input.setText(text);
    }


    /*
     * 显示选项对话框
     */
    public void showOptionsMenu(View parentView, BottleInfo bottle)
    {
        // Screen coordinates of the tapped bubble; both branches place the menu above it.
        int pos[] = new int[2];
        parentView.getLocationOnScreen(pos);
        int x = pos[0];
        int y = pos[1];
        // Direction 1 gets recall, copy and delete; the other direction gets report, copy and
        // delete. textView90 carries a different action in each branch.
        if (bottle.type == 1)
        {
           final ConstraintLayout settingLayout1 = rootView.findViewById(R.id.layout1);
            settingLayout1.setVisibility(View.VISIBLE);
            ConstraintLayout layoutotherOpt=(ConstraintLayout) rootView.findViewById(R.id.layout_chat_opt_own);


            TextView textViewDel = layoutotherOpt.findViewById(R.id.textView93);
            // setOnClickListener replaces the listener set by the last open, so each action always
            // uses the bottle passed in this time.
            textViewDel.setOnClickListener(v->{
                settingLayout1.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

                VoiceFateManager2.getInstance().deleteVoiceFate(bottle.bottleId, bottle.replyTime);
            });


            TextView textViewCopy = layoutotherOpt.findViewById(R.id.textView92);
            textViewCopy.setOnClickListener(v->{
                // bottle.name is what gets copied, in both branches.
                ToastUtil.copyToClipboard(v.getContext(), bottle.name);
                settingLayout1.setVisibility(View.INVISIBLE);
            });

            TextView textViewRecall = layoutotherOpt.findViewById(R.id.textView90);
            textViewRecall.setOnClickListener(v->{
                settingLayout1.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

                //撤回之前发送的信息
                VoiceFateManager2.getInstance().withdrawVoiceFate(bottle.bottleId, bottle.replyTime);
            });


            // Right-aligned with the bubble: x=100, width 600 and a menu 300 wide give leftMargin
            // 400. y=800 and a menu 120 tall give topMargin 680, just above it.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutotherOpt.getLayoutParams();
            params.leftMargin=x+parentView.getWidth()-layoutotherOpt.getWidth();
            params.topMargin=y-(layoutotherOpt.getHeight());
            layoutotherOpt.requestLayout();
        }
        else {
            final ConstraintLayout settingLayout1 = rootView.findViewById(R.id.layout2);
            settingLayout1.setVisibility(View.VISIBLE);

            ConstraintLayout layoutotherOpt=(ConstraintLayout) rootView.findViewById(R.id.layout_chat_opt_other);


            TextView textViewReport = layoutotherOpt.findViewById(R.id.textView90);
            textViewReport.setOnClickListener(v->{
                settingLayout1.setVisibility(View.INVISIBLE);
                // The toast is shown before report is called, so it does not wait for any result.
                ToastUtil.showToast("举报成功,我们会第一时间进行处理", false);

                //举报
                AppManager.getInstance().report(bottle.bottleId,bottle.name,4);
            });


            TextView textViewCopy = layoutotherOpt.findViewById(R.id.textView92);
            textViewCopy.setOnClickListener(v->{
                ToastUtil.copyToClipboard(v.getContext(), bottle.name);
                settingLayout1.setVisibility(View.INVISIBLE);
            });

            TextView textViewDel = layoutotherOpt.findViewById(R.id.textView93);
            textViewDel.setOnClickListener(v->{
                settingLayout1.setVisibility(View.INVISIBLE);
                ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

                VoiceFateManager2.getInstance().deleteVoiceFate(bottle.bottleId, bottle.replyTime);
            });

            layoutotherOpt.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutotherOpt.getLayoutParams();
            // Left-aligned with the bubble: x=100 gives leftMargin 100, with the same
            // above-the-bubble topMargin.
            params.leftMargin=x;
            params.topMargin=y-(layoutotherOpt.getHeight());
            layoutotherOpt.requestLayout();
        }
    }


    /*
     * 发送文本消息
     */
    public final void sendTextMessage(long chatid,String content,String localid)
    {
        // A local bubble for text. localid goes in content so the server reply can be matched to
        // it. applyMessage adds it to the shared list, and the item count is read afterwards so
        // the scroll reaches it.
        LocationInfo curruser = AppManager.getInstance().getCurrentUser();
        BottleInfo bottle = new BottleInfo(chatid,content,1,0,curruser.getUid(),1,0);
        bottle.content = localid;
        VoiceFateManager2.getInstance().applyMessage(bottle);
        //刷新
        int pos = adapter.getItemCount()-1;

        recyclerView.scrollToPosition(pos);

    }

    /**
     * Takes the chat from targetId, not from a parameter. It is called from MediaCallback once per
     * picked image with that image's upload task.
     */
    public final void sendPictureMessage(UploadTask task,String localid)
    {
        LocationInfo curruser = AppManager.getInstance().getCurrentUser();
        BottleInfo bottle = new BottleInfo(targetId,1,1,
                task.path,curruser.getUid(),1,task.originalSize,task.scaledSize,0);
        bottle.content = localid;
        // Only picture bubbles are marked anonymous here.
        bottle.anonymous = true;
        VoiceFateManager2.getInstance().applyMessage(bottle);
        //刷新
        int pos = adapter.getItemCount()-1;
        recyclerView.scrollToPosition(pos);
    }

    /*
     * 初始化视图
     */
    public void initViews()
    {

        // Requires targetId and ownerId to be set. The adapter is built on the list returned by
        // getMessages(targetId).
        refreshLayout = (TwinklingRefreshLayout)rootView.findViewById(R.id.refreshChatLayout);

        // Vertical list, oldest row at the top, newest at the bottom.
        recyclerView = (RecyclerView)rootView.findViewById(R.id.contentChatView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);


        // Clears any spinner left from before. showLoading below turns it on again only when there
        // is nothing to show yet.
        hideLoading();

        List<BottleInfo> chats = VoiceFateManager2.getInstance().getMessages(targetId);
        // An empty cache triggers a first request in mode 0, so loadMessages later jumps to the
        // bottom.
        if (chats.size() == 0) {
            loadMode = 0;
            //获取最后的消息
            VoiceFateManager2.getInstance().requestOldMessages(targetId);
            showLoading();
        }
        // The adapter holds the same list object that loadMessages prepends to; that shared list
        // is why notifying inserted ranges is enough.
        adapter = new ChatMessageAdapter(chats,ownerId);
        recyclerView.setAdapter(adapter);

        // Keeps up to 300 off-screen rows built, so scrolling back over history does not rebind
        // them.
        recyclerView.setItemViewCacheSize(300);
        //设置向下滚动
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        //监听滚动
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Both overrides only call super; scrolling triggers nothing else.
            @Override

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                //滚动状态改变

                super.onScrollStateChanged(recyclerView, newState);

            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                //正在滚动

                super.onScrolled(recyclerView, dx, dy);

            }

        });



        // Pull-down header with a custom arrow, 32 high. Load-more at the bottom is turned off, so
        // history comes only from pulling at the top.
        SinaRefreshView headerView = new SinaRefreshView(activity);
        headerView.setArrowResource(R.mipmap.wait_jh);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setHeaderHeight(32);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableOverScroll(true);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Mode 1 must be set before the request, so the page that answers it keeps the
                // view at the top.
                loadMode = 1;
                //请求更多的消息
                VoiceFateManager2.getInstance().requestOldMessages(targetId);
                // The spinner stops after 500 ms even if no page arrives; loadMessages may also
                // stop it.
                new Handler().postDelayed(() -> {
                    refreshLayout.finishRefreshing();
                },500);
            }
        });

        ImageView btnndetail = rootView.findViewById(R.id.imageView39);

        // The detail icon opens the report screen for this chat's id with the code 9.
        btnndetail.setOnClickListener(v-> {
            ActivityHolder.getInstance().getActivity().showReportFragment(targetId, 9);
        });
    }
}
