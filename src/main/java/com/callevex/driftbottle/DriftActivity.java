/*
 * Runs the drift-bottle screen: it picks a layout and an animated scene for the current time slot,
 * places the net, floating bottle and ripple images relative to the river bitmap, and drives three
 * flows. Those flows are throwing (a text or voice reply panel), picking (a net animation that
 * pauses while DriftManager still waits) and reading a picked bottle. The flows share voiceState
 * (0 idle, 1 recording, 2 recorded, 3 playing, 4 paused), replyState (0 text, 1 voice) and
 * pickState (1 while a pick runs). recordSeconds is advanced by checkPauseTimeout, and
 * savedSeconds keeps the final recording length for sending. Background music is paused for voice
 * input or voice bottles and resumed on the way out when its mode is 1.
 */
package com.callevex.driftbottle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import app.AppConfig;
import com.island.app.DropAnimatorListener;
import app.util.file.VoiceRecorder;
import app.base.ActivityHolder;
import app.base.BackgroundMusicPlayer;
import app.base.DriftBottleManager;
import app.base.DriftManager;
import app.base.MainActivity;
import app.base.AppManager;
import app.base.VoicePlayer;
import app.model2.Place;
import app.model2.LocationInfo;
import app.ui.fragment.ChatFragment;
import app.ui.fragment.OtherUserFragment;
import app.comment.popup.PopupPro;
import app.storage.ToastUtil;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.callevex.driftbottle.viewgroup.RollImageView;

import java.io.File;
import java.util.ArrayList;

// 漂流瓶主页
public class DriftActivity extends MainActivity
{
    /**
     * Assigned in onCreate; onChatStarted shows it only while DriftBottleManager reports a pending
     * item.
     */
    public ImageView musicIcon =null;

    /**
     * Built on the first pick and reused afterwards with cancel and start; the net's update
     * listener pauses it while a pick is still waiting.
     */
    public AnimatorSet pickAnimator = null;
    /**
     * Fade-in and rocking of the picked bottle, built once on the first successful pick and
     * restarted from the beginning on later ones.
     */
    public AnimatorSet rotateAnimator = null;

    /**
     * Mirrors the text in editText, because the TextWatcher in onCreate writes every change here;
     * onTabSelected clears it for tab 0.
     */
    public String replyText = "";
    /**
     * Values follow the record button's click handler: 0 start recording, 1 stop recording, 2
     * play, 3 pause playback, 4 resume playback.
     */
    public int voiceState =0;
    /**
     * Incremented once per checkPauseTimeout call while recording or playing, and reset to 0 when
     * a recording or playback starts, so the timer shows the current run.
     */
    public int recordSeconds=0;

    /**
     * Static helper used by the TextWatcher; it stores the string on the given activity and
     * returns the stored value.
     */
    public static String setReplyText(DriftActivity activity, String str)
    {
        activity.replyText = str;

        return activity.replyText ;

    }


    /**
     * Assigned in onCreate, so the panel, pick and throw methods that use it need onCreate to have
     * run first.
     */
    public ConstraintLayout layoutThrow;
    public ConstraintLayout layoutGet;
    /**
     * The text field of the throw panel; toggleReply disables it in voice mode and resetThrowState
     * and toggleReply enable it again.
     */
    public TextView editText;

    /**
     * 0 for text reply, 1 for voice reply; canHandleBack reports true only in voice mode.
     */
    public short replyState =0;
    /**
     * Set to 1 when a pick starts so that onPickClick ignores taps until the net's fade-out
     * reaches zero and sets it back to 0.
     */
    public short pickState =0;

    /**
     * Length of the finished recording, copied from recordSeconds after a stop; the send button
     * refuses values under 2 and passes it to sendVoice. Right after a start the copy is 0.
     */
    public int savedSeconds =0;
    /**
     * Restarts the scrolling cloud image; onResume calls it, and onPause stops the same view
     * through stopRollAnimation.
     */
    @Override
    public void onDataRefreshed()
    {
        final RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);

