/*
 * Reserves a blank view as tall as the system status bar, taking its width from the parent's
 * measure spec.
 */
package com.callevex.driftbottle.viewgroup;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * Description a empty view for compat of status bar.
 */
public class StatusLayout extends View {

    public StatusLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);

    }


    /**
     * Returns the spec size whatever the mode; the width helper below does the same.
     */
    public final int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        return size;
    }


    public final int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);

        return size;
    }

    public StatusLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        int statusBarHeightResId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");

        // If the platform dimen is not found, the identifier is 0 and the height stays at the spec
        // size.
        if (statusBarHeightResId > 0) {
            height = getResources().getDimensionPixelSize(statusBarHeightResId);
        }

        // Below KitKat the view collapses to zero height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            height = 0;
        }

        setMeasuredDimension(width, height);
    }
}
