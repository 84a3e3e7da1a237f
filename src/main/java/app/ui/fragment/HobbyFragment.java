/*
 * Shows the hobby list in a vertical RecyclerView backed by HobbyAdapter, and when its view is
 * torn down pushes the hobbies through AppManager and refreshes the profile fragment. The back
 * image pops the fragment back stack, which destroys this view and so triggers the send.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.AppManager;
import app.chat.adapter.HobbyAdapter;

import com.callevex.driftbottle.R;

public class HobbyFragment extends DriftInputFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hobby, container, false);
        activity = ActivityHolder.getInstance().getActivity();
        (rootView.findViewById(R.id.imageView21)).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        RecyclerView recyclerView = rootView.findViewById(R.id.hobbyView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        HobbyAdapter madapter = new HobbyAdapter();
        recyclerView.setAdapter(madapter);
        // Keeps up to 100 off-screen item views cached instead of rebinding them when they scroll
        // back.
        recyclerView.setItemViewCacheSize(100);
        madapter.notifyDataSetChanged();
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Sending on teardown means any way out of this screen, not just the back image, submits
        // the hobbies.
        AppManager.getInstance().sendHobbies();
        // activity is the field set in onCreateView; the fragment tagged mine_frag must be a
        // MineInfoFragment for the cast to hold, and a null result skips the refresh.
        MineInfoFragment fragment = (MineInfoFragment) (activity).getSupportFragmentManager().findFragmentByTag("mine_frag");
        if (fragment != null){
            fragment.refreshProfile();
        }
        super.onDestroyView();
        Log.d("hobby fragment", "onDestroyView: ");
    }
}
