/*
 * Serves as a base activity whose methods stack screens and popups by adding fragments into the
 * view whose id is held in containerId, each under its own tag so other methods can later find,
 * refresh or remove it. setContainerId has to run first: showLoseNetFragment returns quietly while
 * the id is still 0, and the other show methods pass it straight to add. Instances also share a
 * live-activity count and a "finish" broadcast. onCreate registers each instance,
 * checkPauseTimeout broadcasts to close them all after more than five minutes paused, and the
 * receiver that brings the count to 0 ends the process. Other methods route login and share
 * results, download time-of-day media and open chats, while many callbacks are empty here and take
 * effect only where overridden.
 */
package app.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.model2.LocationInfo;
import app.model2.Record;

import app.comment.popup.PopupChangeIsland;
import app.comment.popup.PopupChangeProGo;
import app.comment.popup.PopupPayOption;
import app.comment.popup.PopupPro;
import app.comment.popup.PopupSexOption;
import app.comment.popup.PopupSubCommentFragment;

import app.ui.fragment.AboutFragment;
import app.ui.fragment.AccountManagerFragment;
import app.ui.fragment.BottleDetailFragment;
import app.ui.fragment.ChatDialogFragment;
import app.ui.fragment.ChatFragment;
import app.ui.fragment.ChatFragment2;
import app.ui.fragment.ChatFragment3;
import app.ui.fragment.ChatFragment4;
import app.ui.fragment.CommentFragment;
import app.ui.fragment.FriendTabFragment;
import app.ui.fragment.IslandFragment;
import app.ui.fragment.LoseNetFragment;
import app.ui.fragment.MineInfoFragment;
import app.ui.fragment.MyBlackListFragment;
import app.ui.fragment.MyCommentFragment;
import app.ui.fragment.MyFriendFragment;
import app.ui.fragment.MyLoveFragment;
import app.ui.fragment.MyRecordFragment;
import app.ui.fragment.MyTopicFragment;
import app.ui.fragment.OtherUserFragment;
import app.ui.fragment.PhotoPagerFragment;
import app.ui.fragment.PostEditFragment;
import app.ui.fragment.PrivacyFragment;
import app.ui.fragment.PrivateSettingsFragment;
import app.ui.fragment.ProFragment;
import app.ui.fragment.SelectTagFragment;
import app.ui.fragment.SetUpFragment;
import app.ui.fragment.TagFragment;
import app.ui.fragment.UserInfoFragment;
import app.ui.fragment.VoiceFateFragment;
import app.ui.fragment.VoiceFatePublishFragment;
import app.ui.fragment.WaitForDataFragment;
import app.ui.fragment.WritePostFragment;

import app.push.manager.PushManager;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;

