/*
 * Drives the compose screen for a post: a text editor with a live character count, a four-column
 * grid of up to four picked pictures that can be reordered by dragging, a topic tag chip and a
 * publish button. Draft state is kept in IslandManager. Typing mirrors the text into lastClientId,
 * and the picker result fills throwList. onResume calls refresh, which restores the text, pictures
 * and tag label from there. onCreateView must run first, because refresh, initRecycler and the
 * listeners all use the rootView, contentEdit and adapter it sets up. Publishing goes through
 * PictureUploader when pictures are chosen and through IslandManager.throwBottle otherwise.
 * onPublishResult then re-enables the button and closes the screen when the result is a success.
 */
package app.ui.fragment;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.listener.OnItemClickListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.style.PictureSelectorUIStyle;
import com.luck.picture.lib.tools.ScreenUtils;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;

import app.AppConfig;
import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.DriftInputFragment;
import app.base.PictureUploader;
import app.base.TagManager;
import app.chat.adapter.SmallPicAdapter;
import app.lifecycle.ItemClickListener;
import app.lifecycle.ToggleListener;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * 发布页面
 * */
public class WritePostFragment extends DriftInputFragment {
    /**
     * Log tag used by onDestroyView and onResume.
     */
    public String tag = "RecordFragment";

    public EditText contentEdit = null;

    public TextView countView = null;


    /**
     * Created in initRecycler. Its picture list is the one that is published, reordered by onMove
     * and replaced by the picker result.
     */
    public SmallPicAdapter adapter;
    /**
     * 关于拖动
     * */
    public ItemTouchHelper itemTouchHelper;
    /**
     * 关于拖动监听控制
     */
    public ToggleListener dragListener;
    /**
     * 关于拖动放大变化
     */
    public boolean scaleEnabled = true;
    /**
     * 关于判读拖动
     */
    public boolean dragging = true;
    /**
     * 最大图片个数
     */
    public int maxPictures = 4;

    /**
     * Mirror of the editor text. onDestroyView writes it back to IslandManager.lastClientId, so
     * clearing it discards the saved draft.
     */
    public String draftText = "";

    /**
     * Fragments need a public no-argument constructor so the FragmentManager can recreate them.
     */
    public WritePostFragment(){

    }

    @Override
    public void closePublishFragment(){
       // Closing the composer means popping it off the activity's back stack.
       activity.getSupportFragmentManager().popBackStack();
    }

    /***
     * 发布内容
     * 
     * @param view 按钮控件
     */
    public void clickWriteDone(View view) {
        // The view passed in is the publish button, which is made unclickable below and re-enabled
        // in onPublishResult.
        String text = contentEdit.getText().toString();
        int length = text.length();

        // Posts over 1000 characters are refused here. The length is reported and nothing is sent,
        // so a 1001-character text never reaches the uploader.
        if (length > 1000){
            ToastUtil.showToast("内容超过一定长度，请切换长文模式发送", false);
            IslandManager.getInstance().reportRecordLengthExtra(length,0);
            return;
        }

        List<LocalMedia> selectList = adapter.getPictures();
        // A post is blank only when there are no pictures and the text is empty or whitespace. For
        // example, "   " has length 3 but trims to 0, so with no pictures it is rejected, while
        // the same text with one picture is sent.
        if ((length == 0 || text.trim().length()==0)
                && selectList.size() == 0){
            ToastUtil.showToast("不能发布空白信息", false);
            return;
        }
        ToastUtil.hideKeyboard(view);
        view.setClickable(false);

        TagManager.CurrentTag tag = TagManager.getInstance().getCurrentTag();
        // With pictures, the text and tag go to the uploader; without them, the bottle is thrown
        // directly with a null media argument. Both calls get the same trailing arguments "",
        // length, 0, 1.
        if (selectList.size()>0){

            PictureUploader.getInstance().uploadRecordPictures(selectList, text, tag,
                    "", length, 0, 1);

        }else{

            IslandManager.getInstance().throwBottle(text, null,
                    tag,"", length, 0, 1);

        }

        // A wait screen covers the UI until onPublishResult calls notifyWaitForData.
        ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

    }

