/*
 * Collects a phone number for binding. The typed number is checked with ToastUtil.isValidPhone, a
 * code is requested through AppManager.requestMobileCode, and InputCodeFragment is pushed with the
 * number in its arguments under the key "phone". A TextWatcher on the input keeps the icon's
 * selected state in step with whether the field is empty. That same icon also acts as the submit
 * button.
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

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

public class BindTelFragment extends Fragment {

    public View rootView;

    /**
     * hide=true marks the icon unselected and false marks it selected. The view is looked up on
     * each call, so rootView must already be inflated.
     */
    public final void updateClearIcon(boolean hide) {
        ImageView check = (ImageView) rootView.findViewById(R.id.imageView54);
        if (hide) {
            ToastUtil.setSelectedState(false, check);
        } else {
            ToastUtil.setSelectedState(true, check);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_bind_tel, container, false);
        View back = rootView.findViewById(R.id.imageView21);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        View next = rootView.findViewById(R.id.imageView54);
        // The field is read when the icon is tapped, so the latest text is what gets validated.
        next.setOnClickListener(v -> {
            // get phone number
            EditText edittext = (EditText) rootView.findViewById(R.id.editText4);
            String telephone = edittext.getText().toString();
            // An invalid number shows a toast and returns before any request or navigation
            // happens.
            if (ToastUtil.isValidPhone(telephone) == false) {
                ToastUtil.showToast("手机输入不合法", false);
                return;
            }
            // The code request is sent before the next screen is shown; InputCodeFragment receives
            // only the number, through the bundle.
            AppManager.getInstance().requestMobileCode(telephone);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putSerializable("phone", telephone);
            Fragment inputcodeFrag = new InputCodeFragment();
            inputcodeFrag.setArguments(bundle);
            fragmentTransaction.replace(
                    ActivityHolder.getInstance().getActivity().getContainerId(),
                    inputcodeFrag,
                    "account_input_code"
            );
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });

        EditText edittext = (EditText) rootView.findViewById(R.id.editText4);
        // The watcher fires only on later edits, so the starting state is set here once; a freshly
        // inflated empty field starts with the icon unselected.
        if (edittext.getText().toString().length() == 0) {
            updateClearIcon(true);
        }
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("Observer:","变化前:"+s+";"+start+";"+count+";"+after);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("Observer:","变化:"+s+";"+start+";"+before+";"+count);

            }
            @Override
            public void afterTextChanged(Editable s) {
                Log.i("Observer:","变化后:"+s+";"+s.length());
                // Example: typing one digit into an empty field gives length 1 and selects the
                // icon; deleting it gives length 0 and unselects it.
                if (s.length() > 0) {
                    updateClearIcon(false);
                } else {
                    updateClearIcon(true);
                }
            }

        });

        return rootView;
    }
}
