/*
 * Shows the Pro purchase popup: a swipeable pager of nine Pro feature cards with one dot tab per
 * card, three plans, the chosen payment method and a pay button. The plan arrays prices,
 * dailyCosts and discounts run in parallel, indexed by selectedIndex: 0 for monthly, 1 for
 * quarterly and 2 for yearly. selectPlan keeps that field and the plan views in step. The pay
 * button reads selectedIndex and the shared ToastUtil.payType to start an Alipay or WeChat
 * payment, then shows a waiting fragment. PopupPayOption finds this fragment by the tag
 * popup_pro_frag and calls updatePayImage after the payment method changes.
 */
package app.comment.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

import app.base.ActivityHolder;
import app.base.AlipayManager;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.base.WeChatManager;
import app.chat.adapter.ProAdapter;
import app.storage.ToastUtil;
import app.ui.fragment.ProFragment;

import com.google.android.material.tabs.TabLayout;
import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class PopupPro extends DriftInputFragment {
    public String tag = "PopupPro";
    /**
     * Prices are whole yuan per plan; the Alipay call receives them as they are, and the WeChat
     * call receives them multiplied by 100.
     */
    public int[] prices       = {26 , 68 , 98};
    public String[] dailyCosts = {"0.86","0.75","0.26"};
    /**
     * The monthly entry is empty, but selectPlan only shows discount text for indices 1 and 2, so
     * it is never displayed.
     */
    public String[] discounts  = {""    ,"12%" ,"68%"};
    /**
     * Starts at 0, but selectPlan(2) in onCreateView sets it to 2 before any tap can read it.
     */
    public int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 填充布局
        rootView = inflater.inflate(R.layout.fragment_pop_pro, container, false);
        // 获取 Activity 实例
        activity = ActivityHolder.getInstance().getActivity();
        // 设置根视图（或特定视图）的点击事件
        rootView.getRootView().setOnClickListener(v -> {
            // 处理关闭 Fragment 的逻辑
            closePublishFragment();
        });

        // 顶部 Pro 功能介绍滚动栏
        int[] drawableResIds = {
                R.mipmap.pro_1lightup,
                R.mipmap.pro_2throw,
                R.mipmap.pro_3pick,
                R.mipmap.pro_4drift_option,
                R.mipmap.pro_5vf_publish,
                R.mipmap.pro_6vf_follow,
                R.mipmap.pro_7vf_option,
                R.mipmap.pro_8noad,
                R.mipmap.pro_9unlock_island
        };
        // titles and descriptions must line up one to one with drawableResIds, because the loop
        // below reads indices 0 to 8 from all three arrays.
        String[] titles = {
                "点亮pro图标" ,
                "漂流瓶扔瓶子无上限" ,
                "漂流瓶捞瓶子无上限" ,
                "解锁漂流瓶对象筛选功能" ,
                "音缘发布无上限" ,
                "音缘接唱无上限" ,
                "解锁音缘对象筛选功能",
                "免广告",
                "解锁不同岛屿场景替换功能"
        };
        String[] descriptions = {
                "点亮标识，一眼识别" ,
                "突破限制，聊聊人间百态" ,
                "突破限制，聊聊人间百态" ,
                "定向选择，你可以选择遇见他或是她" ,
                "突破限制，想唱就唱" ,
                "突破限制，想唱就唱" ,
                "定向选择，你可以选择遇见他或是她",
                "去除广告，沉浸用户体验",
                "多种不同场景，任你选!"
        };

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.msg_tab_layout);
        ViewPager2 pager  = (ViewPager2) rootView.findViewById(R.id.vp_detail);
        List<ProFragment.ProItem> items = new ArrayList<>();
        // The bound 9 is fixed, so all three arrays and this count must grow together; a shorter
        // array makes the loop throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 9; i++) {
            items.add(new ProFragment.ProItem(drawableResIds[i], titles[i] , descriptions[i] , 1));
        }
        ProAdapter map = new ProAdapter(items);
        pager.setAdapter(map);
        // Page changes go through the static onPageSelected to updateTabIndicators, so the dots
        // follow swipes.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                PopupPro.onPageSelected(PopupPro.this , position , tabLayout);
            }
        });

        // 获取传入的 Bundle 参数
        Bundle arguments = getArguments();
        // The popup must be created with arguments holding an Integer under pos. Missing arguments
        // or a missing value throw NullPointerException here, and a non-Integer value throws
        // ClassCastException.
        int position = (int) arguments.getSerializable("pos"); // 初始页面下标
        pager.setCurrentItem(position, true);

        // 禁用TabLayout的默认指示器
        tabLayout.setSelectedTabIndicatorColor(0);
        tabLayout.setFocusableInTouchMode(false);
        // The mediator builds one tab per page with an ImageView as its custom view. The page
        // equal to the initial position gets pic_dot_unsel and every other page gets pic_dot_sel,
        // the same pairing updateTabIndicators applies on later page changes.
        new TabLayoutMediator(tabLayout , pager, (tab, position1) -> {
            ImageView cos = new ImageView(tabLayout.getContext());
            cos.setImageResource(R.mipmap.pic_dot_sel);
            // 用户当前选择的页面
            if(position1 == position){
                cos.setImageResource(R.mipmap.pic_dot_unsel);
            }
            tab.setCustomView(cos);
        }).attach();

        // 点击支付方式
        ConstraintLayout layoutPay = rootView.findViewById(R.id.layout_pay);
        layoutPay.setOnClickListener(v -> {
            // 显示支付选项流行窗
            ActivityHolder.getInstance().getActivity().showPayOptionPopup();
        });

        // 点击年费
        ConstraintLayout layoutYear = rootView.findViewById(R.id.layout_year);
        layoutYear.setOnClickListener(v -> {
            selectPlan(2);
        });

        // 点击季度费
        ConstraintLayout layoutMouth3 = rootView.findViewById(R.id.layout_mouth3);
        layoutMouth3.setOnClickListener(v -> {
            selectPlan(1);
        });

        // 点击月度费
        ConstraintLayout layoutMouth = rootView.findViewById(R.id.layout_mouth);
        layoutMouth.setOnClickListener(v -> {
            selectPlan(0);
        });
        // 默认选择年费
        selectPlan(2);

        // 显示支付方式
        updatePayImage();

        // 点击开通
        ImageView imgPayment = rootView.findViewById(R.id.img_pay_bg);
        imgPayment.setOnClickListener(v -> {
            // Pro state is read at tap time here, so a user who is already Pro is stopped with a
            // toast before any payment starts.
            boolean isPro= AppManager.getInstance().getCurrentUser().isOnline();
            if(isPro){
                ToastUtil.showToast("您已升级到Pro，无需重复支付。" , false);
                return;
            }
            // Example with the yearly plan: Alipay is called with 98 and index 2, WeChat with 9800
            // and index 2. A payType other than 0 or 1 starts neither call, but the waiting
            // fragment below is still shown.
            if(ToastUtil.payType == 0){
                // 支付宝
                AlipayManager.getInstance().reportPayment(prices[selectedIndex] ,selectedIndex);
            }else if(ToastUtil.payType == 1){
                // 微信
                WeChatManager.getInstance().reportPayment(prices[selectedIndex] *100,selectedIndex);
            }
            ActivityHolder.getInstance().getActivity().showWaitForDataFragment();
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Runs closePublishFragment while the view is being destroyed, before the base class
        // cleanup.
        closePublishFragment();

        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

    /**
     * index must be 0, 1 or 2, since it indexes the three plan arrays. The method resets all three
     * plan backgrounds and hides both discount labels, then highlights the chosen plan. Example:
     * selectPlan(1) sets selectedIndex to 1, shows ￥68 and 0.75/天, gives layout_mouth3 the
     * msg_small_bg background and shows 可省12% on the quarterly label.
     */
    public void selectPlan(int index){
        selectedIndex = index;

        ConstraintLayout layoutYear = rootView.findViewById(R.id.layout_year);
        ConstraintLayout layoutMouth3 = rootView.findViewById(R.id.layout_mouth3);
        ConstraintLayout layoutMouth = rootView.findViewById(R.id.layout_mouth);

        layoutYear.setBackgroundResource(R.mipmap.common_ss_bg);
        layoutMouth3.setBackgroundResource(R.mipmap.common_ss_bg);
        layoutMouth.setBackgroundResource(R.mipmap.common_ss_bg);

        TextView textView100 = rootView.findViewById(R.id.textView100);
        TextView textDiscountYear = rootView.findViewById(R.id.txt_year_discount);
        TextView textDiscountMouth3 = rootView.findViewById(R.id.txt_mouth3_discount);

        textDiscountYear.setVisibility(View.INVISIBLE);
        textDiscountMouth3.setVisibility(View.INVISIBLE);

        TextView dayCost = rootView.findViewById(R.id.txt_day_cost);

        textView100.setText("￥" + prices[index] + " 立即升级pro版");
        dayCost.setText(dailyCosts[index] + "/天");

        if(index == 0){
            layoutMouth.setBackgroundResource(R.mipmap.msg_small_bg);
        }else if(index == 1){
            layoutMouth3.setBackgroundResource(R.mipmap.msg_small_bg);

            textDiscountMouth3.setText("可省" + discounts[index]);
            textDiscountMouth3.setVisibility(View.VISIBLE);
        }else if(index == 2){
            layoutYear.setBackgroundResource(R.mipmap.msg_small_bg);

            textDiscountYear.setText("可省" + discounts[index]);
            textDiscountYear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads ToastUtil.payType directly, so callers must update that field first; a value other
     * than 0 or 1 leaves the current image in place.
     */
    public void updatePayImage(){
        ImageView payBanner  = rootView.findViewById(R.id.imageView83);
        int payType = ToastUtil.payType;
        if(payType == 0){
            payBanner.setImageResource(R.mipmap.pro_alipay);
        }else if(payType == 1){
            payBanner.setImageResource(R.mipmap.pro_wechatpay);
        }
    }

    /**
     * Static bridge that takes the fragment explicitly and forwards to its instance method.
     */
    public static void onPageSelected(PopupPro popupPro , int position , TabLayout tabLayout) {
        popupPro.updateTabIndicators(position , tabLayout);
    }

    /**
     * Gives the tab at position pic_dot_unsel and every other tab pic_dot_sel. It returns early if
     * that tab or its custom view is missing, for example when called before the tabs exist. The
     * loop, however, assumes every other tab exists and has an ImageView custom view.
     */
    public final void updateTabIndicators(int position , TabLayout tabLayout) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) return;

        ImageView imageView = (ImageView)tab.getCustomView();
        if (imageView == null) return;

        imageView.setImageResource(R.mipmap.pic_dot_unsel);

        int getTabCount = tabLayout.getTabCount();
        for (int i = 0; i < getTabCount; i++)
        {
            if(i == position)
            {
                continue;
            }

            ((ImageView)tabLayout.getTabAt(i).getCustomView()).setImageResource(R.mipmap.pic_dot_sel);
        }
    }
}