    /**
     * Posted to the UI thread because it touches views. Every type re-enables the publish button
     * and ends the wait screen. Type 0 clears draftText before popping, so onDestroyView stores an
     * empty draft. Type 2 shows a retry toast, and any other type only restores the button.
     */
    public void onPublishResult(int type){
        activity.runOnUiThread(()->{
            ImageButton btn = rootView.findViewById(R.id.imageButton2);
            btn.setClickable(true);
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            if (type == 0){
                draftText = "";
                activity.getSupportFragmentManager().popBackStack();
                ToastUtil.showToast("发布成功", false);
            }else if (type == 2){
                ToastUtil.showToast("数据加载失败,请重试", false);
            }
        });
    }


    public void initRecycler(){
        RecyclerView recy = rootView.findViewById(R.id.recycler_pic);
        // Four columns with 8dp gaps, which fits the four-picture limit in one row.
        GridLayoutManager layoutManager = new GridLayoutManager(activity,4, LinearLayoutManager.VERTICAL, false);

        recy.setLayoutManager(layoutManager);

        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(4,
                ScreenUtils.dip2px(activity, 8), false);

        recy.addItemDecoration(itemDecoration);
        // addPicListener is a field initialised at construction, so it is already set here. It
        // reads adapter only when the add tile is clicked.
        adapter = new SmallPicAdapter(activity, addPicListener);
        recy.setAdapter(adapter);
        recy.setItemViewCacheSize(6);
        recy.setNestedScrollingEnabled(false);
        adapter.setItemClickListener(new OnItemClickListener(){

            @Override
            public void onItemClick(View v, int position) {

                List<LocalMedia> selectList = adapter.getPictures();

                // Opens a full-screen preview of the tapped picture at its position in the current
                // list.
                if (selectList.size() > 0) {
                    LocalMedia media = selectList.get(position);
                    String pictureType = media.getMimeType();

                    PictureMimeType.getMimeType(pictureType);

                    PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                            .themeStyle(R.style.picture_default_style);

                    model.setRequestedOrientation(-1);
                    model.isNotPreviewDownload(true);
                    model.imageEngine(AppConfig.getImageEngine());
                    model.openExternalPreview(position, selectList);

                }
            }
        });

        adapter.setItemLongClickListener( new ItemClickListener(){

            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, int position, View view) {

                // Both flags are reset so that the first move of this drag runs the enlarge step
                // in onChildDraw() once.
                scaleEnabled = true;
                dragging = true;
                int curSize = adapter.getPictures().size();
                // While fewer than maxPictures are chosen, the add tile at curSize is never picked
                // up. Otherwise any long-pressed holder starts a drag.
                if(curSize<maxPictures) {
                    int viewHolderPos = viewHolder.getLayoutPosition();
                    //最后一个是添加图标
                    if(viewHolderPos!=curSize) {
                        itemTouchHelper.startDrag(viewHolder);
                    }
                }else {
                    itemTouchHelper.startDrag(viewHolder);
                }

            }
        });

        dragListener = new ToggleListener() {
            @Override
            public void onEnabledChanged(boolean enable) {

            }

            @Override
            public void onSelectedChanged(boolean selected) {

            }
        };

        // Long-pressed pictures can be dragged in any direction. onMove reorders the adapter's
        // list, and the remaining callbacks dim and enlarge the dragged tile and restore it
        // afterwards. The add tile is excluded in each callback by its item type.
        itemTouchHelper =  new ItemTouchHelper(new ItemTouchHelper.Callback(){
            //是否可以拖拽
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder , int state) {
                // A null holder, which the helper passes when the drag state goes idle, is treated
                // like the add tile, so neither the listener nor super is called for it.
                int _itemType;
                if (viewHolder != null) {
                   _itemType = viewHolder.getItemViewType();
                }else{
                    _itemType = SmallPicAdapter.TYPE_ADDPHOTO;
                }
                if (_itemType != SmallPicAdapter.TYPE_ADDPHOTO) {
                    // 2 为拖动状态
                    if (state == 2) {
                        if (dragListener != null) dragListener.onSelectedChanged(true);
                    }
                    super.onSelectedChanged(viewHolder, state);
                }
            }

            @Override
            public void clearView(RecyclerView recycler, RecyclerView.ViewHolder viewHolder) {

                // This undoes the 0.7 alpha set in getMovementFlags() and rebinds everything after the swaps made
                // in onMove(). Then the listener is reset.
                int _itemType = viewHolder.getItemViewType();
                if (_itemType != SmallPicAdapter.TYPE_ADDPHOTO) {
                    viewHolder.itemView.setAlpha(1.0f);
                    super.clearView(recycler, viewHolder);
                    adapter.notifyDataSetChanged();
                    resetListenerState();
                }

            }

            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                // Setting dragging back to true makes the next onChildDraw() call restore the normal scale.
                dragging = true;
                return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
            }

