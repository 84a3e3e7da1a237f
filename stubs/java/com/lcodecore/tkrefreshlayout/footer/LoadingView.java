/*
 * Stand-in for the LoadingView footer of the tkrefreshlayout library (com.lcodecore.tkrefreshlayout),
 * written here because no package registry serves that library. A plain view: a spinner centred in
 * the gap that TwinklingRefreshLayout opens below its child.
 */
package com.lcodecore.tkrefreshlayout.footer;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
