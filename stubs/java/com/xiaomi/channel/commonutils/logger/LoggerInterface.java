/*
 * Stand-in for LoggerInterface of the Xiaomi push SDK (com.xiaomi.channel.commonutils.logger),
 * written here because no package registry serves that SDK. The SDK writes its log through it.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content, Throwable t);

    void log(String content);
}