            //设置是否可以被滑动
            @Override
            public int getMovementFlags(RecyclerView recycler, RecyclerView.ViewHolder viewHolder) {

                // Picked-up items are dimmed to 0.7 until clearView() restores full alpha.
                int _itemType = viewHolder.getItemViewType();
                if (_itemType != SmallPicAdapter.TYPE_ADDPHOTO) {
                    viewHolder.itemView.setAlpha(0.7f);
                }


                //设置上下左右可滑动
                final int swipe = 0;
                // Swipe is passed as 0 and onSwiped() does nothing, so items are only reordered, never
                // removed by swiping.
                final int drag = ItemTouchHelper.Callback.makeMovementFlags(15, swipe);
                return drag;
            }

            //只要移动，就会一直被调用
            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {


                int _itemType = viewHolder.getItemViewType();
                if (_itemType != SmallPicAdapter.TYPE_ADDPHOTO) {
                    if (dragListener != null) {
                        // scaleEnabled lets the +0.1 enlarge happen only once per long press. It
                        // also clears dragging until getAnimationDuration() sets it again.
                        if (scaleEnabled) {
                            //进来先放大
                            viewHolder.itemView.animate().scaleXBy(0.1f)
                                    .scaleYBy(0.1f).setDuration(100);
                            scaleEnabled = false;
                            dragging = false;
                        }

                        // An invisible dragged view reports to the listener that it is no longer
                        // selected.
                        if (View.INVISIBLE == viewHolder.itemView.getVisibility()) {
                            dragListener.onSelectedChanged(false);
                        }

                        if (dragging) {
                            //拖动结束时的缩放
                            viewHolder.itemView.animate().scaleX(1f)
                                    .scaleY(1f).setDuration(100);
                        }

                        // The listener is told it is disabled on every frame of the drag, and
                        // resetListenerState repeats this when the drag ends.
                        dragListener.onEnabledChanged(false);
                        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState,
                                isCurrentlyActive);
                    }
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                         RecyclerView.ViewHolder target) {

                // Swapping neighbours one step at a time shifts the items in between instead of
                // exchanging two ends. Moving from 0 to 2 in [A,B,C] gives [B,A,C] and then
                // [B,C,A].
                try {
                    int fromPosition = source.getAdapterPosition();//得到拖动ViewHolder的position
                    int toPosition = target.getAdapterPosition();//得到目标ViewHolder的position

                    int _itemType = target.getItemViewType();
                    // Dropping onto the add tile leaves the list untouched but still returns true.
                    if (_itemType != SmallPicAdapter.TYPE_ADDPHOTO) {

                        if (fromPosition < toPosition) {
                            for (int i = fromPosition;
                                 i < toPosition; i++) {
                                Collections.swap(adapter.getPictures(), i, i + 1);
                            }
                        } else {
                            for (int i = fromPosition; i > toPosition; i--) {
                                Collections.swap(adapter.getPictures(), i, i - 1);
                            }
                        }
                        adapter.notifyItemMoved(fromPosition, toPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning false tells the helper that no move happened, so the view is not
                    // moved either.
                    return false;
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

        });




        itemTouchHelper.attachToRecyclerView(recy);

    }

    /**
     * 拖动结束后把监听状态复位
     */
    public final void resetListenerState() {
        // Called from clearView after each finished drag. It reports both states as off so the
        // listener always ends a drag disabled and unselected.
        if (dragListener != null) {
            dragListener.onEnabledChanged(false);
            dragListener.onSelectedChanged(false);
        }
    }



    /***
     * 开启图片选择器
     */
    public final SmallPicAdapter.OnAddClickListener addPicListener = new SmallPicAdapter.OnAddClickListener() {
        @Override
        public void onAddClick() {

            // Opens the gallery for images only, with multiple selection, compression at quality
            // 80 and at most four pictures. selectionData pre-marks the pictures already chosen,
            // so the result replaces the whole set instead of adding to it.
            PictureSelectionModel model = PictureSelector.create(ActivityHolder.getInstance().getActivity())
                    .openGallery(PictureMimeType.ofImage());

            model.imageEngine(AppConfig.getImageEngine());
            model.setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle());
            model.isZoomAnim(true);
            model.selectionMode(2);
            model.isCompress(true);
            model.synOrAsy(false);
            model.compressQuality(80);
            model.maxSelectNum(4);
            model.selectionData(adapter.getPictures());
            model.forResult(new ResultCallback(adapter));


        }
    };


