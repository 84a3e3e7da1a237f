/*
 * Stand-in for the SinaRefreshView header of the tkrefreshlayout library
 * (com.lcodecore.tkrefreshlayout), written here because no package registry serves that library.
 * A plain view: the arrow picture centred in the gap that TwinklingRefreshLayout opens.
 */
package com.lcodecore.tkrefreshlayout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SinaRefreshView extends FrameLayout {
    public ImageView arrowView;

    public SinaRefreshView(Context context) {
        super(context);
        arrowView = new ImageView(context);
        addView(arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setArrowResource(int resId) {
        arrowView.setImageResource(resId);
    }
}
