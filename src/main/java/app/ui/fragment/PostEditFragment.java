/*
 * Edits a new post: a title, a body, up to four pictures, a topic tag and a public or private
 * choice, then publishes it. Each text change is copied into IslandManager, and onResume calls
 * refreshData to put the saved draft and the current tag back into the views. Pictures come from
 * the PictureSelector gallery into a four-column grid that an ItemTouchHelper lets the user
 * reorder by dragging. A layout listener watches the on-screen keyboard and swaps the body editor
 * for a copy placed above it. Tapping done hands the draft to PictureUploader or IslandManager,
 * and onPublishResult re-enables the done button when the outcome arrives.
 */
package app.ui.fragment;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.style.PictureSelectorUIStyle;
import com.luck.picture.lib.tools.ScreenUtils;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import app.AppConfig;
import app.chat.adapter.BigPicAdapter;
import app.lifecycle.ToggleListener;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.MainActivity;
import app.base.TagManager;
import app.base.PictureUploader;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Drafts live in IslandManager rather than in this fragment. lastMsg holds the title,
 * lastClientId the content and throwList the pictures, so they survive the view being rebuilt.
 */
public class PostEditFragment extends Fragment {

    /**
     * Main body editor. While the keyboard is up, its text is mirrored by the temporary editor.
     */
    public EditText contentEdit = null;
    public BigPicAdapter picAdapter;
    /**
     * Set in onCreateView and kept so that onDestroyView can unregister it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    // 拖拽开关
    public boolean itemSelected = true;
    /**
     * Together with itemSelected above, this flag drives the drag scale animation. A long press
     * sets both to true, and the first onChildDraw frame enlarges the item and clears both.
     * getAnimationDuration then sets this one back to true, so later frames scale the item back to
     * 1.
     */
    public boolean itemPending = true;
    /**
     * Told when a drag starts and ends; onChildDraw returns early while it is null.
     */
    public ToggleListener dragListener;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Number of grid columns and the cap the long-click check compares against. With fewer
     * pictures than this, the cell at index equal to the picture count is not dragged.
     */
    public int maxCount = 4;
    public View rootView;
    /**
     * Taken from ActivityHolder in onCreateView, and used for runOnUiThread, dp conversion and the
     * back stack.
     */
    public MainActivity activity;

    /**
     * Receives the gallery selection. It holds the adapter only weakly, so the pending callback
     * does not keep the adapter alive, and it still writes the pictures into the draft when the
     * adapter is gone.
     */
    public static class PictureResultListener implements OnResultCallbackListener<LocalMedia> {

        public String TAG = "RecordLongFragment";
        public WeakReference<BigPicAdapter> adapterRef;

        public PictureResultListener(BigPicAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onResult(List<LocalMedia> result) {


            // The draft list is cleared and then refilled, so it ends equal to result; for
            // example, picking 3 pictures after 2 leaves 3.
            IslandManager.getInstance().throwList.clear();
            for (LocalMedia media : result) {
                IslandManager.getInstance().throwList.add(media);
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
                Log.i("MMM", "onResult: " + media.toString());
            }

            // The adapter may have been collected while the gallery was open. In that case only
            // the draft is updated, and restoreInputs loads it into the new adapter on resume.
            if (adapterRef.get() != null) {
                adapterRef.get().replacePictures(result);
                adapterRef.get().notifyDataSetChanged();
            }
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "PictureSelector Cancel");
        }
    }

