/*
 * Shows a one-to-one chat backed by KefuChatManager and binds its messages to a RecyclerView. On
 * creation it looks up session 1; if none is stored it requests chat info and shows loading,
 * otherwise it builds the list through initChatList. A text send builds a "msg_<uid>_<millis>" id,
 * adds a local BottleInfo to the manager and then calls sendMessage. A picture send goes through
 * the gallery picker, whose static listener uploads each file and finds this fragment by the tag
 * "chat_kefu_frag" to append it. chatUserId is shared state: while it is 0, sending and picking
 * are refused. setUserIdAndReload and reloadAt set it later and post their view work to the UI
 * thread.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppConfig;
import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.KefuChatManager;
import app.base.MainActivity;
import app.base.PictureUploader;
import app.base.AppManager;
import app.chat.adapter.SimpleChatAdapter;
import app.model.BottleInfo;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.Date;
import java.util.List;

public class ChatFragment3 extends DriftInputFragment {

    public static final String LOG_TAG = ChatFragment2.class.getSimpleName();

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView chatList = null;
    public SimpleChatAdapter chatAdapter = null;
    /**
     * Session id of the open chat. It stays 0 until findSessionId, setUserIdAndReload or reloadAt
     * supplies one, and both the send button and openPictureSelector refuse to act while it is 0.
     */
    public long chatUserId = 0;

    public static String getLogTag() {
        return LOG_TAG;
    }


    /**
     * Static result callback for the picker, so it holds no reference to the fragment. It keeps
     * the session id that was current when the picker opened.
     */
    public static class PictureResultListener implements OnResultCallbackListener<LocalMedia> {
        public long userId;

        public PictureResultListener(long id) {
            userId = id;
        }

        @Override
        public void onResult(List<LocalMedia> result) {

            // Each picked item gets its own upload and its own message id; maxSelectNum(1) in
            // openPictureSelector limits a pick to one image.
            for (LocalMedia media : result) {
                Log.i(LOG_TAG, "是否压缩:" + media.isCompressed());
                Log.i(LOG_TAG, "压缩:" + media.getCompressPath());
                Log.i(LOG_TAG, "原图:" + media.getPath());
                Log.i(LOG_TAG, "绝对路径:" + media.getRealPath());
                Log.i(LOG_TAG, "是否裁剪:" + media.isCut());
                Log.i(LOG_TAG, "裁剪:" + media.getCutPath());
                Log.i(LOG_TAG, "是否开启原图:" + media.isOriginal());
                Log.i(LOG_TAG, "原图路径:" + media.getOriginalPath());
                Log.i(LOG_TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(LOG_TAG, "Size: " + media.getSize());
                // The compressed path is the one uploaded, which exists because
                // openPictureSelector turns on isCompress(true).
                String path = media.getCompressPath();
                Log.i("MMM", "onResult: " + media.toString());
                LocationInfo current = AppManager.getInstance().getCurrentUser();
                long time = new Date().getTime();
                // The id joins the user id and the current millisecond, e.g. uid 42 at time 1234
                // gives "msg_42_1234", so two picks in the same millisecond would share an id.
                String chatId = "msg_" + current.getUid() + "_" + time;

                PictureUploader.UploadTask ack = PictureUploader.getInstance().uploadBottlePicture(userId, chatId, path);

                // The host is looked up by tag on each result; if no fragment carries
                // "chat_kefu_frag", the upload still starts but no local message is appended.
                ChatFragment3 hostFragment = (ChatFragment3) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_kefu_frag");
                if (hostFragment != null)
                    ChatFragment3.appendMessage(hostFragment, ack);
            }
        }

        @Override
        public void onCancel() {
            Log.i(LOG_TAG, "PictureSelector Cancel");
        }
    }

    /**
     * Requires initChatList to have created chatAdapter and chatList. It rebinds every row and
     * then scrolls to the last item.
     */
    public void refreshChatList() {
        activity.runOnUiThread(() -> {
            chatAdapter.notifyDataSetChanged();
            chatList.scrollToPosition(chatAdapter.getItemCount() - 1);
        });
    }

    /**
     * pos is the adapter position of the message whose send failed; only that row is redrawn
     * before the toast is shown.
     */
    public void onSendFailed(int pos) {
        activity.runOnUiThread(() -> {
            chatAdapter.notifyItemChanged(pos);
            ToastUtil.showToast("数据发送失败, 请重新发送", false);
        });
    }

    /**
     * Static entry used by PictureResultListener, which has no fragment instance of its own.
     */
    public static void appendMessage(ChatFragment3 hostFragment, PictureUploader.UploadTask ack) {
        hostFragment.sendPictureMessage(ack);
    }

    /**
     * Static accessor used by the lambdas and the refresh listener to read the current session id.
     */
    public static long getChatUserId(ChatFragment3 hostFragment) {
        return hostFragment.chatUserId;
    }

    /**
     * Used when the session id arrives after onCreateView returned without building the list. The
     * id is set at once, which unblocks sending before the posted UI work runs; initChatList then
     * creates the adapter on the UI thread.
     */
    public void setUserIdAndReload(long chatId) {
        chatUserId = chatId;
        this.getActivity().runOnUiThread(() -> {
            initChatList();
            chatAdapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    /**
     * Does not rebuild the list, so initChatList must already have run. pos counts back from the
     * end: with 40 items and pos 10 the view scrolls to index 30.
     */
    public void reloadAt(long chatId, int pos) {
        chatUserId = chatId;
        this.getActivity().runOnUiThread(() -> {
            chatAdapter.notifyDataSetChanged();
            chatList.scrollToPosition(chatAdapter.getItemCount() - pos);
            hideLoading();
        });
    }

    public void reloadLayout() {
        this.getActivity().runOnUiThread(() ->
            hideLoading()
        );
    }

    /**
     * Opens the single-image gallery picker for the current session. The result arrives later in
     * PictureResultListener.
     */
    public void openPictureSelector() {
        // 0 means the session id is not known yet, so picking is refused.
        if (chatUserId == 0) {
            ToastUtil.showToast("数据正在加载中,请稍后", false);
            return;
        }
        PictureSelectionModel model = PictureSelector
                .create(ActivityHolder.getInstance().getActivity())
                .openGallery(PictureMimeType.ofImage());
        model.imageEngine(AppConfig.getImageEngine());//选择风格
        model.setPictureUIStyle(com.luck.picture.lib.style.PictureSelectorUIStyle.ofDefaultStyle());
        model.isZoomAnim(true);
        // Single-selection mode together with maxSelectNum(1) limits a pick to one image,
        // compressed at quality 80.
        model.selectionMode(1);
        model.isCompress(true);
        model.synOrAsy(false);
        model.compressQuality(80);
        model.maxSelectNum(1);
        // The listener gets a copy of chatUserId as it is now.
        model.forResult(new PictureResultListener(chatUserId)); //结果监听
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity)this.getActivity();

        final StrokeTextView strokeTextView = rootView.findViewById(R.id.strokeTextView3);
        strokeTextView.setText("心岛-意见反馈");
        strokeTextView.setFontPath("fonts/FZZDHJW.TTF");
        strokeTextView.setStrokeColor(Color.parseColor("#ffffff"));

        View closeView = rootView.findViewById(R.id.imageView21);
        closeView.setOnClickListener(view -> closePublishFragment());

        TextView editView = rootView.findViewById(R.id.editText3);
        ImageButton chatButton = rootView.findViewById(R.id.imageButton13);
        // The send button checks the session id first, then the text.
        chatButton.setOnClickListener(view -> {
            if (ChatFragment3.getChatUserId(ChatFragment3.this) == 0) {
                ToastUtil.showToast("数据正在加载中,请稍后", false);
                return;
            }

            String text = editView.getText().toString();
            // Text made only of whitespace is rejected like empty text, and it stays in the input
            // box.
            if (text.length() == 0 || text.trim().length() == 0) {
                ToastUtil.showToast("不能发布空白信息", false);

            } else {
                LocationInfo current = AppManager.getInstance().getCurrentUser();
                long time = new Date().getTime();
                String chatId = "msg_" + current.getUid() + "_" + time;
                // One chatId is shared by the sent message and its local echo, which is listed
                // first so that the reply finds it.
                sendTextMessage(chatUserId, text, chatId);
                KefuChatManager.getInstance().sendMessage(chatUserId, chatId, 0, text, null, null);

                // The box is cleared only after a send that passed both checks.
                editView.setText("");
            }
        });

        registerKeyboardListener();

        ImageButton addPic = rootView.findViewById(R.id.img_add_pic);
        addPic.setOnClickListener(view -> {
            openPictureSelector();
        });

        // Both panels start hidden and hide themselves when tapped; nothing in this class shows
        // them.
        ConstraintLayout canForwardLayout = rootView.findViewById(R.id.layout1);
        canForwardLayout.setOnClickListener(view -> canForwardLayout.setVisibility(View.INVISIBLE));
        canForwardLayout.setVisibility(View.INVISIBLE);

        ConstraintLayout canReplyLayout = rootView.findViewById(R.id.layout2);
        canReplyLayout.setOnClickListener(view -> canReplyLayout.setVisibility(View.INVISIBLE));
        canReplyLayout.setVisibility(View.INVISIBLE);


        hideLoading();

        // Session 1 is the one looked up here. A result of 0 means no session is known, so chat
        // info is requested and chatList and chatAdapter stay null until setUserIdAndReload runs
        // initChatList.
        long existsSessionId = KefuChatManager.getInstance().findSessionId(1);
        if (existsSessionId == 0) {
            KefuChatManager.getInstance().requestChatInfo(1);
            showLoading();
            return rootView;
        }

        chatUserId = existsSessionId;
        initChatList();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("account manager fragment", "onDestroyView: ");
    }

    /**
     * chatId here is the session id, and chatTime is the message id string built by the caller,
     * which is stored in content. The text itself goes to the constructor.
     */
    public final void sendTextMessage(long chatId, String text, String chatTime)
    {
        LocationInfo current = AppManager.getInstance().getCurrentUser();
        BottleInfo chatMsg = new BottleInfo(chatId, text, 1, 0, current.getUid(), 1, 0);
        chatMsg.content = chatTime;
        KefuChatManager.getInstance().addMessage(chatMsg);

        // Requires initChatList to have run; it scrolls by the adapter's current item count.
        chatList.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Builds the local echo of an uploaded picture from the upload task's path, sizes and extra
     * text, flags it anonymous and files it under chatUserId.
     */
    public final void sendPictureMessage(PictureUploader.UploadTask ack)
    {
        LocationInfo current = AppManager.getInstance().getCurrentUser();
        BottleInfo chatMsg = new BottleInfo(chatUserId, 1, 1, ack.path, current.getUid(),1, ack.originalSize, ack.scaledSize, 0);
        chatMsg.content = ack.extraText;
        chatMsg.anonymous = true;
        KefuChatManager.getInstance().addMessage(chatMsg);

        chatList.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Can run more than once, for example from setUserIdAndReload. Each run installs a new adapter
     * over the manager's current messages and adds the listeners again.
     */
    public void initChatList()
    {
        refreshLayout = rootView.findViewById(R.id.refreshChatLayout);
        chatList = rootView.findViewById(R.id.contentChatView);

        LinearLayoutManager llm = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        // Stacking from the end keeps a short conversation against the bottom, as a chat expects.
        llm.setStackFromEnd(true);
        chatList.setLayoutManager(llm);
        List<BottleInfo> chatRecords = KefuChatManager.getInstance().getMessages(chatUserId);
        // A list with at most one record counts as history not yet loaded, so history is requested
        // and loading is shown; hideLoading must be called from elsewhere once it arrives.
        if (chatRecords.size() <= 1) {
            KefuChatManager.getInstance().requestHistory(chatUserId);
            showLoading();
        }
        chatAdapter = new SimpleChatAdapter(chatRecords);
        chatList.setAdapter(chatAdapter);
        // Keeps up to 300 off-screen rows built, so rows are not rebuilt while scrolling back.
        chatList.setItemViewCacheSize(300);

        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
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
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Only pull-down refresh is active; load-more and over-scroll are off.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableOverScroll(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A pull requests older history for the current session. The spinner is closed
                // after 500 ms whether or not the history has arrived.
                KefuChatManager.getInstance().requestHistory(ChatFragment3.getChatUserId(ChatFragment3.this));

                new Handler().postDelayed(() -> {
                    refreshLayout.finishRefreshing();
                }, 500);
            }
        });
    }
}
