/*
 * Shows a waiting screen with a spinning image and a hint chosen by the type argument, and stops
 * the spin when the view is torn down.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callevex.driftbottle.R;

public class LoseNetFragment extends Fragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_losenet, container, false);
        // The argument must exist and unbox to int. A value of 1 or 2 picks the reconnecting or
        // the loading hint; any other value keeps the layout's own text.
        int type = (int) getArguments().getSerializable("type");
        TextView hintView = rootView.findViewById(R.id.txt_hint);
        if (type == 1) {
            hintView.setText("断线重连中...");
        } else if (type == 2) {
            hintView.setText("数据加载中...");
        }
        ImageView imageView = rootView.findViewById(R.id.imageView8);
        // One full turn around the image centre every 2 s, repeated without end at constant speed.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // 设置匀速(线性)旋转
        animation.setInterpolator(new LinearInterpolator());
        // 旋转的指定时间
        animation.setDuration(2000);
        // 设置无限旋转的次数
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ImageView imageView = rootView.findViewById(R.id.imageView8);
        // Stops the endless rotation started in onCreateView.
        imageView.clearAnimation();
        super.onDestroyView();
    }
}
