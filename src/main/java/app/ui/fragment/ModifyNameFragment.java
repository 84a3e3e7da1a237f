/*
 * Edits the current user's nickname. The EditText starts with the present nickname, and the
 * confirm button sends a new, non-empty name to AppManager.modifyNickname. When the view is
 * destroyed, the fragment tagged "mine_frag" is asked to refreshProfile so its nickname label
 * updates.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

public class ModifyNameFragment extends DriftInputFragment {

    public String logTag = "ModifyNameFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_modify_name, container, false);
        activity = ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.imageView21).setOnClickListener(v -> {
            closePublishFragment();
        });

        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();

        EditText editText = rootView.findViewById(R.id.editText);
        editText.setText(userInfo.getNickname());

        ImageView btnConfirm = rootView.findViewById(R.id.imageView5);
        btnConfirm.setOnClickListener(v -> {

            EditText editText1 = rootView.findViewById(R.id.editText);
            String str = editText1.getText().toString();
            // An empty name shows a toast and sends nothing.
            if (str.length() == 0) {
                ToastUtil.showToast("名字不能为空", false);
                return;
            }

            // An unchanged name returns without a toast or a request. userInfo was read once in
            // onCreateView, and its getNickname() is read again at each tap.
            if (str.equals(userInfo.getNickname())) {
                return;
            }

            AppManager.getInstance().modifyNickname(editText1.getText().toString());

        });

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Runs before super.onDestroyView. When no fragment carries that tag, nothing is
        // refreshed.
        MineInfoFragment f = (MineInfoFragment)activity.getSupportFragmentManager().findFragmentByTag("mine_frag");
        if (f != null)
        {
            f.refreshProfile();
        }

        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }
}
