/*
 * Drives a RecyclerView of voice-fate cards. Each card plays a song clip with pulsing wave rings
 * and lets the user record a reply, play it back and publish it. Recording state lives in the
 * adapter rather than the holders: recordState, recordTicks, recordDuration and recordingHolder
 * describe one active row. The play button moves recordState through initial, record, recorded,
 * play and pause. Each call to updateRecordTimer adds one tick, so its caller sets the tick
 * length, and recording stops at 25 ticks. Publishing deducts one of the current user's remaining
 * attempts, shown in throwCountText, and hands the duration and card sequence to VoiceRecorder.
 */
package app.chat.adapter;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.base.VoiceFateManager;
import app.base.VoicePlayer;
import app.model2.LocationInfo;
import app.model2.Listing;
import app.storage.ToastUtil;
import app.util.file.VoiceRecorder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.callevex.driftbottle.R;

import java.util.List;

public class VoiceFateAdapter extends RecyclerView.Adapter<VoiceFateAdapter.VoiceFateViewHolder> {

    /**
     * May be null, in which case getItemCount reports 0; onBindViewHolder indexes it without a
     * check.
     */
    public List<Listing> items;

    public VoiceFateAdapter(List<Listing> list) {
        this.items = list;
    }

    @NonNull
    @Override
    public VoiceFateAdapter.VoiceFateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_voice_fate, parent, false);
        VoiceFateAdapter.VoiceFateViewHolder holder = new VoiceFateAdapter.VoiceFateViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // A null list gives a count of 0 instead of throwing.
        if (items == null || items.size() == 0)
            return 0;
        return items.size();
    }

    /**
     * Also runs from the playback-finished listener. It puts the take back in state 2, so the next
     * tap replays it, and restores the play icon.
     */
    public void showPlayIcon(ImageView view) {
        recordState = 2;
        view.setImageResource(R.mipmap.voice_fate_play);
    }

    /**
     * With a tracked row, a recording still in STATUS_START is finished first, then
     * discardRecording resets the row and the counters; recordingHolder itself stays set. Without
     * a tracked row, only the player is stopped and the fields are cleared. recordDuration is kept
     * in both cases.
     */
    public void resetPlayback() {
        if (recordingHolder != null) {
            if (VoiceRecorder.getInstance().getStatus() == VoiceRecorder.RecorderStatus.STATUS_START)
                VoiceRecorder.getInstance().finishRecording();
            discardRecording(recordingHolder);
        }
        else {
            VoicePlayer.getInstance().stop();
            recordingHolder = null;
            recordTicks = 0;
            recordState = 0;
        }
    }
    public int recordState = 0; // 0 - initial, 1 - record, 2 - recorded, 3 - play, 4 - pause
    /**
     * recordTicks counts updateRecordTimer calls made during recording or playback. recordDuration
     * copies it when a take ends, and that copy is what publishRecording checks and sends.
     */
    public int recordTicks = 0;
    public int recordDuration = 0;
    /**
     * Needs recordingHolder, which the play-button tap sets in state 0. It pauses the song clip,
     * switches the row into recording mode and records into voice.wav.
     */
    public void startRecording() {
        if (recordingHolder == null)     return;
        stopPlaying(recordingHolder);
        // The two lyric colors are swapped relative to the values set at bind time.
        recordingHolder.lyricLine1Text.setTextColor(Color.parseColor("#ffffff"));
        recordingHolder.lyricLine2Text.setTextColor(Color.parseColor("#FF9F33"));
        recordState = 1;
        recordingHolder.playButton.setImageResource(R.mipmap.voice_fate_recording2);
        recordingHolder.songHintImage.setImageResource(R.mipmap.voice_fate_recording_hint);
        recordingHolder.recordWaveImage.setVisibility(View.VISIBLE);
        recordingHolder.tickCountText.setVisibility(View.VISIBLE);
        recordingHolder.songCoverImage.setVisibility(View.INVISIBLE);
        recordingHolder.loveButton.setVisibility(View.INVISIBLE);

        // The same output file name is set for every take, before startRecord is called.
        VoiceRecorder.getInstance().setOutputFile("voice.wav");
        VoiceRecorder.getInstance().startRecord(null);

        loadRecordingGif(recordingHolder.recordWaveImage);
        // This copies recordTicks as it stands at the start; finishRecording overwrites it with
        // the length of the finished take.
        recordDuration = recordTicks;
    }

    /**
     * Ends a take: it shows restart and publish, stops the recorder and the wave GIF, moves to
     * state 2 and freezes recordDuration, so 12 ticks give a duration of 12.
     */
    public final void finishRecording(VoiceFateAdapter.VoiceFateViewHolder holder) {
        holder.restartButton.setVisibility(View.VISIBLE);
        holder.publishButton.setVisibility(View.VISIBLE);
        holder.playButton.setImageResource(R.mipmap.voice_fate_play);
        holder.songHintImage.setVisibility(View.INVISIBLE);
        VoiceRecorder.getInstance().finishRecording();
        recordState = 2;
        recordDuration = recordTicks;
        stopRecordingGif(holder.recordWaveImage);
    }

    /**
     * The row being recorded or played back. onBindViewHolder sets it to null when that same
     * holder is bound again, which ends tracking. updateRecordTimer and
     * startRecording then do nothing.
     */
    public VoiceFateAdapter.VoiceFateViewHolder recordingHolder = null;
    /**
     * Rebinds a card completely: texts, background, wave rings, listeners and record controls. The
     * click listeners capture item, holder, position and the current user from this bind.
     */
    @Override
    public void onBindViewHolder(@NonNull VoiceFateAdapter.VoiceFateViewHolder holder, int position) {

        Log.d("voice fate adatper", "pos = " + position);

        final Listing item = items.get(position);
        ToastUtil.loadAvatar(item.subtitle, holder.avatarImage);

        holder.usernameText.setText(item.title);
        holder.songTitleText.setText("《" + item.hostName + "》");
        holder.songAuthorText.setText("-" + item.userName);
        // Spaces in each lyric part become line breaks, so each word goes on its own line.
        holder.lyricLine1Text.setText(item.shortName.replace(" ", "\n"));

        holder.lyricLine1Text.setTextColor(Color.parseColor("#FF9F33"));
        holder.lyricLine2Text.setText(item.footer.replace(" ", "\n"));
        holder.lyricLine2Text.setTextColor(Color.parseColor("#ffffff"));

        // The listener below captures this user object, so the attempt count is read again at
        // every tap instead of being copied once.
        LocationInfo khachhang = AppManager.getInstance().getCurrentUser();
        holder.throwCountText.setText("" + khachhang.getFailures());

        // An empty kind falls back to item.subtitle, the same source the avatar uses, as the
        // background image.
        if (item.kind.length() == 0) {
            ((RequestBuilder) Glide.with(holder.backgroundImage.getContext())
                    .load(item.subtitle)
                    .placeholder(R.color.gray_light))
                    .into(holder.backgroundImage);
        }
        else {
            ((RequestBuilder) Glide.with(holder.backgroundImage.getContext())
                    .load(item.kind)
                    .placeholder(R.color.gray_light))
                    .into(holder.backgroundImage);
        }

        holder.throwButton.setOnClickListener(view -> {
            ActivityHolder.getInstance().getActivity().showReportFragment(item.sequence, 11);
        });


        // A recycled holder may still be running the infinite sets from its previous bind.
        // Cancelling them first stops animators from stacking on the same views. The null check
        // covers the first bind, when the array is still empty.
        for (AnimatorSet previous : holder.waveAnimators) {
            if (previous != null)
                previous.cancel();
        }
        // Each of the four rings scales from 1x to 2x while fading from 0.8 to 0 over 4000 ms,
        // repeating forever. Start delays of 0, 1000, 2000 and 3000 ms space the rings a quarter
        // cycle apart.
        ObjectAnimator scaleXAnimator1 = ObjectAnimator.ofFloat(holder.waveImage1, "scaleX", 1f, 2f);
        scaleXAnimator1.setDuration(4000);
        scaleXAnimator1.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleYAnimator1 = ObjectAnimator.ofFloat(holder.waveImage1, "scaleY", 1f, 2f);
        scaleYAnimator1.setDuration(4000);
        scaleYAnimator1.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator alphaAnimator1 = ObjectAnimator.ofFloat(holder.waveImage1, "alpha", 0.8f, 0f);
        alphaAnimator1.setDuration(4000);
        alphaAnimator1.setRepeatCount(ObjectAnimator.INFINITE);

        holder.waveAnimators[0] = new AnimatorSet();
        holder.waveAnimators[0].playTogether(scaleXAnimator1, scaleYAnimator1, alphaAnimator1);
        holder.waveAnimators[0].start();

        ObjectAnimator scaleXAnimator2 = ObjectAnimator.ofFloat(holder.waveImage2, "scaleX", 1f, 2f);
        scaleXAnimator2.setDuration(4000);
        scaleXAnimator2.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleYAnimator2 = ObjectAnimator.ofFloat(holder.waveImage2, "scaleY", 1f, 2f);
        scaleYAnimator2.setDuration(4000);
        scaleYAnimator2.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator alphaAnimator2 = ObjectAnimator.ofFloat(holder.waveImage2, "alpha", 0.8f, 0f);
        alphaAnimator2.setDuration(4000);
        alphaAnimator2.setRepeatCount(ObjectAnimator.INFINITE);

        holder.waveAnimators[1] = new AnimatorSet();
        holder.waveAnimators[1].setStartDelay(1000);
        holder.waveAnimators[1].playTogether(scaleXAnimator2, scaleYAnimator2, alphaAnimator2);
        holder.waveAnimators[1].start();

        ObjectAnimator scaleXAnimator3 = ObjectAnimator.ofFloat(holder.waveImage3, "scaleX", 1f, 2f);
        scaleXAnimator3.setDuration(4000);
        scaleXAnimator3.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleYAnimator3 = ObjectAnimator.ofFloat(holder.waveImage3, "scaleY", 1f, 2f);
        scaleYAnimator3.setDuration(4000);
        scaleYAnimator3.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator alphaAnimator3 = ObjectAnimator.ofFloat(holder.waveImage3, "alpha", 0.8f, 0f);
        alphaAnimator3.setDuration(4000);
        alphaAnimator3.setRepeatCount(ObjectAnimator.INFINITE);

        holder.waveAnimators[2] = new AnimatorSet();
        holder.waveAnimators[2].setStartDelay(2000);
        holder.waveAnimators[2].playTogether(scaleXAnimator3, scaleYAnimator3, alphaAnimator3);
        holder.waveAnimators[2].start();

        ObjectAnimator scaleXAnimator4 = ObjectAnimator.ofFloat(holder.waveImage4, "scaleX", 1f, 2f);
        scaleXAnimator4.setDuration(4000);
        scaleXAnimator4.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleYAnimator4 = ObjectAnimator.ofFloat(holder.waveImage4, "scaleY", 1f, 2f);
        scaleYAnimator4.setDuration(4000);
        scaleYAnimator4.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator alphaAnimator4 = ObjectAnimator.ofFloat(holder.waveImage4, "alpha", 0.8f, 0f);
        alphaAnimator4.setDuration(4000);
        alphaAnimator4.setRepeatCount(ObjectAnimator.INFINITE);

        holder.waveAnimators[3] = new AnimatorSet();
        holder.waveAnimators[3].setStartDelay(3000);
        holder.waveAnimators[3].playTogether(scaleXAnimator4, scaleYAnimator4, alphaAnimator4);
        holder.waveAnimators[3].start();

        // The rings keep animating while hidden; only showWaves, called from startPlaying, makes
        // them visible.
        hideWaves(holder);

        // An archived item with a non-empty clip starts playing as soon as it is bound.
        if (item.archived && item.body.length() > 0) {
            startPlaying(item.body, holder);
        }

        holder.songCoverImage.setOnClickListener(view -> {
            // The toggle checks the shared player, not this row. A tap while any clip plays pauses
            // the player and resets this row's cover.
            if (VoicePlayer.getInstance().isPlaying()) {
                stopPlaying(holder);
            }
            else {
                startPlaying(item.body, holder);
            }
        });

        // The record controls start hidden on every bind. If this holder was the tracked row,
        // tracking ends so timer ticks stop updating a rebound card, but recordState is kept.
        holder.recordWaveImage.setVisibility(View.INVISIBLE);
        holder.restartButton.setVisibility(View.INVISIBLE);
        holder.publishButton.setVisibility(View.INVISIBLE);
        holder.tickCountText.setVisibility(View.INVISIBLE);
        if (recordingHolder == holder)
            recordingHolder = null;

        holder.playButton.setOnClickListener(view -> {
            // With no attempts left, every tap only shows a toast, whatever the state, including
            // stopping a recording or playing back a take.
            if (khachhang.getFailures() <= 0) {

                ToastUtil.showToast("今日次数已用完", false);
                return;
            }
            // recordingHolder is set before the permission check. It therefore stays set when the
            // tap returns early to request RECORD_AUDIO with request code 305.
            if (recordState == 0) {
                recordingHolder = holder;

                // Runtime permission checks apply from API 23; older versions go straight to
                // startRecording.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ActivityHolder.getInstance().getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        //尚未授权，请求权限
                        ActivityCompat.requestPermissions(
                                ActivityHolder.getInstance().getActivity(),
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                305);
                        return;
                    }

                }

                startRecording();
            }
            else if (recordState == 1) { // 点击录音Button, 停止录音
                finishRecording(holder);
            }
            else if (recordState == 2) { // 点击播放Button, 开始播放
                // Playback of the take resets recordTicks to 0, so the counter shows elapsed
                // playback. The finished listener returns the state to 2.
                holder.playButton.setImageResource(R.mipmap.voice_fate_recording);
                VoicePlayer.getInstance().playWithListener(() -> {
                    showPlayIcon(holder.playButton);
                    stopRecordingGif(holder.recordWaveImage);
                });
                recordState = 3;
                recordTicks = 0;
                loadRecordingGif(holder.recordWaveImage);
            }
            else if (recordState == 3) { // 点击暂停, 停止播放
                // Pausing keeps recordTicks, so the count continues when playback resumes in state
                // 4.
                VoiceRecorder.getInstance().pausePlay();
                recordState = 4;
                holder.playButton.setImageResource(R.mipmap.voice_fate_play);
                stopRecordingGif(holder.recordWaveImage);
            }
            else if (recordState == 4) { // 点击开始, 继续播放
                // Resuming does not reset recordTicks, unlike the first playback from state 2.
                VoicePlayer.getInstance().playWithListener(() -> {
                    showPlayIcon(holder.playButton);
                    stopRecordingGif(holder.recordWaveImage);
                });
                recordState = 3;
                holder.playButton.setImageResource(R.mipmap.voice_fate_recording);
                loadRecordingGif(holder.recordWaveImage);
            }
        });

        holder.restartButton.setOnClickListener(view -> {
            discardRecording(holder);
        });

        holder.publishButton.setOnClickListener(view -> {
            publishRecording(holder, item.sequence);
        });

        // The icon is reset to unselected before pinned is checked, because the holder may still
        // show the selected icon from another item.
        holder.loveButton.setImageResource(R.mipmap.voice_fate_love);
        if (item.pinned) {
            holder.loveButton.setImageResource(R.mipmap.voice_fate_love_sel);
        }

        holder.loveButton.setOnClickListener(view -> {
            // Logged-out taps and taps on an already pinned item do nothing. Otherwise hitLove is
            // sent and the selected icon is set before notifyItemChanged rebinds the row from
            // item.pinned.
            if (!ToastUtil.isLoggedIn()) {
                return;
            }
            if (!item.pinned) {
                VoiceFateManager.getInstance().hitLove(item.sequence);
                holder.loveButton.setImageResource(R.mipmap.voice_fate_love_sel);
                // The position was captured at bind time. Rebinding sets recordingHolder back to
                // null when this holder is the tracked one.
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Each call adds one tick while recording or playing back. The increment runs on the UI
     * thread, so the count changes when that runnable runs, not at the call. The 25th tick during
     * a recording shows 25'' and finishes the take with recordDuration 25.
     */
    public void updateRecordTimer() {
        if (recordingHolder == null)
            return;
        if (recordState == 1 || recordState == 3) {
            ActivityHolder.getInstance().getActivity().runOnUiThread(() -> {
                recordTicks++;
                // Ticks 1 to 17 use the normal color; from 18 on the counter switches to the other
                // color.
                if (recordTicks > 17)
                    recordingHolder.tickCountText.setTextColor(Color.parseColor("#ff0000"));
                else
                    recordingHolder.tickCountText.setTextColor(Color.parseColor("#FF9F33"));
                recordingHolder.tickCountText.setText(recordTicks + "''");
                // The 25-tick cap applies only while the recorder reports STATUS_START; during
                // playback the count can go past 25.
                if (recordTicks >= 25) {
                    if (VoiceRecorder.getInstance().getStatus() == VoiceRecorder.RecorderStatus.STATUS_START) {
                        finishRecording(recordingHolder);
                    }
                }
            });
        }
    }

    public final void hideWaves(VoiceFateAdapter.VoiceFateViewHolder holder) {
        holder.waveImage1.setVisibility(View.INVISIBLE);
        holder.waveImage2.setVisibility(View.INVISIBLE);
        holder.waveImage3.setVisibility(View.INVISIBLE);
        holder.waveImage4.setVisibility(View.INVISIBLE);
    }
    /**
     * Pauses the shared player, puts the start icon on this row's cover and hides its rings.
     * recordState is not changed.
     */
    public final void stopPlaying(VoiceFateAdapter.VoiceFateViewHolder holder) {
        VoicePlayer.getInstance().pause();
        holder.songCoverImage.setImageResource(R.mipmap.voice_start);
        hideWaves(holder);
    }

    /**
     * Sets the bind-time lyric colors, plays fate_url, passes the rings and cover to
     * playAndHideViews, then shows the rings and puts the pause icon on the cover.
     */
    public final void startPlaying(String fate_url, VoiceFateAdapter.VoiceFateViewHolder holder) {
        holder.lyricLine2Text.setTextColor(Color.parseColor("#ffffff"));
        holder.lyricLine1Text.setTextColor(Color.parseColor("#FF9F33"));
        VoicePlayer.getInstance().playUrl(fate_url);
        VoicePlayer.getInstance().playAndHideViews(
                holder.waveImage1,
                holder.waveImage2,
                holder.waveImage3,
                holder.waveImage4,
                holder.songCoverImage);
        showWaves(holder);
        holder.songCoverImage.setImageResource(R.mipmap.voice_pause);
    }

    /**
     * A take shorter than 5 ticks is refused with a toast and nothing changes. Otherwise one
     * attempt is deducted locally, so 3 becomes 2 and the label shows 2. The state returns to 0,
     * and VoiceRecorder receives the duration and the card's sequence.
     */
    public final void publishRecording(VoiceFateViewHolder holder, long seq) {
        if (recordDuration < 5) {
            ToastUtil.showToast("录制时间太短,请重试", false);
            return;
        }
        LocationInfo reviewer = AppManager.getInstance().getCurrentUser();
        int failures = reviewer.getFailures() - 1;
        reviewer.setFailures(failures);
        holder.throwCountText.setText("" + failures);
        recordState = 0;
        VoiceRecorder.getInstance().publish(recordDuration, seq);
        ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
    }

    /**
     * Restores the row's initial look and sets recordTicks and recordState to 0, so the next
     * play-button tap starts a new recording. recordingHolder and recordDuration are left as they
     * are.
     */
    public final void discardRecording(VoiceFateViewHolder holder) {
        VoicePlayer.getInstance().stop();
        holder.songCoverImage.setVisibility(View.VISIBLE);
        holder.loveButton.setVisibility(View.VISIBLE);
        holder.restartButton.setVisibility(View.INVISIBLE);
        holder.publishButton.setVisibility(View.INVISIBLE);
        holder.recordWaveImage.setVisibility(View.INVISIBLE);
        holder.playButton.setImageResource(R.mipmap.voice_fate_song);
        holder.songHintImage.setImageResource(R.mipmap.voice_fate_song_hint);
        holder.songHintImage.setVisibility(View.VISIBLE);
        holder.tickCountText.setVisibility(View.INVISIBLE);

        recordTicks = 0;
        recordState = 0;
    }
    /**
     * This only changes visibility; the ring animators keep running in both the shown and hidden
     * state.
     */
    public final void showWaves(VoiceFateAdapter.VoiceFateViewHolder holder) {
        holder.waveImage1.setVisibility(View.VISIBLE);
        holder.waveImage2.setVisibility(View.VISIBLE);
        holder.waveImage3.setVisibility(View.VISIBLE);
        holder.waveImage4.setVisibility(View.VISIBLE);
    }
    /**
     * The static first frame shows as the placeholder until the animated GIF has loaded into the
     * view.
     */
    public final void loadRecordingGif(ImageView view) {
        ((RequestBuilder) Glide.with(view.getContext())
                .asGif()
                .load(R.mipmap.voice_fate_recording_wav)
                .placeholder(R.mipmap.voice_fate_recording_wav1))
                .into(view);
    }

    /**
     * A GIF still loading (the placeholder shows) is cancelled and the static frame put back. A
     * loaded GIF shows the static frame only if the animation was running.
     */
    public static void stopRecordingGif(ImageView view) {
        if (!(view.getDrawable() instanceof GifDrawable)) {
            Glide.with(view.getContext()).clear(view);
            view.setImageResource(R.mipmap.voice_fate_recording_wav1);
            return;
        }
        GifDrawable gif = (GifDrawable)view.getDrawable();
        if (gif.isRunning()) {
            gif.stop();
            view.setImageResource(R.mipmap.voice_fate_recording_wav1);
        }
    }

    /**
     * Looks up the card's views once. waveAnimators holds one AnimatorSet per ring so that a later
     * bind can cancel them.
     */
    public static class VoiceFateViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarImage;
        public TextView usernameText;
        public TextView songTitleText;
        public TextView songAuthorText;
        public TextView lyricLine1Text;
        public TextView lyricLine2Text;
        public ImageView songCoverImage;
        public ImageView recordWaveImage;
        public ImageView playButton;
        public ImageView songHintImage;
        public ImageView loveButton;
        public ImageView restartButton;
        public ImageView publishButton;
        public TextView tickCountText;
        public ImageView backgroundImage;
        public ImageView waveImage1;
        public ImageView waveImage2;
        public ImageView waveImage3;
        public ImageView waveImage4;
        public TextView throwCountText;
        public ImageView throwButton;
        public AnimatorSet [] waveAnimators;
        public VoiceFateViewHolder(View itemView) {
            super(itemView);

            avatarImage = itemView.findViewById(R.id.img_toux4);
            usernameText = itemView.findViewById(R.id.txt_username7);
            songTitleText = itemView.findViewById(R.id.txt_song_title);
            songAuthorText = itemView.findViewById(R.id.txt_song_author);
            lyricLine1Text = itemView.findViewById(R.id.txt_song_part1);
            lyricLine2Text = itemView.findViewById(R.id.txt_song_part2);
            songCoverImage = itemView.findViewById(R.id.img_song);
            recordWaveImage = itemView.findViewById(R.id.imgRecordWav);
            playButton = itemView.findViewById(R.id.img_play);
            songHintImage = itemView.findViewById(R.id.img_song_hint);
            loveButton = itemView.findViewById(R.id.img_love);
            restartButton = itemView.findViewById(R.id.imgRecordRestart);
            publishButton = itemView.findViewById(R.id.imgRecordPublish);
            tickCountText = itemView.findViewById(R.id.txtTickCount);
            backgroundImage = itemView.findViewById(R.id.imgback);
            waveImage1 = itemView.findViewById(R.id.imgWav1);
            waveImage2 = itemView.findViewById(R.id.imgWav2);
            waveImage3 = itemView.findViewById(R.id.imgWav3);
            waveImage4 = itemView.findViewById(R.id.imgWav4);
            waveAnimators = new AnimatorSet[4];
            ImageView tickDot = itemView.findViewById(R.id.imgThrowDot);
            throwCountText = itemView.findViewById(R.id.txtThrowCount);
            throwButton = itemView.findViewById(R.id.imageView143);
        }
    }
}