    /**
     * Opens the gallery for images only, with compression at quality 80 and a limit of 4 pictures,
     * which matches maxCount. The result goes to a new PictureResultListener built around the
     * current picAdapter.
     */
    public final BigPicAdapter.OnAddClickListener picListener = new BigPicAdapter.OnAddClickListener() {

        @Override
        public void onAddClick() {
            MainActivity act = ActivityHolder.getInstance().getActivity();
            PictureSelectionModel selectorModel = PictureSelector.create(act).openGallery(PictureMimeType.ofImage());
            selectorModel.imageEngine(AppConfig.getImageEngine());
            selectorModel.setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle());
            selectorModel.isZoomAnim(true);
            selectorModel.selectionMode(2);
            selectorModel.isCompress(true);
            selectorModel.synOrAsy(false);
            selectorModel.compressQuality(80);
            selectorModel.maxSelectNum(4);

            selectorModel.forResult(new PostEditFragment.PictureResultListener(picAdapter));
        }
    };

    public ImageView privacyButton = null;
    /**
     * Sent with the post, and reset to 1 by restoreInputs on each resume.
     */
    public int privacyMode = 1;      // 1 公开    2 私密
    public String TAG = "RecordLongFragment";

    /**
     * Publishes the draft. The body and pictures come from the views, the title from
     * IslandManager.lastMsg and the tag from TagManager. The parameter is the done button, not the
     * fragment's root view.
     */
    private void clickWriteDone(View rootView) {

        String content = contentEdit.getText().toString();
        int contentLength = content.length();

        List<LocalMedia> list = picAdapter.getPictures();
        // The && binds tighter than ||, so the post goes out when the body has a non-space
        // character or at least one picture is attached. For example, a body of "  " with no
        // picture gets the toast, while the same body with one picture is sent.
        if (contentLength != 0 && content.trim().length() != 0 || list.size() != 0) {
            ToastUtil.hideKeyboard(rootView);

            // Disabling the done button stops a second tap from publishing twice; onPublishResult
            // makes it clickable again.
            rootView.setClickable(false);

            TagManager.CurrentTag currentTag = TagManager.getInstance().getCurrentTag();

            String title = IslandManager.getInstance().lastMsg;

            // With pictures, PictureUploader is given the text and every other field as well;
            // otherwise throwBottle is called with null in the picture slot. Both receive the
            // length counted before trimming.
            if (list.size() > 0) {
                PictureUploader.getInstance().uploadRecordPictures(list, content, currentTag, title, contentLength, 1, privacyMode);
            } else {
                IslandManager.getInstance().throwBottle(content, null, currentTag, title, contentLength, 1, privacyMode);
            }

            // A waiting screen is shown, and onPublishResult later calls notifyWaitForData on the
            // same activity.
            ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

        } else {
            ToastUtil.showToast("不能发布空白信息", false);
        }
    }

    /**
     * Leaves the editor by popping the activity's back stack. The draft stays in IslandManager, so
     * reopening the editor restores it.
     */
    public void goBack() {
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * This may be called from any thread, since the work is posted to the UI thread. Only 2 shows
     * a message (0 is announced by the short editor beneath); other values only re-enable the
     * button and notify the waiting screen.
     */
    public void onPublishResult(int result) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // imageView90 is the done button that clickWriteDone disabled.
                ImageView view = rootView.findViewById(R.id.imageView90);
                view.setClickable(true);

                ActivityHolder.getInstance().getActivity().notifyWaitForData();

                if (result == 0) {

                    // On success the body draft is emptied and the editor is closed with a back
                    // press.
                    IslandManager.getInstance().lastClientId = "";
                    activity.onBackPressed();
                    // the short editor beneath, told too, gives the one notice
                } else if (result == 2) {
                    ToastUtil.showToast("数据加载失败,请重试", false);
                }
            }
        });
    }


    /**
     * Builds the picture grid together with its click, long-click and drag handling. onCreateView
     * calls it after rootView and activity are set, because both are used here.
     */
    public void setupPicRecycler() {

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_pic);

        // maxCount columns in vertical orientation (1), not reversed, with 8 dp gaps and no
        // spacing on the outer edges.
        GridLayoutManager manager = new GridLayoutManager(this.activity, maxCount, 1, false);
        GridSpacingItemDecoration gridSpacingItemDecoration = new GridSpacingItemDecoration(maxCount,
                ScreenUtils.dip2px(this.activity, 8.0F), false);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(gridSpacingItemDecoration);

        picAdapter = new BigPicAdapter(this.activity, picListener);
        recyclerView.setAdapter(picAdapter);
        recyclerView.setItemViewCacheSize(6);
        recyclerView.setNestedScrollingEnabled(false);

        // Opens a full-screen preview of the chosen pictures, starting at the tapped one. Nothing
        // happens while the list is empty.
        picAdapter.setItemClickListener((v, position) -> {

            List<LocalMedia> selectList = picAdapter.getPictures();

            if (selectList.size() > 0) {

                LocalMedia media = selectList.get(position);
                String pictureType = media.getMimeType();

                PictureMimeType.getMimeType(pictureType);
                MainActivity act = ActivityHolder.getInstance().getActivity();

                PictureSelectionModel selectorModel = PictureSelector.create(act).themeStyle(R.style.picture_default_style);

                selectorModel.setRequestedOrientation(-1);
                selectorModel.isNotPreviewDownload(true);
                selectorModel.imageEngine(AppConfig.getImageEngine());
                selectorModel.openExternalPreview(position, selectList);
            }

        });

        picAdapter.setItemLongClickListener((viewHolder, i, v) -> {

            itemSelected = true;
            itemPending = true;
            // This local count shadows the field. With fewer than maxCount pictures, the cell at
            // index count is not dragged; for example, index 2 is skipped when there are 2
            // pictures. With 4 pictures every cell can be dragged.
            int maxCount = picAdapter.getPictures().size();
            if (maxCount < this.maxCount) {
                if (viewHolder.getLayoutPosition() == maxCount) {
                } else {
                    itemTouchHelper.startDrag(viewHolder);
                }
            } else {
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        dragListener = new ToggleListener() {
            @Override
            public void onSelectedChanged(boolean enabled) {

            }

            @Override
            public void onEnabledChanged(boolean enabled) {

            }
        };

        // items of view type 1 are never dragged
        ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // A null holder counts as type 1, so super.onSelectedChanged is not reached for it.
                int type = 1;
                if (viewHolder != null) {
                    type = viewHolder.getItemViewType();
                }

                if (type != 1) {
                    // Action state 2 is ItemTouchHelper.ACTION_STATE_DRAG, so the listener is told
                    // only when a drag begins.
                    if (2 == actionState && dragListener != null) {
                        //回调开始拖拽的接口
                        dragListener.onEnabledChanged(true);
                    }
                    super.onSelectedChanged(viewHolder, actionState);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // Runs when the dragged item is released. The alpha set in getMovementFlags is
                // undone, the whole grid is rebound so positions match the reordered list, and the
                // drag listener is switched off.
                int type = viewHolder.getItemViewType();
                if (type != 1) {
                    //完成拖拽
                    viewHolder.itemView.setAlpha(1.0f);
                    super.clearView(recyclerView, viewHolder);

                    picAdapter.notifyDataSetChanged();
                    disableDrag();
                }
            }

            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {

                // Runs when the released item animates back. Re-arming itemPending makes
                // onChildDraw scale the item back to normal size.
                itemPending = true;
                return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                //得到当拖拽的viewHolder的Position
                try {

                    int fromPosition = source.getAdapterPosition();
                    //拿到当前拖拽到的item的viewHolder
                    int toPosition = target.getAdapterPosition();

                    int type = target.getItemViewType();
                    if (type != 1) {
                        // Moves the picture by adjacent swaps so the others keep their order. For
                        // example, moving from 0 to 2 in [A,B,C] gives [B,A,C] and then [B,C,A]. A
                        // target of type 1 is skipped, so no picture is moved onto that cell.
                        if (fromPosition < toPosition) {
                            for (int i = fromPosition; i < toPosition; i++) {
                                Collections.swap(picAdapter.getPictures(), i, i + 1);
                            }
                        } else {
                            for (int i = fromPosition; i > toPosition; i--) {
                                Collections.swap(picAdapter.getPictures(), i, i - 1);
                            }
                        }
                        picAdapter.notifyItemMoved(fromPosition, toPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                int type = viewHolder.getItemViewType();
                if (type != 1) {

                    if (dragListener == null) return;
                    //滑动事件
                    if (itemSelected) {
                        // On the first frame of a drag the item is enlarged by 0.1, from scale 1
                        // to 1.1. Clearing the flags stops this from repeating on every frame.
                        viewHolder.itemView.animate().scaleXBy(0.1f).scaleYBy(0.1f).setDuration(100);
                        itemSelected = false;
                        itemPending = false;
                    }
                    if (View.INVISIBLE == viewHolder.itemView.getVisibility()) {
                        dragListener.onEnabledChanged(false);
                    }
                    // Set again by getAnimationDuration on release, so from then on each frame
                    // animates the scale back to 1.
                    if (itemPending) {
                        viewHolder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(100);
                    }
                    dragListener.onSelectedChanged(false);

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int type = viewHolder.getItemViewType();
                // Dimming happens whenever the flags are queried, which includes the start of a
                // drag; clearView sets the alpha back to 1.
                if (type != 1) {
                    //在拖拽的时候将其透明度设为半透
                    viewHolder.itemView.setAlpha(0.7f);
                }
                // 15 is UP|DOWN|LEFT|RIGHT (1|2|4|8), so items can be dragged in any direction.
                // Swipe flags of 0 mean onSwiped is never reached.
                int dragFlags = makeMovementFlags(15, 0);
                return dragFlags;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder direction, int pos) {
            }

        };

        // Attaching enables both the manual startDrag from the long-click listener and the
        // helper's own long-press drag from isLongPressDragEnabled.
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Called from onResume, so the saved draft and the current tag are shown each time the
     * fragment becomes active.
     */
    public void refreshData() {


        restoreInputs();

        updateTopicLabel();

    }

    /**
     * Copies the draft from IslandManager into both editors, the topic labels and the picture
     * grid. Empty values leave the matching views as they are.
     */
    public void restoreInputs() {

        EditText titleTextEdit = rootView.findViewById(R.id.editTextTextPersonName3);
        String title = IslandManager.getInstance().lastMsg;
        if (title.length() > 0) {
            titleTextEdit.setText(title);
        }
        String content = IslandManager.getInstance().lastClientId;
        if (content.length() > 0) {
            contentEdit.setText(content);

            EditText tempEdit = rootView.findViewById(R.id.editTextTextPersonName4_temp);
            tempEdit.setText(content);
        }
        // lastTitle is written to the labels here, but refreshData calls updateTopicLabel right
        // after, which overwrites them from TagManager.
        String topic = IslandManager.getInstance().lastTitle;
        if (topic.length() > 0) {
            TextView topicTextView = rootView.findViewById(R.id.textView67);
            TextView tempTopicTextView = rootView.findViewById(R.id.textView58);
            topicTextView.setText(topic);
            tempTopicTextView.setText(topic);
        }


        List<LocalMedia> pictureList = IslandManager.getInstance().throwList;
        if (pictureList.size() > 0) {
            picAdapter.replacePictures(pictureList);
            picAdapter.notifyDataSetChanged();
        }

        // Each resume resets the choice to public and binds both privacy buttons to togglePrivacy.
        privacyMode = 1;
        privacyButton = rootView.findViewById(R.id.imageView48);
        privacyButton.setImageResource(R.mipmap.open_btn);
        ImageView tempButton = rootView.findViewById(R.id.imageView52);

        privacyButton.setOnClickListener(view -> {
            togglePrivacy();
        });
        tempButton.setOnClickListener(view -> {
            togglePrivacy();
        });
    }

    /**
     * Tells the drag listener that selection and dragging are both off. It does nothing when the
     * listener is null.
     */
    public final void disableDrag() {
        if (dragListener != null) {
            dragListener.onSelectedChanged(false);
            dragListener.onEnabledChanged(false);
        }
    }

    /**
     * The "  ×" suffix marks that tapping the tag row clears the tag, which is what the layout_tag
     * click handler does. Without a tag, both labels show the add-topic prompt.
     */
    public void updateTopicLabel() {
        TextView topicTextView = rootView.findViewById(R.id.textView67);
        TextView tempTopicView = rootView.findViewById(R.id.textView58);
        TagManager.CurrentTag tag = TagManager.getInstance().getCurrentTag();
        if (tag != null) {
            topicTextView.setText(tag.currentTagName + "  ×");

            tempTopicView.setText(tag.currentTagName + "  ×");

        } else {
            topicTextView.setText("添加话题");

            tempTopicView.setText("添加话题");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_record_long, container, false);

        activity = ActivityHolder.getInstance().getActivity();
        ImageView backImageButton = rootView.findViewById(R.id.imageView84);
        backImageButton.setOnClickListener(view -> goBack());
        ImageView doneImageButton = rootView.findViewById(R.id.imageView90);
        // The done button itself is passed in so that clickWriteDone can disable it.
        doneImageButton.setOnClickListener(view -> clickWriteDone(doneImageButton));

        EditText titleTextEdit = rootView.findViewById(R.id.editTextTextPersonName3);
        titleTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("Quillon:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //s变化后的所有字符,start：增加后的第一个位置,before：增加前的字符个数,count：增加之后的个数
                Log.i("Quillon:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("Quillon:", "变化后:" + s + ";" + s.length());
                // Each edit to the title is saved at once as the draft title.
                IslandManager.getInstance().lastMsg = s.toString();
            }
        });

        TextView tv = rootView.findViewById(R.id.textView68);

        contentEdit = rootView.findViewById(R.id.editTextTextPersonName4);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("Quillon:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //s变化后的所有字符,start：增加后的第一个位置,before：增加前的字符个数,count：增加之后的个数
                Log.i("Quillon:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("Quillon:", "变化后:" + s + ";" + s.length());

                // textView68 shows the body length in UTF-16 chars after each change.
                tv.setText("" + s.length());
                IslandManager.getInstance().lastClientId = s.toString();
            }
        });

        EditText tempEdit = rootView.findViewById(R.id.editTextTextPersonName4_temp);
        tempEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("Quillon:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //s变化后的所有字符,start：增加后的第一个位置,before：增加前的字符个数,count：增加之后的个数
                Log.i("Quillon:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("Quillon:", "变化后:" + s + ";" + s.length());
                // Edits made while the keyboard is up go into the temporary editor and are saved
                // the same way. adjustForKeyboard copies them back into contentEdit when the
                // keyboard closes.
                IslandManager.getInstance().lastClientId = s.toString();

            }
        });

        // Starts in the keyboard-hidden arrangement, with the title and content shown and the
        // temporary editor hidden.
        ConstraintLayout layout = rootView.findViewById(R.id.layout_title);
        layout.setVisibility(View.VISIBLE);
        layout = rootView.findViewById(R.id.layout_content_temp);
        layout.setVisibility(View.INVISIBLE);
        layout = rootView.findViewById(R.id.layout_content);
        layout.setVisibility(View.VISIBLE);


        // A focus change on the body re-checks the keyboard at once, and the global layout
        // listener catches later size changes.
        contentEdit.setOnFocusChangeListener((view, b) -> adjustForKeyboard());
        keyboardLayoutListener = () -> {

            // While the title has focus the keyboard belongs to the title, so the body is not
            // swapped for the temporary editor.
            if (titleTextEdit.isFocused()) {

                return;
            }

            adjustForKeyboard();
        };
        contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        layout = rootView.findViewById(R.id.layout_tag);
        layout.setOnClickListener(view -> {


            // The tag row works as a toggle. With a tag set, it clears the tag and relabels;
            // without one, it hides the keyboard and opens tag selection.
            if (TagManager.getInstance().getCurrentTag() != null) {
                TagManager.getInstance().setCurrentTag(null);
                updateTopicLabel();
            } else {
                ToastUtil.hideKeyboard(view);
                ActivityHolder.getInstance().getActivity().showSelectTagFragment(false);
            }

        });

        setupPicRecycler();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        // Unregisters the keyboard listener and drops the reference, so a later onDestroyView does
        // not try to remove it again.
        if (keyboardLayoutListener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();


        Log.d(TAG, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();

        Log.d(TAG, "onResume: ");
    }

    /**
     * Stops adjustForKeyboard from repeating the same swap on every layout pass. It starts at 0,
     * so the first check always acts.
     */
    public int keyboardState = 0;       // 0 无状态   1  键盘弹起    2 键盘收起

    /**
     * Measures the keyboard as the root view height minus the bottom of the visible window frame.
     * While the keyboard is up, the body is edited in a copy lifted above the keyboard, and the
     * title and content blocks are hidden.
     */
    public final void adjustForKeyboard() {

        ConstraintLayout tempLayout = rootView.findViewById(R.id.layout_content_temp);
        ConstraintLayout baseLayout = rootView.findViewById(R.id.layout_title);
        EditText tempEdit = rootView.findViewById(R.id.editTextTextPersonName4_temp);
        ConstraintLayout contentLayout = rootView.findViewById(R.id.layout_content);

        Rect r = new Rect();
        Window window = ActivityHolder.getInstance().getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);


        int screenHeight = window.getDecorView().getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        // For example, with a 2400 px screen, a frame bottom of 1500 gives 900 px, which is more
        // than 600, so the keyboard counts as open. A frame bottom of 2280 gives 120 px, so it
        // counts as closed.
        if (keypadHeight > screenHeight / 4) {

            if (keyboardState == 1) {
                return;
            }

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tempLayout.getLayoutParams();
            // The temporary editor is lifted by the keyboard height so it sits just above the
            // keyboard.
            params.bottomMargin = keypadHeight + 0;
            tempLayout.requestLayout();

            tempLayout.setVisibility(View.VISIBLE);
            baseLayout.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);

            // Carries the body text over and places the cursor at the end.
            tempEdit.setText(contentEdit.getText());
            tempEdit.setSelection(contentEdit.getText().length());
            tempEdit.requestFocus();
            keyboardState = 1;

        } else {

            if (keyboardState == 2) {
                return;
            }

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tempLayout.getLayoutParams();
            params.bottomMargin = 0;
            tempLayout.setLayoutParams(params);
            tempLayout.setVisibility(View.INVISIBLE);
            baseLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);

            // Writing back into contentEdit fires its watcher, which updates the length label and
            // the saved draft.
            contentEdit.setText(tempEdit.getText());
            keyboardState = 2;
        }
    }

    /**
     * Flips between 1 and 2. Only privacyButton's icon changes; the second button just triggers
     * the toggle.
     */
    public final void togglePrivacy() {
        if (privacyMode == 2) {
            privacyMode = 1;
            privacyButton.setImageResource(R.mipmap.open_btn);
        } else if (privacyMode == 1) {
            privacyMode = 2;
            privacyButton.setImageResource(R.mipmap.private_btn);
        }
    }
}
