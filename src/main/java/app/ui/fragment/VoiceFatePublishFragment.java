/*
 * Runs the page where the user records a voice clip over a chosen song line and publishes it with
 * a background picture. onCreateView wires the buttons, and bindViews looks up the three layouts
 * and the record controls. refreshSongPanel then shows either the song layout, with
 * setupRecordingControls, or the song edit form, with setupPublishForm. A tap on the record button
 * moves recordState through record, stop, play and pause, while updateTickCount, called from
 * outside, counts seconds. uploadRecording sends the clip with either a gallery picture
 * (songFilePath) or a slot picture (selectedImagePath) and shows a wait screen, which
 * onUploadResult or onUploadFailed close.
 */
package app.ui.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorUIStyle;
import app.AppConfig;
import app.chat.adapter.VoiceFateAdapter;
import app.util.file.VoiceRecorder;
import app.base.BackgroundMusicPlayer;
import app.base.VoicePlayer;
import app.base.PictureUploader;
import app.base.VoiceFateManager;
import app.base.ActivityHolder;
import app.base.MainActivity;
import app.base.AppManager;
import app.base.VoiceFateManager2;
import app.model2.Token;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The view fields stay null until onCreateView and bindViews fill them, so callbacks that touch
 * views, such as updateTickCount or onUploadResult, need the view to exist.
 */
public class VoiceFatePublishFragment extends Fragment {
    public View rootView;

    /**
     * Taken from ActivityHolder in onCreateView, not from getActivity(); the runOnUiThread calls
     * in the callbacks go through it.
     */
    public MainActivity activity;

    public ConstraintLayout songLayout;
    public ConstraintLayout editLayout;
    public ConstraintLayout freeLayout;

    public ImageView selectButton;
    public ImageView nextButton;
    public ImageView modifyBackgroundButton;

    public TextView songTitleView;
    public TextView songAuthorView;
    public TextView songPartView;
    public ImageView noticeDotView;

    public ImageView recordHintView;
    public ImageView recordWaveView;
    public TextView tickCountView;
    public ImageView restartButton;
    public ImageView publishButton;
    public ImageView recordButton;

    public EditText titleEdit;
    public EditText authorEdit;
    public EditText part1Edit;
    public EditText part2Edit;

    // state = 0 未录制, 未初始化
    // state = 1 录制中
    // state = 2 录制完成
    // state = 3 播放中
    // state = 4 播放暂停
    public int recordState = 0;
    /**
     * Seconds shown in tickCountView. resetRecordingUi sets it back to 0, and so does the start of
     * each playback, so during playback it counts playback time, not the recorded length.
     */
    public int tickSeconds = 0;
    /**
     * 0 shows the song text and 1 shows freeLayout over it; only toggleMode changes it.
     */
    public int modeIndex = 0;
    /**
     * Length of the last recording, copied from tickSeconds when recording stops in
     * enterPlaybackState. uploadRecording rejects values under 5, for example a clip stopped at 4
     * seconds.
     */
    public int recordedSeconds=0;
    /**
     * Picture URL of the chosen history slot (1 to 4); it is empty when slot 0, the own avatar, is
     * chosen.
     */
    public String selectedImagePath="";
    /**
     * Compressed path of a gallery picture set by PickCallback. When it is non-empty,
     * uploadRecording sends it through PictureUploader instead of the recorder path;
     * selectSongSlot empties it again.
     */
    public String songFilePath="";
    /**
     * Remembers which title field already carries the length watchers. setupPublishForm runs each
     * time the edit layout is shown, and this lets it add the four watchers only once per view.
     */
    private EditText watchedTitleEdit;
    public static final String TAG = MineInfoFragment.class.getSimpleName();

    /**
     * Parallel to imageViewIds: index 0 is the own avatar slot, and indexes 1 to 4 mirror the
     * picture backgrounds at list index 0 to 3.
     */
    public int[] borderViewIds = {R.id.imgsel1_border, R.id.imgsel2_border, R.id.imgsel3_border,
            R.id.imgsel4_border, R.id.imgsel5_border};
    public int[] imageViewIds = {R.id.imgsel1, R.id.imgsel2, R.id.imgsel3, R.id.imgsel4, R.id.imgsel5};

