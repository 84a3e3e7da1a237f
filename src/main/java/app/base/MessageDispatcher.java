/*
 * Routes server messages, given as JSON strings carrying a head, an encrypted data field and an
 * errcode, to the manager that handles each kind of message. dispatchMessage parses the message,
 * decrypts data, then switches on head: on errcode 0 it passes the decrypted data to one handler
 * and returns. Most failures break out of the switch to a shared tail that shows data as a toast
 * and tells the activity the request failed. Some heads return on failure with their own recovery
 * instead. A message that is not valid JSON, or that lacks one of the three keys, is dropped after
 * its stack trace is printed.
 */
package app.base;

import app.storage.ToastUtil;
import app.ui.fragment.ChatFragment;
import app.ui.fragment.ChatFragment2;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {
    /**
     * Created eagerly when the class loads; getInstance returns this same object, and the field is
     * also public.
     */
    public static final MessageDispatcher instance = new MessageDispatcher();

    public static MessageDispatcher getInstance() {
        return instance;
    }

    /**
     * Expects a string such as {"head":"comment","data":"…","errcode":0}. Handlers are called on
     * the caller's thread, except where a case posts its work to the UI thread itself.
     */
    public void dispatchMessage(String message) {
        try {
            // Malformed JSON throws here and ends in the catch at the bottom, so no handler and no
            // toast runs.
            JSONObject object = new JSONObject(message);
            // getString throws when "head" is absent, so such a message is dropped without a
            // toast, like malformed JSON.
            String head = object.getString("head");
            // data goes through ToastUtil.decrypt up front for every head because the failure path
            // needs it too: after the switch it becomes the toast text.
            String data = ToastUtil.decrypt(object.getString("data"));
            // org.json's getInt also accepts a numeric string such as "0", and throws for a
            // missing or non-numeric value; in that case the message is dropped even though data
            // was already decrypted.
            int errcode = object.getInt("errcode");
            // Heads not listed here fall out of the switch. They do nothing on errcode 0 and reach
            // the generic failure toast on any other errcode.
            switch (head) {
                case "forceclose": {
                    // Logout happens only on success; a failed forceclose shows its data as a
                    // toast like any other error.
                    if (errcode == 0) {
                        ActivityHolder.getInstance().getActivity().forceLogout();
                        return;
                    }
                    break;
                }
                // On failure the record fragments are refreshed with argument 1, and the break
                // then also shows the generic toast. On success no refresh happens here.
                case "throwbottle": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onBottleThrown(data);
                        return;
                    } else {
                        IslandManager.getInstance().refreshRecordFragments(1);
                        break;
                    }
                }
                // User info and account deletion results go to AppManager, the same manager that
                // takes the profile, privacy, binding and payment results further down.
                case "getuserinfo": {
                    if (errcode == 0) {
                        AppManager.getInstance().handleUserInfo(data);
                        return;
                    }
                    break;
                }
                case "getolduserbottle": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onUserBottlesLoaded(data);
                        return;
                    }
                    break;
                }
                case "deleteaccount": {
                    if (errcode == 0) {
                        AppManager.getInstance().onAccountDeleted();
                        return;
                    }
                    break;
                }
                // Old love records go to BottleLoveManager, which also takes the user's own
                // records, the bottle love list and hit or cancel results.
                case "getoldloverecord": {
                    if (errcode == 0) {
                        BottleLoveManager.getInstance().handleNewLoveRecords(data);
                        return;
                    }
                    break;
                }
                // The "vf" variant goes to VoiceFateManager rather than BottleLoveManager, even
                // though both parse a love record list.
                case "getoldloverecordvf": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onMessagesLoaded(data);
                        return;
                    }
                    break;
                }
                case "getmyloverecord": {
                    if (errcode == 0) {
                        BottleLoveManager.getInstance().handleUserRecords(data);
                        return;
                    }
                    break;
                }
                // Picture background data goes to VoiceFateManager.
                case "getpicbgdata": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onPicBackgrounds(data);
                        return;
                    }
                    break;
                }
                // The three praise heads go to PraiseManager: old records, a new praise and a
                // cancellation.
                case "getoldpraiserecord": {
                    if (errcode == 0) {
                        PraiseManager.getInstance().handleOldPraises(data);
                        return;
                    }
                    break;
                }
                case "commentpraise": {
                    if (errcode == 0) {
                        PraiseManager.getInstance().onNewPraise(data);
                        return;
                    }
                    break;
                }
                case "cancelpraise": {
                    if (errcode == 0) {
                        PraiseManager.getInstance().onPraiseCancelled(data);
                        return;
                    }
                    break;
                }
                // Pick and island list heads go to IslandManager: new picks, a single new pick,
                // the hot rank list, topic lists and older picks.
                case "getnewpick": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onPickRecordsLoaded(data);
                        return;
                    }
                    break;
                }
                case "checknewpick": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onNewPickReceived(data);
                        return;
                    }
                    break;
                }
                case "gethotbottle": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onRankListLoaded(data);
                        return;
                    }
                    break;
                }
                case "gettopicbottle": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onTopicListLoaded(data);
                        return;
                    }
                    break;
                }
                case "getoldpick": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onMorePickRecords(data);
                        return;
                    }
                    break;
                }
                // Tag heads go to TagManager. The v2 head uses parseTagPickRecords rather than
                // parseTagDetail, so the two versions are parsed differently.
                case "gettagnewbottle": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseTagDetail(data);
                        return;
                    }
                    break;
                }
                case "gettagnewbottlev2": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseTagPickRecords(data);
                        return;
                    }
                    break;
                }
                case "gettagoldbottle": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseOldRecords(data);
                        return;
                    }
                    break;
                }
                // Focusing and unfocusing a tag add it to or remove it from TagManager's focused
                // tags.
                case "tagfocus": {
                    if (errcode == 0) {
                        TagManager.getInstance().addFocusedTag(data);
                        return;
                    }
                    break;
                }
                case "tagfocuscancel": {
                    if (errcode == 0) {
                        TagManager.getInstance().removeFocusedTag(data);
                        return;
                    }
                    break;
                }
                case "getuserfocusrecord": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseUserFocusRecords(data);
                        return;
                    }
                    break;
                }
                // Comment heads go to CommentManager: a posted comment, the comment records, a
                // message's comments and a bottle's comments.
                case "comment": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onCommentPosted(data);
                        return;
                    }
                    break;
                }
                case "getcommenrecord": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onUserCommentsLoaded(data);
                        return;
                    }
                    break;
                }
                case "getusercommenrecord": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onMessageComments(data);
                        return;
                    }
                    break;
                }
                case "getbottlecommentv2": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onBottleCommentsLoaded(data);
                        return;
                    } else {
                        break;
                    }
                }
                // The "less" head calls onSubCommentsMore and the "more" head calls
                // onSubCommentsAppended.
                case "getsubcommentless": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onSubCommentsMore(data);
                        return;
                    }
                    break;
                }
                case "getsubcommentmore": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onSubCommentsAppended(data);
                        return;
                    }
                    break;
                }
                // The bottle love list and the add or remove love results go to BottleLoveManager.
                case "getbottlelove": {
                    if (errcode == 0) {
                        BottleLoveManager.getInstance().handleCommentList(data);
                        return;
                    }
                    break;
                }
                case "hitlove": {
                    if (errcode == 0) {
                        BottleLoveManager.getInstance().handleAddLove(data);
                        return;
                    }
                    break;
                }
                case "cancelhitlove": {
                    if (errcode == 0) {
                        BottleLoveManager.getInstance().handleDeleteLove(data);
                        return;
                    }
                    break;
                }
                // Focus list, focused list and focus or unfocus results go to FocusManager.
                case "getoldfocus": {
                    if (errcode == 0) {
                        FocusManager.getInstance().onFriendsLoaded(data);
                        return;
                    }
                    break;
                }
                case "getoldfocused": {
                    if (errcode == 0) {
                        FocusManager.getInstance().onFocusedListLoaded(data);
                        return;
                    }
                    break;
                }
                case "focus": {
                    if (errcode == 0) {
                        FocusManager.getInstance().onFocusedReceived(data);
                        return;
                    }
                    break;
                }
                case "cancelfocus": {
                    if (errcode == 0) {
                        FocusManager.getInstance().onUnfocusResult(data);
                        return;
                    }
                    break;
                }
                // A failed fetch still calls onBottleReceived, with an empty string in place of
                // the decrypted data. The break then shows the generic toast as well.
                case "getdriftbottle": {
                    if (errcode == 0) {
                        DriftManager.getInstance().onBottleReceived(data);
                        return;
                    }
                    DriftManager.getInstance().onBottleReceived("");
                    break;
                }
                // Plain chat history, a single new chat and the chat dialog list go to
                // ChatManager; the drift bottle and voice fate versions of these heads go to their
                // own managers below.
                case "getoldchat": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onChatHistoryLoaded(data);
                        return;
                    }
                    break;
                }
                case "getchatinfo": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onNewChat(data);
                        return;
                    }
                    break;
                }
                case "getchatdlginfo": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onChatListLoaded(data);
                        return;
                    }
                    break;
                }
                // Passes the data to AppManager.markNotified.
                case "getgoshopmarket": {
                    if (errcode == 0) {
                        AppManager.getInstance().markNotified(data);
                        return;
                    }
                    break;
                }
                // Big tags and the sub tags under a big tag go to TagManager; the recommended sub
                // tags are parsed by a separate method.
                case "getbigtag": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseBigTags(data);
                        return;
                    }
                    break;
                }
                // The system-open setting result goes to IslandManager.
                case "setbottlesystemopen": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onSystemOpenChanged(data);
                        return;
                    }
                    break;
                }
                case "getsubtag": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseSubTagsByBigTag(data);
                        return;
                    }
                    break;
                }
                case "getsubtagrecommend": {
                    if (errcode == 0) {
                        TagManager.getInstance().parseSubTags(data);
                        return;
                    }
                    break;
                }
                case "delmybottle": {
                    if (errcode == 0) {
                        // The removal changes lists that shown adapters read, so it runs on the UI
                        // thread, where they lay out.
                        ActivityHolder.getInstance().getActivity().runOnUiThread(() -> IslandManager.getInstance().onBottleDeleted(data));
                        return;
                    }
                    break;
                }
                // Passes the data to IslandManager.onCommentAdded.
                case "getmybottleincomment": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onCommentAdded(data);
                        return;
                    }
                    break;
                }
                // An avatar update result goes to AppManager.
                case "updatefaceurl": {
                    if (errcode == 0) {
                        AppManager.getInstance().onAvatarUpdated(data);
                        return;
                    }
                    break;
                }
                // Kefu chat history is handed to KefuChatManager.prependMessages.
                case "getoldchatkefu": {
                    if (errcode == 0) {
                        KefuChatManager.getInstance().prependMessages(data);
                        return;
                    }
                    break;
                }
                // Drift bottle chat history, single chat info and the dialog list go to
                // DriftBottleManager.
                case "getoldchatdriftbottle": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleOldChat(data);
                        return;
                    }
                    break;
                }
                // Voice fate chat history goes to VoiceFateManager2, while the voice fate list
                // itself goes to VoiceFateManager.
                case "getoldchatvoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onMessagesReceived(data);
                        return;
                    }
                    break;
                }
                // Passes the data to VoiceFateManager.onFatesLoaded.
                case "getvoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onFatesLoaded(data);
                        return;
                    }
                    break;
                }
                case "getchatinfodriftbottle": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleChatInfo(data);
                        return;
                    }
                    break;
                }
                case "getchatdlginfodriftbottle": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleChatDialogInfo(data);
                        return;
                    }
                    break;
                }
                // The voice fate single chat info and dialog list go to VoiceFateManager2, as
                // onSessionAdded and onSessionsLoaded.
                case "getchatinfovoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onSessionAdded(data);
                        return;
                    }
                    break;
                }
                case "getchatdlginfovoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onSessionsLoaded(data);
                        return;
                    }
                    break;
                }
                // Six block and unblock heads follow, for plain chat, drift bottle chat and voice
                // fate chat, each sent to that chat's own manager.
                case "chatsetblack": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onSetBlackResult(data);
                        return;
                    }
                    break;
                }
                case "chatcancelsetblack": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onCancelBlackResult(data);
                        return;
                    }
                    break;
                }
                case "chatdriftsetblack": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleSetBlack(data);
                        return;
                    }
                    break;
                }
                case "chatvoicefatesetblack": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onBlackResult(data);
                        return;
                    }
                    break;
                }
                case "chatcancelvoicefatesetblack": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onCancelBlackResult(data);
                        return;
                    }
                    break;
                }
                case "chatcanceldriftsetblack": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleCancelSetBlack(data);
                        return;
                    }
                    break;
                }
                // The block list and the chat and location privacy results go to AppManager.
                case "getblackuser": {
                    if (errcode == 0) {
                        AppManager.getInstance().onBlackListResult(data);
                        return;
                    }
                    break;
                }
                case "changechatprivatetype": {
                    if (errcode == 0) {
                        AppManager.getInstance().onChatPrivateTypeResult(data);
                        return;
                    }
                    break;
                }
                case "changelocationprivatetype": {
                    if (errcode == 0) {
                        AppManager.getInstance().onLocationPrivateTypeResult(data);
                        return;
                    }
                    break;
                }
                // A successful withdraw goes to ChatManager.onReadReceipt.
                case "chatwidthdraw": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onReadReceipt(data);
                        return;
                    } else {
                        // A failed withdraw resets the open chat screen with
                        // onStatusChanged(0, 1) and returns, so no generic toast appears. If
                        // the result for "chat_frag" is null, the reset is skipped.
                        ChatFragment2 chatFragment =
                                (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                        if (chatFragment != null) {
                            chatFragment.onStatusChanged(0, 1);
                        }
                        return;
                    }
                }
                // The push for a withdrawn plain chat message goes to ChatManager.onMessageRead.
                case "notifychatwidthdraw": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onMessageRead(data);
                        return;
                    }
                    break;
                }
                // A failed delete resets the open chat screen with onDeleteResult(0, 1) and
                // returns, so no generic toast appears; the reset is skipped when no fragment is
                // tagged "chat_frag".
                case "delchat": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onMessageDeleted(data);
                        return;
                    } else {
                        ChatFragment2 chatFragment =
                                (ChatFragment2) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_frag");
                        if (chatFragment != null) {
                            chatFragment.onDeleteResult(0, 1);
                        }
                        return;
                    }
                }
                case "chatdriftwidthdraw": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleWithdraw(data);
                        return;
                    } else {
                        // Drift bottle chat uses a different fragment class under
                        // "chat_driftbottle_frag" and the three-argument markMessageWithdrawn.
                        ChatFragment chatFragment =
                                (ChatFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
                        if (chatFragment != null) {
                            chatFragment.markMessageWithdrawn(0, 1, 0);
                        }
                        return;
                    }
                }
                // Works like the plain chat delete, on the drift bottle chat fragment with
                // removeMessage(0, 1, 0).
                case "delchatdrif": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleDeleteChat(data);
                        return;
                    } else {
                        ChatFragment chatFragment =
                                (ChatFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("chat_driftbottle_frag");
                        if (chatFragment != null) {
                            chatFragment.removeMessage(0, 1, 0);
                        }
                        return;
                    }
                }
                // Unlike the plain and drift bottle withdraws, a failed voice fate withdraw breaks
                // to the generic toast and does no screen reset.
                case "chatvoicefatewidthdraw": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onMessageRead(data);
                        return;
                    }
                    break;
                }
                // The push for a withdrawn drift bottle message goes to handleNotifyWithdraw.
                case "notifychatdriftwidthdraw": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleNotifyWithdraw(data);
                        return;
                    }
                    break;
                }
                // Success goes to VoiceFateManager2.onMessageDeleted. A failure breaks out of the
                // switch, which shows the generic toast.
                case "delchatvoicefate": {
                    if (errcode == 0) {
                        // On the UI thread, as the bottle delete above: the chat's adapter reads the list.
                        ActivityHolder.getInstance().getActivity().runOnUiThread(() -> VoiceFateManager2.getInstance().onMessageDeleted(data));
                        return;
                    }
                    break;
                }
                // Payment orders go to WeChatManager.pay or AlipayManager.pay, and the payment
                // result to AppManager.
                case "paywechat": {
                    if (errcode == 0) {
                        WeChatManager.getInstance().pay(data);
                        return;
                    }
                    break;
                }
                case "paysucceed": {
                    if (errcode == 0) {
                        AppManager.getInstance().onProPaymentResult(data);
                        return;
                    }
                    break;
                }
                case "payalipay": {
                    if (errcode == 0) {
                        AlipayManager.getInstance().pay(data);
                        return;
                    }
                    break;
                }
                // Phone, WeChat and QQ binding results go to AppManager.
                case "bindmobile": {
                    if (errcode == 0) {
                        AppManager.getInstance().onPhoneVerifyResult(data);
                        return;
                    }
                    break;
                }
                case "bindwechat": {
                    if (errcode == 0) {
                        AppManager.getInstance().onWechatBindResult(data);
                        return;
                    }
                    break;
                }
                case "bindqq": {
                    if (errcode == 0) {
                        AppManager.getInstance().onQqBindResult(data);
                        return;
                    }
                    break;
                }
                // Passes the data to FocusManager.onFocusInfo.
                case "checkfriend": {
                    if (errcode == 0) {
                        FocusManager.getInstance().onFocusInfo(data);
                        return;
                    }
                    break;
                }
                // Sex and nickname changes go to AppManager.
                case "modifysex": {
                    if (errcode == 0) {
                        AppManager.getInstance().onModifySexResult(data);
                        return;
                    }
                    break;
                }
                case "modifynickname": {
                    if (errcode == 0) {
                        AppManager.getInstance().onModifyNicknameResult(data);
                        return;
                    }
                    break;
                }
                // A phone number change result goes to AppManager.onLoginTokenResult.
                case "changemobile": {
                    if (errcode == 0) {
                        AppManager.getInstance().onLoginTokenResult(data);
                        return;
                    }
                    break;
                }
                // A failed kefu chat passes the decoded data, without the errcode, to onMessageRead
                // and returns, so this head never reaches the generic toast.
                case "chatkefu": {
                    if (errcode == 0) {
                        KefuChatManager.getInstance().onMessageAcked(data);
                        return;
                    } else {
                        KefuChatManager.getInstance().onMessageRead(data);
                    }

                    return;
                }
                // Pushes for new kefu messages go to KefuChatManager.onNewMessage.
                case "notifychatkefu": {
                    if (errcode == 0) {
                        KefuChatManager.getInstance().onNewMessage(data);
                        return;
                    }
                    break;
                }
                // Both branches return. A failed chat goes to onMessageSendResult with the errcode and
                // never reaches the generic toast; chatdriftbottle and chatvoicefate work the same
                // way.
                case "chat": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onMessageAck(data);
                    } else {
                        ChatManager.getInstance().onMessageSendResult(data, errcode);
                    }
                    return;
                }
                // Pushes for new plain chat messages go to ChatManager.onNewMessage.
                case "notifychat": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onNewMessage(data);
                        return;
                    }
                    break;
                }
                case "chatdriftbottle": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleChat(data);
                    } else {
                        DriftBottleManager.getInstance().onChatFailed(data, errcode);
                    }
                    return;
                }
                // Pushes for new drift bottle chat messages go to
                // DriftBottleManager.handleNotifyChat.
                case "notifychatdriftbottle": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleNotifyChat(data);
                        return;
                    }
                    break;
                }
                // The check heads differ by manager: the plain one loads kefu sessions, v2 the
                // chat list, v3 drift bottle chats, v4 voice fate sessions, and the voice fate one
                // loads fates through VoiceFateManager.
                case "checkmychatmsg": {
                    if (errcode == 0) {
                        KefuChatManager.getInstance().loadSessions(data);
                        return;
                    }
                    break;
                }
                case "checkmyvoicefatemsg": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().loadFates(data);
                        return;
                    }
                    break;
                }
                // Deleted comments go to CommentManager.onCommentDeleted.
                case "commentdel": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onCommentDeleted(data);
                        return;
                    }
                    break;
                }
                // The first version creates a kefu session in KefuChatManager; v2 creates a chat
                // in ChatManager.
                case "createchatinfo": {
                    if (errcode == 0) {
                        KefuChatManager.getInstance().onSessionAdded(data);
                        return;
                    }
                    break;
                }
                case "createchatinfov2": {
                    if (errcode == 0) {
                        ChatManager.getInstance().onChatCreated(data);
                        return;
                    }
                    break;
                }
                // Pushes for new comments and new loves go to CommentManager and
                // BottleLoveManager.
                case "notifycomment": {
                    if (errcode == 0) {
                        CommentManager.getInstance().onCommentCreated(data);
                        return;
                    }
                    break;
                }
                case "notifyhitlove": {
                    if (errcode == 0) {
                        BottleLoveManager.getInstance().handlePushLove(data);
                        return;
                    }
                    break;
                }
                // This push goes to VoiceFateManager2.onNewMessage, while the love push for voice
                // fate further down goes to VoiceFateManager.onNewMessage.
                case "notifyfollowvoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onNewMessage(data);
                        return;
                    }
                    break;
                }
                case "checkmychatv2msg": {
                    if (errcode == 0) {
                        ChatManager.getInstance().loadChatList(data);
                        return;
                    }
                    break;
                }
                case "checkmychatv3msg": {
                    if (errcode == 0) {
                        DriftBottleManager.getInstance().handleCheckMyMsg(data);
                        return;
                    }
                    break;
                }
                case "checkmychatv4msg": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onSessionsReceived(data);
                        return;
                    }
                    break;
                }
                // The song selection result goes to VoiceFateManager.
                case "finisheditsong": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onSongSelected(data);
                        return;
                    }
                    break;
                }
                // Passes the data to IslandManager.onRecordsLoaded.
                case "checknewpickbottledone": {
                    if (errcode == 0) {
                        IslandManager.getInstance().onRecordsLoaded(data);
                        return;
                    }
                    break;
                }
                // Both outcomes return. A failure calls callActivity(1, "") instead of showing the
                // generic toast.
                case "publishvoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onPublishResult(data);
                    } else {
                        VoiceFateManager.getInstance().callActivity(1, "");
                    }
                    return;
                }
                // Passes the data to VoiceFateManager2.addLocalMessage.
                case "followvoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().addLocalMessage(data);
                        return;
                    }
                    break;
                }
                case "notifyhitlovevoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onNewMessage(data);
                        return;
                    }
                    break;
                }
                // Success is acknowledged with onMessageAck; a failure passes the data and errcode
                // to onMessageStatus.
                case "chatvoicefate": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onMessageAck(data);
                    } else {
                        VoiceFateManager2.getInstance().onMessageStatus(data, errcode);
                    }
                    return;
                }
                // Returns without looking at errcode, so neither success nor failure of this head
                // produces a handler call or a toast; data has still been decrypted above.
                case "hitlovevoicefate": {
                    return;
                }
                // Routed to VoiceFateManager2's onReadReceipt, alongside the other voice
                // fate chat heads.
                case "notifychatvoicefatedraw": {
                    if (errcode == 0) {
                        VoiceFateManager2.getInstance().onReadReceipt(data);
                        return;
                    }
                    break;
                }
                // Passes the song list to VoiceFateManager.onSongList.
                case "getsonglist": {
                    if (errcode == 0) {
                        VoiceFateManager.getInstance().onSongList(data);
                        return;
                    }
                    break;
                }
                // A sent bottle is passed to DriftManager.onBottleSent.
                case "driftbottle":
                    if (errcode == 0) {
                        DriftManager.getInstance().onBottleSent(data);
                    } else {
                        // Failure goes only to onSelectionChanged(1); the return keeps the generic
                        // toast from appearing.
                        DriftManager.getInstance().onSelectionChanged(1);
                    }
                    return;
                // The sex option is passed to DriftManager.onSexOptionReceived.
                case "select_sex_option":
                    if (errcode == 0) {
                        DriftManager.getInstance().onSexOptionReceived(data);
                        return;
                    }
                    break;
                // Island data on login is handed to the current activity's handleIslandData.
                case "loginhall":
                    if (errcode == 0) {
                        ActivityHolder.getInstance().getActivity().handleIslandData(data);
                        return;
                    }
                    break;
            }
            // Errors without their own handling are shown to the user
            if (errcode != 0) {
                // data is the decrypted string from the top of the method, so the server's error
                // text is shown as is.
                ToastUtil.showToast(data, false);
                ActivityHolder.getInstance().getActivity().onRequestFailed();
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; any other exception thrown by decrypt or by a
            // handler propagates to the caller.
            e.printStackTrace();
        }
    }

}
