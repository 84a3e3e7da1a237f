/*
 * Stand-in for MiPushCommandMessage of the Xiaomi push SDK (com.xiaomi.mipush.sdk), written here because no package
 * registry serves that SDK. Only the members the app calls, written from its calls. The result
 * of a command such as "register", whose first argument is then the registration id.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    public String command;
    public List<String> commandArguments;
    public long resultCode;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
