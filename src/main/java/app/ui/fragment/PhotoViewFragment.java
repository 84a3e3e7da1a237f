package app.ui.fragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.base.ActivityHolder;
import app.base.MainActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.callevex.driftbottle.R;

/**
 * Shows one photo under the pager fragment tagged "photo_frag" and handles drag, pinch zoom, tap
 * and long press itself. It enables the pager's swipe only when the image sits against an edge, so
 * inner drags do not turn the page.
 */
public class PhotoViewFragment extends Fragment {

    public View pausePhotoFragment;
    public String tag = "PhotoItemFragment";
    public MainActivity hostActivity;
    /**
     * 0 means idle, 1 means a one-finger drag, and 2 means a two-finger pinch.
     */
    public int touchMode = 0;
    public Matrix imageMatrix = new Matrix();   // 当前的位置矩阵
    public Matrix savedMatrix = new Matrix();
    public PointF lastTouch = new PointF();
    public PointF midPointValue = new PointF();
    public float oldDistance = 1.0f;
    public RectF imageRect = null;
    /**
     * Holds the baseline matrix captured on the first ACTION_DOWN. It is restored on a zoom-out
     * below 0.7 and on pause.
     */
    public float[] initialValues = new float[10];
    public volatile boolean running = true;
    /**
     * 0 means no long press is pending. A move, a second finger, a release or a cancel clears it.
     */
    public volatile long pressTime = 0;
    public ImageView imageView = null;

    public String imageUrl;

