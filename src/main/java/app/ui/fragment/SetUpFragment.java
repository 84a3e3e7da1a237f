/*
 * Builds the settings screen. Each row opens another screen through the activity held by
 * ActivityHolder, and the back image pops the fragment back stack. The account row shows a dot
 * when the current user has neither a token nor a city, or when AppManager's loaded flag is set.
 * Tapping that row clears the flag. An update dot and label appear only when an update check has
 * run and found an update.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

public class SetUpFragment extends Fragment {
    public View rootView;
    public String tag = "SetUpFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_setup, container, false);
        View layout_safe_info = this.rootView.findViewById(R.id.layout_acount_safe);
        // Clearing the loaded flag after opening account management stops that flag from forcing
        // the account dot the next time this view is built.
        layout_safe_info.setOnClickListener((v) -> {
            ActivityHolder.getInstance().getActivity().showAccountManagerFragment();
            AppManager.getInstance().setLoaded(false);
        });
        View fhui_bn = this.rootView.findViewById(R.id.imageView21);
        fhui_bn.setOnClickListener((v) -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        /*用户协议*/
        View layout_contract = this.rootView.findViewById(R.id.layout_contract);
        layout_contract.setOnClickListener((v) -> {
            ActivityHolder.getInstance().getActivity().showContract();
        });
        View layout_user = this.rootView.findViewById(R.id.layout_user_info);
        layout_user.setOnClickListener((v) -> {
            ActivityHolder.getInstance().getActivity().showMineFragment();
        });
        /*关于应用*/
        View layout_about_app = this.rootView.findViewById(R.id.layout_about_app);
        layout_about_app.setOnClickListener((v) -> {
            ActivityHolder.getInstance().getActivity().showAboutAppFragment();
        });
        /*隐私约定*/
        View layout_private = this.rootView.findViewById(R.id.layout_private);
        layout_private.setOnClickListener((v) -> {
            ActivityHolder.getInstance().getActivity().showPrivateFragment();
        });

        ImageView dot_img = this.rootView.findViewById(R.id.img_dot_account);
        dot_img.setVisibility(View.INVISIBLE);
        LocationInfo user = AppManager.getInstance().getCurrentUser();
        TextView binder = this.rootView.findViewById(R.id.textView11);
        // The dot shows only when both strings are empty. Otherwise the label reads as bound. Both
        // getters must return non-null strings.
        if (user.getToken().length() <= 0 && user.getCity().length() <= 0) {
            dot_img.setVisibility(View.VISIBLE);
        }
        else {
            binder.setText("已绑定");
        }
        // The loaded flag shows the dot even for a bound account.
        if (AppManager.getInstance().isLoaded()) {
            dot_img.setVisibility(View.VISIBLE);
        }

        ImageView update_dot = this.rootView.findViewById(R.id.img_dot_update);
        update_dot.setVisibility(View.INVISIBLE);
        TextView update_txt = this.rootView.findViewById(R.id.textView40);
        update_txt.setVisibility(View.INVISIBLE);
        // The update dot and text need both flags. A check that has not run, or found nothing,
        // keeps them invisible.
        if (ToastUtil.updateChecked && ToastUtil.updateAvailable) {
            update_dot.setVisibility(View.VISIBLE);
            update_txt.setVisibility(View.VISIBLE);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only logs. The fragment holds no view-specific state to release.
        Log.d(tag, "onDestroyView: ");
    }
}
