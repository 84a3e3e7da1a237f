/*
 * Keeps a text view showing an edit field's length as N/10, updated after every change; the other
 * two callbacks only log. The fragment passed to the constructor is not stored.
 */
package app.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.TextView;

public class CounterTextWatcher implements TextWatcher {
    public final TextView counterView;

    public CounterTextWatcher(SelectTagFragment selectTagFragment, TextView countView) {
        this.counterView = countView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.i("TextWatch:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.i("TextWatch:", "变化:" + s + ";" + start + ";" + before + ";" + count);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Log.i("TextWatch:", "变化后:" + editable + ";" + editable.length());
        // The text after the change is measured, so deleting one of 4 characters shows 3/10.
        counterView.setText(editable.length() + "/10");
    }
}
