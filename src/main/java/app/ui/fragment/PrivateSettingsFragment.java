/*
 * Privacy settings screen that keeps two settings of the current user in local fields and writes
 * them back only when the view is destroyed. The visibility mode starts from getMaxRetries and
 * cycles 0, 1, 2 on each tap; the location switch starts from getPriority and toggles between 0
 * and 1. onDestroyView compares each field with the user's stored value and calls the matching
 * AppManager change method only for the ones that differ.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.model2.LocationInfo;

import com.callevex.driftbottle.R;

public class PrivateSettingsFragment extends Fragment {

    public View rootView;
    /**
     * 0, 1 or 2, one value per visibility label; it is compared with getMaxRetries on destroy.
     */
    public int visibilityMode = 0;
    /**
     * 0 shows the switch selected and 1 unselected; it is compared with getPriority on destroy.
     */
    public int locationSwitchState = 0;

    /**
     * A mode outside 0–2 leaves the label text as it was.
     */
    public final void setVisibilityText(int mode)
    {
        TextView txt = rootView.findViewById(R.id.textView87);
        if (mode == 0)
            txt.setText("所有人");
        else if (mode == 1)
            txt.setText("关注我的人");
        else if (mode == 2)
            txt.setText("相互关注的人");
    }

    /**
     * The location row is shown only when the user has a non-empty address. Mode 0 shows the
     * selected switch image and mode 1 the unselected one; any other value leaves the image
     * unchanged.
     */
    public final void updateLocationSwitch(int mode)
    {
        ConstraintLayout layoutLocation = rootView.findViewById(R.id.layout_location);
        layoutLocation.setVisibility(View.INVISIBLE);

        if (AppManager.getInstance().getCurrentUser().getAddress().length() > 0)
            layoutLocation.setVisibility(View.VISIBLE);

        ImageView switchImg = rootView.findViewById(R.id.imgSwitch);
        if (mode == 0)
            switchImg.setImageResource(R.mipmap.switch_sel);
        else if (mode == 1)
            switchImg.setImageResource(R.mipmap.switch_unsel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_private, container, false);

        View backView = rootView.findViewById(R.id.imageView21);
        backView.setOnClickListener(view -> {
            this.getActivity().getSupportFragmentManager().popBackStack();
        });

        LocationInfo current = AppManager.getInstance().getCurrentUser();
        visibilityMode = current.getMaxRetries();
        setVisibilityText(visibilityMode);

        ImageView selView = rootView.findViewById(R.id.imageView110);
        selView.setOnClickListener(view -> {
            // Wraps around: a tap at 2 goes to 3 and is reset to 0.
            visibilityMode++;
            if (visibilityMode > 2) {
                visibilityMode = 0;
            }
            setVisibilityText(visibilityMode);
        });

        ConstraintLayout blackLayout = rootView.findViewById(R.id.layout_black);
        blackLayout.setOnClickListener(view -> {
            ActivityHolder.getInstance().getActivity().showBlackFragment();
        });

        locationSwitchState = current.getPriority();
        updateLocationSwitch(locationSwitchState);

        ImageView locationSwitch = rootView.findViewById(R.id.imgSwitch);
        // The toggle sets the image itself instead of calling updateLocationSwitch, so the row's
        // visibility is not checked again.
        locationSwitch.setOnClickListener(view -> {
            if (locationSwitchState == 0) {
                locationSwitch.setImageResource(R.mipmap.switch_unsel);
                locationSwitchState = 1;
            } else {
                locationSwitch.setImageResource(R.mipmap.switch_sel);
                locationSwitchState = 0;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Saving happens here, so leaving by the back button, which pops the back stack and
        // destroys this view, sends any changed mode to AppManager.
        if (AppManager.getInstance().getCurrentUser().getMaxRetries() != visibilityMode) {
            AppManager.getInstance().changeChatPrivateType(visibilityMode);
        }

        if (AppManager.getInstance().getCurrentUser().getPriority() != locationSwitchState) {
            AppManager.getInstance().changeLocationPrivateType(locationSwitchState);
        }

        super.onDestroyView();
    }
}
