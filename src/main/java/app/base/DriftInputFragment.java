/*
 * Provides shared behaviour for fragments with a text input: a spinning loading indicator in the
 * layout_reqdata panel, keyboard tracking that lifts the inputLayout group above the on-screen
 * keyboard, and horizontal slide transitions. Subclasses must assign rootView, and activity for
 * closePublishFragment, before calling the view helpers, because those look up their children by
 * id inside rootView. Keyboard tracking registers through addLayoutListener, which records one
 * listener per view so that onDestroyView can detach everything it added. keyboardState is shared
 * between that listener and subclasses, so the margin changes once per open or close instead of on
 * every layout pass.
 */
package app.base;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.storage.ToastUtil;
import app.ui.fragment.VoiceFatePublishFragment;

import androidx.fragment.app.FragmentManager;

import com.callevex.driftbottle.R;

import java.util.HashMap;
import java.util.Map;

public class DriftInputFragment extends Fragment {

    /**
     * View that showLoading, hideLoading and registerKeyboardListener search with findViewById; it
     * must be set before any of them runs.
     */
    public View rootView;

    /**
     * Read by closePublishFragment to get the support fragment manager, so it must be set before
     * that call.
     */
    public MainActivity activity;

    // 0.not opened 1.opened 2.closed
    public int keyboardState = 0;

    // Each view's global layout listener, added through addLayoutListener and removed in
    // onDestroyView.
    private final Map<View, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners =
            new HashMap<>();

    /**
     * Refreshes the song panel of the fragment tagged "voice_fate_publish_frag" if one is
     * registered, then pops the top back stack entry; the pop happens whether or not that fragment
     * was found.
     */
    public void closePublishFragment() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        VoiceFatePublishFragment fragment = (VoiceFatePublishFragment) fragmentManager.findFragmentByTag("voice_fate_publish_frag");
        if (fragment != null) {
            fragment.refreshSongPanel();
        }
        fragmentManager.popBackStack();
    }

    public void hideLoading() {
        ConstraintLayout dataLoadLayout = rootView.findViewById(R.id.layout_reqdata);
        // Leaving early when the panel is already hidden makes repeated calls harmless and skips
        // the animation lookup.
        if (dataLoadLayout.getVisibility() == View.GONE) {
            return;
        }
        dataLoadLayout.setVisibility(View.GONE);
        ImageView ivLoad = dataLoadLayout.findViewById(R.id.imageView94);
        if (ivLoad.getAnimation() != null) {
            ivLoad.clearAnimation();
        }
    }

    public void showLoading() {
        ConstraintLayout dataLoadLayout = rootView.findViewById(R.id.layout_reqdata);
        dataLoadLayout.setVisibility(View.VISIBLE);
        ImageView ivLoad = dataLoadLayout.findViewById(R.id.imageView94);
        // Pivots at half the image's own width and height, so it turns about its centre: one full
        // turn per 2000 ms, repeated until hideLoading clears it. The linear interpolator keeps
        // the speed even, with no slow-down where one turn meets the next.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        ivLoad.startAnimation(rotateAnimation);
    }

    /**
     * Hook for subclasses, empty here. The keyboard listener calls it on a change to the opened
     * state, after the new bottom margin is requested and before keyboardState becomes 1, so the
     * hook still sees the previous state (0 or 2).
     */
    public void onKeyboardOpened() {

    }

    public void registerKeyboardListener() {
        final View layoutGroup = rootView.findViewById(R.id.inputLayout);
        final EditText editContent = rootView.findViewById(R.id.editText3);

        // The layout listener runs on every global layout pass of the edit text's view tree. It
        // measures how much of the window's root view lies below the visible frame, which is the
        // keyboard.
        addLayoutListener(editContent, () -> {
            Rect rect = new Rect();
            // 获取当前界面可视部分
            Window window = ActivityHolder.getInstance().getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // 获取屏幕的高度
            int screenHeight = window.getDecorView().getRootView().getHeight();
            // 单位是px
            int keypadHeight = screenHeight - rect.bottom;
            // The 16 dp gap is converted to pixels for the group's context. It is kept as the
            // margin with the keyboard closed and added on top of the keyboard height with it
            // open.
            int defaultMargin = ToastUtil.dpToPx(layoutGroup.getContext(), 16);
            // A hidden strip taller than a quarter of the root height counts as a keyboard; a
            // smaller one, such as a navigation bar, does not. Example: root 2400 px, visible
            // frame bottom at 1500 gives 900 px, which is more than 600, so the group's margin
            // becomes 900 + 16 dp (48 px at density 3) = 948 px.
            if (keypadHeight > screenHeight / 4) {
                //键盘弹出则改变底部约束
                if (keyboardState == 1) {
                    return;
                }
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutGroup.getLayoutParams();
                params.bottomMargin = keypadHeight + defaultMargin;
                // The params are changed in place, so requestLayout is enough to apply the new
                // margin; the closed branch reaches the same result by setting the params again.
                layoutGroup.requestLayout();
                onKeyboardOpened();
                keyboardState = 1;
            } else {
                //键盘隐藏则取消底部约束
                if (keyboardState == 2) {
                    return;
                }
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutGroup.getLayoutParams();
                params.bottomMargin = defaultMargin;
                layoutGroup.setLayoutParams(params);
                keyboardState = 2;
            }
        });
    }

    /**
     * Adds listener to the view's tree in place of the one added for the same view before, so a
     * rebind does not pile them up.
     */
    public void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Map.put returns the listener stored earlier for the same view, which is detached before
        // the new one is added. Each view therefore has at most one live listener from here.
        ViewTreeObserver.OnGlobalLayoutListener previous = layoutListeners.put(view, listener);
        if (previous != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(previous);
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    public void onDestroyView() {
        // Detaches each recorded listener from its view's tree observer so that none keeps running
        // after the views are gone.
        for (Map.Entry<View, ViewTreeObserver.OnGlobalLayoutListener> entry
                : layoutListeners.entrySet()) {
            entry.getKey().getViewTreeObserver().removeOnGlobalLayoutListener(entry.getValue());
        }
        // Clearing drops the references to the old views, and lets listeners added for a new view
        // hierarchy start from an empty map.
        layoutListeners.clear();
        super.onDestroyView();
    }

    /**
     * Shows every character but the last at 22 dp and the last character in grey at its existing
     * size. Example: "Hi?" gets the size span on [0, 2) and the colour span on [2, 3). The text
     * needs at least one character, because with none both span indexes would be negative.
     */
    public void formatTextSpans(TextView textView) {
        String text = textView.getText().toString();
        SpannableString builder = new SpannableString(text);
        int size = text.length();
        // The true flag makes 22 a dip value, so the size scales with screen density.
        AbsoluteSizeSpan firstSize = new AbsoluteSizeSpan(22, true);
        int last = size - 1;
        builder.setSpan(firstSize, 0, last, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), last, size,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        // An opening transaction slides the new fragment in from one width to the right while the
        // old one leaves one width to the left; a closing transaction does the mirror image.
        // nextAnim is not consulted.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            }
        } else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit) {
            if (enter) {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            }
        } else {
            animation = null;
        }
        if (animation == null) {
            // Other transit types get a translation of zero distance instead of null. Every
            // transition therefore still takes 400 ms, even though nothing moves.
            animation = new TranslateAnimation(0, 0, 0, 0);

        }
        animation.setDuration(400);
        return animation;
    }
}
