/*
 * Stand-in for FilterWord of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls. A
 * dislike reason, with an optional second level of reasons.
 */
package com.bytedance.sdk.openadsdk;

import java.util.ArrayList;
import java.util.List;

public class FilterWord {
    public String id;
    public String name;
    public List<FilterWord> options = new ArrayList<>();

    public FilterWord(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasSecondOptions() {
        return !options.isEmpty();
    }

    public List<FilterWord> getOptions() {
        return options;
    }
}