import com.callevex.driftbottle.IslandActivity;
import com.callevex.driftbottle.LoginActivity;
import com.callevex.driftbottle.R;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static, so it is shared by every instance: any instance's onPause stamps the current time
	 * and any instance's onResume clears it to 0. It therefore stays non-zero only after a pause
	 * with no later resume, which is the only state in which checkPauseTimeout can fire.
	 */
	public static long lastPauseTime;
	/**
	 * Id of the view that fragments are added into; it is 0 until setContainerId runs. It also
	 * decides music behaviour, since playBackgroundMusic and isMusicMuted compare it with
	 * R.id.layout_voice_fate.
	 */
	public int containerId = 0;
	/**
	 * Tag used only by the onDestroy log line; it stays empty unless something assigns it.
	 */
	public String logTag = "";
	public long startTime = 0L;
	/**
	 * Each instance has its own receiver, registered in onCreate through registerFinishReceiver
	 * and unregistered in onDestroy. One "finish" broadcast therefore reaches every registered
	 * instance, and each one closes itself.
	 */
	public BroadcastReceiver finishReceiver = new BroadcastReceiver() {//要有全局的receiver
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("finish".equals(intent.getAction())) {//接收其它Activity发出的finish广播
				Log.e("#########", "I am " + getLocalClassName() + ",now finishing myself...");
				finish();//那么当前这个Activity也应该finish自己
				// finish() is called before the count check, so this instance is already closing
				// when System.exit(0) may run. Usage time is the time since the app last came to the
				// front or checkPauseTimeout closed it in the background (ToastUtil.useTimeStart).
				if (--ToastUtil.activityCount == 0) {//如果所有Activity都被关闭了，则应该结束进程
					long useTime = System.currentTimeMillis() - ToastUtil.useTimeStart;//记录使用时长
					AppManager.getInstance().setUseTime(useTime);
					// Only the receiver that brings the shared count to exactly 0 ends the
					// process; every other receiver just finishes its own activity.
					System.exit(0);
				}
			}
		}
	};

	/**
	 * Pattern shared by the show methods: add() puts the new fragment over whatever is already in
	 * containerId instead of replacing it, and addToBackStack(null) makes a back press pop it
	 * again. Each call builds a new instance, so calling twice stacks two copies under the same
	 * tag.
	 */
	public void showMineFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new MineInfoFragment();
		fragmentTransaction.add(containerId, fragment, "mine_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showBlackFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new MyBlackListFragment();
		fragmentTransaction.add(containerId, fragment, "black_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void unblockUser(long uid) {
		// 取消拉黑: 黑名单中该用户的每一行按其会话的 chatid 发出取消拉黑 (会话已移除的也一样), 再移除这些行
		List<AppManager.BlackUser> users = AppManager.getInstance().getBlackUsers();
		// Walks backwards so that remove(i) shifts only entries already visited. For example, with
		// rows for uids [5, 7, 5] and uid 5, i=2 sends and removes, i=1 is skipped, and i=0 sends
		// and removes, leaving [7]. Every matching row gets its own cancel message, keyed by that
		// row's chatId and typeSrc.
		for (int i = users.size() - 1; i >= 0; i--) {
			if (users.get(i).uid == uid) {
				SessionManager.getInstance().sendMessage(users.get(i).typeSrc == 0 ? "chatcancelsetblack" : "chatcanceldriftsetblack",
						"{\"chatid\":" + users.get(i).chatId + "}");
				users.remove(i);
			}
		}
		// The list screen is redrawn only when it is currently added under "black_frag"; otherwise
		// there is nothing on screen to update.
		MyBlackListFragment frag = (MyBlackListFragment)getSupportFragmentManager().findFragmentByTag("black_frag");
		if (frag != null) frag.refreshAdapter();
	}

	public void showLoveFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new MyLoveFragment();
		fragmentTransaction.add(containerId, fragment, "my_love_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showRecordFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new MyRecordFragment();
		fragmentTransaction.add(containerId, fragment, "my_record_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void setContainerId(int id) {
		containerId = id;
	}

	public void showTopicFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		MyTopicFragment fragment = new MyTopicFragment();
		fragmentTransaction.add(containerId, fragment, "my_topic_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showAboutAppFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new AboutFragment();
		fragmentTransaction.add(containerId, fragment, "about_app_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showPhotoFragment(PictureUploader.PictureSet picList) {
		// Uses the fragment manager and container id of the activity held by ActivityHolder rather
		// than this instance's, so the photo pager lands in whichever activity that holder
		// currently points to.
		FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PhotoPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("list", picList);
		fragment.setArguments(bundle);
		// 4099 is FragmentTransaction.TRANSIT_FRAGMENT_FADE, so the pager fades in.
		fragmentTransaction.setTransition(4099);
		fragmentTransaction.add(ActivityHolder.getInstance().getActivity().getContainerId(), fragment, "photo_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showChangeIslandPopup() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PopupChangeIsland();
		// 4097 is FragmentTransaction.TRANSIT_FRAGMENT_OPEN, the standard open animation; the
		// other show methods that pass 4097 use it too.
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "popup_change_island_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showChangeProGoPopup() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PopupChangeProGo();
		fragmentTransaction.add(containerId, fragment, "popup_change_pro_go_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showPayOptionPopup() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PopupPayOption();
		fragmentTransaction.add(containerId, fragment, "popup_pay_option_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showProPopup(int pos) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PopupPro();
		Bundle args = new Bundle();
		// The int is boxed to Integer on the way in, so the popup reads "pos" back as a
		// Serializable or Integer.
		args.putSerializable("pos", pos);
		fragment.setArguments(args);
		fragmentTransaction.add(containerId, fragment, "popup_pro_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Each of the two screens is refreshed independently and only if it is currently added; with
	 * neither open, the call does nothing.
	 */
	public void refreshMineFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		MineInfoFragment mineFrag = (MineInfoFragment)fragmentManager.findFragmentByTag("mine_frag");
		if (mineFrag != null) mineFrag.refreshNickname();
		UserInfoFragment infoFrag = (UserInfoFragment)fragmentManager.findFragmentByTag("user_my_info_frag");
		if (infoFrag != null) infoFrag.updateLocation();
	}

	public void showSexOptionPopup() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PopupSexOption();
		fragmentTransaction.add(containerId, fragment, "popup_sex_option_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showLoseNetFragment(int fromWhere) {
		if (containerId == 0) return;//容器尚未设置时不显示"网络异常"界面
		//如果原来的“网络异常”UI还存在，就不应该再显示新的了，否则会堆叠
		FragmentManager fragmentManager = getSupportFragmentManager();
		LoseNetFragment frag = (LoseNetFragment)fragmentManager.findFragmentByTag("lose_net_frag");
		if (frag != null) return;
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new LoseNetFragment();
		Bundle args = new Bundle();
		// fromWhere is handed through unchanged under the key "type" for the network-error screen
		// to read.
		args.putSerializable("type", fromWhere);
		fragment.setArguments(args);
		fragmentTransaction.add(containerId, fragment, "lose_net_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public int getContainerId() {
		return containerId;
	}

	public void dismissLoseNetFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		LoseNetFragment frag = (LoseNetFragment)fragmentManager.findFragmentByTag("lose_net_frag");
		if (frag == null) return;
		// popBackStack removes the top back-stack entry, which is the network-error screen only if
		// nothing was pushed after it. The pop is also asynchronous, so the fragment is still
		// findable until the manager runs it.
		fragmentManager.popBackStack();
	}

	public void handleIslandData(String data) {
		try {
			// If data is not valid JSON, the stack trace is printed and none of the following
			// steps run, so the current user stays unchanged. The user is stored and passed to
			// IslandManager before the island screen starts and the WeChat and push setups
			// run.
			JSONObject obj = new JSONObject(data);
			LocationInfo user = AppManager.getInstance().parseUser(false, obj);
			AppManager.getInstance().setCurrentUser(user);
			IslandManager.getInstance().updateUserInfo(user);
			IslandActivity.start();
			WeChatManager.getInstance().initWeChat();
			PushManager.getInstance().init(ActivityHolder.getInstance().getActivity());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showWaitForDataFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new WaitForDataFragment();
		// The tag "wait_for_data_frag" is the one notifyWaitForData looks up to close this
		// overlay.
		fragmentTransaction.add(containerId, fragment, "wait_for_data_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		// Callers send first; a reply that comes before the overlay is up must still find it.
		fragmentManager.executePendingTransactions();
	}

	public void onDataPrepared() {
		notifyWaitForData();
	}

	public void notifyWaitForData() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Does nothing when no overlay is present, so both success (onDataPrepared) and failure
		// (onRequestFailed) can call it without checking first.
		WaitForDataFragment frag = (WaitForDataFragment)fragmentManager.findFragmentByTag("wait_for_data_frag");
		if (frag != null) {
			frag.closePublishFragment();
		}
	}

	public void onRequestFailed() {
		// 请求失败(提示已由MessageDispatcher显示): 关闭等待界面
		notifyWaitForData();
	}

	public void showSubCommentPopup(Record record) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PopupSubCommentFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("cmt_record", record);
		fragment.setArguments(bundle);
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "popup_sub_comment_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * For example, with lastPauseTime = 1,000,000 and now = 1,300,001, the gap of 300,001 ms is
	 * over 300,000 ms (five minutes), so the broadcast goes out. A gap of exactly 300,000 does not
	 * fire. Because onResume clears lastPauseTime, this must run before that reset to have any
	 * effect.
	 */
	public void checkPauseTimeout() {
		//离开超过5分钟后，关闭所有Activity
		if (lastPauseTime > 0L && System.currentTimeMillis() - lastPauseTime > 300000L) {
			// Cleared first so that repeated calls do nothing until a new onPause stamps a fresh
			// time.
			lastPauseTime = 0L;
			// time away is not use: the quit reports only what follows
			ToastUtil.useTimeStart = System.currentTimeMillis();
			// The broadcast reaches every registered instance, this one included, and each
			// finishReceiver finishes its own activity and lowers the count.
			sendFinishBroadcast();
		}
	}

	public void sendFinishBroadcast() {
		//发一个全局广播，通知所有Activity实例退出自身
		getApplicationContext().sendBroadcast(new Intent("finish"));
	}

	/**
	 * type picks the bundle key under which data is stored, from 0 ("bottle") to 11
	 * ("voicefate_id"). Any other value leaves the bundle empty, and BottleDetailFragment is still
	 * shown.
	 */
	public void showReportFragment(Serializable data, int type) {
		Bundle bundle = new Bundle();
		if (type == 0) {
			bundle.putSerializable("bottle", data);
		}
		else if (type == 1) {
			bundle.putSerializable("comment", data);
		}
		else if (type == 2) {
			bundle.putSerializable("chatid", data);
		}
		else if (type == 3) {
			bundle.putSerializable("drift_bottle", data);
		}
		else if (type == 4) {
			bundle.putSerializable("drift_chatid", data);
		}
		else if (type == 5) {
			bundle.putSerializable("dialog_chatid", data);
		}
		else if (type == 6) {
			bundle.putSerializable("dialog_drift_chatid", data);
		}
		else if (type == 7) {
			bundle.putSerializable("black_uid", data);
		}
		else if (type == 8) {
			bundle.putSerializable("black_drift_uid", data);
		}
		else if (type == 9) {
			bundle.putSerializable("voicefate_chatid", data);
		}
		else if (type == 10) {
			bundle.putSerializable("dialog_voicefate_chatid", data);
		}
		else if (type == 11) {
			bundle.putSerializable("voicefate_id", data);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new BottleDetailFragment();
		fragment.setArguments(bundle);
		// Unlike most show methods, there is no addToBackStack(null) call here. dismissReportFragment finds
		// this fragment by the same "report_frag" tag.
		fragmentTransaction.add(containerId, fragment, "report_frag");
		// With no back-stack entry, a back press does not remove this fragment; it stays until
		// dismissReportFragment or another removal.
		fragmentTransaction.commit();
	}

	/**
	 * Removes the fragment found under "report_frag" with a plain remove instead of a pop,
	 * matching showReportFragment's lack of a back-stack entry. It is a no-op when none is found.
	 */
	public void dismissReportFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		BottleDetailFragment frag = (BottleDetailFragment)fragmentManager.findFragmentByTag("report_frag");
		if (frag != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(frag);
			transaction.commit();
		}
	}

	/**
	 * The count goes up once per registration, and onDestroy lowers it again; finishReceiver also
	 * lowers it and exits the process when it reaches 0.
	 */
	public void registerFinishReceiver() {
		ToastUtil.activityCount++;//需要保留的Activity个数+1
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish");//添加一个Action为finish的广播接收器
		registerReceiver(finishReceiver, filter);
	}

	public void showVoiceFateSelectFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new VoiceFateFragment();
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "voice_fate_select_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showVoiceFatePublishFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new VoiceFatePublishFragment();
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "voice_fate_publish_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showSelectTagFragment(boolean b) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new SelectTagFragment();
		Bundle bundle = new Bundle();
		// The boolean is boxed to Boolean under "click" for SelectTagFragment to read.
		bundle.putSerializable("click", b);
		fragment.setArguments(bundle);
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "select_tag_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showTagFragment(long topicId) {
		// Like showPhotoFragment, this targets the activity held by ActivityHolder and its
		// container id, not necessarily this instance.
		FragmentManager fragmentManager = ActivityHolder.getInstance().getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new TagFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("topicid", topicId);
		fragment.setArguments(bundle);
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(ActivityHolder.getInstance().getActivity().getContainerId(), fragment, "tag_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showCommentFragment(long globalType, long beginning) {
		// Both values travel to CommentFragment wrapped in one TimeRange under "basedata" instead
		// of as two separate arguments.
		CommentManager.TimeRange timeRange = new CommentManager.TimeRange(globalType, beginning);
		Bundle bundle = new Bundle();
		bundle.putSerializable("basedata", timeRange);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new CommentFragment();
		fragment.setArguments(bundle);
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "comment_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Each chat kind uses its own fragment class and tag (chat_frag, chat_driftbottle_frag,
	 * chat_voicefate_frag), but all three pass the record under the same "chatinfo" key.
	 */
	public void showChatFragment(app.model.Record chatInfo) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new ChatFragment2();
		Bundle bundle = new Bundle();
		bundle.putSerializable("chatinfo", chatInfo);
		fragment.setArguments(bundle);
		fragmentTransaction.add(containerId, fragment, "chat_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showChatKefuFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		ChatFragment3 fragment = new ChatFragment3();
		transaction.add(containerId, fragment, "chat_kefu_frag");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void showChatDriftbottleFragment(app.model.Record chatInfo) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new ChatFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("chatinfo", chatInfo);
		fragment.setArguments(bundle);
		fragmentTransaction.add(containerId, fragment, "chat_driftbottle_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showChatDialogFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		ChatDialogFragment fragment = new ChatDialogFragment();
		transaction.setTransition(4097);
		// Any lookup of this dialog must use this exact tag string.
		transaction.add(containerId, fragment, "chat_drfitbottle_dlg_frag");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void showMessageVoicefateFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// A MyFriendFragment is added here, under the tag "message_voicefate_frag".
		Fragment fragment = new MyFriendFragment();
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "message_voicefate_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showChatVoicefateFragment(app.model.Record chatInfo) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new ChatFragment4();
		Bundle bundle = new Bundle();
		bundle.putSerializable("chatinfo", chatInfo);
		fragment.setArguments(bundle);
		fragmentTransaction.add(containerId, fragment, "chat_voicefate_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Opens the voice-fate chat that belongs to the liked voice fate, when there is one.
	 */
	public void openMessageDetail(long voiceFateId) {
		// Opens the first session in getSortedSessions order whose updatedTime equals the given id
		// and stops there. If no session matches, nothing is shown.
		for (app.model.Record session : VoiceFateManager2.getInstance().getSortedSessions()) {
			if (session.updatedTime == voiceFateId) {
				showChatVoicefateFragment(session);
				return;
			}
		}
	}

	public void showSetupFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new SetUpFragment();
		fragmentTransaction.add(containerId, fragment, "setup_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showRecordListFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new WritePostFragment();
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "record_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showRecordLongFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PostEditFragment();
		fragmentTransaction.add(containerId, fragment, "record_long_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showPrivateFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PrivateSettingsFragment();
		fragmentTransaction.add(containerId, fragment, "private_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showContract() {
		//用户协议
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new PrivacyFragment();
		fragmentTransaction.add(containerId, fragment, "privacy_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showMyCommentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new MyCommentFragment();
		fragmentTransaction.add(containerId, fragment, "my_comment_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showSceneFragment(int island) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new IslandFragment();
		Bundle args = new Bundle();
		args.putSerializable("island_type", island);
		fragment.setArguments(args);
		fragmentTransaction.add(containerId, fragment, "scene_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showUserInfo(long uid) {
		// Needs a current user in AppManager; its id decides between the own profile and another
		// user's.
		if (uid == AppManager.getInstance().getCurrentUser().getUid()) {
			showMyInfoFragment();
		}
		else {
			showOtherUserInfoFragment(uid);
		}
	}

	public void showMyInfoFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new UserInfoFragment();
		fragmentTransaction.add(containerId, fragment, "user_my_info_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showOtherUserInfoFragment(long uid) {
		// For this one id the method returns without adding anything, so showUserInfo shows
		// nothing for it either.
		if (uid == 88) return;//该uid不显示资料页
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new OtherUserFragment();
		Bundle args = new Bundle();
		args.putSerializable("uid", uid);
		fragment.setArguments(args);
		fragmentTransaction.add(containerId, fragment, "user_other_info_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void forceLogout() {
		// The login screen is started from the activity held by ActivityHolder before the session
		// is closed. The toast then tells the user the account has been banned after reports and
		// an official check.
		Activity activity = ActivityHolder.getInstance().getActivity();
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		SessionManager.getInstance().close();
		ToastUtil.showToast("经用户举报且官方核实，因违反相关规定，现对你的账号进行封号处理", false);
	}

	public void showForceUpdate() {
		//强制更新: 打开"关于"页, 那里有更新说明和下载按钮
		showAboutAppFragment();
	}

	public File getIslandGifFile() {
		File retFile = null;
		// 下载GIF动画
		String[] urls = {ServerLoginApi.mediaBase + "gif/island_day_river_dh.gif",
						ServerLoginApi.mediaBase + "gif/island_dusk_river_dh.gif",
						ServerLoginApi.mediaBase + "gif/island_night_river_dh.gif",
						ServerLoginApi.mediaBase + "gif/island_night_river_dh.gif",
						ServerLoginApi.mediaBase + "gif/island_dusk_river_dh.gif",
						ServerLoginApi.mediaBase + "gif/island_day_river_dh.gif"};
		String[] fileNames = {"day_anim.gif", "dusk_anim.gif", "night_anim.gif", "night_anim.gif", "dusk_anim.gif", "day_anim.gif"};
		// getTimeSlot must return 0 to 5 to index both arrays. For example, slot 3 fetches the
		// night URL and saves it as night_anim.gif.
		retFile = AppManager.getInstance().downloadPendingFile(this, urls[ToastUtil.getTimeSlot()], fileNames[ToastUtil.getTimeSlot()]);
		return retFile;
	}

	public boolean playBackgroundMusic() {
		//播放启动音乐
		if (ToastUtil.getTimeSlot() == 0) {
			String fileUrl = AppManager.getInstance().downloadWithPath(this, ServerLoginApi.mediaBase + "music/day_bg.mp3", "day_bg.mp3");
			// A non-empty path from downloadWithPath counts as a ready file; an empty one skips
			// playback and falls through to return false.
			if (fileUrl.length() > 0) {
				BackgroundMusicPlayer.getInstance().playUrl(fileUrl);
				// Playback starts first and is paused at once on the voice-fate layout. The player
				// then holds the track, and the music stays silent on that screen.
				if (containerId == R.id.layout_voice_fate) BackgroundMusicPlayer.getInstance().pause();//如果进入语音岛页面，则应暂停
				return true;
			}
		}
		else if (ToastUtil.getTimeSlot() == 1 || ToastUtil.getTimeSlot() == 4 || ToastUtil.getTimeSlot() == 5) {
			String fileUrl = AppManager.getInstance().downloadWithPath(this, ServerLoginApi.mediaBase + "music/dusk_bg.mp3", "dusk_bg.mp3");
			if (fileUrl.length() > 0) {
				BackgroundMusicPlayer.getInstance().playUrl(fileUrl);
				if (containerId == R.id.layout_voice_fate) BackgroundMusicPlayer.getInstance().pause();//如果进入语音岛页面，则应暂停
				return true;
			}
		}
		else if (ToastUtil.getTimeSlot() == 2 || ToastUtil.getTimeSlot() == 3) {
			String fileUrl = AppManager.getInstance().downloadWithPath(this, ServerLoginApi.mediaBase + "music/night_bg.mp3", "night_bg.mp3");
			if (fileUrl.length() > 0) {
				BackgroundMusicPlayer.getInstance().playUrl(fileUrl);
				if (containerId == R.id.layout_voice_fate) BackgroundMusicPlayer.getInstance().pause();//如果进入语音岛页面，则应暂停
				return true;
			}
		}
		// Reached when the slot is outside 0 to 5 or the download gave an empty path.
		return false;
	}

	public boolean isMusicMuted() {
		// 语音岛页面不播放背景音乐, 与playBackgroundMusic中的暂停条件相同
		return containerId == R.id.layout_voice_fate;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 301) {
			// Only the first result is checked, so a request with several permissions acts on
			// whether the first one was granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//权限已被授予
				FragmentManager fragmentManager = getSupportFragmentManager();
				MineInfoFragment mineFrag = (MineInfoFragment)fragmentManager.findFragmentByTag("mine_frag");
				// When the "mine_frag" screen is open, only its avatar animation is stopped. The
				// "user_my_info_frag" screen's position hint is reset only when the mine screen is
				// absent.
				if (mineFrag != null) mineFrag.stopAvatarAnimation();
				else {
					UserInfoFragment userFrag = (UserInfoFragment)fragmentManager.findFragmentByTag("user_my_info_frag");
					if (userFrag != null) userFrag.resetPositionHint();
				}
			}
		}
		// super is called for every request code, after the local handling.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onLocationFailed() {
		// 定位服务未打开: 由onRetryRequested显示打开定位设置的面板(见IslandActivity)
		onRetryRequested();
	}

	/**
	 * These hooks do nothing in this class; they act only where a subclass overrides them.
	 */
	public void onVoiceStarted() {}

	public void onVoiceStopped() {}

	public void onRecordStateChanged(boolean start, int index) {}

	public void onListUpdated() {}

	public void onScrollEnd() {}

	public void onRefreshStarted() {}

	public void onChatStarted() {}

	public void onChatStopped() {}

	public void onLoadStarted() {}

	public void onLoadFinished() {}

	public void onDataRefreshed() {}

	public void onPageChanged(int index) {}

	public void onPublishDone() {}

	public void onPlayerPaused() {}

	public void onMusicStateChanged(boolean start, int position) {}

	public void onTabSelected(int index) {}

	public void onTopicSelected(long topicId) {}

	public void onTypeChanged(int type) {}

	public void onSearchCleared() {}

	public void onChatInfoChanged(app.model.Record chatInfo) {}

	public void refreshBlackState() {}

	public void updateReadState() {}

	public void onSessionUpdated(long chatId) {}

	public void onMineInfoClosed() {}

	public void restoreMainView() {}

	/**
	 * Returns false by default, so this class never claims the back press for itself.
	 */
	public boolean canHandleBack() { return false; }

	public void onFragmentBack() {}

	public void onRetryRequested() {}

	public void onLoginSucceeded() {}

	public void onNetworkRestored() {}

	public void onPermissionsGranted() {}

	public void onMessageReceived(int msgType, String msgText) {}

	public void AddSplashAdView(View view) {}

	public void onDialogDismissed() {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For 302, onLoginSucceeded runs whatever resultCode is, and that method is empty here.
		if (requestCode == 302) {
			onLoginSucceeded();
		}
		else if (requestCode == 11101) {
			// 11101 results are forwarded unchanged to ShareManager; super still runs afterwards
			// for every code.
			ShareManager.getInstance().onShareActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// super.onCreate must run before the receiver is registered, and registration raises the
		// shared activity count.
		super.onCreate(bundle);
		//注册全局广播，在收到finish广播时，当前Activity实例退出
		registerFinishReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "onDestroy: ");
		// Matches the increment in registerFinishReceiver; unregistering stops this destroyed
		// instance from getting later "finish" broadcasts.
		ToastUtil.activityCount--;//需要保留的Activity个数减1
		unregisterReceiver(finishReceiver);//注销finish广播接收器
	}

	@Override
	public void onPause() {
		//离开当前Activity，记录离开时间
		lastPauseTime = System.currentTimeMillis();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the stamp on resume disarms checkPauseTimeout, so switching between activities
		// of this kind never counts as time away.
		lastPauseTime = 0L;
	}

	public void updateMusicIcon(boolean isMusicPlaying) {
		// Looks up btn_music in this activity's own layout and passes it with the play state to
		// ToastUtil.setSelectedState to switch its icon state.
		ImageView btn_music = (ImageView)findViewById(R.id.btn_music);
		ToastUtil.setSelectedState(isMusicPlaying, btn_music);
	}

	public void showProFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = new ProFragment();
		// ProFragment opens with the same 4097 open transition as the other animated show methods.
		fragmentTransaction.setTransition(4097);
		fragmentTransaction.add(containerId, fragment, "pro_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showFriendFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// FriendTabFragment is added with no transition, under the tag "friend_frag".
		Fragment fragment = new FriendTabFragment();
		fragmentTransaction.add(containerId, fragment, "friend_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void showAccountManagerFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// AccountManagerFragment is stacked like the other screens, and back pops it again.
		Fragment fragment = new AccountManagerFragment();
		fragmentTransaction.add(containerId, fragment, "account_manager_frag");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
}
