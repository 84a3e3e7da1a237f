/*
 * Scrolls a drawable resource horizontally across the view, either in an endless loop or once.
 * onSizeChanged decodes the resource named by imageResId, scales it to match the view's height or
 * width, and starts a ValueAnimator whose values become offsetX. Each animator update invalidates
 * the view, and onDraw copies a view-wide strip of the bitmap starting at offsetX.
 * ToastUtil.getTimeSlot picks the mode: slots 0 and 1 loop and wrap the image's start in behind
 * its end, while slots 2 and 3 run once and stop when the end comes into view.
 */
package com.callevex.driftbottle.viewgroup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.storage.ToastUtil;

public class RollImageView extends View {

    public Bitmap bitmap;
    public Rect srcRect = new Rect();
    public Rect dstRect = new Rect();
    public int viewWidth;
    public int viewHeight;
    public int imageHeight;
    public int imageWidth;
    public int offsetX;
    public ValueAnimator animator;
    public int imageResId;

    public RollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * The id is read only in onSizeChanged, so it must be set before the view first gets its size,
     * or before the next size change.
     */
    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void startAnimation() {
        // The animator exists only after the first onSizeChanged, and an animator that has already
        // started is left alone.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    public final void init() {
    }


    /**
     * Both measure helpers return the spec size whatever the mode, so the view takes all the space
     * it is offered.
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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The strip starts offsetX bitmap pixels in, is one view-width wide, and is stretched over
        // the whole view.
        srcRect.set(offsetX, 0, offsetX + viewWidth, imageHeight);
        dstRect.set(0, 0, viewWidth, viewHeight);
        canvas.drawBitmap(bitmap, srcRect, dstRect, null);


        if (offsetX >= (imageWidth - viewWidth)) {


            if (ToastUtil.getTimeSlot() == 1 || ToastUtil.getTimeSlot() == 0) {
                srcRect.set(0, 0, offsetX - (imageWidth - viewWidth), imageHeight);
                // The overflow past the bitmap's end, in bitmap pixels, is converted to view
                // pixels by the height ratio and drawn at the right edge. Example: with a 1600×400
                // bitmap, a 1000×400 view and offsetX 1200, the overflow is 600, so bitmap columns
                // 0–600 fill view x 400–1000. At offsetX 1600 the wrap fills the whole view, which
                // matches offset 0 when the animation repeats.
                dstRect.set(viewWidth - (int) (((offsetX - (imageWidth - viewWidth)) / ((float) imageHeight / (float) viewHeight))), 0, viewWidth, viewHeight);
                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            } else if (ToastUtil.getTimeSlot() == 2 || ToastUtil.getTimeSlot() == 3) {

                // In slots 2 and 3 the scroll stops as soon as the image's end reaches the view's
                // right edge.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        bitmap = BitmapFactory.decodeResource(getResources(), imageResId);

        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();


        float offsetX = 0;
        float offsetY = 0;
        float scaleValue = 1;
        // An image that is wider relative to the view is matched on height. For example, a
        // 2000×500 image in a 1000×400 view gets scale 0.8 and a scaled bitmap of about 1600×400.
        if (imageWidth * viewHeight > viewWidth * imageHeight) { //该图片高宽比例较小 ，裁剪宽度
            scaleValue = (float) viewHeight / (float) imageHeight;
            offsetX = (viewWidth - imageWidth * scaleValue) * 0.5f;
        } else {
            scaleValue = (float) viewWidth / (float) imageWidth;
            offsetY = (viewHeight - imageHeight * scaleValue) * 0.5f;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleValue, scaleValue);
        matrix.postTranslate(Math.round(offsetX), Math.round(offsetY));
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) (imageWidth), (int) (imageHeight), matrix, true);

        // The size is reread from the scaled copy, since onDraw and the animation range work on
        // that copy.
        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Any animator from an earlier size is cancelled before it is replaced.
        cancelAnimation();
        animator = ValueAnimator.ofInt(0, imageWidth);
        // Durations grow with image width. A 1600 px image takes 96 s per loop in slots 0 and 1,
        // and 128 s for its single run in slots 2 and 3. Other slots keep ValueAnimator's default
        // duration and repeat count.
        if (ToastUtil.getTimeSlot() == 1 || ToastUtil.getTimeSlot() == 0) {
            animator.setDuration(imageWidth * 1 * 60);
            animator.setRepeatCount(ValueAnimator.INFINITE);
        } else if (ToastUtil.getTimeSlot() == 2 || ToastUtil.getTimeSlot() == 3) {
            animator.setDuration(imageWidth * 80);
            animator.setRepeatCount(0);
        }

        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener((ValueAnimator animator) -> {
            int animatedValue = (int) animator.getAnimatedValue();
            // This writes the field; the float offsetX above is a local used only for the matrix.
            this.offsetX = animatedValue;
            invalidate();
        });
        animator.start();
    }
}
