/*
 * Handles vivo push SDK callbacks. Notification clicks and pass-through messages first call super,
 * then show a long toast and write a debug log of the message. The registration id is only logged.
 */
package com.callevex.driftbottle.pushsdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    /**
     * 收到通知点击回调
     */
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        super.onNotificationMessageClicked(context, upsNotificationMessage);
        // The toast shows the whole message object's toString output, not a chosen field.
        Toast.makeText(context, " 收到通知点击回调： " + upsNotificationMessage.toString(), Toast.LENGTH_LONG).show();
        Log.d("OpenClientPushMessageReceiverImpl", " onTransmissionMessage= " + upsNotificationMessage.toString());
    }

    /**
     * 收到透传消息回调
     */
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
        super.onTransmissionMessage(context, unvarnishedMessage);
        // Only the pass-through payload text is shown and logged.
        Toast.makeText(context, " 收到透传通知： " + unvarnishedMessage.getMessage(), Toast.LENGTH_LONG).show();
        Log.d("OpenClientPushMessageReceiverImpl", " onTransmissionMessage= " + unvarnishedMessage.getMessage());
    }

    /**
     * 收到注册ID回调
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
        // The id is neither stored nor forwarded, only logged.
        Log.d("devuser", " onReceiveRegId= " + regId);
    }
}
