package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.callevex.driftbottle.R;

/**
 * Static privacy page opened from the about page. The text is the string resource privacy_text,
 * set by the layout.
 */
public class PrivacyFragment extends Fragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        View back = rootView.findViewById(R.id.imageView21);
        back.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        return rootView;
    }

}
