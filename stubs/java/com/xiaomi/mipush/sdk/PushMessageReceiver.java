/*
 * Stand-in for PushMessageReceiver of the Xiaomi push SDK (com.xiaomi.mipush.sdk), written here because no package
 * registry serves that SDK. Only the members the app calls, written from its calls. The app's
 * receiver extends it; onReceive hands each push intent to the matching callback.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_KIND = "message_kind";

    /**
     * Kinds of message: shown as a notification, tapped by the user, or passed through unshown.
     */
    public static final int KIND_ARRIVED = 0;
    public static final int KIND_CLICKED = 1;
    public static final int KIND_PASS_THROUGH = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_COMMAND)) {
            MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
        } else if (intent.hasExtra(EXTRA_MESSAGE)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
            int kind = intent.getIntExtra(EXTRA_MESSAGE_KIND, KIND_PASS_THROUGH);
            if (kind == KIND_ARRIVED) {
                onNotificationMessageArrived(context, message);
            } else if (kind == KIND_CLICKED) {
                onNotificationMessageClicked(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
