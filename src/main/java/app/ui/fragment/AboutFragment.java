/*
 * Builds the about screen from static values in ToastUtil: the app name, the version name, the
 * update flags and the update notes. Tapping the update label starts a download through
 * AppManager.downloadApk and then hides the label. The privacy entry swaps PrivacyFragment into
 * the activity's container and records a back-stack entry. That entry lets the back arrow on the
 * privacy page return here.
 */
package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

public class AboutFragment extends Fragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_about_app, container, false);
        View back = rootView.findViewById(R.id.imageView21);
        // popBackStack undoes the most recent back-stacked transaction, so this leaves the screen
        // only if it was opened with addToBackStack.
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        View priv = rootView.findViewById(R.id.textView60);
        priv.setOnClickListener(v -> {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The container id comes from ActivityHolder's activity, while the transaction uses
            // getActivity()'s fragment manager. addToBackStack(null) makes this replace reversible
            // by popBackStack.
            fragmentTransaction.replace(
                    ActivityHolder.getInstance().getActivity().getContainerId(),
                    new PrivacyFragment(),
                    "privacy_frag"
            ).addToBackStack(null);
            fragmentTransaction.commit();
        });
        TextView sName = rootView.findViewById(R.id.textView59);
        sName.setText(ToastUtil.appName);
        TextView txtUpNews = rootView.findViewById(R.id.textView37);
        txtUpNews.setOnClickListener(v -> {
            AppManager.getInstance().downloadApk(getContext());
            // The label is hidden right after the download call and stays hidden until the view is
            // rebuilt.
            txtUpNews.setVisibility(View.INVISIBLE);
        });
        TextView txtVName = rootView.findViewById(R.id.textView5);
        txtVName.setText(ToastUtil.versionName);

        // The grey text is applied only when both flags match here. An updateChecked of false skips it
        // and hides the label just below.
        if (ToastUtil.updateChecked == true && ToastUtil.updateAvailable == false) {
            txtUpNews.setText("已是最新版本");
            int color = Color.parseColor("#999999");
            txtUpNews.setTextColor(color);
        }
        // When no check has run, the label is hidden, so the download tap cannot be reached.
        if (ToastUtil.updateChecked == false) {
            txtUpNews.setVisibility(View.INVISIBLE);
        }
        TextView title = (TextView) rootView.findViewById(R.id.textView41);
        title.setVisibility(View.INVISIBLE);
        TextView detail = (TextView) rootView.findViewById(R.id.textView49);
        detail.setVisibility(View.INVISIBLE);
        // Both update-notes views start hidden just above and are shown only when updateInfo is
        // non-empty; an empty string leaves them hidden.
        if (ToastUtil.updateInfo.length() > 0) {
            title.setVisibility(View.VISIBLE);
            detail.setVisibility(View.VISIBLE);
            detail.setText(ToastUtil.updateInfo);
        }
        return rootView;
    }

}
