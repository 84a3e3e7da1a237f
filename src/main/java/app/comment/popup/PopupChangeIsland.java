/*
 * Shows a scene picker with four island scenes, a default one and three festival ones, marks the
 * scene the current user has, and switches scene on tap. Each option tap first compares the
 * option's index (0 to 3) with getTimeout() on the current user and does nothing if they match.
 * Otherwise Pro users, and anyone picking the default, get selectSceneOption with that index
 * followed by IslandActivity.start(). Non-Pro users picking a festival scene are sent to another
 * popup instead. The activity's change-scene button is hidden while this view exists and shown
 * again in onDestroyView, so those two calls must stay paired.
 */
package app.comment.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.IslandActivity;
import com.callevex.driftbottle.R;

public class PopupChangeIsland extends DriftInputFragment {
    public String tag = "PopupChangeIsland";

    /**
     * Casting activity to IslandActivity assumes ActivityHolder holds an IslandActivity while this
     * popup is shown; with any other activity the cast throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 填充布局
        rootView = inflater.inflate(R.layout.fragment_pop_change_island, container, false);
        // 获取 Activity 实例
        activity = ActivityHolder.getInstance().getActivity();

        Log.d(tag , "onCreateView: ");

        // 设置根视图（或特定视图）的点击事件
        rootView.getRootView().setOnClickListener(v -> {
            // 处理关闭 Fragment 的逻辑
            closePublishFragment();
        });

        // 隐藏 切换按钮
        ((IslandActivity) activity).setChangeSceneVisibility(View.INVISIBLE);

        // 点击默认
        boolean isPro= AppManager.getInstance().getCurrentUser().isOnline();
        // isPro is read once when the view is built, so every click handler below uses that value
        // even if the user's Pro state changes while the popup stays open.
        ConstraintLayout layoutDefault = rootView.findViewById(R.id.layout_default);
        layoutDefault.setOnClickListener(v -> {
            // 已是当前场景则不处理
            if(AppManager.getInstance().getCurrentUser().getTimeout() == 0)
                return;

            // The default scene, index 0, has no Pro check, so any user can switch back to it.
            AppManager.getInstance().selectSceneOption(0);
            IslandActivity.start();
        });

        // 中秋
        ConstraintLayout layoutZhongQiu = rootView.findViewById(R.id.layout_zhongqiu);
        ImageView imgZhongQiu = rootView.findViewById(R.id.imgZhongQiu);
        // Each festival icon starts unselected; showSelectedIsland at the end of onCreateView
        // marks the current one.
        ToastUtil.setSelectedState(false , imgZhongQiu);
        layoutZhongQiu.setOnClickListener(v -> {
            // 已是当前场景则不处理
            if(AppManager.getInstance().getCurrentUser().getTimeout() == 1)
                return;

            // A non-Pro user's scene does not change; the activity shows a scene fragment instead
            // (3 here, 4 for the next option) and this popup stays open.
            if(isPro){
                AppManager.getInstance().selectSceneOption(1);
                IslandActivity.start();
                return;
            }
            // 显示 Fragment
            ActivityHolder.getInstance().getActivity().showSceneFragment(3);
        });

        // 国庆
        ConstraintLayout layoutGuoQing = rootView.findViewById(R.id.layout_guoqing);
        ImageView imgGuoQing = rootView.findViewById(R.id.imgGuoQing);
        ToastUtil.setSelectedState(false , imgGuoQing);
        layoutGuoQing.setOnClickListener(v -> {
            // 已是当前场景则不处理
            if(AppManager.getInstance().getCurrentUser().getTimeout() == 2)
                return;

            if(isPro){
                AppManager.getInstance().selectSceneOption(2);
                IslandActivity.start();
                return;
            }
            // 显示 Fragment
            ActivityHolder.getInstance().getActivity().showSceneFragment(4);
        });

        // 圣诞
        ConstraintLayout layoutShengDan = rootView.findViewById(R.id.layout_shengdan);
        ImageView imgShengDan = rootView.findViewById(R.id.imgShengDan);
        ToastUtil.setSelectedState(false , imgShengDan);
        layoutShengDan.setOnClickListener(v -> {
            // 已是当前场景则不处理
            if(AppManager.getInstance().getCurrentUser().getTimeout() == 3)
                return;

            if(isPro){
                AppManager.getInstance().selectSceneOption(3);
                IslandActivity.start();
                return;
            }
            // Unlike the other two festival options, a non-Pro tap here opens the Pro prompt popup
            // rather than a scene fragment.
            ActivityHolder.getInstance().getActivity().showChangeProGoPopup();
        });

        // 显示已选场景
        showSelectedIsland(isPro , AppManager.getInstance().getCurrentUser().getTimeout());

        return rootView;
    }

    /**
     * Resets all four scene icons, then selects only the one matching type; a type outside 0 to 3
     * leaves none selected. For Pro users it also hides imageView148, imageView157 and
     * imageView158, which otherwise keep their layout visibility. Example: type 2 selects
     * imgGuoQing alone.
     */
    public final void showSelectedIsland(boolean isPro , int type){
        ImageView imgSystem = rootView.findViewById(R.id.imgSystem);
        ImageView imgZhongQiu = rootView.findViewById(R.id.imgZhongQiu);
        ImageView imgGuoQing = rootView.findViewById(R.id.imgGuoQing);
        ImageView imgShengDan = rootView.findViewById(R.id.imgShengDan);
        ToastUtil.setSelectedState(false , imgSystem);
        ToastUtil.setSelectedState(false , imgZhongQiu);
        ToastUtil.setSelectedState(false , imgGuoQing);
        ToastUtil.setSelectedState(false , imgShengDan);

        if(isPro){
            ImageView imageView148 = rootView.findViewById(R.id.imageView148);
            ImageView imageView157 = rootView.findViewById(R.id.imageView157);
            ImageView imageView158 = rootView.findViewById(R.id.imageView158);
            imageView148.setVisibility(View.INVISIBLE);
            imageView157.setVisibility(View.INVISIBLE);
            imageView158.setVisibility(View.INVISIBLE);
        }

        if(type == 0){
            ToastUtil.setSelectedState(true , imgSystem);
        }else if(type == 1){
            ToastUtil.setSelectedState(true , imgZhongQiu);
        }else if(type == 2){
            ToastUtil.setSelectedState(true , imgGuoQing);
        }else if(type == 3){
            ToastUtil.setSelectedState(true , imgShengDan);
        }
    }

    /**
     * Restores the change-scene button hidden in onCreateView before the base class tears the view
     * down.
     */
    @Override
    public void onDestroyView() {
        // 显示 切换按钮
        ((IslandActivity) activity).setChangeSceneVisibility(View.VISIBLE);

        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

}
