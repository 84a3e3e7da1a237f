/*
 * Stand-in for UnvarnishedMessage of the vivo push SDK (com.vivo.push), written here because no package registry
 * serves that SDK. Only the members the app calls, written from its calls. A
 * pass-through message, handed to the app without a notification.
 */
package com.vivo.push.model;

import java.io.Serializable;

public class UnvarnishedMessage implements Serializable {
    public String message;

    public UnvarnishedMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
