/*
 * Stand-in for PushClient of the vivo push SDK (com.vivo.push), written here because no package registry
 * serves that SDK. Only the members the app calls, written from its calls. There is no
 * vivo push server: turning push on gives this install its registration id (made once and kept in
 * the app's preferences), hands it to the app's vivo receiver declared in the manifest, and then
 * reports state 0.
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
    public static PushClient instance = null;

    public Context context;
    public boolean initialized = false;
    public String regId = null;
    public Handler handler = new Handler(Looper.getMainLooper());

    public PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * This stand-in serves push on every device.
     */
    public boolean isSupport() {
        return true;
    }

    public void initialize() throws VivoPushException {
        initialized = true;
    }

    /**
     * State 0 when push is on and the id is known; 1 when initialize has not run.
     */
    public void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            handler.post(() -> listener.onStateChanged(1));
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        regId = prefs.getString("regid", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regid", regId).apply();
        }
        sendToReceivers(new Intent(OpenClientPushMessageReceiver.ACTION).putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId));
        handler.post(() -> listener.onStateChanged(0));
    }

    public String getRegId() {
        return regId;
    }

    /**
     * Sends the intent to each receiver of the app's manifest that extends
     * OpenClientPushMessageReceiver.
     */
    public void sendToReceivers(Intent intent) {
        try {
            ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers == null) {
                return;
            }
            for (ActivityInfo receiver : receivers) {
                if (OpenClientPushMessageReceiver.class.isAssignableFrom(Class.forName(receiver.name))) {
                    context.sendBroadcast(new Intent(intent).setClassName(context, receiver.name));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