    public PhotoViewFragment(String url) {
        imageUrl = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    // The system rebuilds the page by this constructor and gives the url back in its arguments.
    public PhotoViewFragment() {
    }

    public void disableSwipe()
    {
        PhotoPagerFragment photoFragment = (PhotoPagerFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");
        if (photoFragment != null) {
            photoFragment.disableSwipe();
        }
    }

    public void enableSwipe()
    {
        PhotoPagerFragment photoFragment = (PhotoPagerFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");
        if (photoFragment != null) {
            photoFragment.enableSwipe();
        }
    }

    /**
     * Polls until running turns false in onDestroyView. A press held past 700 ms without being
     * cleared fires one long click, then pressTime is reset so it does not repeat.
     */
    public void startLongPressWatcher()
    {
        new Thread (() -> {
            while (true)
            {
                if (!running)
                    break;

                if (pressTime > 0) {
                    long current = System.currentTimeMillis();
                    // The value is copied because the touch listener can clear pressTime between
                    // the two checks; the "pressed > 0" recheck covers that.
                    long pressed = pressTime;
                    if (current - pressed > 700 && pressed > 0) {
                        imageView.performLongClick();
                        pressTime = 0;
                    }
                }
            }
        }).start();
    }

    /**
     * Needs at least two pointers. For example, pointers at (0,0) and (30,40) give 50.
     */
    public final float spacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the image bounds under imageMatrix. With no drawable yet, the rect stays empty.
     */
    public RectF getDisplayRect(ImageView view)
    {
        Drawable imgD = view.getDrawable();
        RectF mTempDstRect = new RectF();
        if (null != imgD) {// 拿到图片,并且将该图片的尺寸传入矩形
            mTempDstRect.set(0, 0, imgD.getIntrinsicWidth(), imgD.getIntrinsicHeight());
            imageMatrix.mapRect(mTempDstRect);// 用当前矩阵映射该矩形
            Log.i(tag, "left  111" + mTempDstRect.left + "  " + mTempDstRect.top + "  " + mTempDstRect.right + "  " + mTempDstRect.bottom);
        }
        return mTempDstRect;
    }

    /**
     * For example, pointers at (100,200) and (300,400) give (200,300).
     */
    public final PointF midPoint(MotionEvent event)
    {
        float x = (event.getX(0) + event.getX(1)) / 2.0f;
        float y = (event.getY(0) + event.getY(1)) / 2.0f;
        return new PointF(x, y);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageUrl = getArguments().getString("url");
        pausePhotoFragment = inflater.inflate(R.layout.fragment_photo_item, container, false);
        hostActivity = ActivityHolder.getInstance().getActivity();

        // An unzoomed page starts with swipe enabled so the pager can page.
        enableSwipe();

        imageView = pausePhotoFragment.findViewById(R.id.imageView40);
        Glide.with(imageView.getContext())
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);

        // The touch listener consumes every event, so this runs only through performClick on a
        // release within 100 ms.
        imageView.setOnClickListener(view -> {
            hostActivity.getSupportFragmentManager().popBackStack();
        });

        // This is reached through performLongClick from the watcher thread. Returning false leaves
        // the event unconsumed.
        imageView.setOnLongClickListener(view -> {

            PhotoPagerFragment photoPagerFragment = (PhotoPagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");
            if (photoPagerFragment != null)
                photoPagerFragment.showOptionPanel();
            return false;
        });

        imageView.setOnTouchListener((view, motionEvent) -> {
            ImageView imageView = (ImageView)view;
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();
            Log.d(tag, "onTouch: x= " + x + "y=" + y);

            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    // Starts from the matrix the view actually shows, since FIT_CENTER may have
                    // set it instead of imageMatrix.
                    imageMatrix.set(imageView.getImageMatrix());
                    savedMatrix.set(imageMatrix);
                    lastTouch.set(motionEvent.getX(), motionEvent.getY());
                    touchMode = 1;
                    // Captured once, on the first touch, so initialValues keeps the fit-center
                    // baseline.
                    if (imageRect == null) {
                        imageRect = this.getDisplayRect(imageView);
                        imageMatrix.getValues(initialValues);
                    }
                    pressTime = System.currentTimeMillis();
                    Log.d(tag, "onTouch: ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        float dx = motionEvent.getX() - lastTouch.x;
                        float dy = motionEvent.getY() - lastTouch.y;
                        // Truncating to int ignores sub-pixel jitter, so a still finger keeps the
                        // long press pending.
                        if ((int)dx != 0 || (int)dy != 0)
                            pressTime = 0;

                        Window window = ActivityHolder.getInstance().getActivity().getWindow();
                        int width = window.getDecorView().getRootView().getWidth();
                        int height = window.getDecorView().getRootView().getHeight();

                        boolean canDragScreen = false;
                        // imageRect is refreshed on each release, so it describes the image at
                        // ACTION_DOWN, matching dx and dy, which are totals since then. For
                        // example, with left = -200 and dx = 250, dx is clamped to 200, the left
                        // edge lands on the screen edge, and the pager takes the swipe.
                        float rh = imageRect.bottom - imageRect.top;
                        // An image narrower than the window never moves sideways.
                        if (imageRect.right - imageRect.left < width) {
                            dx = 0;
                            canDragScreen = true;
                        } else if ((imageRect.left + dx) >= 0) {
                            dx = -imageRect.left;
                            canDragScreen = true;
                        } else if ((imageRect.right + dx) <= width) {
                            dx = width - imageRect.right;
                            canDragScreen = true;
                        }

                        // An image shorter than the window never moves vertically.
                        if (rh < height)
                            dy = 0;
                        else if ((imageRect.bottom + dy) <= height) {
                            dy = height - imageRect.bottom;
                            canDragScreen = true;
                        } else if ((imageRect.top + dy) >= 0) {
                            dy = -imageRect.top;
                            canDragScreen = true;
                        }

                        if (canDragScreen)
                            enableSwipe();
                        else
                            disableSwipe();

                        // Translating from savedMatrix rather than adding on keeps the offsets
                        // from piling up, since dx and dy are totals since ACTION_DOWN.
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(dx, dy);
                        Log.d(tag, "onTouch: ACTION_MOVE drag : dx = " + dx + ", dy = " + dy);

                    }
                    else if (touchMode == 2) {
                        disableSwipe();
                        pressTime = 0;
                        float nd = this.spacing(motionEvent);

                        // Spacings of 10 px or less are skipped so that the scale ratio cannot
                        // jump. For example, oldDistance 200 and nd 300 give a scale of 1.5 around
                        // the midpoint.
                        if (nd > 10.0f) {
                            imageMatrix.set(savedMatrix);
                            float scale = nd / oldDistance;
                            imageMatrix.postScale(scale, scale, midPointValue.x, midPointValue.y);
                            Log.d(tag, "onTouch: ACTION_MOVE drag : scale = " + scale + ", midpoint x  = " + midPointValue.x + ", midpoint x  = " + midPointValue.y);
                            Log.d(tag, "onTouch: ACTION_MOVE drag : realRect = " + imageRect);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // A tap is a release within 100 ms of the press while pressTime is still set.
                    if (touchMode == 1)
                    {
                        long current = System.currentTimeMillis();
                        if (current - pressTime < 100 && pressTime > 0)
                            imageView.performClick();
                    }
                    touchMode = 0;
                    // The next drag clamps against the bounds left by this gesture.
                    imageRect = getDisplayRect(imageView);
                    Matrix matrix = imageView.getImageMatrix();
                    float []xxx = new float[10];
                    matrix.getValues(xxx);
                    Log.d(tag, "onTouch: ACTION_UP scale = " + xxx[Matrix.MSCALE_X]);
                    // Below 0.7 the image snaps back to its baseline fit and swiping is allowed
                    // again. Returning early keeps the shared code below from switching back to
                    // MATRIX.
                    if (xxx[Matrix.MSCALE_X] < 0.7) {
                        imageMatrix.setValues(initialValues);
                        imageView.setImageMatrix(imageMatrix);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        enableSwipe();
                        return true;
                    }
                    // Prevents the watcher from firing after the finger is lifted.
                    pressTime = 0;
                    Log.d(tag, "onTouch: ACTION_UP");
                    break;

                case MotionEvent.ACTION_CANCEL:
                    pressTime = 0;
                   Log.d(tag, "onTouch: ACTION_CANCEL");
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    pressTime = 0;
                    // A pinch starts only when the fingers are more than 10 px apart. Otherwise
                    // touchMode keeps its earlier value.
                    oldDistance = this.spacing(motionEvent);
                    if (oldDistance > 10.0f) {
                        savedMatrix.set(imageMatrix);
                        midPointValue = this.midPoint(motionEvent);
                        touchMode = 2;
                    }
                    Log.d(tag, "onTouch: ACTION_POINTER_DOWN");
                    break;

                default:
                    break;
            }
            // MATRIX scale type is required for the view to honour imageMatrix. FIT_CENTER would
            // override it.
            imageView.setImageMatrix(imageMatrix);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            return true;
        });

        running = true;
        startLongPressWatcher();
        return pausePhotoFragment;
    }

    @Override
    public void onDestroyView() {
        // Ends the long-press watcher loop.
        running = false;
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

    @Override
    public void onPause() {
        imageRect = getDisplayRect(imageView);
        Matrix matrix = imageView.getImageMatrix();
        float []xxx = new float[10];
        matrix.getValues(xxx);
        // Any zoom other than exactly 1 is reverted, so the page comes back unzoomed.
        if (xxx[Matrix.MSCALE_X] != 1) {
            imageMatrix.setValues(initialValues);
            imageView.setImageMatrix(imageMatrix);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        super.onPause();
        Log.d(tag, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume: ");
    }
}
