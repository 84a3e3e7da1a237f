/*
 * Stand-in for OptionsPickerView of Android-PickerView (com.bigkoo.pickerview), written here because
 * no package registry serves that library. Only the members the app calls: a dialog with one wheel
 * over the options, whose submit button hands the chosen index to the listener.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {
    public OptionsPickerBuilder builder;
    public List<T> options = new ArrayList<>();
    public AlertDialog dialog = null;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
    }

    public void setPicker(List<T> options) {
        this.options = options;
    }

    public void show() {
        String[] names = new String[options.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(options.get(i));
        }
        final NumberPicker wheel = new NumberPicker(builder.context);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setWrapSelectorWheel(builder.cyclic);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        dialog = new AlertDialog.Builder(builder.context)
                .setView(wheel)
                .setPositiveButton(builder.submitText, (d, which) ->
                        builder.listener.onOptionsSelect(wheel.getValue(), 0, 0, dialog.getButton(DialogInterface.BUTTON_POSITIVE)))
                .setNegativeButton(builder.cancelText, null)
                .create();
        dialog.show();
    }
}