    /**
     * Runs on every resume. updateTopicText runs after loadDraft and so overwrites the topic label
     * that loadDraft set from lastTitle.
     */
    public void refresh(){
        loadDraft();
        updateTopicText();
    }

    public void loadDraft() {
        View innerView = rootView;
        ConstraintLayout layout = (ConstraintLayout) innerView.findViewById(R.id.layout_tag);
        // The tag chip toggles. With a tag set, a tap clears it and resets the label. Without one,
        // it hides the keyboard and opens the tag picker.
        layout.setOnClickListener(view -> {


            if (TagManager.getInstance().getCurrentTag()!=null){
                TagManager.getInstance().setCurrentTag(null);
                updateTopicText();
            }else{
                ToastUtil.hideKeyboard(view);
                ActivityHolder.getInstance().getActivity().showSelectTagFragment(false);
            }
        });

        ImageView btnClose = innerView.findViewById(R.id.imageView89);
        btnClose.setOnClickListener(view -> {
            ActivityHolder.getInstance().getActivity().showRecordLongFragment();
        });

        IslandManager recordManager = IslandManager.getInstance();
        String msg = recordManager.lastClientId;
        // Restoring the text triggers afterTextChanged, which writes the same value back into
        // lastClientId and draftText. An empty stored draft leaves the editor as it is.
        if (msg.length()>0){
            contentEdit.setText(msg);
        }
        TextView tview = (TextView) innerView.findViewById(R.id.textView45);
        String topic = recordManager.lastTitle;
        if (topic.length()>0){
            tview.setText("#"+topic);
        }
        List<LocalMedia> filelist = recordManager.throwList; //瓶子资源文件

        // Pictures are restored only when the stored list is non-empty, so an empty draft keeps
        // whatever the adapter already shows.
        if (filelist.size()>0){

            adapter.replacePictures(filelist);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the picker result. It holds the adapter only through a WeakReference, so a pending
     * picker does not keep the adapter alive.
     */
    public static class ResultCallback implements OnResultCallbackListener<LocalMedia> {
        public String tag = "RecordActivity";
        public WeakReference<SmallPicAdapter> mAdapterWeakReference;

        public ResultCallback(SmallPicAdapter adapter) {
            super();
            this.mAdapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            // throwList is cleared and refilled from the result, so the draft pictures always
            // equal the latest selection. This happens even when the adapter is gone, so loadDraft
            // can still restore them on the next resume.
            IslandManager.getInstance().throwList.clear();
            for (LocalMedia media : result) {
                IslandManager.getInstance().throwList.add(media);
                {
                    Log.i(tag, "是否压缩:" + media.isCompressed());
                    Log.i(tag, "压缩:" + media.getCompressPath());
                    Log.i(tag, "原图:" + media.getPath());
                    Log.i(tag, "绝对路径:" + media.getRealPath());
                    Log.i(tag, "是否裁剪:" + media.isCut());
                    Log.i(tag, "裁剪:" + media.getCutPath());
                    Log.i(tag, "是否开启原图:" + media.isOriginal());
                    Log.i(tag, "原图路径:" + media.getOriginalPath());
                    Log.i(tag, "Android Q 特有Path:" + media.getAndroidQToPath());
                    Log.i(tag, "Size: " + media.getSize());
                    Log.i("MMM", "onResult: "+media.toString());
                }
            }
            if (mAdapterWeakReference.get() != null) {
                mAdapterWeakReference.get().replacePictures(IslandManager.getInstance().throwList);

                mAdapterWeakReference.get().notifyDataSetChanged();

            }
        }

        @Override
        public void onCancel() {
            Log.i(tag, "PictureSelector Cancel");
        }
    }

    public void updateTopicText(){
        TextView tview = (TextView) rootView.findViewById(R.id.textView45);
        TagManager.CurrentTag curTag = TagManager.getInstance().getCurrentTag();
        // A set tag is shown as "#name  ×", and the tap handler in loadDraft clears it. With no
        // tag, the placeholder label is shown.
        if (curTag!=null) {
            String topic = curTag.currentTagName;
            tview.setText("#" + topic+"  ×");

        }else{
            tview.setText("#添加话题");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_record,container,false);

        activity = ActivityHolder.getInstance().getActivity();
        contentEdit = (EditText) rootView.findViewById(R.id.editText2);
        countView = (TextView) rootView.findViewById(R.id.textView34);

        // countView and clearView both open the long-text editor, but they start hidden and
        // unclickable. afterTextChanged enables them only past 50 characters.
        countView.setOnClickListener(view -> {

            ActivityHolder.getInstance().getActivity().showRecordLongFragment();
        });
        countView.setClickable(false);

        View clearView = rootView.findViewById(R.id.imageView77);
        clearView.setVisibility(View.INVISIBLE);
        clearView.setClickable(false);

        clearView.setOnClickListener(view -> {

            ActivityHolder.getInstance().getActivity().showRecordLongFragment();

        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            /**
             * This method is called to notify you that, within <code>s</code>,
             * the <code>count</code> characters beginning at <code>start</code>
             * have just replaced old text that had length <code>before</code>.
             * It is an error to attempt to make changes to <code>s</code> from
             * this callback.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("InputWatch:","变化:"+s+";"+start+";"+before+";"+count);
            }

            /**
             * This method is called to notify you that, within <code>s</code>,
             * the <code>count</code> characters beginning at <code>start</code>
             * are about to be replaced by new text with length <code>after</code>.
             * It is an error to attempt to make changes to <code>s</code> from
             * this callback.
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("InputWatch:","变化前:"+s+";"+start+";"+count+";"+after);
            }

            /**
             * This method is called to notify you that, somewhere within
             * <code>s</code>, the text has been changed.
             */
            @Override
            public void afterTextChanged(Editable s) {
                Log.i("InputWatch:","变化后:"+s+";"+s.length());
                // This mirrors the text as the draft: the long editor, added on top while this view
                // stays, reads it at once, and onDestroyView saves it again.
                draftText = s.toString();
                IslandManager.getInstance().lastClientId = draftText;
                countView.setText(""+s.length());

                // The threshold is strict. At 50 characters the count stays grey and the shortcut
                // stays hidden, while at 51 the count turns red and both views become clickable.
                if (s.length()>50){
                    countView.setTextColor(Color.parseColor("#FD7A7A"));
                    clearView.setVisibility(View.VISIBLE);
                    countView.setClickable(true);
                    clearView.setClickable(true);

                }else{
                    countView.setClickable(false);
                    clearView.setClickable(false);
                    clearView.setVisibility(View.INVISIBLE);
                    countView.setTextColor(Color.parseColor("#999999"));
                }


            }
        });

        initRecycler();
        View btnPublish = rootView.findViewById(R.id.imageButton2);
        btnPublish.setOnClickListener(view -> {
            clickWriteDone(view);
        });

        ImageView bgImage = (ImageView)rootView.findViewById(R.id.img_bg);
        ImageView sbgImage = (ImageView)rootView.findViewById(R.id.img_s_bg);

        // Time slots 1 to 5 each pick a background. Slots 2 and 3 also replace the small
        // background. Any other value keeps the images from the layout.
        int themeType = ToastUtil.getTimeSlot();
        if (themeType==1){
            bgImage.setImageResource(R.mipmap.record_dusk_bg);

        }else if(themeType == 2){
            bgImage.setImageResource(R.mipmap.record_night_bg);
            sbgImage.setImageResource(R.mipmap.record_night_sbg);
        }else if(themeType == 3){
            bgImage.setImageResource(R.mipmap.record_night_bg_zhongq);
            sbgImage.setImageResource(R.mipmap.record_night_sbg);
        }else if(themeType == 4){
            bgImage.setImageResource(R.mipmap.record_dusk_bg_guoqing);
        }else if(themeType == 5){
            bgImage.setImageResource(R.mipmap.island_shengdan_sky_full);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The draft is saved before super.onDestroyView() so that a text cleared by a successful
        // publish, or left by the user, is what the next visit restores.
        IslandManager recordManager = IslandManager.getInstance();
        recordManager.lastClientId = draftText;

        ActivityHolder.getInstance().getActivity().onDataRefreshed();

        super.onDestroyView();

        Log.d(tag, "onDestroyView: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreateView restores the draft and tag label each time
        // the screen comes back, for example after the tag picker or the long editor closes.
        refresh();
        Log.d(tag, "onResume: ");
    }
}
