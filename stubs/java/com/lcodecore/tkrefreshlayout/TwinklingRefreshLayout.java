/*
 * Stand-in for TwinklingRefreshLayout of the tkrefreshlayout library (com.lcodecore.tkrefreshlayout),
 * written here because no package registry serves that library. Only the members the app calls,
 * written from its calls: a drag past the top of the child calls onRefresh, a drag past its bottom
 * calls onLoadMore, and finishRefreshing/finishLoadmore put the child back.
 */
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    public View headerView = null;
    public View bottomView = null;
    public RefreshListenerAdapter listener = null;

    public boolean enableRefresh = true;
    public boolean enableLoadmore = true;
    public boolean enableOverScroll = true;

    /**
     * Pull distances, in px, that start a refresh or a load-more; the open header or footer keeps
     * this height until the matching finish call.
     */
    public float headerHeight;
    public float bottomHeight;

    /**
     * How far the child is moved: above 0 pulled down, below 0 pulled up.
     */
    public float offset = 0;
    public float lastY;
    public int pullDirection = 0;
    public boolean refreshing = false;
    public boolean loadingMore = false;
    public int touchSlop;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = dpToPx(60);
        bottomHeight = dpToPx(60);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
    }

    public void setBottomView(View view) {
        if (bottomView != null) {
            removeView(bottomView);
        }
        bottomView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
    }

    public void setHeaderHeight(float dp) {
        headerHeight = dpToPx(dp);
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    /**
     * With over-scroll on, the child can still be pulled where refresh or load-more is off; it then
     * springs back without calling the listener.
     */
    public void setEnableOverScroll(boolean enable) {
        enableOverScroll = enable;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void finishRefreshing() {
        refreshing = false;
        if (offset > 0) {
            moveTo(0);
        }
    }

    public void finishLoadmore() {
        loadingMore = false;
        if (offset < 0) {
            moveTo(0);
        }
    }

    /**
     * The child the layout wraps: the first one that is neither the header nor the footer.
     */
    public View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != bottomView) {
                return child;
            }
        }
        return null;
    }

    /**
     * 1 for a pull down from the top, -1 for a pull up from the bottom, 0 when the child can still
     * scroll that way or the pull is not allowed.
     */
    public int directionOf(float dy) {
        View content = getContentView();
        if (dy > 0 && (enableRefresh || enableOverScroll) && (content == null || !content.canScrollVertically(-1))) {
            return 1;
        }
        if (dy < 0 && (enableLoadmore || enableOverScroll) && (content == null || !content.canScrollVertically(1))) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || loadingMore) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            pullDirection = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - lastY;
            if (Math.abs(dy) > touchSlop) {
                pullDirection = directionOf(dy);
                if (pullDirection != 0) {
                    lastY = ev.getY();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing || loadingMore) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. over an empty list.
                lastY = ev.getY();
                pullDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                if (pullDirection == 0) {
                    if (Math.abs(dy) <= touchSlop) {
                        return true;
                    }
                    pullDirection = directionOf(dy);
                }
                lastY = ev.getY();
                // Half the finger's travel, up to twice the trigger distance.
                float next = offset + dy / 2;
                if (pullDirection > 0) {
                    moveTo(Math.min(Math.max(next, 0), headerHeight * 2));
                } else if (pullDirection < 0) {
                    moveTo(Math.max(Math.min(next, 0), -bottomHeight * 2));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return false;
    }

    public void release() {
        if (pullDirection > 0 && enableRefresh && offset >= headerHeight) {
            moveTo(headerHeight);
            refreshing = true;
            if (listener != null) {
                listener.onRefresh(this);
            }
        } else if (pullDirection < 0 && enableLoadmore && -offset >= bottomHeight) {
            moveTo(-bottomHeight);
            loadingMore = true;
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            moveTo(0);
        }
        pullDirection = 0;
    }

    /**
     * Moves the child by px and opens the header (pulled down) or the footer (pulled up) in the gap.
     */
    public void moveTo(float px) {
        offset = px;
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(px);
        }
        if (headerView != null) {
            headerView.getLayoutParams().height = (int) Math.max(px, 0);
            headerView.requestLayout();
        }
        if (bottomView != null) {
            bottomView.getLayoutParams().height = (int) Math.max(-px, 0);
            bottomView.requestLayout();
        }
    }
}
