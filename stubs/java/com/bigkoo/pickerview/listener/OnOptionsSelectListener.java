/*
 * Stand-in for OnOptionsSelectListener of Android-PickerView (com.bigkoo.pickerview), written here
 * because no package registry serves that library.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    /**
     * options1 is the index of the chosen item; options2 and options3 stay 0 with one column, and v
     * is the submit button.
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
