/*
 * Wraps one shared MediaPlayer for voice clips. playUrl resets it, sets the source without looping
 * and prepares it synchronously. playWithListener or playAndHideViews then starts playback and
 * installs a completion callback. A load failure is printed and swallowed. stop resets the player
 * only while it is playing, so a paused clip stays loaded.
 */
package app.base;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.callevex.driftbottle.R;

/**
 * 语音播放器。
 * 提供语音文件的播放控制和回调机制，支持多种播放完成后的UI更新。
 */
public class VoicePlayer {
    public MediaPlayer player = null;
    public static final VoicePlayer instance =  new VoicePlayer();

    public VoicePlayer(){
        player = new MediaPlayer();
    }

    public static VoicePlayer getInstance() {
        return instance;
    }

    /**
     * 判断播放器是否正在播放
     */
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    /**
     * 暂停播放
     */
    public void pause(){
        if( this.player.isPlaying() ){
            this.player.pause();
        }
    }

    /**
     * 使用指定的播放完成监听器开始播放语音
     */
    public void playWithListener(final PlayCompleteListener listener) {
        if( !this.player.isPlaying() ){
            this.player.start();

            // The completion listener is set after start and replaces any earlier one; when the
            // player is already playing, no listener is set.
            this.player.setOnCompletionListener( (MediaPlayer mediaPlayer) ->{
                if (listener != null) {
                    listener.onPlayComplete();
                }
            });
        }
    }

    /**
     * 开始播放并在播放完毕后隐藏视图
     */
    public void playAndHideViews(final ImageView voice, final ImageView one, final ImageView two,
                                 final ImageView three, final ImageView btn) {
        if( !this.player.isPlaying() ){
            this.player.start();
            this.player.setOnCompletionListener( (MediaPlayer mediaPlayer) ->{

                // When playback completes, the voice view and views one, two and three are hidden,
                // and the button shows the voice_start image again.
                voice.setVisibility(View.INVISIBLE);
                one.setVisibility(View.INVISIBLE);
                two.setVisibility(View.INVISIBLE);
                three.setVisibility(View.INVISIBLE);
                btn.setImageResource(R.mipmap.voice_start);
            });
        }
    }

    /**
     * 停止播放并重置播放器状态
     */
    public void stop(){
        if( this.player.isPlaying() ){
            // reset returns the player to the idle state, so playUrl must load a source again
            // before the next start.
            this.player.reset();
        }
    }

    /**
     * 设置要播放的URL并准备播放源
     */
    public void playUrl(String url){
        try{
            this.player.reset();
            this.player.setDataSource(url);
            this.player.setLooping(false);
            this.player.prepare();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 播放完成回调接口
     * 通知调用方播放完毕
     */
    public interface PlayCompleteListener{
        /**
         * 播放完成时回调
         */
        public void onPlayComplete();
    }
}
