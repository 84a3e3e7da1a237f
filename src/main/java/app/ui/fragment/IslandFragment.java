/*
 * Builds a themed island screen whose layout and animation follow the island_type argument: 3
 * inflates the night layout and starts a looping animator set, 4 inflates the other layout and
 * adds a plum-blossom particle view. Both paths load the avatar, show the current user's nickname
 * and ask the activity for its popup. The night animator set is kept in a field so onDestroyView
 * can cancel it, while the particle view is created from a layout listener on the plum image.
 */
package app.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.particle.ParticleConfig;
import app.particle.ParticleView;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.RollImageView;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

public class IslandFragment extends DriftInputFragment {
    /**
     * Set only by startNightAnimation; it stays null for type 4, which the destroy check allows.
     */
    private AnimatorSet nightAnimatorSet;

    public final void playIslandAnimation(int type) {
        if (type == 3){
            startNightAnimation();
        }else if (type == 4){
            addPlumParticles();
        }
    }

    public final void addPlumParticles(){
        Rect outRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        int padding = ToastUtil.getScreenWidth(activity);
        ToastUtil.getScreenHeight(activity);
        ImageView sunImg = rootView.findViewById(R.id.img_sun);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(sunImg, "alpha", 1f, 0.7f, 1f);
        alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnim.setDuration(3400);

        // A one-element array lets the lambda below store the view while the captured local stays
        // effectively final.
        final ParticleView[] particleView = {null};
        ImageView plumImg = rootView.findViewById(R.id.img_meihua);
        // The particle view is created once, after the plum image has been laid out
        plumImg.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The listener fires on every layout pass, so this null check keeps a second particle
            // view from being added.
            if (particleView[0] == null){
                ParticleConfig.Builder builder = new ParticleConfig.Builder(getContext(), R.mipmap.particle_plum);
                builder.setLayers(4);
                builder.setMotion(5, true, true);
                ParticleConfig config = builder.build();
                ConstraintLayout parentView = rootView.findViewById(R.id.islandlayout);
                particleView[0] = new ParticleView(getContext(), plumImg, 1);
                // Index 12 inserts the view at that position among the island layout's children,
                // which sets its drawing order, and needs at least 12 children to be present.
                parentView.addView(particleView[0], 12);
                particleView[0].start(config, 100);
            }
        });
    }

    public final void startNightAnimation() {
        Rect outRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        int padding = ToastUtil.getScreenWidth(activity);
        ToastUtil.getScreenHeight(activity);
        ImageView sunImg = rootView.findViewById(R.id.img_sun);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(sunImg, "alpha", 1f, 0.7f, 1f);
        alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnim.setDuration(3400);

        ImageView changeImg = rootView.findViewById(R.id.img_change);
        int changeWidth = ToastUtil.getViewWidth(changeImg);
        int changeHeight = ToastUtil.getViewHeight(changeImg);
        // The image drifts right by two thirds of its width plus the screen width; for a 300 px
        // image on a 1080 px screen that is 2 × 1380 / 3 = 920 px, while it rises by its own
        // height, fades from 0.7 to 0 and shrinks to 80%.
        ObjectAnimator changeAnimX = ObjectAnimator.ofFloat(changeImg, "translationX", 0, 2f * (changeWidth + padding)/3);
        changeAnimX.setDuration(60000);
        changeAnimX.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator changeAnimY = ObjectAnimator.ofFloat(changeImg, "translationY", 0, -changeHeight);
        changeAnimY.setRepeatCount(ValueAnimator.INFINITE);
        changeAnimY.setDuration(60000);
        ObjectAnimator changeAnimAlpha = ObjectAnimator.ofFloat(changeImg, "alpha", 0.7f, 0.0f);
        changeAnimAlpha.setRepeatCount(ValueAnimator.INFINITE);
        changeAnimAlpha.setDuration(60000);
        ObjectAnimator changeAnimScaleX = ObjectAnimator.ofFloat(changeImg, "scaleX", 1.0f, 0.8f);
        changeAnimScaleX.setRepeatCount(ValueAnimator.INFINITE);
        changeAnimScaleX.setDuration(60000);
        ObjectAnimator changeAnimScaleY = ObjectAnimator.ofFloat(changeImg, "scaleY", 1.0f, 0.8f);
        changeAnimScaleY.setRepeatCount(ValueAnimator.INFINITE);
        changeAnimScaleY.setDuration(60000);

        // All six animators repeat forever; the interpolator set on the AnimatorSet applies to
        // each child, and the 3400 ms sun pulse loops about 17 times per 60 s drift.
        AnimatorSet animatorSet = new AnimatorSet();
        // Stored so onDestroyView can cancel the endless loop.
        nightAnimatorSet = animatorSet;
        animatorSet.playTogether(alphaAnim, changeAnimX, changeAnimY, changeAnimAlpha, changeAnimScaleX, changeAnimScaleY);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();

        RollImageView rollImg = rootView.findViewById(R.id.img_big_roll);
        // The roll image switches to the night-sky resource after the animators start.
        rollImg.setImageResId(R.mipmap.island_night_sky);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The argument is unboxed straight to int, so island_type must be present.
        int islandType = (int)getArguments().getSerializable("island_type");
        if (islandType == 3){
            rootView = inflater.inflate(R.layout.activity_island_night_zhongqiu, container, false);
        }else if (islandType == 4){
            rootView = inflater.inflate(R.layout.activity_island_guoqing, container, false);
        }
        activity = ActivityHolder.getInstance().getActivity();

        ImageView avatarImg = rootView.findViewById(R.id.img_toux);
        ToastUtil.loadAvatar(avatarImg);

        StrokeTextView userNameText = rootView.findViewById(R.id.txtName);
        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        userNameText.setText(userInfo.getNickname());

        // Runs after rootView is set because both animations look up their views in it.
        playIslandAnimation(islandType);

        ActivityHolder.getInstance().getActivity().showChangeProGoPopup();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the endlessly repeating animators before the view goes away; clearing
        // the field makes a later call skip this step.
        if (nightAnimatorSet != null) {
            nightAnimatorSet.cancel();
            nightAnimatorSet = null;
        }
        super.onDestroyView();
    }
}
