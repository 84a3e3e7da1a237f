/*
 * Shows the comments and likes of one topic (a Place) in a scrolling list, with a bottom input box
 * for posting a comment on the topic or a reply to a comment. onCreateView reads a TimeRange
 * argument: its start picks the topic and its end picks a comment to scroll to. If the topic is
 * cached, onCreateView binds it at once; otherwise it asks IslandManager for it, and the topic is
 * bound later through onTopicUpdated. bindTopic wires the list, adapter, load-more layout, send
 * button, keyboard listener and draft watcher, so anything that touches adapter, commentList,
 * refreshLayout or inputEdit needs it to have run first. Callbacks such as onCommentAdded and
 * onCommentsLoaded post their view work to the UI thread.
 */
package app.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.BottleLoveManager;
import app.base.IslandManager;
import app.base.CommentManager;
import app.base.DriftInputFragment;
import app.base.MainActivity;
import app.base.AppManager;
import app.chat.adapter.CommentAdapter;
import app.model.Topic;
import app.model2.LocationInfo;
import app.model2.Place;
import app.model2.Record;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class CommentFragment extends DriftInputFragment {

    public String logTag = "CommentFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView commentList = null;
    public CommentAdapter adapter = null;
    /**
     * Set from the bound Place's bottle id in bindTopic and used for every comment and like
     * request afterwards.
     */
    public long topicId = 0L;
    public View inputLayout = null;
    public ImageButton sendButton = null;
    public EditText inputEdit = null;
    /**
     * Comment id taken from the argument's range end; only values above 0 are treated as a target
     * to scroll to.
     */
    public long replyToId = 0L;


    /**
     * The flag is read inversely: true unselects and disables the button, false selects and
     * enables it. The text watcher passes false once there is text and true when the box is empty.
     */
    public final void setSendEnabled(boolean flag) {
        if (flag) {
            ToastUtil.setSelectedState(false, this.sendButton);
            this.sendButton.setEnabled(false);
            this.sendButton.setClickable(false);
        } else {
            ToastUtil.setSelectedState(true, this.sendButton);
            this.sendButton.setClickable(true);
            this.sendButton.setEnabled(true);
        }
    }

    /**
     * Shows or hides the two header buttons and their count labels together; the scroll listener
     * in bindTopic drives it.
     */
    public final void setActionsVisibility(int vis) {
        ImageButton replyBtn = (ImageButton) rootView.findViewById(R.id.replyBtn3);
        ImageButton loveBtn = (ImageButton) rootView.findViewById(R.id.loveBtn3);
        TextView replyText = (TextView) rootView.findViewById(R.id.txt_allcomment);
        TextView loveText = (TextView) rootView.findViewById(R.id.txt_alllove2);
        replyBtn.setVisibility(vis);
        loveBtn.setVisibility(vis);
        replyText.setVisibility(vis);
        loveText.setVisibility(vis);
    }

    /**
     * Bumps the comment counter by parsing the label's current text, which showCounts set to a
     * plain number. For example, "7" becomes "8". It then scrolls to the position addComment
     * returns, or to the last item when that position is -1.
     */
    public void onCommentAdded(Record comment) {
        getActivity().runOnUiThread(() -> {
            TextView replyText = (TextView) rootView.findViewById(R.id.txt_allcomment);
            int commentCountNum = Integer.valueOf(replyText.getText().toString());
            commentCountNum++;
            replyText.setText("" + commentCountNum);
            int pos = adapter.addComment(comment);
            adapter.notifyDataSetChanged();
            if (pos == -1) {
                commentList.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                commentList.scrollToPosition(pos);
            }
        });

    }

    public void onClose() {
        popBackStack();
    }

    /**
     * Refreshes the deleted comment's row through updateComment, shows a toast and closes the
     * activity's report fragment.
     */
    public void onCommentDeleted(Record comment) {
        getActivity().runOnUiThread(() -> {
            adapter.updateComment(comment);
            ToastUtil.showToast("删除成功", false);
            activity.dismissReportFragment();
        });
    }

    /**
     * Appends the page, ends the load-more animation, then positions the list. With a reply target
     * it jumps to the last item; otherwise it nudges the list down by 50 pixels.
     */
    public void onCommentsLoaded(List<Record> comments) {
        activity.runOnUiThread(() -> {
            adapter.appendComments(comments);
            refreshLayout.finishLoadmore();
            if(replyToId > 0) {
                commentList.scrollToPosition(adapter.getItemCount() - 1);
            } else if (false) {
                commentList.scrollToPosition(0);
            } else {
                commentList.scrollBy(0, 50);
            }
        });
    }

    /**
     * Does nothing while the adapter holds 10 items or fewer. With 11 or more, it ends the
     * load-more animation on the UI thread.
     */
    public void stopRefreshIfFull() {
        if (adapter.getItemCount() <= 10) {
            return;
        }

        activity.runOnUiThread(() -> {
            refreshLayout.finishLoadmore();
        });


    }

    public void onDataChanged() {
        activity.runOnUiThread(() ->  {
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Second route into bindTopic, used when onCreateView found no cached topic and returned
     * early.
     */
    public void onTopicUpdated(Place bb) {
        getActivity().runOnUiThread(() -> {
            bindTopic(bb);
        });
    }

    /**
     * Hands the comment id, reply id and like list to the adapter's expandReplies on the UI
     * thread.
     */
    public void onLikesChanged(long commentId, long replyId, List<Long> likes) {
        activity.runOnUiThread(() ->  {
            adapter.expandReplies(commentId, replyId, likes);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(logTag, "onActivityCreated: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach: ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView: ");
        // The activity cast is stored here so that callbacks like onCommentsLoaded can post
        // through it.
        rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        activity = (MainActivity) getActivity();
        if (getArguments() != null) {
            CommentManager.TimeRange range = (CommentManager.TimeRange) getArguments().getSerializable("basedata");
            // The range's end is the comment to scroll to and its start is the topic id looked up
            // below.
            replyToId = range.end;
            Place bb = IslandManager.getInstance().getBottle(range.start);
            if (bb == null) {
                IslandManager.getInstance().requestBottleComment(range.start);
                // Returning here skips both bindTopic and restoreDraft, so inputEdit stays null
                // until onTopicUpdated binds the topic.
                return rootView;
            }
            bindTopic(bb);

        }
        // Must follow bindTopic, because restoreDraft writes into inputEdit, which bindTopic
        // assigns.
        restoreDraft();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        // Tells the activity to refresh its list before the view is torn down.
        activity.onListUpdated();
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach: ");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, "onStop: ");
    }

    /**
     * Keeps the target Record as the input's tag, which the send handler reads back to fill in the
     * reply fields.
     */
    public void replyTo(Record ev) {
        inputEdit.setHint("回复：" + ev.getAuthorName());
        inputEdit.setTag(ev);
        ToastUtil.showKeyboard(inputEdit);
    }

    public void setPopBgVisibility(int vis) {
        ConstraintLayout bg = (ConstraintLayout) rootView.findViewById(R.id.popcomment_bg);
        bg.setVisibility(vis);
    }

    /**
     * Puts back the text the watcher last stored in IslandManager.lastKey; an empty draft leaves
     * the box untouched.
     */
    public void restoreDraft() {
        String content = IslandManager.getInstance().lastKey;
        if(content.length() > 0) {
            inputEdit.setText(content);
        }
    }

    public final void popBackStack() {
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Each call builds a new adapter and fresh listeners for the given topic, so a later call from
     * onTopicUpdated replaces the whole list state.
     */
    public final void bindTopic(Place bb) {
        showCounts(bb.getCommentCount(), bb.getLoveCount());

        boolean match = false;
        this.topicId = bb.getBottleId();

        commentList = (RecyclerView) this.rootView.findViewById(R.id.contentCommentList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        commentList.setLayoutManager(llm);

        List<Long> commentIds = CommentManager.getInstance().getBottleCommentIds(topicId);
        List<Topic> loves = BottleLoveManager.getInstance().getCommentsForBottle(topicId);
        // Likes are only requested when none are cached but the topic reports a positive like
        // count.
        if (loves.size() == 0 && bb.getLoveCount() > 0) {
            BottleLoveManager.getInstance().requestBottleLove(topicId);
        }
        adapter = new CommentAdapter(bb, commentIds, loves);
        commentList.setAdapter(adapter);
        // A cache this large keeps off-screen rows attached rather than rebinding them while
        // scrolling.
        commentList.setItemViewCacheSize(9999);
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("found_activity", "onScrollStateChanged newState = " + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = llm.findFirstVisibleItemPosition();
                Log.d("found_activity", "onScrolled pos = " + pos + ", dy = " + dy);
                ImageView top = (ImageView) rootView.findViewById(R.id.imageView24);
                // The header counts show only once the first visible position is past 1, and showCounts
                // starts them hidden.
                if(pos > 1) {
                    setActionsVisibility(View.VISIBLE);
                } else {
                    setActionsVisibility(View.INVISIBLE);
                }
            }
        });
        refreshLayout = (TwinklingRefreshLayout) this.rootView.findViewById(R.id.refreshReplyLayout);
        SinaRefreshView headerRefresh = new SinaRefreshView(activity);
        headerRefresh.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerRefresh);
        LoadingView lb = new LoadingView(activity);
        refreshLayout.setBottomView(lb);
        refreshLayout.setEnableOverScroll(false);
        // Pull-to-refresh is off; only load-more at the bottom is used.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout1) {
                // The adapter mode, set by the header buttons in showCounts, decides what to load:
                // 1 loads comments and 2 loads likes. Any other mode requests nothing, but the
                // animation still ends after 500 ms.
                if (adapter.getMode() == 1) {
                    CommentManager.getInstance().requestBottleComments(topicId, 0);
                } else if (adapter.getMode() == 2) {
                    BottleLoveManager.getInstance().requestBottleLove(topicId);
                }
                new Handler().postDelayed(() -> refreshLayout1.finishLoadmore(), 500);
            }
        });
        rootView.findViewById(R.id.imageView21).setOnClickListener(view -> popBackStack());

        View bottomInput = this.rootView.findViewById(R.id.inputLayout);
        this.inputLayout = bottomInput;
        this.inputEdit = (EditText) inputLayout.findViewById(R.id.editText3);
        // Scrolls to the comment whose id equals replyToId. Comments not yet cached are
        // skipped.
        if(this.replyToId > 0) {
            for(int i = 0; i < commentIds.size(); i++) {
                Record comment = CommentManager.getInstance().getComment(commentIds.get(i));
                if(comment != null) {
                    if(comment.getCommentId() == this.replyToId) {
                        commentList.scrollToPosition(i);
                        match = true;
                        break;
                    }
                }

            }
        } else  if(commentIds != null && commentIds.size() > 0) {
            commentList.scrollToPosition(0);
        }
        if(match == false) {
            // Runs when no cached comment matched, including the case with no reply target. The
            // request passes replyToId along, and the results arrive through onCommentsLoaded.
            CommentManager.getInstance().requestBottleComments(this.topicId, this.replyToId);
        }

        this.sendButton = (ImageButton) this.rootView.findViewById(R.id.imageButton13);
        this.setSendEnabled(true);
        this.sendButton.setOnClickListener(view -> {
            String content = inputEdit.getText().toString();
            // A whitespace-only entry such as "   " has length 3 but trims to 0, so it is rejected
            // the same as an empty one.
            if (content.length() == 0 || content.trim().length() == 0) {
                ToastUtil.showToast("不能发布空白信息", false);
            } else if (content.length() > 1000) {
                ToastUtil.showToast("内容超过一定长度，请分段发送", false);
            } else {
                long replyId = 0;
                long replyTime = 0;
                String replyContent = "";
                String location = "";
                String img = "";
                Record replyTo = (Record) inputEdit.getTag();
                // For a reply, the target comment supplies the author id, the author name, the
                // comment id and the comment text, in the Record slots named replyId,
                // replyContent, replyTime and location.
                if (replyTo != null) {
                    replyId = replyTo.getAuthorId();
                    replyContent = replyTo.getAuthorName();
                    replyTime = replyTo.getCommentId();
                    location = replyTo.getText();
                } else {
                    // no reply target: the comment goes to the topic itself
                    replyId = bb.getAuthorId();
                    location = bb.getText();
                    img = bb.getImageUrl();
                }
                LocationInfo latlong = AppManager.getInstance().getCurrentUser();
                // The id joins the user's uid and the current time, for example "42_1000" for
                // uid 42 at millisecond 1000.
                String id = latlong.getUid() + "_" + System.currentTimeMillis();
                // The topic id comes from the bound Place, so a comment always belongs to the
                // topic shown.
                Record comment = new Record(id, latlong.getUid(), latlong.getFaceUrl(), latlong.getNickname(), content, bb.getBottleId(), replyId, replyContent, replyTime, location, img, 0);
                CommentManager.getInstance().sendComment(comment);

                // Hiding the keyboard lets the layout listener below, once it sees the keyboard
                // gone, clear the text, the reply tag and the hint.
                ToastUtil.hideKeyboard(view);

                setSendEnabled(true);


            }

        });
        //监听键盘显示状态
        // A rebind replaces the listener of the bind before it, and onDestroyView removes it.
        addLayoutListener(inputEdit, () -> {
            // Runs on every layout pass of the window.
            Rect r = new Rect();
            Window window = ActivityHolder.getInstance().getActivity().getWindow();
            // 获取当前窗口可视区域大小
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            // 获取整个屏幕和状态栏、导航栏的高度
            int screenHeight = window.getDecorView().getRootView().getHeight();
            //计算出键盘高度
            int keyboardHeight = screenHeight - r.bottom;

            int height = ToastUtil.dpToPx(inputLayout.getContext(), 16);
            // The keyboard counts as open when it covers more than a quarter of the screen. For
            // example, with a screen height of 2000 and r.bottom at 1200, the height is 800, which
            // is above 500, so the input is lifted by 800 px plus the 16 dp margin. With r.bottom
            // at 1900 the height is 100, so the keyboard is treated as closed.
            if (keyboardHeight > screenHeight / 4) {
                // keyboardState 1 (open) and 2 (closed) stop repeated layout passes from redoing
                // the same change.
                if (keyboardState == 1) return;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) inputLayout.getLayoutParams();
                params.bottomMargin = keyboardHeight + height;
                inputLayout.requestLayout();
                keyboardState = 1;

            } else {
                if (keyboardState == 2) return;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) inputLayout.getLayoutParams();
                params.bottomMargin = height;
                inputLayout.requestLayout();
                keyboardState = 2;
                // Clearing the text fires the text watcher, which stores an empty draft and
                // disables the send button.
                inputEdit.setText("");
                inputEdit.clearFocus();
                inputEdit.setTag(null);
                inputEdit.setHint("请输入评论");
            }


        });

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("Kestrel:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("Kestrel:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("Kestrel:", "变化后:" + s + ";" + s.length());
                // Every edit overwrites the shared draft, so the text survives until the fragment
                // is next opened and restoreDraft runs.
                IslandManager.getInstance().lastKey = s.toString();
                if (s.length() > 0) {
                    setSendEnabled(false);
                } else {
                    setSendEnabled(true);
                }
            }
        });
    }

    /**
     * Starts the header buttons and counts hidden, and the scroll listener reveals them. Tapping
     * either love control switches the adapter to mode 2, and either reply control to mode 1.
     */
    public final void showCounts(int replayNum, int loveNum) {
        ImageButton replyBtn = (ImageButton) rootView.findViewById(R.id.replyBtn3);
        ImageButton loveBtn = (ImageButton) rootView.findViewById(R.id.loveBtn3);
        TextView replyText = (TextView) rootView.findViewById(R.id.txt_allcomment);
        TextView loveText = (TextView) rootView.findViewById(R.id.txt_alllove2);
        replyBtn.setVisibility(View.INVISIBLE);
        loveBtn.setVisibility(View.INVISIBLE);
        replyText.setVisibility(View.INVISIBLE);
        loveText.setVisibility(View.INVISIBLE);

        replyText.setText("" + replayNum);
        loveText.setText("" + loveNum);
        // The listeners reach the adapter only when tapped; bindTopic creates the adapter right
        // after this call.
        loveText.setOnClickListener(view -> {
            adapter.setMode(2);
        });
        loveBtn.setOnClickListener(view -> {
            adapter.setMode(2);
        });
        replyText.setOnClickListener(view -> {
            adapter.setMode(1);
        });
        replyBtn.setOnClickListener(view -> {
            adapter.setMode(1);
        });
    }
}
