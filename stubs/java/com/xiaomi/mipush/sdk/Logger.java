/*
 * Stand-in for Logger of the Xiaomi push SDK (com.xiaomi.mipush.sdk), written here because no package
 * registry serves that SDK. Only the members the app calls, written from its calls. Keeps the app's
 * logger; the SDK's own messages go to it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    public static LoggerInterface logger = null;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }

    public static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
