/*
 * Lets the user pick which sex to meet first (1 boy, 2 girl, 0 no limit) for one of two features.
 * The feature follows the activity's container id: selectedType is 0 for the island layout and 1
 * for the voice fate layout. The current choice is read from the user's getRadius() for type 0 and
 * getLimit() for type 1. Tapping the current choice only closes the popup. Boy and girl need Pro,
 * while no limit is open to every user. A real change calls selectSexOption(sex, selectedType),
 * redraws the marks and closes the popup.
 */
package app.comment.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

public class PopupSexOption extends DriftInputFragment {
    /**
     * Stays 0 when the container id matches neither layout, so the popup then works on the type 0
     * setting.
     */
    public int selectedType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 填充布局
        rootView = inflater.inflate(R.layout.fragment_pop_sex_option, container, false);
        // 获取 Activity 实例
        activity = ActivityHolder.getInstance().getActivity();

        // 显示标题栏
        TextView textView = rootView.findViewById(R.id.textView23);
        if(ActivityHolder.getInstance().getActivity().getContainerId() == R.id.islandlayout){
            textView.setText("漂流瓶优先遇到岛友选择");
            selectedType = 0;
        }else if(ActivityHolder.getInstance().getActivity().getContainerId() == R.id.layout_voice_fate){
            textView.setText("音缘优先遇到岛友选择");
            selectedType = 1;
        }

        // 设置根视图（或特定视图）的点击事件
        rootView.getRootView().setOnClickListener(v -> {
            // 处理关闭 Fragment 的逻辑
            closePublishFragment();
        });

        // 点击男
        LocationInfo user = AppManager.getInstance().getCurrentUser();
        // user and isPro are captured once here, so every handler compares against this user
        // object and this Pro value for the popup's lifetime.
        boolean isPro = user.isOnline();
        ImageView imgBoy = rootView.findViewById(R.id.imgBoy);
        ToastUtil.setSelectedState(false , imgBoy);
        imgBoy.setOnClickListener(v -> {
            // 若选择待遇到的性别与当前选择的一样
            if(selectedType == 0 && user.getRadius() == 1){
                closePublishFragment();
                return;
            }
            if(selectedType == 1 && user.getLimit() == 1){
                closePublishFragment();
                return;
            }
            if(isPro){
                // 选择待遇到的性别
                AppManager.getInstance().selectSexOption(1 ,selectedType);
                // 显示已选择待遇到的性别
                showSelectedSex(isPro ,1);
                // 关闭 Fragment
                closePublishFragment();
                return;
            }
            // Boy and girl need Pro. Non-Pro users get the Pro popup on the page of this filter
            // (3 drift bottle, 6 voice fate), and this popup stays open.
            ActivityHolder.getInstance().getActivity().showProPopup(selectedType == 1 ? 6 : 3);
        });

        // 点击女
        ImageView imgGirl = rootView.findViewById(R.id.imgGirl);
        ToastUtil.setSelectedState(false , imgGirl);
        imgGirl.setOnClickListener(v -> {
            // 若选择待遇到的性别与当前选择的一样
            if(selectedType == 0 && user.getRadius() == 2){
                closePublishFragment();
                return;
            }
            if(selectedType == 1 && user.getLimit() == 2){
                closePublishFragment();
                return;
            }
            if(isPro){
                AppManager.getInstance().selectSexOption(2 ,selectedType);
                showSelectedSex(isPro ,2);
                closePublishFragment();
                return;
            }
            ActivityHolder.getInstance().getActivity().showProPopup(selectedType == 1 ? 6 : 3);
        });

        // 点击不限
        ImageView imgAll = rootView.findViewById(R.id.imgAll);
        // This handler has no Pro check, so a non-Pro user can always reset the filter to no
        // limit.
        imgAll.setOnClickListener(v -> {
            // 若选择待遇到的性别与当前选择的一样
            if(selectedType == 0 && user.getRadius() == 0){
                closePublishFragment();
                return;
            }
            if(selectedType == 1 && user.getLimit() == 0){
                closePublishFragment();
                return;
            }
            AppManager.getInstance().selectSexOption(0 ,selectedType);
            showSelectedSex(isPro ,0);
            closePublishFragment();
        });

        // 显示已选择的性别
        if(isPro){
            // Only Pro users see their current choice marked on opening; for other users the boy
            // and girl icons stay unselected.
            if(selectedType == 0){
                showSelectedSex(isPro ,AppManager.getInstance().getCurrentUser().getRadius());
            }else if(selectedType == 1){
                showSelectedSex(isPro ,AppManager.getInstance().getCurrentUser().getLimit());
            }
        }

        return rootView;
    }

    /**
     * Clears all three marks and, for Pro users, hides imageView155 and imageView154. It then
     * marks the icon for sex: 0 imgAll, 1 imgBoy, 2 imgGirl; any other value marks none.
     */
    public final void showSelectedSex(boolean isPro , int sex){
        ImageView imgBoy = rootView.findViewById(R.id.imgBoy);
        ImageView imgGirl = rootView.findViewById(R.id.imgGirl);
        ImageView imgAll = rootView.findViewById(R.id.imgAll);

        ToastUtil.setSelectedState(false,imgBoy);
        ToastUtil.setSelectedState(false,imgGirl);
        ToastUtil.setSelectedState(false,imgAll);

        if(isPro){
            ImageView imageView155 = rootView.findViewById(R.id.imageView155);
            ImageView imageView154 = rootView.findViewById(R.id.imageView154);

            imageView155.setVisibility(View.INVISIBLE);
            imageView154.setVisibility(View.INVISIBLE);
        }

        if(sex == 0)
        {
            ToastUtil.setSelectedState(true,imgAll);
        }else if(sex == 1) {
            ToastUtil.setSelectedState(true,imgBoy);
        }else if(sex == 2){
            ToastUtil.setSelectedState(true,imgGirl);
        }
    }
}
