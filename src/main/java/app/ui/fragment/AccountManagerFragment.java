/*
 * Shows the account binding screen: WeChat, QQ and phone rows, plus a settings overlay with a
 * delete-account control. Each row starts its own binding flow: WeChatManager login, a
 * ShareManager user-info request, or BindTelFragment pushed onto the back stack. A non-empty field
 * on AppManager's current user marks a row as bound, and a bound row is disabled and greyed.
 * showSettings reveals the overlay, which lives in the same layout, and its cancel icon hides it
 * again. clickCount counts taps on the delete icon and is reset in onDestroyView.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.base.ActivityHolder;
import app.base.ShareManager;
import app.base.AppManager;
import app.base.WeChatManager;

import com.callevex.driftbottle.R;

public class AccountManagerFragment extends Fragment {

    public View rootView;
    /**
     * Counts taps on the delete icon, from 0 to 3; the third tap triggers deleteAccount.
     */
    public int clickCount = 0;

    /**
     * Reveals the settings overlay and wires its two icons. Calling it again replaces the earlier
     * listeners instead of adding more, because setOnClickListener keeps only one listener.
     */
    public void showSettings() {

        ConstraintLayout layout_setting = rootView.findViewById(R.id.settinglayout);
        layout_setting.setVisibility(View.VISIBLE);

        ImageView cancel = (ImageView) rootView.findViewById(R.id.imageView63);
        cancel.setOnClickListener(v -> {
            layout_setting.setVisibility(View.INVISIBLE);
        });

        ImageView del = (ImageView) rootView.findViewById(R.id.imageView62);
        del.setOnClickListener(v -> {
            // Example: taps take clickCount from 0 to 1, 2 and 3, showing "1/3", "2/3" and "3/3".
            // deleteAccount runs on the third tap, and this early return stops any later tap from
            // running it again.
            if (clickCount >= 3) return;
            ++clickCount;
            if (clickCount >= 3) {
                AppManager.getInstance().deleteAccount();
            }
            TextView tips = (TextView) rootView.findViewById(R.id.textView29);
            tips.setText(clickCount + "/3");
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_account_manager, container, false);
        View back = rootView.findViewById(R.id.imageView21);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        // login phone
        ConstraintLayout layout_tel = rootView.findViewById(R.id.layout_tel);
        // The phone-login row is always hidden on this screen.
        layout_tel.setVisibility(View.INVISIBLE);
        // login wechat
        ConstraintLayout layout_weixin = rootView.findViewById(R.id.layout_wechat);
        layout_weixin.setOnClickListener(v -> {
            WeChatManager.getInstance().loginWeChat();
        });

        // A non-empty city on the current user marks WeChat as bound here. setClickable(false)
        // must come after setOnClickListener, because setting a listener makes the view clickable
        // again.
        if (AppManager.getInstance().getCurrentUser().getCity().length()  > 0) {
            layout_weixin.setClickable(false);
            TextView userName = rootView.findViewById(R.id.textView5);
            userName.setText(" 已绑定");
            int color = Color.parseColor("#999999");
            userName.setTextColor(color);
            View headUrl = rootView.findViewById(R.id.imageView3);
            headUrl.setVisibility(View.INVISIBLE);
            headUrl.setClickable(false);
        }
        // qq
        ConstraintLayout layout_qq = rootView.findViewById(R.id.layout_qq);
        layout_qq.setOnClickListener(v -> {
            ShareManager.getInstance().requestUserInfo();
        });

        // Same pattern for QQ, keyed on a non-empty region value.
        if (AppManager.getInstance().getCurrentUser().getRegion().length()  > 0) {
            layout_qq.setClickable(false);
            TextView userName = rootView.findViewById(R.id.textView55);
            userName.setText(" 已绑定");
            int color = Color.parseColor("#999999");
            userName.setTextColor(color);
            View headUrl = rootView.findViewById(R.id.imageView33);
            headUrl.setVisibility(View.INVISIBLE);
            headUrl.setClickable(false);
        }
        // bind tel
        View next = rootView.findViewById(R.id.imageView46);
        next.setOnClickListener(v -> {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(
                    ActivityHolder.getInstance().getActivity().getContainerId(),
                    new BindTelFragment(),
                    "account_bind_tel"
            );
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });
        // The token string is what is shown as the bound phone number. When it is non-empty, the
        // arrow to BindTelFragment is hidden. The settings text is hidden too, so showSettings
        // cannot be reached while a phone is bound.
        String tel = AppManager.getInstance().getCurrentUser().getToken();
        if (tel.length() > 0) {
            TextView title = (TextView) rootView.findViewById(R.id.textView47);
            title.setText(tel + " 已绑定");
            View next2 = rootView.findViewById(R.id.imageView46);
            next2.setVisibility(View.INVISIBLE);
            next2.setClickable(false);
            View del = rootView.findViewById(R.id.textView4);
            del.setVisibility(View.INVISIBLE);
        }
        // settings
        TextView setting = rootView.findViewById(R.id.textView4);
        setting.setOnClickListener(v -> {
            showSettings();
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The fragment instance, and this field, can outlive its view on the back stack. Resetting
        // the count here makes a rebuilt view start again from 0.
        clickCount = 0;
        super.onDestroyView();
        Log.d("account manager fragment", "onDestroyView: ");
    }
}
