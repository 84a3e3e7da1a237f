/*
 * Clips an image view to a rectangle with equally rounded corners before the image is drawn. The
 * radius comes from the first styled attribute in XML or from setCornerRadius in code. A radius of
 * 0 leaves square corners.
 */
package com.callevex.driftbottle.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.main.core.AttrStyleables;
import app.base.ActivityHolder;
import app.storage.ToastUtil;

/**
 * Description 圆角 imageview
 */
public class UpRoundImageView extends AppCompatImageView {


    public float cornerRadius = 0;


    /**
     * The value goes through ToastUtil.dpToPx with the activity held by ActivityHolder, so that
     * holder must have an activity when this is called.
     */
    public void setCornerRadius(int radius){
        cornerRadius = ToastUtil.dpToPx(ActivityHolder.getInstance().getActivity(), radius);
    }

    public UpRoundImageView(Context context) {
        super(context);
    }

    public UpRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes(attrs);
    }

    public final void readStyledAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrStyleables.UpRoundImageView);
        int attributeCount = a.getIndexCount();
        for (int i = 0; i < attributeCount; ++i) {
            int index = a.getIndex(i);
            // Index 0 of AttrStyleables.UpRoundImageView is the radius, read as whole pixels with
            // 0 as the default.
            if (index == 0) {
                cornerRadius = a.getDimensionPixelSize(
                        index, 0);
            }
        }
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Path.addRoundRect takes an x and a y radius for each of the four corners, so all eight
        // entries get the same value.
        float[] rids = new float[8];
        rids[0] = cornerRadius;
        rids[1] = cornerRadius;
        rids[2] = cornerRadius;
        rids[3] = cornerRadius;
        rids[4] = cornerRadius;
        rids[5] = cornerRadius;
        rids[6] = cornerRadius;
        rids[7] = cornerRadius;
        Path path = new Path();
        int w = this.getWidth();
        int h = this.getHeight();

        path.addRoundRect(new RectF(0, 0, w, h), rids, Path.Direction.CW);
        // Clipping before super.onDraw keeps the image inside the rounded shape.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
