/*
 * Shows the Pro upgrade screen: the user's avatar and name, a list of nine benefits, three price
 * plans, a pay-method icon and the expiry date when already upgraded. selectPlan stores the chosen
 * plan in selectidx and redraws the plan cards from the parallel arrays prices, priceLabels and
 * discounts. The pay button reads selectidx and ToastUtil.payType to choose between AlipayManager
 * and WeChatManager. refreshExpiry repeats the status part of onCreateView on the UI thread, so
 * the screen can update after a payment.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.adapter.ProAdapter;
import app.base.AlipayManager;
import app.base.ActivityHolder;
import app.base.AppManager;
import app.base.DriftInputFragment;
import app.base.MainActivity;
import app.base.WeChatManager;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.StrokeTextView;

import java.util.ArrayList;
import java.util.List;

public class ProFragment  extends DriftInputFragment {
    public RecyclerView recyclerView;
    public ProAdapter adapter;
    /**
     * Parallel arrays indexed by plan 0, 1 and 2; all three need the same length. Plan 0 has an
     * empty discount, and no saving label is shown for it.
     */
    public int prices[]={26,68,98};
    public String priceLabels[]={"0.86","0.75","0.26"};
    public String discounts[]={"","12%","68%"};
    /**
     * Plan chosen by selectPlan; onCreateView starts it at 2.
     */
    public int selectidx=0;

    /**
     * Runs on the UI thread. It hides the date first and shows it again only for an online user,
     * with the hint icon switched on.
     */
    public void refreshExpiry()
    {
        getActivity().runOnUiThread(()->
        {
            LocationInfo myinfo =AppManager.getInstance().getCurrentUser();
            ImageView im_hint = (ImageView)rootView.findViewById(R.id.imageView152);
            TextView txt_statustext = (TextView) rootView.findViewById(R.id.textView97);
            txt_statustext.setVisibility(View.INVISIBLE);
            if (myinfo.isOnline()) {
                ToastUtil.setSelectedState(true, im_hint);
                im_hint.setImageResource(R.mipmap.pro_hint_yes);
                txt_statustext.setVisibility(View.VISIBLE);
                // getStatusText must have at least 10 characters, or substring throws; only its
                // first 10 are shown.
                txt_statustext.setText("截止日期" + myinfo.getStatusText().substring(0, 10));
            }
        });
    }
    public void showPayIcon()
    {
        //支付图标
        ImageView viewPayIcon = (ImageView)rootView.findViewById(R.id.imageView156);

        //由支付类型决定显示的图片
        int paytype = ToastUtil.payType;
        // payType 0 shows the Alipay icon and 1 the WeChat icon; any other value leaves the
        // layout's image unchanged.
        if (paytype == 0)
            viewPayIcon.setImageResource(R.mipmap.pro_alipay);
        else if (paytype == 1)
            viewPayIcon.setImageResource(R.mipmap.pro_wechatpay);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pro, container, false);
        activity = ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.imageView32).setOnClickListener(v-> {
            closePublishFragment();
        });

        LocationInfo myinfo = AppManager.getInstance().getCurrentUser();
        ImageView im_header = (ImageView)rootView.findViewById(R.id.img_toux6);
        // Tapping the avatar opens the Mine screen in the main activity.
        ToastUtil.loadAvatar(myinfo.getFaceUrl(), im_header);
        im_header.setOnClickListener(v->{
            MainActivity m = ActivityHolder.getInstance().getActivity();
            m.showMineFragment();

        });

        StrokeTextView txt_name9 = (StrokeTextView)rootView.findViewById(R.id.txt_username9);
        txt_name9.setText(myinfo.getNickname());
        txt_name9.setStrokeColor(Color.parseColor("#ffffff"));

        int[] pro_icons = {R.mipmap.pro_1lightups, R.mipmap.pro_2throws,R.mipmap.pro_3picks, R.mipmap.pro_4drift_options, R.mipmap.pro_5vf_publishs,
                R.mipmap.pro_6vf_follows,R.mipmap.pro_7vf_options, R.mipmap.pro_8noads, R.mipmap.pro_9unlock_islands};
        String[] titles={"点亮pro图标","漂流瓶扔瓶子无上限","漂流瓶捞瓶子无上限","解锁漂流瓶对象筛选功能","音缘发布无上限","音缘接唱无上限","解锁音缘对象筛选功能","免广告","解锁不同岛屿场景替换功能"};
        String[] descripitions={"点亮标识，一眼识别", "突破限制，聊聊人间百态","突破限制，聊聊人间百态","定向选择，你可以选择遇见他或是她",
                "突破限制，想唱就唱","突破限制，想唱就唱","定向选择，你可以选择遇见他或是她","去除广告，沉浸用户体验","近十种不同场景，任你选!"};


        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerVewDetail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        List<ProItem> menuItems=new ArrayList<ProItem>();
        // Builds exactly nine rows, so each of the three arrays must have at least nine entries;
        // every badge is 0.
        for(int i=0;i<9;i++)
            menuItems.add(new ProItem(pro_icons[i],titles[i],descripitions[i],0));
        adapter = new ProAdapter(menuItems);
        recyclerView.setAdapter(adapter);


        ConstraintLayout layout_year = (ConstraintLayout)rootView.findViewById(R.id.layout_year);
        // Card-to-plan mapping: layout_year is plan 2, layout_mouth3 is plan 1, layout_mouth is
        // plan 0.
        layout_year.setOnClickListener(v->{
            selectPlan(2);
        });

        ConstraintLayout layout_mouth5 = (ConstraintLayout)rootView.findViewById(R.id.layout_mouth3);
        layout_mouth5.setOnClickListener(v->{
            selectPlan(1);
        });

        ConstraintLayout layout_mouth = (ConstraintLayout)rootView.findViewById(R.id.layout_mouth);
        layout_mouth.setOnClickListener(v->{
            selectPlan(0);
        });

        // Plan 2 is selected before the first draw, so the price text and the saving label are
        // filled in from the start.
        selectPlan(2);

        //显示支付图标
        showPayIcon();

        ConstraintLayout layout_pay = (ConstraintLayout)rootView.findViewById(R.id.layout_pay);
        layout_pay.setOnClickListener(v->{
            MainActivity m = ActivityHolder.getInstance().getActivity();
            m.showPayOptionPopup();
        });


        // The user is read once here; the pay button and the status block below both use this
        // object.
        LocationInfo current = AppManager.getInstance().getCurrentUser();
        //支付按钮
        ImageView btnVoicePropay = (ImageView)rootView.findViewById(R.id.img_pay_bg);
        btnVoicePropay.setOnClickListener(v->{
            if (current.isOnline()) {
                ToastUtil.showToast("您已升级到Pro，无需重复支付。", false);
            }
            else {
                //alipay
                if (ToastUtil.payType == 0) {
                    // An online user gets only a toast. Otherwise Alipay receives
                    // prices[selectidx] unchanged (98 for plan 2) and WeChat receives it times 100
                    // (9800); both also get the plan index.
                    AlipayManager.getInstance().reportPayment(prices[selectidx], selectidx);
                } else if (ToastUtil.payType == 1) {
                    //微信支付
                    WeChatManager.getInstance().reportPayment(prices[selectidx] * 100, selectidx);
                }
            }
        });



        ImageView im_hint = (ImageView)rootView.findViewById(R.id.imageView152);
        // Starts with the hint off and the date hidden; both are switched on below only for an
        // online user, with the same 10-character rule as refreshExpiry.
        ToastUtil.setSelectedState(false,im_hint);
        TextView txt_statustext = (TextView)rootView.findViewById(R.id.textView97);
        txt_statustext.setVisibility(View.INVISIBLE);
        ToastUtil.setSelectedState(false,im_hint);
        if (current.isOnline()) {
            ToastUtil.setSelectedState(true,im_hint);
            im_hint.setImageResource(R.mipmap.pro_hint_yes);
            txt_statustext.setVisibility(View.VISIBLE);
            txt_statustext.setText("截止日期"+current.getStatusText().substring(0,10));
        }
        return rootView;
    }

    /**
     * s must be 0, 1 or 2, or the array reads throw. All three cards are reset and both saving
     * labels hidden before the chosen card is highlighted. Example s=1: "￥68 立即升级pro版", "0.75/天"
     * and "可省12%" on the plan-1 card.
     */
    public void selectPlan(int s)
    {
        selectidx = s;
        ConstraintLayout layout_year = (ConstraintLayout)rootView.findViewById(R.id.layout_year);
        ConstraintLayout layout_mouth5 = (ConstraintLayout)rootView.findViewById(R.id.layout_mouth3);
        ConstraintLayout layout_mouth = (ConstraintLayout)rootView.findViewById(R.id.layout_mouth);
        layout_year.setBackgroundResource(R.mipmap.common_ss_bg);
        layout_mouth5.setBackgroundResource(R.mipmap.common_ss_bg);
        layout_mouth.setBackgroundResource(R.mipmap.common_ss_bg);
        TextView txt_pay = (TextView)rootView.findViewById(R.id.textView100);
        TextView txt_save_year = (TextView)rootView.findViewById(R.id.txt_year_discount);
        TextView txt_save_mouth5 = (TextView)rootView.findViewById(R.id.txt_mouth3_discount);
        txt_save_year.setVisibility(View.INVISIBLE);
        txt_save_mouth5.setVisibility(View.INVISIBLE);
        TextView txt_daycost = (TextView)rootView.findViewById(R.id.txt_day_cost);
        txt_pay.setText("￥"+prices[s]+ " 立即升级pro版");
        txt_daycost.setText(priceLabels[s]+"/天");
        if (s == 0) {
            layout_mouth.setBackgroundResource(R.mipmap.msg_small_bg);
        }
        else if (s == 1) {
            layout_mouth5.setBackgroundResource(R.mipmap.msg_small_bg);
            txt_save_mouth5.setText("可省"+discounts[s]);
            txt_save_mouth5.setVisibility(View.VISIBLE);
        }
        else if (s == 2) {
            layout_year.setBackgroundResource(R.mipmap.msg_small_bg);
            txt_save_year.setText("可省"+discounts[s]);
            txt_save_year.setVisibility(View.VISIBLE);
        }
    }

    /*
     * 菜单项
     */
    public static class ProItem
    {
        /**
         * One benefit row handed to ProAdapter: icon resource, title, description and a badge
         * number.
         */
        public int iconResId;
        public String title;
        public String description;
        public int badge;        //角标

        public ProItem(int iconResId,String title,String description,int badge)
        {
            this.iconResId = iconResId;
            this.title = title;
            this.description = description;
            this.badge = badge;

        }
    }

}
