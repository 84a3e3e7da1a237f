/*
 * Stand-in for MiPushClient of the Xiaomi push SDK (com.xiaomi.mipush.sdk), written here because no package
 * registry serves that SDK. Only the members the app calls, written from its calls. There is no Xiaomi
 * push server: registering gives this install a registration id for the app id (made once and kept
 * in the app's preferences) and hands the "register" result to the app's receivers declared in the
 * manifest.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = prefs.getString(appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(appId, regId).apply();
        }
        List<String> arguments = new ArrayList<>();
        arguments.add(regId);
        sendToReceivers(context, new Intent(PushMessageReceiver.ACTION).putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage(COMMAND_REGISTER, arguments, ErrorCode.SUCCESS)));
    }

    /**
     * Sends the intent to each receiver of the app's manifest that extends PushMessageReceiver.
     */
    public static void sendToReceivers(Context context, Intent intent) {
        try {
            ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers == null) {
                return;
            }
            for (ActivityInfo receiver : receivers) {
                if (PushMessageReceiver.class.isAssignableFrom(Class.forName(receiver.name))) {
                    Logger.log("deliver to " + receiver.name);
                    context.sendBroadcast(new Intent(intent).setClassName(context, receiver.name));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
