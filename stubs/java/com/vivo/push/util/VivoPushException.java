/*
 * Stand-in for VivoPushException of the vivo push SDK (com.vivo.push), written here because no package registry
 * serves that SDK. Only the members the app calls, written from its calls.
 */
package com.vivo.push.util;

public class VivoPushException extends Exception {

    public VivoPushException(String message) {
        super(message);
    }
}
