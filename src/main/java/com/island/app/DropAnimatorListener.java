package com.island.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callevex.driftbottle.R;

/**
 * Set on the ripple animation that closes a throw. throwBottle adds a bottle and a ripple view to
 * the island layout for every throw; when the ripple has played out both are removed again.
 */
public class DropAnimatorListener extends AnimatorListenerAdapter {

    public Activity activity;

    public DropAnimatorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.islandlayout);
        // The two views of a throw have no id and are faded out to alpha 0 by now: the bottle by
        // playDropAnimation, the ripple by this animation. Those of a throw still in flight are
        // opaque and stay.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView && child.getId() == View.NO_ID && child.getAlpha() == 0f) {
                layout.removeViewAt(i);
            }
        }
    }
}
