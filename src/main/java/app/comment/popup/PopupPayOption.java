/*
 * Lets the user choose between two payment methods, 0 for Alipay and 1 for WeChat Pay, stored in
 * the shared static ToastUtil.payType. On creation the popup copies that value into payOption.
 * Each option tap then updates payOption, redraws the check marks and closes the popup.
 * onDestroyView writes payOption back and refreshes the payment icon on the other screens that
 * show it. A tap on the background only closes the popup, leaving the stored value unchanged.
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
import app.storage.ToastUtil;
import app.ui.fragment.ProFragment;

import com.callevex.driftbottle.R;

public class PopupPayOption extends DriftInputFragment {
    public String tag = "PopupPayOption";
    /**
     * Local choice, kept apart from ToastUtil.payType until onDestroyView, so other screens are
     * refreshed only once this popup is gone.
     */
    public int payOption = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 填充布局
        rootView = inflater.inflate(R.layout.fragment_pop_pay_option, container, false);
        // 获取 Activity 实例
        activity = ActivityHolder.getInstance().getActivity();

        payOption = ToastUtil.payType;

        // 设置根视图（或特定视图）的点击事件
        rootView.getRootView().setOnClickListener(v -> {
            // 处理关闭 Fragment 的逻辑
            closePublishFragment();
        });

        // 点击支付宝支付
        ConstraintLayout layoutZFB = rootView.findViewById(R.id.layout_zfb);
        layoutZFB.setOnClickListener(v -> {
            payOption = 0;
            showSelectedPayOption(payOption);
            closePublishFragment();
        });

        // 点击微信支付
        ConstraintLayout layoutWechat = rootView.findViewById(R.id.layout_wechat);
        layoutWechat.setOnClickListener(v -> {
            payOption = 1;
            showSelectedPayOption(payOption);
            closePublishFragment();
        });

        // 显示当前选择的支付方式
        showSelectedPayOption(payOption);

        return rootView;
    }

    /**
     * Hides both check marks, then shows the one for type: 0 shows imageView142, 1 shows
     * imageView144, and any other value leaves both hidden.
     */
    public final void showSelectedPayOption(int type){
        ImageView imageView2 = rootView.findViewById(R.id.imageView142);
        ImageView imageView4 = rootView.findViewById(R.id.imageView144);
        imageView2.setVisibility(View.INVISIBLE);
        imageView4.setVisibility(View.INVISIBLE);

        if(type == 0){
            imageView2.setVisibility(View.VISIBLE);
        }else if(type == 1){
            imageView4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // 更新支付方式
        if(payOption != ToastUtil.payType){
            // The static value must be updated before the refresh calls below, because
            // PopupPro.updatePayImage reads ToastUtil.payType rather than taking a parameter.
            ToastUtil.payType = payOption;
            // 其它界面存有此界面弹窗的 支付方式图标
            PopupPro popupPro = ((PopupPro) activity.getSupportFragmentManager().findFragmentByTag("popup_pro_frag"));
            // Either screen may be absent, so each lookup is null-checked; when the choice is
            // unchanged, neither screen is refreshed.
            if(popupPro != null){
                popupPro.updatePayImage();
            }

            ProFragment proFragment = (ProFragment) activity.getSupportFragmentManager().findFragmentByTag("pro_frag");
            if(proFragment != null){
                proFragment.showPayIcon();
            }
        }

        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }
}