    /**
     * Shows url in slot i and makes a tap choose it; a later call for the same slot replaces the
     * click listener. i indexes imageViewIds, so it must be 0 to 4.
     */
    public final void bindSongSlot(int i, String url) {
        ImageView view = rootView.findViewById(imageViewIds[i]);
        ToastUtil.loadAvatar(url, view);
        view.setOnClickListener(v -> selectSongSlot(i, url));
    }

    /**
     * 通知表示，选择的歌发生变化
     */
    public void onSongChanged(Token song) {
        // Runs on the UI thread and closes the wait screen opened by showWaitForDataFragment. It
        // then re-runs bindViews, which calls refreshSongPanel and so shows the newly selected
        // song.
        activity.runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            bindViews();
        });
    }

    /**
     * Passed to VoicePlayer.playWithListener in onRecordClick. Setting recordState back to 2 means
     * the next tap plays the clip again.
     */
    public void onPlaybackReady() {
        recordState = 2;
        recordButton.setImageResource(R.mipmap.voice_fate_play);
        stopRecordingAnimation();
    }

    /**
     * 更新录制时长
     */
    public void updateTickCount() {
        // The state is read on the calling thread, before the posted increment runs; only
        // recording (1) and playback (3) are counted.
        if (recordState != 1 && recordState != 3) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            tickSeconds++;
            // The colour warns near the end: from tick 55 the counter is red. At 59 a recording
            // still running is stopped, and enterPlaybackState then copies 59 into
            // recordedSeconds. The stop applies only while the recorder reports STATUS_START, so
            // playback counting is not cut here.
            if (tickSeconds > 54) {
                tickCountView.setTextColor(Color.parseColor("#ff0000"));
            }else{
                tickCountView.setTextColor(Color.parseColor("#FF9F33"));
            }
            tickCountView.setText(tickSeconds + "''");
            if (tickSeconds >= 59) {

                if (VoiceRecorder.getInstance().getStatus() == VoiceRecorder.RecorderStatus.STATUS_START) {
                    enterPlaybackState();
                }
            }
        });
    }

    /**
     * Moves to state 1 and shows the running controls; restart and publish stay hidden until
     * enterPlaybackState. recordedSeconds takes tickSeconds here, which is 0 after
     * resetRecordingUi, and is overwritten when recording stops.
     */
    public void startRecording() {
        recordState = 1;
        recordButton.setImageResource(R.mipmap.voice_fate_recording2);
        recordHintView.setImageResource(R.mipmap.voice_fate_recording_hint);
        recordWaveView.setVisibility(View.VISIBLE);
        tickCountView.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.INVISIBLE);
        publishButton.setVisibility(View.INVISIBLE);
        VoiceRecorder.getInstance().setOutputFile("voice.wav");
        VoiceRecorder.getInstance().startRecord(null);
        showRecordingAnimation();
        recordedSeconds = tickSeconds;
    }

    /**
     * Plays the wave GIF for both recording and playback, with the still frame as placeholder
     * until the GIF loads.
     */
    public final void showRecordingAnimation() {
        ((RequestBuilder) Glide.with(recordWaveView.getContext()).asGif().load(R.mipmap.voice_fate_recording_wav)
                .placeholder(R.mipmap.voice_fate_recording_wav1))
                .into(recordWaveView);
    }

    /**
     * Stops the wave set by showRecordingAnimation as the voice fate page's rows do: the still
     * frame is put back if that animation is running, or if it has not loaded yet.
     */
    public final void stopRecordingAnimation() {
        VoiceFateAdapter.stopRecordingGif(recordWaveView);
    }

    /**
     * Stops recording and moves to state 2. It is reached by a tap in state 1 or by
     * updateTickCount at 59 seconds, and the tick value at that moment becomes the clip length
     * that uploadRecording checks.
     */
    public final void enterPlaybackState() {
        publishButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.VISIBLE);
        recordButton.setImageResource(R.mipmap.voice_fate_play);
        recordHintView.setVisibility(View.INVISIBLE);
        VoiceRecorder.getInstance().finishRecording();
        recordState = 2;
        recordedSeconds = tickSeconds;
        stopRecordingAnimation();
    }

    /**
     * 选择显示歌曲
     */
    public void refreshSongPanel() {
        // Index 0 means the song layout. Any other value opens the edit form once and is reset to
        // 0, so the next refresh shows songs again.
        int selector = VoiceFateManager.getInstance().getSelectedIndex();
        if (selector == 0) {
            showLayoutMode(0);
            Token song = VoiceFateManager.getInstance().getSelectedSong();
            if (song == null) {
                // With no song chosen yet, a random one is taken from the list, which must not be
                // empty. It is stored with -1 as the second argument, the same call showNextSong
                // makes.
                List<Token> songs = VoiceFateManager.getInstance().getSongs();
                song = songs.get(ToastUtil.randomInt(0, songs.size() - 1));
                VoiceFateManager.getInstance().setSelectedSong(song, -1);
            }
            songTitleView.setText("《" + song.title + "》");
            songAuthorView.setText("-" + song.author);
            // Spaces in the lyric part become line breaks; for example "AB CD" shows as "AB" and
            // "CD" on two lines.
            String part = song.part.replace(" ", "\n");
            songPartView.setText(part);
        } else {
            showLayoutMode(1);
            VoiceFateManager.getInstance().setSelectedIndex(0);
            ImageView backView = rootView.findViewById(R.id.editBack);
            backView.setOnClickListener(v -> {
                showLayoutMode(0);
                VoiceFateManager.getInstance().setSelectedIndex(0);
            });
        }
    }

    /**
     * 切换显示的布局
     */
    public final void showLayoutMode(int mode) {
        // Only modes 0 and 1 install listeners: mode 0 calls setupRecordingControls and mode 1
        // calls setupPublishForm. Mode 2 only changes visibility, and mode 1 leaves freeLayout as
        // it was.
        if (mode == 0) {
            songLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.INVISIBLE);
            freeLayout.setVisibility(View.INVISIBLE);
            songTitleView.setVisibility(View.VISIBLE);
            songAuthorView.setVisibility(View.VISIBLE);
            songPartView.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            modifyBackgroundButton.setVisibility(View.VISIBLE);

            setupRecordingControls();
        } else if (mode == 1) {
            editLayout.setVisibility(View.VISIBLE);
            songLayout.setVisibility(View.INVISIBLE);
            selectButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            modifyBackgroundButton.setVisibility(View.INVISIBLE);

            setupPublishForm();
        } else if (mode == 2) {
            freeLayout.setVisibility(View.VISIBLE);
            songLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.INVISIBLE);
            songTitleView.setVisibility(View.INVISIBLE);
            songAuthorView.setVisibility(View.INVISIBLE);
            songPartView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns to state 0: stops playback, hides restart, publish, wave and counter, and zeroes
     * tickSeconds. recordedSeconds is kept, and uploadRecording relies on this because it resets
     * the UI before sending.
     */
    public final void resetRecordingUi() {
        VoicePlayer.getInstance().stop();
        publishButton.setVisibility(View.INVISIBLE);
        restartButton.setVisibility(View.INVISIBLE);
        recordWaveView.setVisibility(View.INVISIBLE);
        recordButton.setImageResource(R.mipmap.voice_fate_song);
        recordHintView.setImageResource(R.mipmap.voice_fate_song_publish_hint);
        recordHintView.setVisibility(View.VISIBLE);
        tickCountView.setVisibility(View.INVISIBLE);
        tickSeconds = 0;
        recordState = 0;
    }

    /**
     * Rebinds the history slots on the UI thread from the manager's current picture list.
     */
    public void refreshSongList() {
        getActivity().runOnUiThread(() -> restoreSongSlots());
    }

    /**
     * Closes the wait screen shown by uploadRecording and asks the user to try again.
     */
    public void onUploadFailed() {
        activity.runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            ToastUtil.showToast("数据传输失败，请重试", false);
        });
    }

    /**
     * result 0 is success and 2 shows a load-failure toast. Every result, including other values,
     * closes the wait screen and resets the counter text.
     */
    public void onUploadResult(int result,String picPath) {
        activity.runOnUiThread(() -> {
            ActivityHolder.getInstance().getActivity().notifyWaitForData();
            tickCountView.setText("0''");
            tickCountView.setTextColor(Color.parseColor("#FF9F33"));

            // On success the UI is reset, a new random song is shown and picPath is added to the
            // picture history.
            if (result == 0) {
                resetRecordingUi();
                ToastUtil.showToast("发布成功", false);
                showNextSong();

                addSongToHistory(picPath);
            } else if (result == 2) {
                ToastUtil.showToast("数据加载失败,请重试", false);
            }
        });
    }

    /**
     * Keeps at most four recent background pictures, skipping empty paths, the own avatar and
     * pictures already in the list. The loop finds the entry with the earliest createTime,
     * starting from now; with times 100, 50, 300 and 200 it ends at index 1.
     */
    public final void addSongToHistory(String picPath) {
        if(picPath.length()==0){
            return;
        }
        if(picPath.equals(AppManager.getInstance().getCurrentUser().getFaceUrl())){
            return;
        }
        long time = System.currentTimeMillis();
        int minIndex = 0;
        List<VoiceFateManager.PicBackground> backgrounds = VoiceFateManager.getInstance().getPicBackgrounds();
        for (int i = 0; i < backgrounds.size(); i++) {
            VoiceFateManager.PicBackground background = backgrounds.get(i);
            if(background.picUrl.equals(picPath)){
                return;
            }
            if (time > background.createTime) {
                minIndex = i;
                time = background.createTime;
            }
        }
        // With fewer than four entries, the picture is appended and shown in the slot equal to the
        // new list size; for example, two entries become three and slot 3 gets it. With four
        // entries, the oldest entry at minIndex is overwritten and slot minIndex + 1 is updated,
        // so index 1 goes to slot 2. Either way the new slot is then selected, which also sets
        // selectedImagePath.
        if (backgrounds.size() < 4) {
            backgrounds.add(new VoiceFateManager.PicBackground(0L, picPath, false, System.currentTimeMillis()));
            bindSongSlot(backgrounds.size(), picPath);
            selectSongSlot(backgrounds.size(), picPath);
        } else {
            bindSongSlot(minIndex + 1, picPath);
            backgrounds.get(minIndex).picUrl = picPath;
            backgrounds.get(minIndex).createTime = System.currentTimeMillis();
            selectSongSlot(minIndex + 1, picPath);
        }

    }

    /**
     * Checks in order that a song is selected, that the recorder holds a clip and that the clip is
     * at least 5 seconds. Only then does it go on.
     */
    public final void uploadRecording() {
        Token song = VoiceFateManager.getInstance().getSelectedSong();
        if (song == null) {
            ToastUtil.showToast("数据错误", false);
            return;
        }
        if (!VoiceRecorder.getInstance().hasRecording()) {
            ToastUtil.showToast("发布失败, 请重试", false);
            return;
        }
        if(recordedSeconds<5){
            ToastUtil.showToast("录制时间太短,请重试", false);
            return;
        }
        // The local attempt count is lowered by one and shown before the upload result is known.
        LocationInfo user = AppManager.getInstance().getCurrentUser();
        TextView throwCountView = rootView.findViewById(R.id.txtThrowCount);
        int attempts = user.getAttempts() - 1;
        user.setAttempts(attempts);
        throwCountView.setText("" + attempts);
        // resetRecordingUi does not touch recordedSeconds, so the length passed below is still the
        // clip length.
        resetRecordingUi();

        // A gallery picture takes precedence. Otherwise the recorder sends the clip with the slot
        // picture, which is empty for the own avatar. The last argument is 1 for the gallery path
        // and 0 for the other.
        if (songFilePath.length() > 0) {
            PictureUploader.getInstance().uploadVoiceFateBackground(recordedSeconds,song.id, songFilePath,1);
        } else {
            VoiceRecorder.getInstance().sendRecording(recordedSeconds,song.id,selectedImagePath,0);
        }
        // The wait screen stays until onUploadResult, onUploadFailed or onSongChanged calls
        // notifyWaitForData.
        ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
    }

    /**
     * Draws a random index with bounds 0 and size - 1 and stores the song as selected, so
     * uploadRecording sends this song's id.
     */
    public final void showNextSong() {
        List<Token> songs = VoiceFateManager.getInstance().getSongs();
        int index = ToastUtil.randomInt(0, songs.size() - 1);
        Token next = songs.get(index);
        VoiceFateManager.getInstance().setSelectedSong(next, -1);
        songTitleView.setText("《" + next.title + "》");
        songAuthorView.setText("-" + next.author);
        String part = next.part.replace(" ", "\n");
        songPartView.setText(part);
    }

    public final void openSelector() {
        ActivityHolder.getInstance().getActivity().showVoiceFateSelectFragment();
    }

    /**
     * Opens the gallery for one image (selection mode 1), compressed at quality 80; the result
     * goes to PickCallback.
     */
    public final void openImagePicker() {
        ImageView backView = rootView.findViewById(R.id.imgback);
        PictureSelectionModel model = PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage());
        model.imageEngine(AppConfig.getImageEngine());
        model.setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle());
        model.isZoomAnim(true);
        model.selectionMode(1);
        model.isCompress(true);
        model.synOrAsy(false);
        model.compressQuality(80);
        model.forResult(new PickCallback(this));
    }

    /**
     * Holds the fragment weakly so a pending picker result does not keep it alive; if the fragment
     * has been collected, the result is dropped.
     */
    public static class PickCallback implements OnResultCallbackListener<LocalMedia> {
        public WeakReference<VoiceFatePublishFragment> fragmentRef;

        public PickCallback(VoiceFatePublishFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            String imagePath="";
            // Every item is logged and the last compressed path wins; with single selection that
            // is the one picked picture.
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
                imagePath = media.getCompressPath();
                Log.i("MMM", "onResult: " + media.toString());
            }
            // The path becomes songFilePath and is shown as the background, with the island image
            // as placeholder.
            if (fragmentRef.get() != null) {
                fragmentRef.get().setSongPath(imagePath);
                ImageView backView = fragmentRef.get().getBackView();
                ((RequestBuilder) Glide.with(backView.getContext()).load(imagePath)
                        .placeholder(R.mipmap.island_head))
                        .into(backView);
            }
        }

        @Override
        public void onCancel() {
            // Cancel only logs; songFilePath and the background stay unchanged.
            Log.i(getLogTag(), "PictureSelector Cancel");
        }
    }

    /**
     * Receives the picked picture path from PickCallback; a non-empty value makes uploadRecording
     * use PictureUploader.
     */
    public void setSongPath(String imagePath) {
        songFilePath = imagePath;
    }

    public static String getLogTag() {
        return TAG;
    }


    public ImageView getBackView() {
        return rootView.findViewById(R.id.imgback);
    }

    /**
     * Pops this fragment off the back stack, which leads to onDestroyView.
     */
    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_voice_fate_publish, container, false);
        activity = ActivityHolder.getInstance().getActivity();

        // song layout
        songTitleView = rootView.findViewById(R.id.txt_song_title2);
        songAuthorView = rootView.findViewById(R.id.txt_song_author2);
        songPartView = rootView.findViewById(R.id.txt_song_part2);

        noticeDotView = rootView.findViewById(R.id.imgNoticeDot);

        ImageView backButton = rootView.findViewById(R.id.imageView23);
        backButton.setOnClickListener(v -> goBack());
        modifyBackgroundButton = rootView.findViewById(R.id.imgModifyBackground);
        modifyBackgroundButton.setOnClickListener(v -> openImagePicker());

        selectButton = rootView.findViewById(R.id.imgSelect);
        selectButton.setOnClickListener(v -> openSelector());
        nextButton = rootView.findViewById(R.id.imgNext);
        nextButton.setOnClickListener(v -> showNextSong());

        ImageView modeButton = rootView.findViewById(R.id.imgModeNext);
        modeButton.setOnClickListener(v -> toggleMode());

        // bindViews looks up the layouts and record controls and calls refreshSongPanel, which
        // installs the record or edit listeners.
        bindViews();

        ImageView messageButton = rootView.findViewById(R.id.imgMessage2);
        // Puts the record controls back to state 0 before opening the message page.
        messageButton.setOnClickListener(view -> {
            resetRecordingUi();
            ActivityHolder.getInstance().getActivity().showMessageVoicefateFragment();
        });

        LocationInfo user = AppManager.getInstance().getCurrentUser();
        TextView throwCountView = rootView.findViewById(R.id.txtThrowCount);
        throwCountView.setText("" + user.getAttempts());

        //音乐处理
        if (BackgroundMusicPlayer.getInstance().getMode() == 1) {
            BackgroundMusicPlayer.getInstance().pause();
        }

        // Replaces the whole flag set with a full-screen layout and dark status bar icons;
        // onDestroyView sets a different set when leaving.
        Window window = getActivity().getWindow();
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        initSongSlots();
        refreshNoticeDot();
        return rootView;
    }

    /**
     * The null check covers noticeDotView not yet being looked up. The dot shows when either
     * manager flag is set.
     */
    public void refreshNoticeDot() {
        activity.runOnUiThread(() -> {
            if (noticeDotView != null) {
                if (VoiceFateManager2.getInstance().isVoiceFateOpen() || VoiceFateManager.getInstance().isHitLoveEntered()) {
                    noticeDotView.setVisibility(View.VISIBLE);
                } else {
                    noticeDotView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * A recording still running is finished. Only when no fates are held does it restore the
     * layout flags on screen types 2 and 3 and resume mode-1 background music that onCreateView
     * paused.
     */
    @Override
    public void onDestroyView() {
        // Stops a recording still in state 1 so the recorder does not keep running after the view
        // is gone.
        if (recordState == 1) {
            VoiceRecorder.getInstance().finishRecording();
        }
        if (VoiceFateManager.getInstance().getFates().size() == 0) {
            if (ToastUtil.getTimeSlot() == 2 || ToastUtil.getTimeSlot() == 3) {
                Window window = getActivity().getWindow();
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            if (BackgroundMusicPlayer.getInstance().getMode() == 1 && !BackgroundMusicPlayer.getInstance().isPlaying()) {
                BackgroundMusicPlayer.getInstance().play();
            }
        }
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }


    /**
     * Shows or hides the border of one slot, 0 to 4.
     */
    public final void setSlotBorder(int slot, boolean border) {
        ImageView borderView = rootView.findViewById(borderViewIds[slot]);
        if (border) {
            borderView.setVisibility(View.VISIBLE);
        } else {
            borderView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Slot 0 is the own avatar, and its tap reads the face URL at click time, so a changed avatar
     * is used. The border starts on slot 0.
     */
    public final void initSongSlots() {
        for (int i = 0; i < 5; i++) {
            setSlotBorder(i, false);
        }
        ImageView slot0 = rootView.findViewById(imageViewIds[0]);
        ToastUtil.loadAvatar(slot0);
        slot0.setOnClickListener(v -> {
            String url = AppManager.getInstance().getCurrentUser().getFaceUrl();
            selectSongSlot(0, url);
        });
        setSlotBorder(0, true);

        // Cached pictures are bound at once; otherwise they are requested only when getErrorCount
        // is above 0.
        if (VoiceFateManager.getInstance().getPicBackgrounds().size() > 0) {
            restoreSongSlots();
        } else {
            if (AppManager.getInstance().getCurrentUser().getErrorCount() > 0) {
                VoiceFateManager.getInstance().requestPicBackgrounds();
            } else {
                setSlotBorder(0, true);
            }
        }
    }

    /**
     * Slot i + 1 shows list entry i, so slot 0 stays the avatar. Only the bindings change, not the
     * selected border.
     */
    public void restoreSongSlots() {
        List<VoiceFateManager.PicBackground> picBackgrounds = VoiceFateManager.getInstance().getPicBackgrounds();
        for (int i = 0; i < picBackgrounds.size(); i++) {
            bindSongSlot(i + 1, picBackgrounds.get(i).picUrl);
        }
    }

    /**
     * Shows url as the background and moves the border to this slot. Slot 0 (the own picture)
     * sends no slot picture. Every slot clears songFilePath, dropping any picked picture.
     */
    public final void selectSongSlot(int slot, String url) {
        ImageView backView = getBackView();
        ((RequestBuilder) Glide.with(backView.getContext()).load(url)
                .placeholder(R.color.gray_light))
                .into(backView);
        // The loop runs over imageViewIds.length but reads borderViewIds; both arrays hold five
        // ids. Only the chosen slot's border is left visible.
        for (int i = 0; i < imageViewIds.length; i++) {
            ImageView slotView = rootView.findViewById(borderViewIds[i]);
            slotView.setVisibility(View.INVISIBLE);
            if (i == slot) {
                slotView.setVisibility(View.VISIBLE);
            }
        }
        selectedImagePath = "";
        if (slot > 0) {
            selectedImagePath = url;
        }
        songFilePath = "";
    }

    /**
     * Switches between the song text and freeLayout and swaps the button icon. It does not call
     * showLayoutMode, so listeners and recordState stay as they are.
     */
    public void toggleMode() {
        ImageView modeButton = rootView.findViewById(R.id.imgModeNext);
        if (modeIndex == 0) {
            modeButton.setImageResource(R.mipmap.voice_fate_opt_own);
            songTitleView.setVisibility(View.INVISIBLE);// 我的作品
            songAuthorView.setVisibility(View.INVISIBLE);
            songPartView.setVisibility(View.INVISIBLE);
            freeLayout.setVisibility(View.VISIBLE);
            modeIndex = 1;
        } else {
            modeButton.setImageResource(R.mipmap.voice_fate_opt_song);
            songTitleView.setVisibility(View.VISIBLE);
            songAuthorView.setVisibility(View.VISIBLE);
            songPartView.setVisibility(View.VISIBLE);
            freeLayout.setVisibility(View.INVISIBLE);
            modeIndex = 0;
        }
    }

    /**
     * Called each time mode 0 is shown. setOnClickListener replaces earlier listeners, so repeated
     * calls do not stack handlers, and the record tap is refused when no attempts are left.
     */
    public final void setupRecordingControls() {
        restartButton.setVisibility(View.INVISIBLE);
        tickCountView.setVisibility(View.INVISIBLE);
        publishButton.setVisibility(View.INVISIBLE);
        recordWaveView.setVisibility(View.INVISIBLE);

        restartButton.setOnClickListener(v -> resetRecordingUi());

        publishButton.setOnClickListener(v -> uploadRecording());

        recordButton.setOnClickListener(v -> {
            if (AppManager.getInstance().getCurrentUser().getAttempts() <= 0) {
                ToastUtil.showToast("今日次数已用完", false);
                return;
            }
            onRecordClick();
        });
        ImageView headView = rootView.findViewById(R.id.img_toux5);
        ToastUtil.loadAvatar(headView);
    }

    /**
     * recordState drives each tap: 0 starts recording, 1 stops it, 2 plays the clip from tick 0, 3
     * pauses and 4 plays again.
     */
    public final void onRecordClick() {
        // state = 0 未录制, 未初始化
        // state = 1 录制中
        // state = 2 录制完成
        // state = 3 播放中
        // state = 4 播放暂停
        if (recordState == 0) {
            // On API 23 and later without RECORD_AUDIO, this branch only asks for the permission
            // with request code 304 and stays in state 0. Once the permission is granted, the next
            // tap records.
            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityHolder.getInstance().getActivity(), new String[]{
                        Manifest.permission.RECORD_AUDIO}, 304);
            } else {
                startRecording();
            }
        } else if (recordState == 1) {
            enterPlaybackState();
        } else if (recordState == 2) {
            recordButton.setImageResource(R.mipmap.voice_fate_recording);
            VoicePlayer.getInstance().playWithListener(() -> onPlaybackReady());
            recordState = 3;
            tickSeconds = 0;
            showRecordingAnimation();
        } else if (recordState == 3) {
            // Pausing goes through VoiceRecorder.pausePlay while playing goes through VoicePlayer.
            // State 4 keeps tickSeconds, so when play resumes the counter continues from where it
            // stopped.
            VoiceRecorder.getInstance().pausePlay();
            recordState = 4;
            recordButton.setImageResource(R.mipmap.voice_fate_play);
            stopRecordingAnimation();
        } else if (recordState == 4) {
            VoicePlayer.getInstance().playWithListener(() -> onPlaybackReady());
            recordState = 3;
            recordButton.setImageResource(R.mipmap.voice_fate_recording);
            showRecordingAnimation();
        }
    }

    /**
     * Hides all three layouts before refreshSongPanel shows the right one; the record controls are
     * looked up inside songLayout.
     */
    public final void bindViews() {
        freeLayout = rootView.findViewById(R.id.layout_free);
        songLayout = rootView.findViewById(R.id.layout_song);
        editLayout = rootView.findViewById(R.id.layout_edit);
        songLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
        freeLayout.setVisibility(View.INVISIBLE);
        // record layout
        recordHintView = songLayout.findViewById(R.id.imgRecordHint);
        recordWaveView = songLayout.findViewById(R.id.imgRecordWav);
        tickCountView = songLayout.findViewById(R.id.txtTickCount);
        restartButton = songLayout.findViewById(R.id.imgRecordRestart);
        publishButton = songLayout.findViewById(R.id.imgRecordPublish);
        recordButton = songLayout.findViewById(R.id.imgRecord);

        // song publish
        titleEdit = rootView.findViewById(R.id.editTitle);
        authorEdit = rootView.findViewById(R.id.editAuthor);
        part1Edit = rootView.findViewById(R.id.editPart1);
        part2Edit = rootView.findViewById(R.id.editPart2);
        ImageView finishView = rootView.findViewById(R.id.imgFinish);
        ImageView headView = rootView.findViewById(R.id.imgback);
        ToastUtil.loadAvatar(headView);

        refreshSongPanel();
    }

    /**
     * The finish tap sends title, singer and both parts to finishEditSong and shows the wait
     * screen.
     */
    public final void setupPublishForm() {
        ImageView finishImg = rootView.findViewById(R.id.imgFinish);
        finishImg.setOnClickListener(v -> {
            String title = titleEdit.getText().toString();
            String author = authorEdit.getText().toString();
            String leadSinger = part1Edit.getText().toString();
            String duet = part2Edit.getText().toString();

            // Each field is required; the first empty one is reported and nothing is sent.
            if (title.length() == 0) {
                ToastUtil.showToast("歌名不能为空", false);
                return;
            }
            if (author.length() == 0) {
                ToastUtil.showToast("歌手名不能为空", false);
                return;
            }
            if (leadSinger.length() == 0) {
                ToastUtil.showToast("演唱部分不能为空", false);
                return;
            }
            if (duet.length() == 0) {
                ToastUtil.showToast("接唱部分不能为空", false);
                return;
            }
            VoiceFateManager.getInstance().finishEditSong(title, author, leadSinger, duet);
            ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
        });

        // The finish listener is replaced on every call, but text watchers would stack, so this
        // guard stops repeats. All four watchers are added together, so checking titleEdit covers
        // all of them.
        if (watchedTitleEdit == titleEdit) {
            return;
        }
        watchedTitleEdit = titleEdit;
        // Each watcher saves the text before a change and puts it back when the result breaks the
        // limit. setText fires the watcher again, but the restored text is within the limit, so it
        // stops there; for example, a 16th title character reverts to the 15-character text.
        titleEdit.addTextChangedListener(new TextWatcher() {
            public String textBefore = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("EditWatch:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("EditWatch:", "变化:" + s + ";" + start + ";" + before + ";" + count);

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("EditWatch:", "变化后:" + s + ";" + s.length());
                String string = s.toString();
                if (string.length() > 15) {
                    ToastUtil.showToast("最多编辑15字", false);
                    titleEdit.setText(textBefore);
                }
            }
        });
        // Same rollback with an 8-character limit for the singer name.
        authorEdit.addTextChangedListener(new TextWatcher() {
            public String textBefore = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("EditWatch:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("EditWatch:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("EditWatch:", "变化后:" + s + ";" + s.length());
                String string = s.toString();
                if (string.length() > 8) {
                    ToastUtil.showToast("最多编辑8字", false);
                    authorEdit.setText(textBefore);
                }
            }
        });
        part1Edit.addTextChangedListener(new TextWatcher() {
            public String textBefore = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("EditWatch:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("EditWatch:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("EditWatch:", "变化后:" + s + ";" + s.length());
                String string = s.toString();
                // Four line breaks mean five lines, so at most four lines are allowed. This check
                // returns first, so text that is both too long and has too many lines gets only
                // the line message.
                int i = ToastUtil.countOccurrences(string, "\n");
                if (i >= 4) {
                    ToastUtil.showToast("最多编辑4行", false);
                    getPart1Edit(VoiceFatePublishFragment.this).setText(textBefore);
                    return;
                }
                if (string.length() > 50) {
                    ToastUtil.showToast("最多编辑50字", false);
                    getPart1Edit(VoiceFatePublishFragment.this).setText(textBefore);
                }
            }
        });
        // Same rules as part1Edit: at most four lines and 50 characters.
        part2Edit.addTextChangedListener(new TextWatcher() {
            public String textBefore = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("EditWatch:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("EditWatch:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("EditWatch:", "变化后:" + s + ";" + s.length());

                String string = s.toString();
                int i = ToastUtil.countOccurrences(string, "\n");
                if (i >= 4) {
                    ToastUtil.showToast("最多编辑4行", false);
                    getPart2Edit(VoiceFatePublishFragment.this).setText(textBefore);
                    return;
                }
                if (string.length() > 50) {
                    ToastUtil.showToast("最多编辑50字", false);
                    getPart2Edit(VoiceFatePublishFragment.this).setText(textBefore);
                }
            }
        });
    }

    /**
     * Static accessors through which the anonymous watchers reach the part fields of the fragment
     * instance.
     */
    public static EditText getPart1Edit(VoiceFatePublishFragment voiceFatePublishFragment) {
        return voiceFatePublishFragment.part1Edit;
    }

    public static EditText getPart2Edit(VoiceFatePublishFragment voiceFatePublishFragment) {
        return voiceFatePublishFragment.part2Edit;
    }
}
