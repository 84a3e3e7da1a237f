/*
 * Presents a sheet of actions for one item (a bottle, a comment, a chat, a drift bottle or a
 * voice-fate record) and sends the user's choice to the matching manager singleton. onCreateView
 * inflates every panel hidden, then reads the arguments in a fixed order and hands the first
 * non-null one to its show method, so one instance shows one sheet. Each show method picks the
 * rows for the current user, wires their clicks, and calls bindReportReasons so the shared reason
 * list reports the item with its type code. Share and report switch panels by flipping visibility,
 * while copy, close and most other actions ask the activity's dismissReportFragment to remove the
 * fragment.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.ChatManager;
import app.base.CommentManager;
import app.base.DriftBottleManager;
import app.base.MainActivity;
import app.base.ShareManager;
import app.base.AppManager;
import app.base.VoiceFateManager2;
import app.base.WeChatManager;
import app.model.Record;
import app.model.Tip;
import app.model2.LocationInfo;
import app.model2.Place;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

public class BottleDetailFragment extends Fragment {

    /**
     * Inflated in onCreateView; every panel field below is looked up from it.
     */
    public View rootView;
    /**
     * Activity captured once in onCreateView and used by popHostStack; popStack instead asks
     * ActivityHolder again on each call.
     */
    public MainActivity host;
    /**
     * The panel fields stay null until onCreateView runs, so the show and bind methods must only
     * be called after it.
     */
    public ConstraintLayout reportLayout = null;
    public LinearLayout bottleLayout = null;
    public LinearLayout commentLayout = null;
    public LinearLayout chatLayout = null;
    public LinearLayout driftBottleLayout = null;
    public LinearLayout chatDialogLayout = null;
    public LinearLayout blackLayout = null;
    public LinearLayout optionsLayout = null;
    public ConstraintLayout shareLayout = null;
    public ConstraintLayout settingLayout = null;

    public final void showBottle(Place bottle){
        final long place_id = bottle.getBottleId();
        final String text = bottle.getText();
        // parseTips may return null, which leaves imgNum at 0; the count only feeds the share text
        // used when the bottle has no text.
        List<Tip> imgUrls = ToastUtil.parseTips(bottle.getImageUrl());
        int imgNum = 0;
        if (imgUrls != null){
            imgNum = imgUrls.size();
        }
        // getCurrentUser must return a user here, because its uid is read below without a check.
        final LocationInfo userInfo = AppManager.getInstance().getCurrentUser();

        bottleLayout.setVisibility(View.VISIBLE);
        TextView cancelBtn = bottleLayout.findViewById(R.id.textView22);
        LinearLayout cancelLayout = bottleLayout.findViewById(R.id.layout_toushu);
        TextView lockBtn = bottleLayout.findViewById(R.id.textView86);
        LinearLayout lockLayout = bottleLayout.findViewById(R.id.layout_only);
        TextView delBtn = bottleLayout.findViewById(R.id.textView85);
        LinearLayout delLayout = bottleLayout.findViewById(R.id.layout_del);
        TextView copyBtn = bottleLayout.findViewById(R.id.textView78);
        TextView quitBtn = bottleLayout.findViewById(R.id.textView27);
        TextView shareBtn = bottleLayout.findViewById(R.id.textView66);
        // Matching the current user's uid marks the bottle as the user's own.
        if (bottle.getAuthorId() == userInfo.getUid()){
            // For the owner the report row is hidden and the sheet is 375 dp tall, leaving room
            // for the lock and delete rows; the else branch hides those two rows instead and uses
            // 300 dp.
            cancelBtn.setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);
            bottleLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 375);
        }else {
            lockBtn.setVisibility(View.GONE);
            lockLayout.setVisibility(View.GONE);
            delBtn.setVisibility(View.GONE);
            delLayout.setVisibility(View.GONE);
            bottleLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 300);
        }

        // Share and report do not dismiss: they hide this sheet and reveal the share panel or the
        // reason list, whose handlers are bound at the end of this method.
        shareBtn.setOnClickListener(v -> {
            bottleLayout.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
        });

        delBtn.setOnClickListener(v -> {
            // The delete and lock requests are sent and the fragment is dismissed straight away;
            // neither waits for a result here.
            IslandManager.getInstance().deleteMyBottle(bottle.getBottleId());
            popStack();
        });

        lockBtn.setOnClickListener(view -> {
            IslandManager.getInstance().setBottleSystemOpen(bottle.getBottleId(), 4);
            popStack();
        });

        cancelBtn.setOnClickListener(v -> {
            bottleLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        });

        copyBtn.setOnClickListener(v -> {
            ToastUtil.copyToClipboard(v.getContext(), bottle.getText());
            popStack();
        });

        quitBtn.setOnClickListener(v -> {
            popStack();
        });

        // Type 0 marks a bottle report; the same code travels through submitReport to
        // AppManager.report.
        bindReportReasons(place_id, 0);
        // Only this sheet passes a real image count, so a bottle with no text and three pictures
        // shares a message built with the number 3.
        bindShareOptions(text, imgNum);
    }

    /**
     * Sheet for a comment. The owning bottle is looked up through the comment's bottle id. The
     * comment's id is both the id it is reported under and the first argument of the delete
     * request.
     */
    public final void showComment(app.model2.Record comment){
        final long rid = comment.getCommentId();
        final String text = comment.getText();
        final LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        final Place bottle = IslandManager.getInstance().getBottle(comment.getBottleId());
        commentLayout.setVisibility(View.VISIBLE);
        TextView cancelBtn = commentLayout.findViewById(R.id.textView22);
        LinearLayout toushuLayout = commentLayout.findViewById(R.id.layout_toushu);
        TextView shieldBtn = commentLayout.findViewById(R.id.textView86);
        LinearLayout shieldLayout = commentLayout.findViewById(R.id.layout_only);
        TextView delBtn = commentLayout.findViewById(R.id.textView85);
        LinearLayout delLayout = commentLayout.findViewById(R.id.layout_del);
        TextView copyBtn = commentLayout.findViewById(R.id.textView78);
        TextView quitBtn = commentLayout.findViewById(R.id.textView27);
        TextView shareBtn = commentLayout.findViewById(R.id.textView66);
        // The bottle owner keeps delete on every comment. A comment's author never sees report on
        // their own comment. Anyone else, on someone else's bottle, sees report but not delete. A
        // bottle no longer cached counts as someone else's.
        if (bottle != null && bottle.getAuthorId() == userInfo.getUid()){
            // Worked case: the bottle owner opening another user's comment falls through this
            // inner check, so report and delete both stay visible and the sheet keeps its current
            // height.
            if (comment.getAuthorId() == userInfo.getUid()){
                cancelBtn.setVisibility(View.GONE);
                toushuLayout.setVisibility(View.GONE);
                commentLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 300);
            }
        }else {
            if (comment.getAuthorId() == userInfo.getUid()){
                cancelBtn.setVisibility(View.GONE);
                toushuLayout.setVisibility(View.GONE);
                commentLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 300);
            }else {
                delBtn.setVisibility(View.GONE);
                delLayout.setVisibility(View.GONE);
                commentLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 300);
            }
        }

        shareBtn.setOnClickListener(v -> {
            commentLayout.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
        });

        delBtn.setOnClickListener((View v) -> {
            // The delete request needs both the comment id and its bottle id; this handler does
            // not call popStack.
            CommentManager.getInstance().requestDeleteComment(comment.getCommentId(), comment.getBottleId());
        });

        cancelBtn.setOnClickListener(view -> {
            commentLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        });

        copyBtn.setOnClickListener(v -> {
            ToastUtil.copyToClipboard(v.getContext(), comment.getText());
            popStack();
        });

        quitBtn.setOnClickListener(v -> {
            popStack();
        });

        // Type 1 marks a comment report under the comment id; share gets an image count of 0, so
        // an empty comment shares the zero-picture message.
        bindReportReasons(rid, 1);
        bindShareOptions(text, 0);
    }

    public final void showBlackUser(long uid, int pop){
    }

    /**
     * Dialog variant of the chat sheet: type 5 uses ChatManager, 6 DriftBottleManager and 10
     * VoiceFateManager2, and the same code is sent as the report type.
     */
    public final void showDialogChat(long cid, int type){
        final long target = cid;
        chatDialogLayout.setVisibility(View.VISIBLE);
        TextView cancelBtn = chatDialogLayout.findViewById(R.id.textView22);
        TextView blackText = chatDialogLayout.findViewById(R.id.textView53);
        TextView delBtn = chatDialogLayout.findViewById(R.id.textView79);
        TextView quitBtn = chatDialogLayout.findViewById(R.id.textView27);
        // Any other type leaves chat null, which shows the first label, and no manager call below
        // runs because none of the type checks match.
        Record chat = null;
        if (type == 5){
            chat = ChatManager.getInstance().findChatById(target);
        }else if (type == 6){
            chat = DriftBottleManager.getInstance().getBottleByChatId(target);
        }else if (type == 10){
            chat = VoiceFateManager2.getInstance().findSession(target);
        }
        // The record's isAnonymous flag picks which of the two labels the block row shows; a null
        // record gets the first one.
        if (chat != null && chat.isAnonymous){
            blackText.setText("取消拉黑");
        }else {
            blackText.setText("拉黑");
        }
        blackText.setOnClickListener(v -> {
            // The label is read at click time, so the branch follows whatever text the row holds:
            // the first label opens the confirm panel, the second calls cancelBlack on the same
            // type's manager.
            String text = blackText.getText().toString();
            if (text.equals("拉黑")){
                settingLayout.setVisibility(View.VISIBLE);
            }else if (text.equals("取消拉黑")){
                // These are separate ifs, but the codes differ, so at most one manager is called.
                if (type == 5) ChatManager.getInstance().cancelBlack(target);
                if (type == 6) DriftBottleManager.getInstance().cancelBlack(target);
                if (type == 10) VoiceFateManager2.getInstance().cancelBlack(target);
                popHostStack();
            }
        });

        delBtn.setOnClickListener(v -> {
            if (type == 5) ChatManager.getInstance().removeChat(target);
            if (type == 6) DriftBottleManager.getInstance().removeBottle(target);
            if (type == 10) VoiceFateManager2.getInstance().removeChatSession(target);
            popStack();
        });

        quitBtn.setOnClickListener(v -> {
            popStack();
        });

        cancelBtn.setOnClickListener(view -> {
            chatDialogLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        });
        bindReportReasons(target, type);
        ((ImageView)settingLayout.findViewById(R.id.imageView63)).setOnClickListener(v -> {
            // The confirm image on settingLayout applies the block; showChat wires the same image,
            // but since onCreateView calls only one show method, only one binding is ever live.
            if (type == 5) ChatManager.getInstance().setBlack(target);
            if (type == 6) DriftBottleManager.getInstance().setBlack(target);
            if (type == 10) VoiceFateManager2.getInstance().setChatBlack(target);
            popHostStack();
        });
        ((ImageView)settingLayout.findViewById(R.id.imageView62)).setOnClickListener(v -> {
            // The other image dismisses the whole fragment rather than hiding just the confirm
            // panel.
            popStack();
        });
    }

    /**
     * Chat sheet for codes 2 (ChatManager), 4 (DriftBottleManager) and 9 (VoiceFateManager2); it
     * has no removal row, and the textView85 row acts as the block toggle.
     */
    public final void showChat(long cid, int type){
        final long target = cid;
        chatLayout.setVisibility(View.VISIBLE);
        TextView cancelBtn = chatLayout.findViewById(R.id.textView22);
        TextView delBtn = chatLayout.findViewById(R.id.textView85);
        cancelBtn.setOnClickListener(view -> {
            chatLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        });
        Record chat = null;
        if (type == 2){
            chat = ChatManager.getInstance().findChatById(target);
        }else if (type == 4){
            chat = DriftBottleManager.getInstance().getBottleByChatId(target);
        }else if (type == 9){
            chat = VoiceFateManager2.getInstance().findSession(target);
        }
        // Same label rule as showDialogChat: a null record, or one whose isAnonymous is false,
        // gets the first label.
        if (chat != null && chat.isAnonymous){
            delBtn.setText("取消拉黑");
        }else {
            delBtn.setText("拉黑");
        }
        delBtn.setOnClickListener(v -> {
            String text = delBtn.getText().toString();
            if (text.equals("拉黑")){
                settingLayout.setVisibility(View.VISIBLE);
            }else if (text.equals("取消拉黑")){
                if (type == 2) ChatManager.getInstance().cancelBlack(target);
                if (type == 4) DriftBottleManager.getInstance().cancelBlack(target);
                if (type == 9) VoiceFateManager2.getInstance().cancelBlack(target);
                popHostStack();
            }
        });

        TextView quitBtn = chatLayout.findViewById(R.id.textView27);
        quitBtn.setOnClickListener(v -> {
            popStack();
        });
        // The chat code doubles as the report type, so a reported drift chat is sent with 4.
        bindReportReasons(target, type);

        ((ImageView)settingLayout.findViewById(R.id.imageView63)).setOnClickListener(v -> {
            if (type == 2) ChatManager.getInstance().setBlack(target);
            if (type == 4) DriftBottleManager.getInstance().setBlack(target);
            if (type == 9) VoiceFateManager2.getInstance().setChatBlack(target);
            popHostStack();
        });
        ((ImageView)settingLayout.findViewById(R.id.imageView62)).setOnClickListener(v -> {
            popStack();
        });
    }

    /**
     * Drift bottles offer report, copy and close whoever wrote them, so no uid comparison decides
     * the rows.
     */
    public final void showDriftBottle(Place bottle){
        final long place_id = bottle.getBottleId();
        final String text = bottle.getText();
        final LocationInfo userInfo = AppManager.getInstance().getCurrentUser();

        driftBottleLayout.setVisibility(View.VISIBLE);
        TextView cancelBtn = driftBottleLayout.findViewById(R.id.textView22);
        LinearLayout cancelLayout = driftBottleLayout.findViewById(R.id.layout_toushu);
        TextView lockBtn = driftBottleLayout.findViewById(R.id.textView86);
        LinearLayout lockLayout = driftBottleLayout.findViewById(R.id.layout_only);
        TextView delBtn = driftBottleLayout.findViewById(R.id.textView85);
        LinearLayout delLayout = driftBottleLayout.findViewById(R.id.layout_del);
        TextView copyBtn = driftBottleLayout.findViewById(R.id.textView78);
        TextView quitBtn = driftBottleLayout.findViewById(R.id.textView27);
        TextView shareBtn = driftBottleLayout.findViewById(R.id.textView66);
        LinearLayout sendLayout = driftBottleLayout.findViewById(R.id.layout_send);

        lockBtn.setVisibility(View.GONE);
        lockLayout.setVisibility(View.GONE);
        shareBtn.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
        delBtn.setVisibility(View.GONE);
        delLayout.setVisibility(View.GONE);
        // With four rows hidden the sheet is 225 dp, between the 300 dp of a stranger's bottle and
        // the 150 dp of the voice-fate sheet.
        driftBottleLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 225);

        cancelBtn.setOnClickListener(v -> {
            driftBottleLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        });

        copyBtn.setOnClickListener(v -> {
            ToastUtil.copyToClipboard(v.getContext(), bottle.getText());
            popStack();
        });

        quitBtn.setOnClickListener(v -> {
            popStack();
        });

        // Code 3 marks a drift-bottle report.
        bindReportReasons(place_id, 3);
    }

    // Only the report and close options are offered here
    public final void showVoiceFate(long Voicerecord_id) {
        driftBottleLayout.setVisibility(View.VISIBLE);
        TextView cancelBtn = driftBottleLayout.findViewById(R.id.textView22);
        LinearLayout cancelLayout = driftBottleLayout.findViewById(R.id.layout_toushu);
        TextView lockBtn = driftBottleLayout.findViewById(R.id.textView86);
        LinearLayout lockLayout = driftBottleLayout.findViewById(R.id.layout_only);
        TextView delBtn = driftBottleLayout.findViewById(R.id.textView85);
        LinearLayout delLayout = driftBottleLayout.findViewById(R.id.layout_del);
        TextView copyBtn = driftBottleLayout.findViewById(R.id.textView78);
        LinearLayout copyLayout = driftBottleLayout.findViewById(R.id.layout_copy);
        TextView quitBtn = driftBottleLayout.findViewById(R.id.textView27);
        TextView shareBtn = driftBottleLayout.findViewById(R.id.textView66);
        LinearLayout sendLayout = driftBottleLayout.findViewById(R.id.layout_send);

        lockBtn.setVisibility(View.GONE);
        lockLayout.setVisibility(View.GONE);
        shareBtn.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
        delBtn.setVisibility(View.GONE);
        delLayout.setVisibility(View.GONE);
        copyBtn.setVisibility(View.GONE);
        copyLayout.setVisibility(View.GONE);

        // Copy is hidden here too, which takes the sheet down to 150 dp.
        driftBottleLayout.getLayoutParams().height = ToastUtil.dpToPx(getContext(), 150);
        cancelBtn.setOnClickListener(v -> {
            driftBottleLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        });

        quitBtn.setOnClickListener(v -> {
            popStack();
        });

        // Code 11 is sent with the record id; the id is used only for reporting in this sheet.
        bindReportReasons(Voicerecord_id, 11);
    }

    /**
     * Dismisses through the activity captured in onCreateView; used after block changes and
     * reports.
     */
    public void popHostStack(){
        host.dismissReportFragment();
    }

    /**
     * Looks the activity up from ActivityHolder at call time; both routes end in
     * dismissReportFragment.
     */
    public void popStack(){
        ActivityHolder.getInstance().getActivity().dismissReportFragment();
    }

    /**
     * The toast is shown before AppManager.report is called, then the fragment is dismissed
     * through the host.
     */
    public void submitReport(long oid, String reason, int type){
        ToastUtil.showToast("举报成功,我们会第一时间进行处理", false);
        AppManager.getInstance().report(oid, reason, type);
        popHostStack();
    }

    /**
     * Rebinds all seven reason rows in the shared options panel to one id and type; each handler
     * sends its own row's current text as the reason, and a later call replaces these listeners
     * because a view holds one click listener.
     */
    public final void bindReportReasons(long id,int type){
        TextView reportreason0 = optionsLayout.findViewById(R.id.textView28);
        reportreason0.setOnClickListener(view -> {
            submitReport(id, reportreason0.getText().toString(), type);
        });

        TextView reportreason1 = optionsLayout.findViewById(R.id.textView31);
        reportreason1.setOnClickListener(view -> {
            submitReport(id, reportreason1.getText().toString(), type);
        });

        TextView reportreason2 = optionsLayout.findViewById(R.id.textView32);
        reportreason2.setOnClickListener(view -> {
            submitReport(id, reportreason2.getText().toString(), type);
        });

        TextView reportreason3 = optionsLayout.findViewById(R.id.textView35);
        reportreason3.setOnClickListener(view -> {
            submitReport(id, reportreason3.getText().toString(), type);
        });

        TextView reportreason4 = optionsLayout.findViewById(R.id.textView38);
        reportreason4.setOnClickListener(view -> {
            submitReport(id, reportreason4.getText().toString(), type);
        });

        TextView reportreason5 = optionsLayout.findViewById(R.id.textView42);
        reportreason5.setOnClickListener(view -> {
            submitReport(id, reportreason5.getText().toString(), type);
        });

        TextView reportreason6 = optionsLayout.findViewById(R.id.textView43);
        reportreason6.setOnClickListener(view -> {
            submitReport(id, reportreason6.getText().toString(), type);
        });
    }

    /**
     * text must not be null, because its length is read first.
     */
    public void bindShareOptions(String text, int imgNum){
        String newText = text;
        // Without text, the shared message names the number of pictures
        if (newText.length() == 0){
            newText = "分享了" + imgNum + "张图片";
        }

        // A separate copy is needed because newText is reassigned and lambdas may only capture
        // effectively final locals.
        String finalNewText = newText;
        shareLayout.findViewById(R.id.imageView58).setOnClickListener(v -> {
            // The two WeChat images differ only in the second argument, 1 versus 0; the QQ images
            // pass ShareManager's zone and friend scene constants.
            WeChatManager.getInstance().share(0, 1, finalNewText);
        });
        shareLayout.findViewById(R.id.imageView59).setOnClickListener(v -> {
            WeChatManager.getInstance().share(0, 0, finalNewText);
        });
        shareLayout.findViewById(R.id.imageView70).setOnClickListener(v -> {
            ShareManager.getInstance().shareToQQ(0, ShareManager.qqZoneScene, finalNewText);
        });
        shareLayout.findViewById(R.id.imageView72).setOnClickListener(v -> {
            ShareManager.getInstance().shareToQQ(0, ShareManager.qqFriendScene, finalNewText);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_report, container, false);

        host = ActivityHolder.getInstance().getActivity();

        reportLayout = rootView.findViewById(R.id.report_layout);
        // Tapping the backdrop dismisses the fragment.
        reportLayout.setOnClickListener(v -> {
            popStack();
        });

        settingLayout = rootView.findViewById(R.id.settinglayout);
        // Panels start INVISIBLE rather than GONE, so each keeps its layout space and the show
        // methods only have to flip visibility.
        settingLayout.setVisibility(View.INVISIBLE);

        shareLayout = rootView.findViewById(R.id.share_Layout);
        shareLayout.setVisibility(View.INVISIBLE);

        bottleLayout = rootView.findViewById(R.id.layout_bottle);
        bottleLayout.setVisibility(View.INVISIBLE);

        commentLayout = rootView.findViewById(R.id.layout_comment);
        commentLayout.setVisibility(View.INVISIBLE);

        chatLayout = rootView.findViewById(R.id.layout_chat);
        chatLayout.setVisibility(View.INVISIBLE);

        driftBottleLayout = rootView.findViewById(R.id.layout_drift_bottle);
        driftBottleLayout.setVisibility(View.INVISIBLE);

        chatDialogLayout = rootView.findViewById(R.id.layout_chat_dialog);
        chatDialogLayout.setVisibility(View.INVISIBLE);

        blackLayout = rootView.findViewById(R.id.layout_black);
        blackLayout.setVisibility(View.INVISIBLE);

        optionsLayout = rootView.findViewById(R.id.linearLayout6);
        optionsLayout.setVisibility(View.INVISIBLE);

        // Keys are tried in this fixed order and the first non-null one wins, so arguments holding
        // several keys show only the earliest; getArguments must not be null.
        Place bottle = (Place) getArguments().getSerializable("bottle");
        if (bottle != null) {
            showBottle(bottle);
            return rootView;
        }

        app.model2.Record comment = (app.model2.Record) getArguments().getSerializable("comment");
        if (comment != null) {
            showComment(comment);
            return rootView;
        }

        // Ids arrive as boxed Long so a missing key reads as null; unboxing happens only when the
        // value is passed on.
        Long chatid = (Long) getArguments().getSerializable("chatid");
        if (chatid != null){
            showChat(chatid, 2);
            return rootView;
        }

        Place drift_bot = (Place) getArguments().getSerializable("drift_bottle");
        if (drift_bot != null) {
            showDriftBottle(drift_bot);
            return rootView;
        }

        Long drift_chat_id = (Long) getArguments().getSerializable("drift_chatid");
        if (drift_chat_id != null){
            showChat(drift_chat_id, 4);
            return rootView;
        }

        Long dialogchatid = (Long) getArguments().getSerializable("dialog_chatid");
        if (dialogchatid != null){
            showDialogChat(dialogchatid, 5);
            return rootView;
        }

        Long dialogdriftchatid = (Long) getArguments().getSerializable("dialog_drift_chatid");
        if (dialogdriftchatid != null){
            showDialogChat(dialogdriftchatid, 6);
            return rootView;
        }

        Long from_black_uid = (Long) getArguments().getSerializable("black_uid");
        if (from_black_uid != null){
            showBlackUser(from_black_uid, 7);
            return rootView;
        }
        Long from_black_drift_uid = (Long) getArguments().getSerializable("black_drift_uid");
        if (from_black_drift_uid != null){
            showBlackUser(from_black_drift_uid, 8);
            return rootView;
        }

        Long voicefateid = (Long) getArguments().getSerializable("voicefate_chatid");
        if (voicefateid != null){
            showChat(voicefateid, 9);
            return rootView;
        }

        Long dialogvoicefateid = (Long) getArguments().getSerializable("dialog_voicefate_chatid");
        if (dialogvoicefateid != null){
            showDialogChat(dialogvoicefateid, 10);
            return rootView;
        }

        Long voicerecord_id = (Long) getArguments().getSerializable("voicefate_id");
        if (voicerecord_id != null) {
            showVoiceFate(voicerecord_id);
            return rootView;
        }

        // No recognised key leaves every panel hidden, with only the backdrop responding.
        return rootView;
    }

}
