/*
 * Renders the current user's profile page from AppManager's current user: identity fields, an
 * avatar with a PRO variant, a location with a locate hint, hobbies, badge dots, and several
 * counters whose numbers are enlarged and greyed with spans. onCreateView reads the user once into
 * the user field and calls bindUserInfo. It then formats the counters, wires each section to an
 * activity screen through ActivityHolder, asks IslandManager for the user's bottles when none are
 * cached, and switches the status bar to light icons over a full-screen layout. updateAvatar and
 * updateLocation re-read state and post their view changes to the UI thread. onDestroyView tells
 * the activity its data was refreshed before the view goes.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.base.FocusManager;
import app.model2.LocationInfo;
import app.storage.LocationHelper;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

public class UserInfoFragment extends DriftInputFragment {
    public String tag="UserMyInfoFragment";
    /**
     * Set in onCreateView; bindUserInfo and updateAvatar dereference it, so both need onCreateView
     * to have run first.
     */
    public LocationInfo user = null;
    public long userId = 0;

    @Override
    public void closePublishFragment() {
        // Overrides the base hook so that closing means popping this fragment off the back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }
    //刷新PRO标签和头像
    public void updateAvatar() {
        getActivity().runOnUiThread(() -> {
            ImageView imgVip = (ImageView) rootView.findViewById(R.id.imgPro);
            imgVip.setVisibility(View.INVISIBLE);
            if (ToastUtil.isVip) {
                imgVip.setVisibility(View.VISIBLE);
            }
            ImageView imgHead = (ImageView) rootView.findViewById(R.id.img_toux);
            imgHead.setVisibility(View.VISIBLE);
            ImageView tc= rootView.findViewById(R.id.img_toux_pro);
            ImageView hb = rootView.findViewById(R.id.imgProHeadBg);
            tc.setVisibility(View.INVISIBLE);
            hb.setVisibility(View.INVISIBLE);
            if (user.isOnline()) {
                ToastUtil.setSelectedState(true, imgVip);
                imgHead.setVisibility(View.INVISIBLE);
                tc.setVisibility(View.VISIBLE);
                hb.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each field first gets a placeholder or a hidden state and is then overwritten only when its
     * data is present, so a rebind overwrites earlier values; an empty country or address keeps
     * the placeholder.
     */
    public void bindUserInfo() {
        StrokeTextView textName = (StrokeTextView) rootView.findViewById(R.id.txt_username);
        textName.setText(user.getNickname());
        textName.setStrokeColor(Color.parseColor("#ffffff"));
        String country = user.getCountryCode();
        TextView textCountry = (TextView) rootView.findViewById(R.id.textView15);
        textCountry.setText("星座--");
        if (country.length() > 0) {
            textCountry.setText(country);
        }
        //显示岛龄
        TextView txtAge = (TextView) rootView.findViewById(R.id.textView9);
        // The value from getLastFixTime() is shown unchanged as a count of days.
        txtAge.setText("岛龄：" + user.getLastFixTime() + "天");
        //显示头像图片
        ImageView img_toux = (ImageView) rootView.findViewById(R.id.img_toux);
        ToastUtil.loadAvatar(user.getFaceUrl(), img_toux);
        // Tapping the avatar opens the same screen as the layout_3 section.
        img_toux.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showMineFragment());
        TextView txtLocation = (TextView) rootView.findViewById(R.id.textView10);
        String postion = user.getAddress();
        txtLocation.setText("位置--");
        ImageView imgHint = (ImageView) rootView.findViewById(R.id.imageView136);
        imgHint.setVisibility(View.VISIBLE);
        // Does nothing while ToastUtil.isLoggedIn() is false; the hint's animation is cleared only
        // when requestLocation returns true.
        imgHint.setOnClickListener(v->{
            if(ToastUtil.isLoggedIn()==false)return;
            if(LocationHelper.requestLocation(getActivity(),imgHint)) {
                imgHint.clearAnimation();
            }
        });
        // A known address replaces the placeholder and hides the locate hint, so the hint can be
        // tapped only while the address is empty.
        if (postion.length() > 0) {
            txtLocation.setText(postion);
            imgHint.setVisibility(View.INVISIBLE);
        }
        ImageView imgSex = (ImageView) rootView.findViewById(R.id.imageView29);
        imgSex.setVisibility(View.INVISIBLE);
        // Sex code 1 shows the boy icon and 2 the girl icon; any other value, such as 0, leaves
        // the icon hidden.
        if (user.getSex() == 1) {
            imgSex.setImageResource(R.mipmap.user_sex_boy);
            imgSex.setVisibility(View.VISIBLE);
        } else if (user.getSex() == 2) {
            imgSex.setImageResource(R.mipmap.user_sex_girl);
            imgSex.setVisibility(View.VISIBLE);
        }
        //show hobby
        TextView txthobby1 = (StrokeTextView) rootView.findViewById(R.id.txthobby1);
        TextView txthobby2 = (StrokeTextView) rootView.findViewById(R.id.txthobby2);
        TextView txthobby3 = (StrokeTextView) rootView.findViewById(R.id.txthobby3);
        txthobby1.setText("--");
        txthobby2.setText("--");
        txthobby3.setText("--");
        // The result is read at indexes 0 to 2, so getHobbyNames must return at least three
        // entries; a null or empty entry keeps that slot's "--" placeholder.
        String[] hobbies = AppManager.getInstance().getHobbyNames(user.getStreet());
        if (hobbies[0] != null && hobbies[0].length() > 0) {
            txthobby1.setText(hobbies[0]);
        }
        if (hobbies[1] != null && hobbies[1].length() > 0) {
            txthobby2.setText(hobbies[1]);
        }
        if (hobbies[2] != null && hobbies[2].length() > 0) {
            txthobby3.setText(hobbies[2]);
        }
        ImageView imgDot = rootView.findViewById(R.id.img_dot);
        imgDot.setVisibility(View.INVISIBLE);
        // Either flag alone turns this dot on.
        if(AppManager.getInstance().isLoaded()||ToastUtil.showDot){
            imgDot.setVisibility(View.VISIBLE);
        }
        ImageView imgDotSex = rootView.findViewById(R.id.img_dot_sex);
        imgDotSex.setVisibility(View.INVISIBLE);
        // The sex dot shows while AppManager reports sex 0, the value that also leaves imgSex
        // hidden in the block above.
        if(AppManager.getInstance().getSex()==0){
            imgDotSex.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows the locate hint and asks for location at once, without the login check used by the
     * hint's click handler; the hint stops animating only if requestLocation returns true.
     */
    public void resetPositionHint(){
        ImageView imgHint = (ImageView) rootView.findViewById(R.id.imageView136);
        imgHint.setVisibility(View.VISIBLE);
        if(LocationHelper.requestLocation(getActivity(),imgHint)){
            imgHint.clearAnimation();
        }
    }
    //定位后更新位置显示
    public void updateLocation() {
        // Reads the address from AppManager's current user, not from the user field. An empty
        // address leaves the previous text and hint unchanged.
        getActivity().runOnUiThread(() -> {
            String postion = AppManager.getInstance().getCurrentUser().getAddress();
            if (postion.length() > 0) {
                TextView txtLocation = (TextView) rootView.findViewById(R.id.textView10);
                txtLocation.setText(postion);
                ImageView imgHint = (ImageView) rootView.findViewById(R.id.imageView136);
                imgHint.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_usermy_info, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // bindUserInfo and updateAvatar both read this same object through the field.
        user = AppManager.getInstance().getCurrentUser();
        // This uid is the key for the bottle cache and request below.
        userId = user.getUid();
        //显示用户资料
        bindUserInfo();
        TextView txt = null;
        txt = (TextView) rootView.findViewById(R.id.txt_get_cmt);
        txt.setText(user.getPendingCount() + "个");
        formatTextSpans(txt);
        txt = (TextView) rootView.findViewById(R.id.txt_get_love);
        txt.setText(user.getHeight() + "个");
        formatTextSpans(txt);
        txt = (TextView) rootView.findViewById(R.id.txt_get_focus);
        txt.setText(FocusManager.getInstance().focusedList.count + "人");
        formatTextSpans(txt);
        txt = (TextView) rootView.findViewById(R.id.txt_see_me);
        // txt_see_me keeps the text from the layout and is only passed through formatTextSpans.
        formatTextSpans(txt);
        //显示关注情况
        TextView txtFrd = (TextView) rootView.findViewById(R.id.txt_frd_num);
        int count1 = FocusManager.getInstance().focusedList.count;
        int count2 = FocusManager.getInstance().focusList.count;
        txtFrd.setText(count1 + "人关注我\n已关注" + count2 + "人");
        // When both counts are 0, a single placeholder replaces the two-line text and no spans are
        // applied.
        if (count2 == 0 && count1 == 0) {
            txtFrd.setText("尚未关注");
        } else {
            String strShow = txtFrd.getText().toString();
            SpannableString spanString = new SpannableString(strShow);
            // The first span covers count1 at the start, over its digit count. The second ends one
            // character before the end, skipping the trailing unit character, and starts count2's
            // digit count earlier. Example: count1 = 12 and count2 = 5 give a 12-character text,
            // so the spans are 0 to 2 and 10 to 11, the latter covering just "5".
            String strKey = count1 + "";
            // Size 14 is in dip because the second argument is true.
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
            spanString.setSpan(ass, 0, strKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#666666"));
            spanString.setSpan(fcs, 0, strKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            strKey = count2 + "";
            // New span objects are needed for the second range, because calling setSpan again with
            // an already-attached span would move it rather than add a copy.
            ass = new AbsoluteSizeSpan(14, true);
            spanString.setSpan(ass, strShow.length() - strKey.length() - 1, strShow.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            fcs = new ForegroundColorSpan(Color.parseColor("#666666"));
            spanString.setSpan(fcs, strShow.length() - strKey.length() - 1, strShow.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtFrd.setText(spanString);
        }
        //显示话题情况
        TextView txtTopic = (TextView) rootView.findViewById(R.id.txt_topic_num);
        // The topic counter's span starts at 2, the length of the fixed prefix before the number,
        // and covers the number's digits; for example, 7 topics styles index 2 to 3.
        count1 = user.getStep();
        txtTopic.setText("关注" + user.getStep() + "个话题");
        if (count1 == 0) {
            txtTopic.setText("尚未关注话题");
        } else {
            String strShow = txtTopic.getText().toString();
            SpannableString spanString = new SpannableString(strShow);
            String strKey = count1 + "";
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#666666"));
            spanString.setSpan(ass, 2, strKey.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(fcs, 2, strKey.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtTopic.setText(spanString);
        }

        //显示记录数
        TextView txtRecord = (TextView) rootView.findViewById(R.id.txt_record_num);
        // Same pattern with a three-character prefix, so 25 records style indexes 3 to 5.
        count1 = user.getAccuracy();
        txtRecord.setText("发布了" + count1 + "条记录");
        if (count1 == 0) {
            txtRecord.setText("尚未发布内容");
        } else {
            String strShow = txtRecord.getText().toString();
            SpannableString spanString = new SpannableString(strShow);
            String strKey = count1 + "";
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#666666"));
            spanString.setSpan(ass, 3, strKey.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(fcs, 3, strKey.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtRecord.setText(spanString);
        }

        //显示评论数
        TextView txtComment = (TextView) rootView.findViewById(R.id.txt_comment_num);
        // Comments use a three-character prefix as well, hence the same offset of 3.
        count1 = user.getCommentCount();
        txtComment.setText("发布了" + count1 + "条评论");
        if (count1 == 0) {
            txtComment.setText("尚未发表评论");
        } else {
            String strShow = txtComment.getText().toString();
            SpannableString spanString = new SpannableString(strShow);
            String strKey = count1 + "";
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#666666"));
            spanString.setSpan(ass, 3, strKey.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(fcs, 3, strKey.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtComment.setText(spanString);
        }

        //送出爱心数量
        TextView txtLove = (TextView) rootView.findViewById(R.id.txt_love_num);
        // The update count is shown as the loves-sent counter with a two-character prefix at
        // offset 2. It is the same getUpdates() value that MyLoveFragment uses to decide whether
        // to fetch love records.
        count1 = user.getUpdates();
        txtLove.setText("送出" + user.getUpdates() + "个爱心");
        if (count1 == 0) {
            txtLove.setText("尚未送出爱心");
        } else {
            String strShow = txtLove.getText().toString();
            SpannableString spanString = new SpannableString(strShow);
            String strKey = count1 + "";
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#666666"));
            spanString.setSpan(ass, 2, strKey.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(fcs, 2, strKey.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtLove.setText(spanString);
        }
        //显示关注列表
        ((ConstraintLayout) rootView.findViewById(R.id.layout_frd)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showFriendFragment());
        ((ConstraintLayout) rootView.findViewById(R.id.layout_topic)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showTopicFragment());
        ((ConstraintLayout) rootView.findViewById(R.id.layout_3)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showMineFragment());

        ((ImageView) rootView.findViewById(R.id.imageView7)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showSetupFragment());

        // The close button pops the back stack through closePublishFragment.
        rootView.findViewById(R.id.imageView21).setOnClickListener(v -> closePublishFragment());

        ((ConstraintLayout) rootView.findViewById(R.id.layout_record)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showRecordFragment());
        ((ConstraintLayout) rootView.findViewById(R.id.layout_comment)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showMyCommentFragment());
        ((ConstraintLayout) rootView.findViewById(R.id.layout_love)).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showLoveFragment());
        // Bottles are requested only when IslandManager has none cached for this uid, so reopening
        // the page once bottles are cached issues no new request.
        if (IslandManager.getInstance().getUserBottles(userId).size() == 0) {
            IslandManager.getInstance().requestUserBottle(userId);
        }
        // 内容延伸到状态栏，状态栏使用深色图标
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        //PRO标签
        ImageView imgVip = (ImageView) rootView.findViewById(R.id.imgPro);
        // The PRO tag follows ToastUtil.isVip and starts unselected; being online switches it to
        // selected and swaps the plain avatar for the PRO avatar and its background.
        imgVip.setVisibility(View.INVISIBLE);
        if (ToastUtil.isVip) {
            imgVip.setVisibility(View.VISIBLE);
        }
        ToastUtil.setSelectedState(false, imgVip);
        imgVip.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showProFragment();
        });
        ImageView imgHead = (ImageView) rootView.findViewById(R.id.img_toux);
        imgHead.setVisibility(View.VISIBLE);
        ImageView tc = rootView.findViewById(R.id.img_toux_pro);
        ImageView hb = rootView.findViewById(R.id.imgProHeadBg);
        tc.setVisibility(View.INVISIBLE);
        hb.setVisibility(View.INVISIBLE);
        if (user.isOnline()) {
            ToastUtil.setSelectedState(true, imgVip);
            imgHead.setVisibility(View.INVISIBLE);
            tc.setVisibility(View.VISIBLE);
            hb.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onDataRefreshed is called each time this view is destroyed, whether or not anything
        // changed here.
        ActivityHolder.getInstance().getActivity().onDataRefreshed();
        // The layout flags are reset only for time slots 2 and 3 (night). In the others the light-status-bar
        // flag set in onCreateView stays.
        if (ToastUtil.getTimeSlot() == 2 || ToastUtil.getTimeSlot() == 3)
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

    @Override
    public void onPause() {
        // Logs only; nothing else happens on pause or resume.
        super.onPause();
        Log.d(tag, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume: ");
    }
}
