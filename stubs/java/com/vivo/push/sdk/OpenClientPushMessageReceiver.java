/*
 * Stand-in for OpenClientPushMessageReceiver of the vivo push SDK (com.vivo.push), written here because no package registry
 * serves that SDK. Only the members the app calls, written from its calls. The
 * app's receiver extends it; onReceive hands each push intent to the matching callback.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String EXTRA_TRANSMISSION = "transmission";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_REG_ID)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        } else if (intent.hasExtra(EXTRA_NOTIFICATION_CLICKED)) {
            onNotificationMessageClicked(context, (UPSNotificationMessage) intent.getSerializableExtra(EXTRA_NOTIFICATION_CLICKED));
        } else if (intent.hasExtra(EXTRA_TRANSMISSION)) {
            onTransmissionMessage(context, (UnvarnishedMessage) intent.getSerializableExtra(EXTRA_TRANSMISSION));
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
