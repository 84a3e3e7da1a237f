/*
 * Lets the user type the code sent to a phone number and submit it to AppManager.bindMobile, or
 * ask for a new code once a 300-second countdown has run out. The submit button's look and
 * clickability follow whether the field has text. A self-reposting one-second runnable on the
 * resend label drives countdown, and the resend click both checks it and resets it.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.AppManager;
import app.storage.ToastUtil;

import androidx.core.content.ContextCompat;

import com.callevex.driftbottle.R;

/**
 * Screen for entering a verification code. The "phone" argument is used by the submit check and
 * is displayed.
 */
public class InputCodeFragment extends Fragment {

    public View rootView;
    /**
     * Seconds left before a resend is allowed. It starts at 300, so the first resend waits the
     * full period, and it stays at 0 once reached.
     */
    public int countdown = 300;

    public ImageView submitButton = null;
    public EditText codeInput = null;
    public String phone = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_input_code, container, false);

        if (getArguments() != null) {
            phone = (String) getArguments().getSerializable("phone");
        }

        rootView.findViewById(R.id.imageView21).setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());

        submitButton = rootView.findViewById(R.id.imageView54);
        // Starts unselected; the text watcher below switches both the look and clickability as the
        // field fills or empties.
        ToastUtil.setSelectedState(false, submitButton);
        submitButton.setOnClickListener(v -> {
            if (phone.length() == 0) {
                ToastUtil.showToast("系统错误, 请稍等", false);
                return;
            }
            // codeInput is assigned after this listener is set, which works because it is only
            // read when the button is clicked.
            String inputCode = codeInput.getText().toString();
            if (inputCode.length() == 0) {
                ToastUtil.showToast("验证码不能为空", false);
                return;
            }
            AppManager.getInstance().bindMobile(phone, inputCode);
        });

        codeInput = rootView.findViewById(R.id.editText5);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("TextWatch:", "变化前:" + s + ";" + start + ";" + count + ";" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("TextWatch:", "变化:" + s + ";" + start + ";" + before + ";" + count);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("TextWatch:", "变化后:" + editable + ";" + editable.length());
                if (editable.length() > 0) {
                    ToastUtil.setSelectedState(true, submitButton);
                    submitButton.setClickable(true);
                } else {
                    ToastUtil.setSelectedState(false, submitButton);
                    submitButton.setClickable(false);
                }
            }
        });

        TextView resended = rootView.findViewById(R.id.textView56);
        resended.setOnClickListener(v -> {
            // Taps are ignored while the countdown runs. Only at 0 does a tap reset it to 300,
            // request a new code and show the full count at once instead of waiting for the next
            // tick.
            if (countdown > 0) {
                return;
            }
            countdown = 300;
            AppManager.getInstance().requestMobileCode(phone);
            resended.setText("重新发送" + countdown + "s");
            resended.setTextColor(ContextCompat.getColor(getActivity(), R.color.resended_color));
        });
        // The countdown ticks once a second while the screen is up; at 0 a resend is taken.
        resended.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Decrements only while positive. At 2 it shows 1s; at 1 it drops to 0 and shows
                // the plain label; at 0 the short-circuit keeps it from going negative.
                if (countdown > 0 && --countdown > 0) {
                    resended.setText("重新发送" + countdown + "s");
                } else {
                    resended.setText("重新发送");
                }
                // Reposted on every run, so ticking never stops on its own, and a resend only
                // needs to reset countdown.
                resended.postDelayed(this, 1000);
            }
        }, 1000);
        if (getArguments() != null) {
            // Read again only to display the number; submit and resend use the phone field.
            String telephone = (String) getArguments().getSerializable("phone");
            TextView telNumber = rootView.findViewById(R.id.textView57);
            telNumber.setText(telephone);
        }

        return rootView;
    }

}