       if(rollImageView!=null){

           rollImageView.startAnimation();
       }



    }

    /**
     * The visibility change is posted with runOnUiThread, so callers on any thread can use it;
     * onCreate also calls it once to set the icon's first state.
     */
    @Override
    public void onChatStarted()
    {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( musicIcon !=null)
                {
                    if(DriftBottleManager.getInstance().isPending())
                    {
                        musicIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        musicIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Switches the record button to its stop icon and enters state 1 before the recorder starts
     * writing voice.wav. The callback given to startRecord runs resetVoiceButton(0, null), which
     * restores the start icon and moves to state 2.
     */
    public final void startRecording()
    {


        ImageButton btn = (ImageButton)  this.findViewById(R.id.imageButton2);
        btn.setImageResource(R.mipmap.voice_stop);

        this.voiceState =1;

        //开始录音

        VoiceRecorder.getInstance().setOutputFile("voice.wav");
        VoiceRecorder.getInstance().startRecord(() -> resetVoiceButton(0, null));

        // The counter is cleared after the start so that the first checkPauseTimeout tick reads 1.
        recordSeconds=0;
    }

    /**
     * Ends a recording: it shows the start icon, reveals the re-record (imageView75) and send
     * (imageView78) buttons and moves to state 2 so that the next tap plays the take back.
     */
    public final void stopRecording()
    {
        ImageButton btn = (ImageButton)  this.findViewById(R.id.imageButton2);
        btn.setImageResource(R.mipmap.voice_start);



        ImageView btnPlay = (ImageView)  this.findViewById(R.id.imageView75);
        ImageView btnCancel = (ImageView)  this.findViewById(R.id.imageView78);
        btnPlay.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        this.voiceState =2;

        VoiceRecorder.getInstance().finishRecording();

        // Too-short take: with one tick counted, recordSeconds is 1, a toast is shown and
        // resetVoiceUi returns to state 0, hiding the two buttons again and clearing the counter,
        // so the caller's savedSeconds copy becomes 0.
        if( recordSeconds <2)
        {
            ToastUtil.showToast("说话时间太短，请重试",false );
            resetVoiceUi();
        }
    }
    /**
     * Overrides the base class's periodic check: each call while recording (1) or playing (3)
     * advances the on-screen timer by one second; states 0, 2 and 4 leave it unchanged.
     */
    @Override
    public void checkPauseTimeout()//检查音频录制超时
    {


        if( voiceState ==1 || voiceState ==3 )
        {

			// The counter and views are touched on the UI thread. super.checkPauseTimeout still
			// runs on every call, whatever the state.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					recordSeconds ++ ;


					TextView txt = (TextView)  DriftActivity.this.findViewById(R.id.textView34);

					// Turns the timer red from 18 seconds on, as a warning shortly before the 20
					// second recording limit.
					if( recordSeconds > 17  )
                    {
						txt.setTextColor(Color.parseColor("#ff0000"));
                    }
					else
                    {
						txt.setTextColor(Color.parseColor("#999999"));
                    }

					// Formats as mm:ss, e.g. 7 shows 00:07 and 12 shows 00:12. The stop at 20
					// applies to recording only; from 60 on the text no longer changes.
					if( recordSeconds < 10 )
						txt.setText("00:0"+recordSeconds);
					else if( recordSeconds < 60 )
						txt.setText("00:"+recordSeconds);




					// Automatic stop: at 20 seconds of recording, stopRecording moves to state 2,
					// so later calls stop counting, and savedSeconds becomes 20. Playback (state
					// 3) passes 20 without stopping.
					if( recordSeconds >=20 && voiceState ==1 )
					{
					  stopRecording();
					  savedSeconds = recordSeconds;
					}
				}


			});



        }





      super.checkPauseTimeout();
    }


    /**
     * Reports true only in voice reply mode.
     */
    @Override
    public boolean canHandleBack()
    {

        return (replyState ==1);
    }

    /**
     * Handler of the read panel's back image: it plays the throw animation, hides the read panel
     * and tells DriftManager to return the current bottle. Music restarts only when its mode is 1
     * and it is not already playing.
     */
    public void cancelThrow()
    {
        throwBottle();
        layoutGet.setVisibility(View.INVISIBLE);


        DriftManager.getInstance().throwBackBottle();

        if (BackgroundMusicPlayer.getInstance().getMode() == 1 && !BackgroundMusicPlayer.getInstance().isPlaying()) {
            BackgroundMusicPlayer.getInstance().play();
            updateMusicIcon(true);
        }

    }

    /**
     * Counterpart of onDataRefreshed, called from onPause; a missing view is skipped.
     */
    public void stopRollAnimation()//停止动画
    {
        final RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        if( rollImageView!=null )
            rollImageView.cancelAnimation();
    }

    /**
     * Only state 0 changes anything: the start icon comes back and voiceState becomes 2, the
     * recorded state in which the next tap plays the take. Other states and the sender argument
     * leave the view untouched.
     */
    public void resetVoiceButton(int state,ImageView sender)
    {


            if( state ==0 )
            {
                ImageButton btn = (ImageButton) this.findViewById(R.id.imageButton2);
                btn.setImageResource(R.mipmap.voice_start);
                voiceState = 2;
            }


        }



    /**
     * Does nothing when no pick has been started yet (pickAnimator null) or when the set is not
     * paused.
     */
    public void resumePickAnimation()
    {

        // Resumes only a set paused by the hover check. The check is made on the UI thread too,
        // where the pause is made, so that a reply in the middle of the hover frame is not missed.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pickAnimator !=null &&pickAnimator.isPaused())
                    pickAnimator.resume();
            }
        });
    }

    /**
     * Closes the throw panel and returns to text mode: music resumes when its mode is 1,
     * replyState goes to 0 and the field is enabled with the text hint again. The voice buttons
     * keep their current visibility.
     */
    public final void resetThrowState()
    {
        //重置扔瓶子状态
        layoutThrow.setVisibility(View.INVISIBLE);
        if (BackgroundMusicPlayer.getInstance().getMode() == 1 && !BackgroundMusicPlayer.getInstance().isPlaying()) {
            BackgroundMusicPlayer.getInstance().play();
            updateMusicIcon(true);
        }

        replyState= 0;
        // The recorder is finished only while recording; playback states 3 and 4 reset to 0
        // without a call to the recorder.
        if (this.voiceState == 1) {
            VoiceRecorder.getInstance().finishRecording();
        }
        this.voiceState =0;
        editText.setClickable(true);
        editText.setEnabled(true);
        editText.setHint("把开心或不开心的事儿写给大海吧，也许会得到其他岛友的回复~");

    }

    /**
     * Work is posted to the UI thread. Every tab first notifies the holder's activity and resets
     * the throw state; tab 0 then replays the throw animation and clears the text, and tab 2 shows
     * a load-failure toast.
     */
    @Override
    public void onTabSelected(int nIndex)
    {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                ActivityHolder.getInstance().getActivity().notifyWaitForData();
                resetThrowState();

                    if( nIndex ==0 )
                    {
                        replyText = "";
                        throwBottle();

                        // Setting the empty text also runs the TextWatcher, which writes the empty
                        // string back into replyText.
                        editText.setText(replyText);

                    }
                    else if(nIndex==2)
                    {

                        ToastUtil.showToast("数据加载失败,请重试", false);
                    }
            }
        });


    }

    /**
     * Order matters: the soft-input mode is set before super.onCreate, and the layout must be set
     * before any findViewById. The river-based positioning then has to finish before the panels
     * and their listeners are wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Tag field of the base activity, used by the lifecycle log calls here.
        logTag = "Island";

        Log.d(logTag, "onCreate: ");

        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        super.onCreate(savedInstanceState);


        // From API 21 the status bar is transparent with content laid out behind it; on API 19 and
        // 20 the translucent-status flag is used instead.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(option);//设置状态栏
        }
        else if( Build.VERSION.SDK_INT >=19 )
        {

            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS ,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Slots 0 and 1 get dark status-bar text. setSystemUiVisibility replaces the whole flag
        // set, so these slots keep LAYOUT_FULLSCREEN but not LAYOUT_STABLE.
        int timeSlot = ToastUtil.getTimeSlot();
        //白天和黄昏使用深色状态栏文字
        if(timeSlot==0||timeSlot==1 )
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The time slot must be 0 to 5. Any other value sets no layout, and the findViewById calls
        // below return null.
        if (timeSlot == 0) {
            setContentView(R.layout.activity_island_drift);
        }else if (timeSlot == 1) {
            setContentView(R.layout.activity_island_dusk_drift);
        }else if(timeSlot == 2){
            setContentView(R.layout.activity_island_night_drift);
        }else if(timeSlot == 3){
            setContentView(R.layout.activity_island_zhongqiu_drift);
        }
        else if(timeSlot == 4){
            setContentView(R.layout.activity_island_guoqing_drift);
        }else if(timeSlot == 5){
            setContentView(R.layout.activity_island_shengdan_drift);
        }
        // 设置本岛统计信息
        final LocationInfo user = AppManager.getInstance().getCurrentUser();

        // 今日抽瓶次数
        TextView txtPickCnt = (TextView)findViewById(R.id.txtPickCount);
        // Concatenating with an empty string passes a String; TextView.setText(int) would treat
        // the number as a resource id.
        txtPickCnt.setText(user.getPickCount() + "");

        // 今日扔瓶次数
        final TextView txtThrowCnt = (TextView)findViewById(R.id.txtThrowCount);
        txtThrowCnt.setText(user.getThrowCount() + "");

        musicIcon =(ImageView)findViewById(R.id.imageView55);
        musicIcon.setVisibility(View.INVISIBLE);

        // Registers this activity and its root layout with the holder; onStart repeats it so that
        // the holder points here again after another screen.
        ActivityHolder.getInstance().setActivity(this, R.id.islandlayout);


        setupSceneByTime();

        //确定瓶子抛出位置大概为水面之上距离

            ImageView imageView = (ImageView) findViewById(R.id.img_river);
            // The cast needs img_river to hold a BitmapDrawable at this point; any other drawable
            // type throws ClassCastException.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int screen_width = ToastUtil.getScreenWidth(this);
            //从底部向上寻找中线上的透明像素
            int i = 0;
            // Scans the bitmap's centre column from the bottom upward, every second row, and stops
            // at the first fully transparent pixel. Example: height 1000 starts at row 999 and
            // tests 997, 995 and so on; when no row qualifies, i ends at -1 and is clamped to 0.
            for (i = bitmapHeight - 1; i >= 0; i -= 2) {
                int centerColor = bitmap.getPixel(bitmapWidth / 2, i);
                if (centerColor == Color.TRANSPARENT) {
                    break;
                }
            }
            if (i < 0) {
                i = 0;
            }

            // Distance in bitmap pixels between the vertical middle and the found row, e.g. 500 -
            // 599 = -99 for height 1000; only its absolute value is used below.
            int diff = bitmapHeight / 2 - i;

            // 渔网摆放位置
            ImageView gifImageView = (ImageView) findViewById(R.id.img_net);
            gifImageView.setVisibility(View.INVISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gifImageView.getLayoutParams();
            // Scales bitmap pixels by screen width over bitmap height. Example: width 1080 and
            // height 1000 give 1.08, so -99 becomes (int) -106.92 = -106, and the net's top margin
            // grows by 106 plus a third of its ToastUtil.getViewHeight value passed through
            // dpToPx.
            float ratio = (float) screen_width / bitmapHeight;
            int heightDiff = (int) (ratio * diff);
            layoutParams.topMargin += Math.abs(heightDiff) + ToastUtil.dpToPx(gifImageView.getContext(), ToastUtil.getViewHeight(gifImageView) / 3);

            ImageView img_pick_bottle = (ImageView) findViewById(R.id.img_pick_bottle);
            img_pick_bottle.setVisibility(View.INVISIBLE);
            // Tapping the floating bottle opens the read panel and hides the bottle.
            img_pick_bottle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPickedBottle();
                    img_pick_bottle.setVisibility(View.INVISIBLE);
                }
            });
            ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) img_pick_bottle.getLayoutParams();
            // The floating bottle uses the same river offset as the net but adds half of its view
            // height instead of a third.
            layoutParams2.topMargin += Math.abs(heightDiff) + ToastUtil.dpToPx(img_pick_bottle.getContext(), ToastUtil.getViewHeight(img_pick_bottle) / 2);


            // 瓶子落水后的水波动画
            ImageView imgDrop = (ImageView) findViewById(R.id.img_drift_drop);
            ConstraintLayout.LayoutParams layoutDrop = (ConstraintLayout.LayoutParams) imgDrop.getLayoutParams();
            // The ripple's margin grows by the net's already adjusted top margin plus 150, so it
            // sits below the net.
            layoutDrop.topMargin += layoutParams.topMargin + 150;
            imgDrop.setVisibility(View.INVISIBLE);

            // 跳流瓶
            ImageView imageThrow = (ImageView) findViewById(R.id.img_drift_throw);
            imageThrow.setVisibility(View.INVISIBLE);

            // 扔瓶面板
            layoutThrow = (ConstraintLayout) findViewById(R.id.layout_throw);
            layoutThrow.setVisibility(View.INVISIBLE);
            // A tap on the throw panel's background while it is visible closes it through
            // resetThrowState.
            layoutThrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutThrow.getVisibility() == View.VISIBLE) {
                        resetThrowState();
                    }
                }
            });

            // 读瓶面板
            layoutGet = (ConstraintLayout) findViewById(R.id.layout_get);
            layoutGet.setVisibility(View.INVISIBLE);


            TextView msg = (TextView)findViewById(R.id.textView69);
            // Lets long bottle text scroll inside the read panel.
            msg.setMovementMethod(ScrollingMovementMethod.getInstance());

            // The voice controls start hidden; resetVoiceUi shows the record button and timer when
            // voice mode is entered.
            ImageView btnPlay = (ImageView) findViewById(R.id.imageView75);
            btnPlay.setVisibility(View.INVISIBLE);
            ImageView btnCancel = (ImageView) findViewById(R.id.imageView78);
            btnCancel.setVisibility(View.INVISIBLE);

            ImageButton btn = (ImageButton) findViewById(R.id.imageButton2);
            btn.setVisibility(View.INVISIBLE);

            TextView txt =(TextView)findViewById(R.id.textView34);
            txt.setVisibility(View.INVISIBLE);




            editText = (TextView) findViewById(R.id.editText2);
            // Only the after-change callback has an effect beyond logging: it mirrors the new text
            // into replyText.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.i("TextInput:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.i("TextInput:", "变化:" + s + ";" + start + ";" + before + ";" + count);

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.i("TextInput:", "变化后:" + s + ";" + s.length());
                    //更新 replyText

                    setReplyText(DriftActivity.this,s.toString());

                }
            });

            ImageButton imgReply = (ImageButton)  findViewById(R.id.imageButton);

            ImageView btnToVoice =(ImageView)findViewById(R.id.imageView77);
            // Tapping imageView77 switches between text and voice reply through toggleReply, using
            // the voice controls and reply button passed here.
            btnToVoice.setOnClickListener(new DropOnClickListener(this,btn,btnPlay,btnCancel,txt,imgReply));
            // 切换回复扔回
            ImageView imgReplyTh = (ImageView) findViewById(R.id.imgReply);
            ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
            imgReplyTh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showThrowPanel_reply();
                }
            });

            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelThrow();
                }
            });



            ImageView img_report = (ImageView)findViewById(R.id.img_report);
            img_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the report fragment for the bottle that DriftManager currently holds.
                    ActivityHolder.getInstance().getActivity().showReportFragment(DriftManager.getInstance().getCurrentBottle(),3);//举报
                }
            });



            // Sends the typed text. More than 1000 characters or blank text (empty or only
            // whitespace, e.g. three spaces trim to length 0) shows a toast and sends nothing.
            imgReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    String text = editText.getText().toString();
                    int wordLen = text.length();
                    if( wordLen >1000)
                    {
                        ToastUtil.showToast("内容超过一定长度，请切换长文模式发送",false);
                    }
                    else if( wordLen ==0 || text.trim().length() ==0  )
                    {
                        ToastUtil.showToast("不能发布空白信息",false);
                    }
                    else
                    {
                        ToastUtil.hideKeyboard(v);

                        // 修改本岛抛瓶统计信息
                        int cnt = user.getThrowCount() - 1;
                        user.setThrowCount(cnt);
                        txtThrowCnt.setText(cnt + "");

                        DriftManager.getInstance().sendMessage(text,0,wordLen);

                        ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
                    }


                }
            });



            // 语音回复
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if( voiceState ==0)//开始录制
                    {
                        //先判断 权限
                        if(Build.VERSION.SDK_INT>=23){
                            // From API 23 a missing RECORD_AUDIO grant leads to a request with
                            // code 303 and a return; onRequestPermissionsResult starts recording
                            // when that code comes back granted.
                            int grant = ContextCompat.checkSelfPermission(DriftActivity.this,android.Manifest.permission.RECORD_AUDIO );
                            if( grant != PackageManager.PERMISSION_GRANTED ){
                                //没有权限
                                String []permissions =new String[]{android.Manifest.permission.RECORD_AUDIO};
                                ActivityCompat.requestPermissions(ActivityHolder.getInstance().getActivity(),permissions,303);
                                return;
                            }
                        }

						startRecording();
						// Right after a start the counter is 0, so savedSeconds is 0 until the
						// stop copies the real length.
						savedSeconds = recordSeconds;


                    }
                    else if(voiceState ==1 )//停止录制
                    {
						stopRecording();
						// Copies the take length after the stop; a take under 2 seconds has
						// already been reset to 0 by stopRecording.
						savedSeconds = recordSeconds;

                    }
                    else if(voiceState ==2) //播放
                    {


						VoiceRecorder.getInstance().startPlay();

                        ImageButton btn = (ImageButton)  v;
                        btn.setImageResource(R.mipmap.voice_stop);
					   voiceState =3;

					   // Clearing the counter makes the timer show playback time from 00:00, while
					   // savedSeconds keeps the recorded length.
					   recordSeconds=0;

                    }
                    else if(voiceState ==3)//暂停播放
                    {
						VoiceRecorder.getInstance().pausePlay();

                        voiceState =4;

                        ImageButton btn = (ImageButton)  v;
                        btn.setImageResource(R.mipmap.voice_start);
                    }
                    else if(voiceState==4)//继续播放
                    {
						VoiceRecorder.getInstance().resumePlay();


                        voiceState =3;

                        ImageButton btn = (ImageButton)  v;
                        btn.setImageResource(R.mipmap.voice_stop);
                    }


                }
            });




            //重新录制


            btnPlay.setOnClickListener(new View.OnClickListener() {
                // Re-record: resetVoiceUi clears the timer, hides this and the send button and
                // stops VoicePlayer before a new take starts.
                @Override
                public void onClick(View v) {
					resetVoiceUi();
					startRecording();
                }
            });

            //send

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					//发送语音回复

					if( VoiceRecorder.getInstance().hasRecording() ==false)
					{
						ToastUtil.showToast("发布失败, 请重试",false);
						return;
					}

					if( savedSeconds <2)
					{
						ToastUtil.showToast("录制时间太短,请重试",false);
						return;
					}

					// 修改本岛抛瓶统计信息
					int cnt = user.getThrowCount() - 1;
					user.setThrowCount(cnt);
					txtThrowCnt.setText(cnt + "");

				    voiceState =0;
					VoiceRecorder.getInstance().sendVoice(savedSeconds);

					ActivityHolder.getInstance().getActivity().showWaitForDataFragment();

                }
            });

            ImageView btnMusic = (ImageView) findViewById(R.id.btn_music);
		// Mode 0 shows the music icon as off and any other mode as on.
		if (BackgroundMusicPlayer.getInstance().getMode() == 0) {
			updateMusicIcon(false);
		} else {
			updateMusicIcon(true);
		}


            // Toggles playback and stores the choice as mode 1 (on) or 0 (off); the other resume
            // checks in this class follow that mode.
            btnMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BackgroundMusicPlayer.getInstance().isPlaying()) {

                        BackgroundMusicPlayer.getInstance().pause();
                        updateMusicIcon(false);
                        BackgroundMusicPlayer.getInstance().setMode(0);
                    } else {

                        BackgroundMusicPlayer.getInstance().play();
                        updateMusicIcon(true);
                        BackgroundMusicPlayer.getInstance().setMode(1);
                    }
                }
            });

        // Sets the first visibility of musicIcon now that it exists.
        onChatStarted();


            ImageView sexFilterView = (ImageView)findViewById(R.id.imageView141);
            sexFilterView.setVisibility(View.INVISIBLE);
            // The gender filter button is shown only when ToastUtil.showFilter is set.
            if(ToastUtil.showFilter){

                sexFilterView.setVisibility(View.VISIBLE);
            }

            sexFilterView.setOnClickListener(new View.OnClickListener() {//性别点击
                @Override
                public void onClick(View v) {
                    ActivityHolder.getInstance().getActivity().showSexOptionPopup();//变成性别匹配
                }
            });



    }
        /**
         * Inner, non-static listener that keeps the voice controls and reply button and forwards
         * each click to the enclosing activity's toggleReply.
         */
        class DropOnClickListener implements View.OnClickListener
        {
            ImageButton recordBtn =null;
            ImageView voicePlayBtn =null;
            ImageView  voiceCancelBtn =null;
            ImageButton txtToVoiceBtn =null;

            TextView txtRecordSecs=null;



            public  DropOnClickListener(Context toVoiceForm,
                                        ImageButton recordBtn,
                                        ImageView voicePlayBtn,
                                        ImageView  voiceCancelBtn,
                                        TextView txtRecordSecs,
                                        ImageButton txtToVoiceBtn
            )
            {
                this.recordBtn = recordBtn;
                this.voicePlayBtn = voicePlayBtn;
                this.voiceCancelBtn= voiceCancelBtn;
                this.txtRecordSecs = txtRecordSecs;
                this.txtToVoiceBtn =txtToVoiceBtn;

            }
            @Override
            public void onClick(View v) {
				toggleReply(this.recordBtn, this.voicePlayBtn, this.voiceCancelBtn,this.txtRecordSecs,this.txtToVoiceBtn,  v);


            }
        }

    /**
     * On the way out, music resumes if its mode is 1 and it has stopped, and a bottle still held
     * by DriftManager is thrown back before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        // The scene's sun animation repeats without end, so it is cancelled with the screen.
        if (sceneAnimatorSet != null) {
            sceneAnimatorSet.cancel();
        }

        if( BackgroundMusicPlayer.getInstance().getMode()==1 && !BackgroundMusicPlayer.getInstance().isPlaying() )
        {
            BackgroundMusicPlayer.getInstance().play();
            updateMusicIcon(true);
        }


        if (DriftManager.getInstance().getCurrentBottle() != null) {
            DriftManager.getInstance().throwBackBottle();
        }

        super.onDestroy();
    }

    /**
     * Switches reply mode. To voice: resetVoiceUi shows the record button and timer and hides the
     * reply button; the field is cleared and disabled and music pauses in mode 1. To text: the
     * voice controls are hidden, the reply button returns, the field is enabled and music resumes
     * in mode 1 when stopped.
     */
    public void toggleReply(ImageButton recordBtn,ImageView voicePlayBtn,ImageView  voiceCancelBtn,TextView txtRecordSecs,ImageButton txtToVoiceBtn, View v)
    {



        if (replyState == 0) //to voice
        {

            resetVoiceUi();//恢复默认语音状态


            replyState =1;

            editText.setText("");
            editText.setHint("说一段话或唱一首歌给大海吧，也许会得到其他岛友们的回复~");
            editText.setClickable(false);
            editText.setEnabled(false);

            if (BackgroundMusicPlayer.getInstance().getMode() == 1) {
                BackgroundMusicPlayer.getInstance().pause();
                updateMusicIcon(false);
            }
        }
        else if(replyState ==1)//to text
        {
			 editText.setText(replyText);

			recordBtn.setVisibility(View.INVISIBLE);
			voicePlayBtn.setVisibility(View.INVISIBLE);
			voiceCancelBtn.setVisibility(View.INVISIBLE);
            txtRecordSecs.setVisibility(View.INVISIBLE);
            txtToVoiceBtn.setVisibility(View.VISIBLE);

			editText.setClickable(true);
			editText.setEnabled(true);

			replyState= 0;
			editText.setHint("把开心或不开心的事儿写给大海吧，也许会得到其他岛友的回复~");

            if (BackgroundMusicPlayer.getInstance().getMode() == 1 && !BackgroundMusicPlayer.getInstance().isPlaying() ) {
                BackgroundMusicPlayer.getInstance().play();
                updateMusicIcon(true);
            }
        }

    }


    /**
     * Returns the voice controls to their first state (voiceState 0, timer 00:00, init icon),
     * hides re-record and send, stops VoicePlayer and hides the text reply button, which is only
     * for text mode.
     */
    public final void resetVoiceUi()
    {
		voiceState = 0;
		recordSeconds=0;

//default state
		ImageButton btn = (ImageButton) this.findViewById(R.id.imageButton2);
		btn.setImageResource(R.mipmap.voice_init);

		btn.setVisibility(View.VISIBLE);


		TextView txt = (TextView)  this.findViewById(R.id.textView34);
		txt.setText("00:00");
		txt.setVisibility(View.VISIBLE);


		ImageView btnPlay = (ImageView)  this.findViewById(R.id.imageView75);
		ImageView btnCancel = (ImageView)  this.findViewById(R.id.imageView78);

		btnPlay.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);


		VoicePlayer.getInstance().stop();

		ImageButton imgReply = (ImageButton)  findViewById(R.id.imageButton);

		imgReply.setVisibility(View.INVISIBLE);


    }


    /**
     * Stops the cloud roll before the base pause; onResume restarts it through onDataRefreshed.
     */
    @Override
    public void onPause() {
        stopRollAnimation();

        super.onPause();
        Log.d(logTag, "onPause: ");
    }


    @Override
    public void onResume()
    {
        super.onResume();


        onDataRefreshed();


        Log.d(logTag, "onResume: ");
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Re-registers the activity with the holder each time it becomes visible.
        ActivityHolder.getInstance().setActivity(this, R.id.islandlayout);
    }


    /**
     * Hides both panels before the holder's activity opens the chat dialog fragment.
     */
    public void onMyBottleClick(View view) {
        layoutThrow.setVisibility(View.INVISIBLE);
        layoutGet.setVisibility(View.INVISIBLE);

        ActivityHolder.getInstance().getActivity().showChatDialogFragment();
    }

    /**
     * Starts a pick only when none is running and the day's pick count is above 0. The count is
     * lowered locally, DriftManager is asked for a bottle and the net animation runs while the
     * floating bottle is hidden.
     */
    public void onPickClick(View view) {
        if (pickState != 0) {
            return;
        }
        LocationInfo user = AppManager.getInstance().getCurrentUser();
        if (user.getPickCount() <= 0) {
            ToastUtil.showToast("今日次数已用完", false);
            return;
        }
        // 修改本岛捞瓶统计信息
        int cnt = user.getPickCount() - 1;
        user.setPickCount(cnt);
        TextView txtPickCnt = findViewById(R.id.txtPickCount);
        txtPickCnt.setText(cnt + "");
        DriftManager.getInstance().pickBottle();
        pickState = 1;
        layoutThrow.setVisibility(View.INVISIBLE);
        final ImageView img_net = (ImageView) findViewById(R.id.img_net);
        final ImageView img_pick_bottle = (ImageView) findViewById(R.id.img_pick_bottle);
        img_net.setVisibility(View.VISIBLE);
        img_pick_bottle.setVisibility(View.INVISIBLE);

        // 渔网从顶部出来，降落到指定位置悬停

        if( pickAnimator==null ) {
          // Net drops from -25 to 200 and back to 0 over 1000 ms. With the linear interpolator the
          // three values sit at fractions 0, 0.5 and 1, so the lowest point arrives after 500 ms.
          final ObjectAnimator animator1 = ObjectAnimator.ofFloat(img_net, "translationY", -25, 200, 0);

          animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
              @Override
              public void onAnimationUpdate(ValueAnimator animation) {
                float mvalue = (float) animation.getAnimatedValue();
                float fv = Math.abs(mvalue - 200);
                Log.d("dfdf", "mvalue = " + mvalue);

                boolean bPending = DriftManager.getInstance().isWaiting();
                // Pauses the whole pick set on the first frame at or past its lowest point (200)
                // while DriftManager still reports a pick in progress. resumePickAnimation
                // continues it from there.
                if (animation.getAnimatedFraction() >= 0.5f && bPending) {
                  pickAnimator.pause();
                }
              }
          });

          animator1.setDuration(1000);
          // 渔网透明度动画
          ObjectAnimator animator2 = ObjectAnimator.ofFloat(img_net, "alpha", 1f, 0f);
          animator2.setDuration(200);
          animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
              @Override
              public void onAnimationUpdate(ValueAnimator animation) {
                float v4 = (float) animation.getAnimatedValue();
                float fV3 = Math.abs(v4);

                // The fade ends at exactly 0, so this branch runs on the final frame. A held
                // bottle appears with fade-in and rocking, otherwise a toast says none is
                // available; pickState returns to 0 in both cases.
                if (fV3 < 0.0001) {
                  if (DriftManager.getInstance().getCurrentBottle() != null) {
                    img_pick_bottle.setVisibility(View.VISIBLE);
                    if( rotateAnimator==null) {
                      // 瓶子透明度动画
                      ObjectAnimator pickFadeIn = ObjectAnimator.ofFloat(img_pick_bottle, "alpha", 0f, 1f);
                      pickFadeIn.setDuration(800);
                      // 瓶子捞上来后，来回摇晃动画
                      ObjectAnimator pickRock =
                              ObjectAnimator.ofFloat(img_pick_bottle, "rotation", 0f, 35f, 0f);
                      // 设置动画执行次数
                      pickRock.setRepeatCount(1);
                      pickRock.setDuration(400);
                      // 组合动画
                      rotateAnimator = new AnimatorSet();
                      rotateAnimator.playTogether(pickFadeIn, pickRock);
                      rotateAnimator.setInterpolator(new LinearInterpolator());

                      rotateAnimator.start();
                    }
                    else{
                      // Cancel then start replays the rocking from its first frame.
                      rotateAnimator.cancel();
                      rotateAnimator.start();

                    }
                  } else {
                    ToastUtil.showToast("暂无最新瓶子,先扔一个瓶子看看吧~", false);
                  }
                  pickState = 0;
                }
              }
          });
          pickAnimator = new AnimatorSet();
          pickAnimator.playSequentially(animator1, animator2);
          pickAnimator.setInterpolator(new LinearInterpolator());
          pickAnimator.start();
        }
        else
        {
                // Reuse path: cancel and start replay the drop and fade from the beginning. The
                // listeners built on the first pick still work because they hold the same two
                // views.
                pickAnimator.cancel();
                pickAnimator.start();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Matches the 303 request made by the record button; any denial or other code only reaches
        // the base handler.
        if (requestCode == 303 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
            savedSeconds = recordSeconds;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * Fills the read panel with the current bottle: author avatar and name, then text or voice
     * content. Without a bottle only a toast is shown.
     */
    public final void showPickedBottle()
    {

        final Place bottle = DriftManager.getInstance().getCurrentBottle();
        if (bottle == null) {
            ToastUtil.showToast("暂无最新瓶子,先扔一个瓶子看看吧~", false);
            return;
        }
        layoutGet.setVisibility(View.VISIBLE);
        layoutThrow.setVisibility(View.INVISIBLE);


        final ImageView imgPicker = (ImageView) findViewById(R.id.img_toux2);
       final ConstraintLayout voiceLayout = (ConstraintLayout)findViewById(R.id.voice_layout);


        TextView txtContent = (TextView) findViewById(R.id.textView69);



      //头像
        ToastUtil.loadAvatar(bottle.getAuthorFaceUrl(), imgPicker);

        // Tapping the avatar opens a full-screen preview of the author's face URL as a one-item
        // list through PictureSelector.
        imgPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<LocalMedia> selectList = new ArrayList<>();
                LocalMedia media = new LocalMedia();
                media.setPath(bottle.getAuthorFaceUrl());
                selectList.add(media);
                PictureSelectionModel pictureSelectionModel = PictureSelector.create(ActivityHolder.getInstance().getActivity()).themeStyle(R.style.picture_default_style);
                pictureSelectionModel.setRequestedOrientation(-1);
                pictureSelectionModel.isNotPreviewDownload(true);
                pictureSelectionModel.imageEngine(AppConfig.getImageEngine());
                pictureSelectionModel.openExternalPreview(0, selectList);
            }
        });

        TextView txtNick = (TextView)findViewById(R.id.txt_username2);
        txtNick.setText(bottle.getAuthorName());

    // type msg
        int bottleType = bottle.getMsgType();

        // getMsgType selects the type: 0 is text from getText, 1 is voice with its duration
        // from getVoiceLength. Other values change neither view.
        if( bottleType ==0 )

        //文字
        {
            txtContent.setText(bottle.getText());
            txtContent.setVisibility(View.VISIBLE);
            voiceLayout.setVisibility(View.INVISIBLE);
        }
        //语音
        else if( bottleType ==1 ) //语音处理
        {


            txtContent.setVisibility(View.INVISIBLE);
            voiceLayout.setVisibility(View.VISIBLE);
          final TextView txtVoiceTime = (TextView)findViewById(R.id.textView84);
          txtVoiceTime.setText(ToastUtil.formatDuration(bottle.getVoiceLength(),0));

            voiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap plays the bottle's voice URL and starts the animated GIF, with the
                    // static frame as placeholder while it loads.
                    VoicePlayer.getInstance().playUrl(bottle.getVoiceUrl());

                final ImageView wifi = (ImageView)findViewById(R.id.imageView134);
                    Glide.with(wifi.getContext())
                            .asGif()
                            .load(R.mipmap.wifi)
                            .placeholder(R.mipmap.wifi_03)
                            .into(wifi);


                    VoicePlayer.getInstance().playWithListener(() -> {
                           // The view may still hold the static placeholder, so only an
                           // animated GIF is stopped and the static frame restored.
                           if( wifi!=null && wifi.getDrawable() instanceof GifDrawable ) {
                               GifDrawable gifDrawable = (GifDrawable) wifi.getDrawable();
                               if (gifDrawable.isRunning()) {
                                   gifDrawable.stop();
                                   wifi.setImageResource(R.mipmap.wifi_03);
                               }
                           }
                    });
                }
            });


