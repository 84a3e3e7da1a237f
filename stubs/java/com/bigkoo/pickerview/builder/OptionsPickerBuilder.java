/*
 * Stand-in for OptionsPickerBuilder of Android-PickerView (com.bigkoo.pickerview), written here
 * because no package registry serves that library. Only the members the app calls, written from
 * its calls; build() gives a working one-column picker.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    public Context context;
    public OnOptionsSelectListener listener;
    public String submitText;
    public String cancelText;
    public boolean cyclic = false;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
        submitText = context.getString(android.R.string.ok);
        cancelText = context.getString(android.R.string.cancel);
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        submitText = text;
        return this;
    }

    public OptionsPickerBuilder setCancelText(String text) {
        cancelText = text;
        return this;
    }

    /**
     * Whether each wheel wraps round from its last item to its first; the picker shows one wheel,
     * so only the first flag is used.
     */
    public OptionsPickerBuilder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        cyclic = cyclic1;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(this);
    }
}
