/*
 * Stand-in for PersonalizationPrompt of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls.
 */
package com.bytedance.sdk.openadsdk;

public class PersonalizationPrompt {
    public String name;

    public PersonalizationPrompt(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
