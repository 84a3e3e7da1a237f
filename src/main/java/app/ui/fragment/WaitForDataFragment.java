/*
 * Shows a full-screen wait view with a spinning icon, and tapping anywhere on the root closes it.
 * closePublishFragment is overridden to stop the animation before the inherited close runs.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;

import com.callevex.driftbottle.R;

public class WaitForDataFragment extends DriftInputFragment {

    @Override
    public void closePublishFragment() {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView13);
        // Clearing the animation stops the infinite rotation before the parent's close logic runs.
        imageView.clearAnimation();
        super.closePublishFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_wait_for_data, container, false);

        activity = ActivityHolder.getInstance().getActivity();
        rootView.getRootView().setOnClickListener(v -> {
            closePublishFragment();
        });

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView13);

        // Rotates from 0 to 360 degrees around the icon's own centre, at half its width and half
        // its height.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0,
                360,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        rotateAnimation.setInterpolator(new LinearInterpolator());
        // One full turn every 2000 ms at constant speed, repeating without end. fillAfter keeps
        // the final angle if the animation ever ends.
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);

        //start animation
        imageView.startAnimation(rotateAnimation);

        return rootView;
    }

}
