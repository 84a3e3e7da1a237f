/*
 * Receives Xiaomi MiPush callbacks and keeps the latest values in public fields. The three message
 * callbacks store the content and only one of topic, alias or user account. A successful command
 * result updates the registration id, alias, topic or accept-time window. A successful register
 * result also passes the id to PushManager, calling setRegId and then uploadRegId(1). None of
 * these methods writes mCommand, mResultCode or mReason.
 */
package com.callevex.driftbottle.pushsdk;

import android.content.Context;
import android.text.TextUtils;

import app.push.manager.PushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class DemoMessageReceiver extends PushMessageReceiver {
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Priority is topic, then alias, then user account. Example: a message with both topic and
        // alias set updates only mTopic, and mAlias keeps its earlier value.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        // Missing or short argument lists become null instead of throwing. Example: accept-time
        // with one argument sets mStartTime and leaves mEndTime null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Fields change only when getResultCode() returns 0.
            if (commandMessage.getResultCode() == 0) {
                mRegId = cmdArg1;
                // The id is stored in PushManager before the upload is triggered.
                PushManager.getInstance().setRegId(mRegId);
                PushManager.getInstance().uploadRegId(1);
            }
        } else if ("set-alias".equals(command)) {
            if (commandMessage.getResultCode() == 0) {
                // Both set and unset write the returned argument into mAlias, so after an unset it
                // holds the alias that was removed.
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (commandMessage.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (commandMessage.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (commandMessage.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (commandMessage.getResultCode() == 0) {
                // The window bounds are kept as the raw argument strings and are not parsed.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        // Repeats the register branch of onCommandResult, so each register result delivered
        // through either callback stores and uploads the id again.
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (commandMessage.getResultCode() == 0) {
                mRegId = cmdArg1;
                PushManager.getInstance().setRegId(mRegId);
                PushManager.getInstance().uploadRegId(1);
            }
        }
    }

    public String mCommand;
    public String mMessage;
    public String mRegId;
    /**
     * Starts at -1, and no method here changes it.
     */
    public long mResultCode = -1;
    public String mReason;
    public String mAlias;
    public String mUserAccount;
    public String mStartTime;
    public String mEndTime;
    public String mTopic;
}
