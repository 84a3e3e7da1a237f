/*
 * Stand-in for ErrorCode of the Xiaomi push SDK (com.xiaomi.mipush.sdk), written here because no package
 * registry serves that SDK. Only the members the app calls, written from its calls.
 */
package com.xiaomi.mipush.sdk;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
