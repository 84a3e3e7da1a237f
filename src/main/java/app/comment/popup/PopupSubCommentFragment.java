/*
 * Shows a slide-in popup listing the replies under one parent comment, with an input bar to post a
 * new reply. onCreateView reads the tapped Record from the arguments, looks up its parent through
 * CommentManager, gives the parent and its reply id list to the adapter, and requests more replies
 * when that list holds at most one. The send handler builds a new Record aimed at the parent, or
 * at the Record that setReplyTarget stored as the input's tag. Typed text is copied into
 * IslandManager.lastKey as a draft that restoreDraft puts back on the next open.
 * refreshCommentList, deleteComment and refreshAdapter push changes into the adapter on the UI
 * thread.
 */
package app.comment.popup;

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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.CommentManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.chat.adapter.CommentAdapter2;
import app.ui.fragment.CommentFragment;
import app.model2.LocationInfo;
import app.model2.Record;
import app.storage.ToastUtil;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.callevex.driftbottle.R;

import java.util.List;

public class PopupSubCommentFragment extends DriftInputFragment {
    public String logTag = "PopupSubComment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView commentList = null;
    public CommentAdapter2 adapter = null;
    public View inputLayout = null;
    public ImageButton sendButton = null;
    public EditText inputEditText = null;

    /**
     * On open transits, the entering popup slides up from one own-height below and the leaving
     * view slides up off the top. Close transits mirror this downward. Any other transit gets a
     * zero-distance translation, so a 400 ms animation is still returned instead of null.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        // 4097: fragment open transit, 8194: fragment close transit
        if (transit == 4097) {
            if (enter) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, -1.0f);
            }

        } else if (8194 == transit) {
            if (enter) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0);
            } else {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            }
        }
        if (animation == null) {
            animation = new TranslateAnimation(0, 0, 0, 0);
        }
        animation.setDuration(400);
        return animation;
    }

    @Override
    public void onDestroyView() {
        // Hides the backdrop that onCreateView made visible on the host comment fragment; if no
        // fragment has that tag, nothing happens.
        CommentFragment fragment = (CommentFragment) activity.getSupportFragmentManager().findFragmentByTag("comment_frag");
        if (fragment != null) {
            fragment.setPopBgVisibility(View.INVISIBLE);
        }
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }

    /**
     * Passing true, as the code does whenever the input is empty, greys out and disables the send
     * button; false enables it again.
     */
    public final void updateSendButton(boolean b) {
        if (b) {
            ToastUtil.setSelectedState(false, sendButton);
            sendButton.setEnabled(false);
            sendButton.setClickable(false);
        } else {
            ToastUtil.setSelectedState(true, sendButton);
            sendButton.setClickable(true);
            sendButton.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pop_sub_comment, container, false);
        // The activity field is filled from the global holder rather than getActivity(), and
        // onDestroyView and deleteComment later read it.
        activity = ActivityHolder.getInstance().getActivity();

        Bundle args = getArguments();
        // The argument Record is the tapped reply; its parent id names the top-level comment whose
        // thread is shown here.
        Record commentSub = (Record) args.getSerializable("cmt_record");

        long commentId = commentSub.getCommentId();
        long contentId = commentSub.getParentId();
        Record comment = CommentManager.getInstance().getComment(contentId);
        CommentManager.getInstance().getComment(commentId);

        //评论列表展示
        commentList = rootView.findViewById(R.id.contentCommentList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false);
        commentList.setLayoutManager(layoutManager);

        List<Long> contentCommentList = CommentManager.getInstance().getReplyIds(contentId);
        // With zero or one reply id cached for the parent, more are requested from CommentManager
        // before the adapter is built.
        if (contentCommentList.size() <= 1) {
            CommentManager.getInstance().requestSubCommentMore(commentId, contentId);
        }

        adapter = new CommentAdapter2(comment, contentCommentList);
        commentList.setAdapter(adapter);
        // A cache size of 9999 keeps nearly every scrolled-off row bound instead of sending it
        // back for recycling.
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
                Log.d("found_activity", "onScrolled pos = " + layoutManager.findFirstVisibleItemPosition() + ", dy = " + dy);
            }
        });
        refreshLayout = rootView.findViewById(R.id.refreshReplyLayout);
        SinaRefreshView arrowHeaderView = new SinaRefreshView(activity);
        arrowHeaderView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(arrowHeaderView);
        LoadingView loadingBottomView = new LoadingView(activity);
        refreshLayout.setBottomView(loadingBottomView);
        // Pull-to-refresh and over-scroll are off. Load-more stays on, but it only closes its
        // footer after 500 ms and fetches nothing.
        refreshLayout.setEnableOverScroll(false);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(() -> refreshLayout.finishLoadmore(), 500);
            }
        });

        //输入回复
        inputLayout = rootView.findViewById(R.id.inputLayout);
        sendButton = rootView.findViewById(R.id.imageButton13);
        // Send starts disabled; the text watcher, or restoreDraft through it, enables the button
        // once the input holds text.
        this.updateSendButton(true);
        inputEditText = inputLayout.findViewById(R.id.editText3);

        sendButton.setOnClickListener(v -> {

            String content = inputEditText.getText().toString();
            // Input that is only whitespace, or longer than 1000 characters, is rejected with a
            // toast and left in the field for editing.
            if (content.length() == 0 || content.trim().length() == 0) {
                ToastUtil.showToast("不能发布空白信息", false);
                return;
            }
            if (content.length() > 1000) {
                ToastUtil.showToast("内容超过一定长度，请分段发送", false);
                return;
            }

            // These defaults target the parent comment; a Record stored as the input's tag by
            // setReplyTarget replaces all four values.
            long toCommentId = comment.getAuthorId();
            String commentNick = comment.getAuthorName();
            long toContentId = comment.getCommentId();
            String portrait = comment.getText();
            Record replyComment = (Record) inputEditText.getTag();
            if (replyComment != null) {
                toCommentId = replyComment.getAuthorId();
                commentNick = replyComment.getAuthorName();
                toContentId = replyComment.getCommentId();
                portrait = replyComment.getText();
            }
            LocationInfo location = AppManager.getInstance().getCurrentUser();
            // Example: a current-user uid of 42 sent at millis 1000 gives "42_1000".
            String id = location.getUid() + "_" + System.currentTimeMillis();
            // 默认评论框获得的一级评论
            Record comment1 = new Record(id,  location.getUid(), location.getFaceUrl(),
                    location.getNickname(), content,
                    comment.getBottleId(), toCommentId,
                    commentNick, toContentId,
                    portrait,  "", 0);
            // The bottle id always comes from the parent comment, even when the tag names another
            // reply.
            CommentManager.getInstance().sendComment(comment1);

            ToastUtil.hideKeyboard(v);

            // Clearing the text also fires afterTextChanged, which empties the saved draft in
            // lastKey and disables the button.
            inputEditText.setText("");
            inputEditText.clearFocus(); // 点发送按钮后使输入框失去焦点
            // Only a tagged reply resets the tag and hint, so the next send goes to the parent
            // again.
            if (replyComment != null) {
                inputEditText.setTag(null);
                inputEditText.setHint("请输入评论");
            }
            updateSendButton(true);
        });

        // Runs on layout changes to keep the input bar above the soft keyboard. A gap below the
        // visible frame larger than a quarter of the screen counts as an open keyboard. For
        // example, with screenHeight 2000 and r.bottom 1200, the gap of 800 exceeds 500, so the
        // bottom margin becomes 800 plus 16 dp; at density 3 that is 800 + 48 = 848. Otherwise the
        // margin falls back to 16 dp alone.
        addLayoutListener(inputEditText, () -> {
            Rect r = new Rect();
            Window mWindow = ActivityHolder.getInstance().getActivity().getWindow();
            mWindow.getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = mWindow.getDecorView().getRootView().getHeight();
            int heightDifference = screenHeight - r.bottom;
            final int shift = ToastUtil.dpToPx(inputLayout.getContext(), 16);
            if (heightDifference > screenHeight / 4) {
                // Unchanged, it is not laid out again: requestLayout brings another pass here.
                if (((ConstraintLayout.LayoutParams) inputLayout.getLayoutParams()).bottomMargin == heightDifference + shift) return;
                ((ConstraintLayout.LayoutParams) inputLayout.getLayoutParams()).bottomMargin =
                        heightDifference + shift;
                inputLayout.requestLayout();
            } else {
                if (((ConstraintLayout.LayoutParams) inputLayout.getLayoutParams()).bottomMargin == shift) return;
                ((ConstraintLayout.LayoutParams) inputLayout.getLayoutParams()).bottomMargin = shift;
                inputLayout.requestLayout();
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("Wendell:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("Wendell:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("Wendell:", "变化后:" + s + ";" + s.length());
                // Every edit, including the clear after sending, is stored as the shared draft
                // that restoreDraft reloads.
                IslandManager.getInstance().lastKey = s.toString();
                if (s.length() > 0) {
                    updateSendButton(false);
                } else {
                    updateSendButton(true);
                }
            }
        });
        // Runs after the watcher is attached, so a restored draft also enables the send button.
        restoreDraft();

        // Shows the host comment fragment's backdrop behind the popup; onDestroyView hides it
        // again.
        CommentFragment fragment = (CommentFragment) activity.getSupportFragmentManager().findFragmentByTag("comment_frag");
        if (fragment != null) {
            fragment.setPopBgVisibility(View.VISIBLE);
        }

        ImageView imageView160 = rootView.findViewById(R.id.imageView160);
        // Tapping this image closes the popup through the inherited closePublishFragment.
        imageView160.setOnClickListener(v -> {
            closePublishFragment();
        });
        return rootView;
    }

    /**
     * Posts to the UI thread, so callers on other threads can add a reply. insertComment returns
     * the row of the new reply, or -1, in which case the list scrolls to its last row. The whole
     * list is redrawn either way.
     */
    public void refreshCommentList(final Record commentSub) {
        getActivity().runOnUiThread(() -> {
            int pos = adapter.insertComment(commentSub);
            adapter.notifyDataSetChanged();
            if (pos == -1) {
                commentList.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                commentList.scrollToPosition(pos);
            }
        });
    }

    /**
     * Has the adapter update its entry for the deleted Record, then confirms with a toast and
     * closes the report fragment, all on the UI thread.
     */
    public void deleteComment(Record comment) {
        getActivity().runOnUiThread(() -> {
            adapter.updateComment(comment);
            ToastUtil.showToast("删除成功", false);
            activity.dismissReportFragment();
        });
    }


    /**
     * Has the adapter rebuild its rows from current data, on the UI thread.
     */
    public void refreshAdapter() {
        activity.runOnUiThread(() -> adapter.rebuildList());
    }

    /**
     * Stores the reply as the input's tag, which the send handler reads to address the new reply.
     * It also shows that reply's author in the hint and raises the keyboard.
     */
    public void setReplyTarget(Record replyComment) {
        inputEditText.setHint("回复：" + replyComment.getAuthorName());
        inputEditText.setTag(replyComment);
        ToastUtil.showKeyboard(inputEditText);
    }

    /**
     * Puts a non-empty saved draft back in the input. An empty draft leaves the field and the
     * disabled send button as they are.
     */
    public void restoreDraft() {
        String lk = IslandManager.getInstance().lastKey;
        if (lk.length() > 0) {
            inputEditText.setText(lk);
        }
    }
}
