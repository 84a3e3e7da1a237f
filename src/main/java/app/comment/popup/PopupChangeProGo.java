/*
 * Popup offering a non-Pro user the way to Pro. The cancel image and a tap on the background both
 * close it, and the confirm image asks the activity to show the Pro popup with argument 8. When
 * its view is destroyed it also closes the fragment tagged scene_frag, so dismissing this prompt
 * closes the island scene view behind it too.
 */
package app.comment.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.ui.fragment.IslandFragment;

import com.callevex.driftbottle.R;

public class PopupChangeProGo extends DriftInputFragment {
    public String tag = "PopupChangeProGo";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 填充布局
        rootView = inflater.inflate(R.layout.fragment_pop_scene, container, false);
        // 获取 Activity 实例
        activity = ActivityHolder.getInstance().getActivity();

        // 设置根视图（或特定视图）的点击事件
        rootView.getRootView().setOnClickListener(v -> {
            // 处理关闭 Fragment 的逻辑
            closePublishFragment();
        });

        // 点击返回
        ImageView cancel  = rootView.findViewById(R.id.imageView62);
        cancel.setOnClickListener(v -> {
            // 处理关闭 Fragment 的逻辑
            closePublishFragment();
        });

        // 点击开通
        ImageView confirm  = rootView.findViewById(R.id.imageView63);
        // Confirm does not close this popup; the Pro popup opens on top of it.
        confirm.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().showProPopup(8);
        });

        return rootView;
    }

    /**
     * findFragmentByTag returns null when no fragment is tagged scene_frag, hence the null check;
     * the cast assumes that tag only ever marks an IslandFragment.
     */
    @Override
    public void onDestroyView() {
        // 关闭岛屿
        IslandFragment islandFragment = ((IslandFragment) activity.getSupportFragmentManager().findFragmentByTag("scene_frag"));
        if(islandFragment != null){
            islandFragment.closePublishFragment();
        }
        
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }
}