//pause background music
            if (BackgroundMusicPlayer.getInstance().getMode() == 1) {
                BackgroundMusicPlayer.getInstance().pause();
                updateMusicIcon(false);
            }
        }

    }
    /**
     * Opens the throw panel in text layout: the voice controls are hidden and the text reply
     * button is shown. It returns at once if the panel is already visible.
     */
    public final void  showThrowPanel()
    {

        if (layoutThrow.getVisibility() == View.VISIBLE)
            return;
        layoutThrow.setVisibility(View.VISIBLE);
        layoutGet.setVisibility(View.INVISIBLE);

        ImageView btnPlay = (ImageView) findViewById(R.id.imageView75);
        btnPlay.setVisibility(View.INVISIBLE);
        ImageView btnCancel = (ImageView) findViewById(R.id.imageView78);
        btnCancel.setVisibility(View.INVISIBLE);
        ImageButton btn = (ImageButton) findViewById(R.id.imageButton2);
        btn.setVisibility(View.INVISIBLE);
        TextView txt =(TextView)findViewById(R.id.textView34);
        txt.setVisibility(View.INVISIBLE);



        ImageButton imgReply = (ImageButton)  findViewById(R.id.imageButton);

        imgReply.setVisibility(View.VISIBLE);


    }

    /**
     * Hides the read panel and lets the holder's activity open the drift-bottle chat fragment with
     * a null argument.
     */
    public final void showThrowPanel_reply()
    {
        layoutGet.setVisibility(View.INVISIBLE);
        ActivityHolder.getInstance().getActivity().showChatDriftbottleFragment(null);
    }

    /**
     * Opens the throw panel only while the day's throw count is above 0.
     */
    public void onThrowClick(View view)
    {
        LocationInfo user = AppManager.getInstance().getCurrentUser();
        if( user.getThrowCount() <=0)
        {
            ToastUtil.showToast("今日次数已用完", false);
            return;
        }

        showThrowPanel();
    }

   /**
    * Animates a copy of the throw image into the water. It starts at the centre of img_drift_throw
    * and ends 150 px below the centre of img_net, both in window coordinates. Example: start (200,
    * 1500) and net centre (540, 900) give an end point of (540, 1050), so translationX is 340 and
    * translationY is -450.
    */
   public final void throwBottle()
   {
        ImageView imageThrow = (ImageView) findViewById(R.id.img_drift_throw);
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.islandlayout);
        // 分别从两个图片获取位置信息，求两个位置的距离
        ImageView bottle = new ImageView(this);
        bottle.setImageResource(R.mipmap.drift_throw_bottle);
        // The copy reuses the throw image's layout params so that it starts exactly where that
        // image is.
        bottle.setLayoutParams(imageThrow.getLayoutParams());
        // 临时摆放在抛瓶位置
        bottle.setVisibility(View.INVISIBLE);
        layout.addView(bottle);
        int[] intHarbor = new int[2];
        imageThrow.getLocationInWindow(intHarbor);
        // 抛瓶起始位置
        bottle.setVisibility(View.VISIBLE);
        int bottleStartX = intHarbor[0] + (imageThrow.getWidth() / 2);
        int bottleStartY = intHarbor[1] + (imageThrow.getHeight() / 2);
        ImageView imageNet = (ImageView) findViewById(R.id.img_net);
        int[] intNet = new int[2];
        imageNet.getLocationInWindow(intNet);
        int bottleEndX = intNet[0] + (imageNet.getWidth() / 2);
        //扔瓶子的落点位置
        int bottleEndY = intNet[1] + (imageNet.getHeight() / 2) + 150;

        // 落水波纹
        ImageView imageDrop = (ImageView) findViewById(R.id.img_drift_drop);
        ImageView drop = new ImageView(this);
        drop.setImageResource(R.mipmap.drift_drop);
        drop.setLayoutParams(imageDrop.getLayoutParams());
        drop.setVisibility(View.INVISIBLE);
        // The ripple copy is added hidden and only shown once the bottle has faded out in
        // playDropAnimation.
        layout.addView(drop);

        // 瓶子位移动画，X轴
        ObjectAnimator animX= ObjectAnimator.ofFloat(bottle, "translationX", 0f,
                bottleEndX - bottleStartX);

        animX.setDuration(1200);
        // Accelerating X against linear Y bends the path into a curve over the same 1200 ms.
        animX.setInterpolator(new AccelerateInterpolator(1.1f));

        // 瓶子位移动画，Y轴
        ObjectAnimator animY = ObjectAnimator.ofFloat(bottle, "translationY", 0f,
                bottleEndY - bottleStartY);
        animY.setDuration(1200);
        animY.setInterpolator(new LinearInterpolator());

        // 缩小动画
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(bottle, "scaleX", 1f, 0.35f);
        // Scaling ends at 1040 ms, before the 1200 ms flight, leaving 160 ms for the shrink and
        // fade that playDropAnimation adds.
        animScaleX.setDuration(1040);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(bottle, "scaleY", 1f, 0.35f);
        animScaleY.setDuration(1040);


        ValueAnimator.AnimatorUpdateListener updateListener =  new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                playDropAnimation(bottle,animScaleX,animScaleY,drop,animation);
            }
        };

        // The listener runs on every scaleY frame; playDropAnimation acts only on the one where
        // the scale reaches 0.35.
        animScaleY.addUpdateListener(updateListener);

        // 瓶子旋转动画
        ObjectAnimator bottleSpin = ObjectAnimator.ofFloat(bottle, "rotation", 0f, 359f);
        bottleSpin.setDuration(800);
        // 设置动画执行次数
        bottleSpin.setRepeatCount(ObjectAnimator.INFINITE);
        bottleSpin.setInterpolator(new LinearInterpolator());

        // 组合动画
        AnimatorSet bottleAnimatorSet = new AnimatorSet();
        bottleAnimatorSet.playTogether(animX, animY, animScaleX, animScaleY, bottleSpin);
        // The rotation repeats without end, so the set is cancelled when the flight ends.
        animY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bottleAnimatorSet.cancel();
            }
        });
        bottleAnimatorSet.start();

    }

    /**
     * Continues the throw on the frame where the scale hits 0.35: the bottle shrinks to 0.25 and
     * fades out over 160 ms (1040 + 160 = 1200 ms, the end of the flight). When alpha reaches 0,
     * the ripple grows from 0 to 0.5 and fades over 440 ms, ending about 1640 ms after the throw
     * started.
     */
    public void playDropAnimation(ImageView bottle,ObjectAnimator scaleX,ObjectAnimator scaleY, final ImageView imgDrop ,ValueAnimator animation)
    {



        float mvalue = (float) animation.getAnimatedValue();
        float fv = Math.abs(mvalue - 0.35f);
        Log.d("dfdf", "mvalue = " + mvalue);
        // The 0.0001 tolerance matches only the final scale frame, so the follow-up animations are
        // created once per throw.
        if (fv < 0.0001) {
            ObjectAnimator shrinkX = ObjectAnimator.ofFloat(bottle, "scaleX", 0.35f, 0.25f);
            shrinkX.setDuration(160);
            ObjectAnimator shrinkY = ObjectAnimator.ofFloat(bottle, "scaleY", 0.35f, 0.25f);
            shrinkY.setDuration(160);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(bottle, "alpha", 1f, 0f);
            fadeOut.setDuration(160);
            // 为动画设置监听
            fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation1) {
                    float mvalue2 = (float) animation1.getAnimatedValue();
                    float fv = Math.abs(mvalue2);


                    if (fv < 0.0001) {

                        // 播放水波纹动画
                        imgDrop.setVisibility(View.VISIBLE);

                        ObjectAnimator rippleScaleX = ObjectAnimator.ofFloat(imgDrop, "scaleX", 0f, 0.5f);
                        rippleScaleX.setDuration(440);
                        ObjectAnimator rippleScaleY = ObjectAnimator.ofFloat(imgDrop, "scaleY", 0f, 0.5f);
                        rippleScaleY.setDuration(440);
                        ObjectAnimator rippleFade = ObjectAnimator.ofFloat(imgDrop, "alpha", 1f, 0f);
                        rippleFade.setDuration(440);

                        // 组合动画
                        AnimatorSet bottleAnimatorSet = new AnimatorSet();
                        bottleAnimatorSet.playTogether(rippleScaleX, rippleScaleY,rippleFade);
                        bottleAnimatorSet.start();
                        // DropAnimatorListener receives this activity and the ripple set's
                        // callbacks.
                        bottleAnimatorSet.addListener(new DropAnimatorListener(DriftActivity.this));
                    }

                }
            });



            // 组合动画
            AnimatorSet bottleAnimatorSet = new AnimatorSet();
            bottleAnimatorSet.playTogether(shrinkX, shrinkY, fadeOut);
            bottleAnimatorSet.start();

        }

    }

    /**
     * Back key priority: the other-user fragment closes its publish view, then the drift-bottle
     * chat fragment handles back, then any extra fragment is popped. Only when none applies does
     * the default handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {



            FragmentManager fm = getSupportFragmentManager();
            OtherUserFragment otherUserFrag = (OtherUserFragment) fm.findFragmentByTag("user_other_info_frag");
            if(otherUserFrag!=null)
            {
                otherUserFrag.closePublishFragment();
                return true;
            }

            ChatFragment chatFragment = (ChatFragment)fm.findFragmentByTag("chat_driftbottle_frag");

            if(chatFragment !=null)
            {
                chatFragment.handleBack();
                return true;
            }

            // More than one fragment means something sits above the base content, so one
            // back-stack entry is popped.
            if (  fm.getFragments().size()>1) {
                fm.popBackStack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
//--------------------

    public final void setupSceneByTime(){
        int timeSlot = ToastUtil.getTimeSlot();
        switch (timeSlot)
        {
            case 0:
                setupDayScene();
                break;
            case 1:
                setupDuskScene();
                break;
            case 2:
                setupNightScene();
                break;
            case 3:
                setupMidAutumnScene();
                break;
            case 4:
                setupNationalDayScene();
                break;
            case 5:
                setupChristmasScene();
                break;
            default:
                break;
        }
    }
    // The running scene animation, cancelled in onDestroy.
    public AnimatorSet sceneAnimatorSet;

    /**
     * Day scene: the sun pulses 1 → 0.7 → 1 every 3400 ms without end, held in sceneAnimatorSet
     * for onDestroy; the cloud roll gets the full day sky and the river GIF is loaded.
     */
    public final void setupDayScene(){
        //设置太阳🌞透明度动画"alpha",1f,0.7f, 1f

        ImageView imgSun = findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(imgSun, "alpha", 1f,0.7f,1f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sun_alpha);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        sceneAnimatorSet = animatorSet;
        //设置云朵图片
        final RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        rollImageView.setImageResId(R.mipmap.island_day_sky_full);
        //设置河流动图
        this.getIslandGifFile();
    }


    /**
     * Dusk scene: the sun fades deeper, to 0.4, and pulses faster, every 2400 ms; the cloud roll
     * gets the dusk sky.
     */
    public final void setupDuskScene(){
        //设置太阳🌞透明度动画"alpha",1f,0.4f, 1f

        ImageView imgSun = findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(imgSun, "alpha", 1f,0.4f,1f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(2400);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sun_alpha);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        sceneAnimatorSet = animatorSet;
        //设置云朵图片
        final RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        rollImageView.setImageResId(R.mipmap.island_dusk_sky_full);
        //设置河流动图
        this.getIslandGifFile();
    }

    /**
     * Closes the PopupPro fragment if it is showing before the base class handles the prepared
     * data.
     */
    @Override
    public void onDataPrepared()
    {
        PopupPro dialogFrag = (PopupPro) getSupportFragmentManager().findFragmentByTag("popup_pro_frag");

        if( dialogFrag != null)
            dialogFrag.closePublishFragment();

        super.onDataPrepared();
    }


    /**
     * Loads the river GIF from the file supplied by the base class, only when it exists, with a
     * still image per slot as placeholder. The array has six entries for slots 0 to 5; any other
     * slot indexes past its end.
     */
    @Override
    public File getIslandGifFile()
    {
        File file = super.getIslandGifFile();
        if (file != null && file.exists()) {
            ImageView imgRiver = (ImageView) findViewById(R.id.img_river);
            int timeSlot = ToastUtil.getTimeSlot();
            // 按时段选择的占位图
            int[] riverImages = new int[]{R.mipmap.island_st_bg, R.mipmap.island_dusk_river, R.mipmap.island_night_river,
                    R.mipmap.island_night_river, R.mipmap.island_dusk_river, R.mipmap.island_st_bg};
            Glide.with(imgRiver.getContext()).asGif().load(file).placeholder(riverImages[timeSlot]).into(imgRiver);
        }
        return file;
    }


    @Override
    public boolean playBackgroundMusic()
    {
        // The music button is shown only when the base class reports that music is available.
        boolean hasMusic = super.playBackgroundMusic();
        ImageView btnMusic = (ImageView) findViewById(R.id.btn_music);
        btnMusic.setVisibility(View.INVISIBLE);
        if (hasMusic) {
            btnMusic.setVisibility(View.VISIBLE);
        }
        return hasMusic;
    }


    /**
     * Returns false in every state; canHandleBack is the method that reports voice mode.
     */
    public boolean canHandleBackPlaceholderUnused()
    {
        return false;
    }


    /**
     * National-day scene: the same sun pulse as the day scene and the river GIF, but no cloud
     * image is set here.
     */
    public final void setupNationalDayScene(){

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        ToastUtil.getScreenHeight(this);
        ToastUtil.getScreenWidth(this);
        //设置太阳☀️透明度动画"alpha",1f,0.7f, 1f

        ImageView imgSun = findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(imgSun, "alpha", 1f,0.7f,1f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sun_alpha);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        sceneAnimatorSet = animatorSet;

        //设置河流动图
        this.getIslandGifFile();

    }


    /**
     * Night scene: the same 1 → 0.7 → 1 pulse every 3400 ms on img_sun, with the night sky in the
     * cloud roll.
     */
    public final void setupNightScene(){
        //设置太阳透明度动画"alpha",1f,0.7f, 1f
        ImageView imgSun = (ImageView)findViewById(R.id.img_sun);

        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(imgSun, "alpha", 1f,0.7f,1f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sun_alpha);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        sceneAnimatorSet = animatorSet;
        //设置云朵图片
        final RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        rollImageView.setImageResId(R.mipmap.island_night_sky);
        //设置河流动图
        this.getIslandGifFile();
    }

    /**
     * The Christmas scene starts no sun animation, so sceneAnimatorSet stays null and the null
     * check in onDestroy skips the cancel.
     */
    public final void setupChristmasScene(){
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        ToastUtil.getScreenHeight(this);
        ToastUtil.getScreenWidth(this);



        this.getIslandGifFile();
    }

    /**
     * Mid-autumn scene: the sun pulse of the day scene with the night sky image in the cloud roll,
     * then the river GIF.
     */
    public final void setupMidAutumnScene(){
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        ToastUtil.getScreenHeight(this);
        ToastUtil.getScreenWidth(this);


        //设置太阳☀️透明度动画"alpha",1f,0.7f, 1f

        ImageView imgSun = findViewById(R.id.img_sun);
        ObjectAnimator sun_alpha = ObjectAnimator.ofFloat(imgSun, "alpha", 1f,0.7f,1f);
        sun_alpha.setRepeatCount(ObjectAnimator.INFINITE);
        sun_alpha.setDuration(3400);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sun_alpha);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        sceneAnimatorSet = animatorSet;
        //设置云朵图片
        final RollImageView rollImageView = (RollImageView) findViewById(R.id.img_big_roll);
        rollImageView.setImageResId(R.mipmap.island_night_sky);

        this.getIslandGifFile();
    }
}
