package app.util.file;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.base.DriftManager;
import app.base.VoiceFateManager;
import app.base.VoicePlayer;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;

/**
 * 语音录制器。
 * 用AudioRecord录制PCM, 结束后用FileUtils合成WAV并交给VoicePlayer回放,
 * 上传到OSS后作为语音漂流瓶、声音缘分或接唱发出。
 */
public class VoiceRecorder {
    // FileUtils.mergePcmToWav writes a header for 8000 Hz, 2 channels, 16 bits, so the PCM is
    // recorded in exactly that format.
    public static final int SAMPLE_RATE = 8000;
    public static final int CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
    public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    public static final VoiceRecorder instance = new VoiceRecorder();

    public AudioRecord audioRecord = null;
    public Thread recordThread = null;
    public volatile RecorderStatus status = RecorderStatus.STATUS_READY;
    public String wavPath = "";
    public String pcmPath = "";
    public boolean saved = false;
    public VoicePlayer.PlayCompleteListener listener = null;

    public static VoiceRecorder getInstance() {
        return instance;
    }

    /**
     * 录音状态
     */
    public enum RecorderStatus {
        STATUS_READY,
        STATUS_START
    }

    public RecorderStatus getStatus() {
        return status;
    }

    /**
     * 设置录音文件名, 文件放在应用的files目录下; PCM临时文件与它同名, 扩展名为.pcm
     */
    public void setOutputFile(String fileName) {
        File dir = ActivityHolder.getInstance().getActivity().getFilesDir();
        wavPath = new File(dir, fileName).getAbsolutePath();
        pcmPath = wavPath.replace(".wav", ".pcm");
    }

    /**
     * 开始录音
     * The listener is kept for the playback of this take and told when startPlay or resumePlay
     * reaches the end; it may be null.
     */
    public void startRecord(VoicePlayer.PlayCompleteListener listener) {
        this.listener = listener;
        saved = false;
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        audioRecord.startRecording();
        status = RecorderStatus.STATUS_START;
        recordThread = new Thread(() -> writePcm(bufferSize));
        recordThread.start();
    }

    /**
     * 录音线程: 把读到的PCM数据写入pcmPath, 直到状态离开STATUS_START
     */
    public void writePcm(int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try (FileOutputStream out = new FileOutputStream(pcmPath)) {
            while (status == RecorderStatus.STATUS_START) {
                int n = audioRecord.read(buffer, 0, bufferSize);
                if (n > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束录音, 合成WAV并让VoicePlayer准备好回放
     * Does nothing unless recording. The screens that play the take through VoicePlayer
     * directly rely on it being prepared here.
     */
    public void finishRecording() {
        if (status != RecorderStatus.STATUS_START) {
            return;
        }
        status = RecorderStatus.STATUS_READY;
        // The writer leaves its loop after the read in progress and closes the PCM file.
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;

        List<String> files = new ArrayList<>();
        files.add(pcmPath);
        saved = FileUtils.mergePcmToWav(files, wavPath);
        VoicePlayer.getInstance().playUrl(wavPath);
    }

    /**
     * 是否有合成好的录音
     */
    public boolean hasRecording() {
        return saved;
    }

    /**
     * 从头播放录音
     */
    public void startPlay() {
        VoicePlayer.getInstance().playUrl(wavPath);
        VoicePlayer.getInstance().playWithListener(listener);
    }

    /**
     * 暂停播放
     */
    public void pausePlay() {
        VoicePlayer.getInstance().pause();
    }

    /**
     * 继续播放
     */
    public void resumePlay() {
        VoicePlayer.getInstance().playWithListener(listener);
    }

    /**
     * 上传录音, 作为语音漂流瓶发出
     * The upload reports to onUploadedWithType / onUploadWithTypeFailed.
     */
    public void sendVoice(int seconds) {
        String key = "driftbottle/voice/" + ToastUtil.hashKey(AppManager.getInstance().getCurrentUser().getUid() + "_" + System.currentTimeMillis()) + ".wav";
        Log.d("VoiceRecorder", "start upload to oss, drift bottle, path = " + wavPath);
        ServerLoginApi.uploadImageSimple(key, wavPath, seconds);
    }

    /**
     * 上传录音, 接唱声音缘分voiceFateId
     * The upload reports to onUploaded / onUploadFailed.
     */
    public void publish(int seconds, long voiceFateId) {
        String key = "driftbottle/voice/" + ToastUtil.hashKey(AppManager.getInstance().getCurrentUser().getUid() + "_" + System.currentTimeMillis()) + ".wav";
        Log.d("VoiceRecorder", "start upload to oss, follow voice fate, path = " + wavPath);
        ServerLoginApi.uploadImage(key, wavPath, seconds, voiceFateId);
    }

    /**
     * 上传录音, 发布声音缘分
     * picType 0 sends a slot picture URL, 1 the key of an uploaded background. The upload reports
     * to onUploadedWithInfo / onUploadFailed.
     */
    public void sendRecording(int seconds, long songId, String picUrl, int picType) {
        String key = "driftbottle/voice/" + ToastUtil.hashKey(AppManager.getInstance().getCurrentUser().getUid() + "_" + System.currentTimeMillis()) + ".wav";
        Log.d("VoiceRecorder", "start upload to oss, publish voice fate, path = " + wavPath);
        ServerLoginApi.uploadImageAndSave(key, wavPath, seconds, songId, picUrl, picType);
    }

    /**
     * 接唱上传成功: type is the length in seconds, targetuid the voice fate id
     */
    public void onUploaded(String picname, String filename, int type, long targetuid) {
        VoiceFateManager.getInstance().followVoiceFate(picname, type, targetuid);
    }

    /**
     * 接唱或发布上传失败; the publish fragment, if shown, drops its wait screen and tells the user
     */
    public void onUploadFailed(String picname, String filename) {
        Log.d("VoiceRecorder", "upload to oss failure, path = " + filename);
        VoiceFateManager.getInstance().refreshPublishView();
    }

    /**
     * 发布上传成功: type is the length in seconds, targetuid the song id, target_name and
     * target_type the picture and its type
     */
    public void onUploadedWithInfo(String picname, String filename, int type, long targetuid, String target_name, int target_type) {
        VoiceFateManager.getInstance().publishVoiceFate(picname, type, targetuid, target_name, target_type);
    }

    /**
     * 漂流瓶上传成功: type is the length in seconds
     */
    public void onUploadedWithType(String picname, String filename, int type) {
        DriftManager.getInstance().sendMessage(picname, 1, type);
    }

    /**
     * 漂流瓶上传失败; tab 2 drops the wait screen and shows the failure toast
     */
    public void onUploadWithTypeFailed(String picname, String filename) {
        Log.d("VoiceRecorder", "upload to oss failure, path = " + filename);
        DriftManager.getInstance().onSelectionChanged(2);
    }
}
