package com.callevex.driftbottle.pushsdk;

import android.content.Context;
import android.text.TextUtils;

import app.push.manager.PushManager;
import c.k.c.a.p;
import c.k.c.a.q;
import c.k.c.a.u;

import java.util.List;

/**
 * Keeps the latest push values in fields. Only the registration id is passed on to PushManager.
 */
public class DemoMessageReceiver extends u {
    @Override
    public void onNotificationMessageArrived(Context context, q message) {
        mMessage = message.c();
        // Only the first non-empty of topic, alias and user account is stored; the others keep
        // their old values. mMessage is always overwritten.
        if (!TextUtils.isEmpty(message.j())) {
            mTopic = message.j();
        } else if (!TextUtils.isEmpty(message.a())) {
            mAlias = message.a();
        } else if (!TextUtils.isEmpty(message.k())) {
            mUserAccount = message.k();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, q message) {
        mMessage = message.c();
        if (!TextUtils.isEmpty(message.j())) {
            mTopic = message.j();
        } else if (!TextUtils.isEmpty(message.a())) {
            mAlias = message.a();
        } else if (!TextUtils.isEmpty(message.k())) {
            mUserAccount = message.k();
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, q message) {
        mMessage = message.c();
        if (!TextUtils.isEmpty(message.j())) {
            mTopic = message.j();
        } else if (!TextUtils.isEmpty(message.a())) {
            mAlias = message.a();
        } else if (!TextUtils.isEmpty(message.k())) {
            mUserAccount = message.k();
        }
    }

    @Override
    public void onCommandResult(Context context, p commandMessage) {
        String command = commandMessage.b();
        List<String> arguments = commandMessage.c();
        // Missing arguments become null instead of throwing.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Fields change only when h() returns 0.
            if (commandMessage.h() == 0) {
                mRegId = cmdArg1;
                PushManager.getInstance().setRegId(mRegId);
                // The same registration steps appear in onReceiveRegisterResult; keep both in
                // sync.
                PushManager.getInstance().uploadRegId(1);
            }
        } else if ("set-alias".equals(command)) {
            if (commandMessage.h() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (commandMessage.h() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (commandMessage.h() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (commandMessage.h() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (commandMessage.h() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, p commandMessage) {
        String command = commandMessage.b();
        List<String> arguments = commandMessage.c();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (commandMessage.h() == 0) {
                mRegId = cmdArg1;
                PushManager.getInstance().setRegId(mRegId);
                PushManager.getInstance().uploadRegId(1);
            }
        }
    }

    public String mCommand;
    public String mMessage;
    public String mRegId;
    public long mResultCode = -1;
    public String mReason;
    public String mAlias;
    public String mUserAccount;
    public String mStartTime;
    public String mEndTime;
    public String mTopic;
}
