/*
 * Shows a single hobby-picker row whose icons are wired up once in the holder constructor rather
 * than on bind. Each icon carries its hobby flag as a numeric string tag and its selected state
 * under R.id.tag_hobby. Selections are read from and written to AppManager, and at most three
 * hobbies can be selected.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

public class HobbyAdapter extends RecyclerView.Adapter<HobbyAdapter.HobbyViewHolder> {
    @NonNull
    @Override
    public HobbyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hobby, parent, false);
        return new HobbyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull HobbyViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // Always exactly one row, and onBindViewHolder does nothing because all setup happens when
        // the holder is created.
        return 1;
    }

    public static class HobbyViewHolder extends RecyclerView.ViewHolder {
        public HobbyViewHolder(@NonNull View itemView) {
            super(itemView);

            ConstraintLayout layout = itemView.findViewById(R.id.hobby_layout);
            int childCount = layout.getChildCount();

            // The loop steps by 2, so only even-index children are treated as icons. The layout
            // must keep an ImageView with a numeric string tag at every even index.
            for (int i = 0; i < childCount; i += 2) {
                View child = layout.getChildAt(i);
                ImageView imageView = (ImageView) child;
                // Every icon starts unselected and is then switched on only if AppManager already
                // holds its flag.
                ToastUtil.setSelectedState(false, imageView);
                imageView.setTag(R.id.tag_hobby, false);
                // For example, a tag of "5" gives flag 5, which is passed to hasHobby and
                // setHobbyFlag.
                int flag = Integer.valueOf((String) imageView.getTag());

                if (AppManager.getInstance().hasHobby(flag)) {
                    ToastUtil.setSelectedState(true, imageView);
                    imageView.setTag(R.id.tag_hobby, true);
                }

                imageView.setOnClickListener(v -> {
                    // The limit blocks only adding a new hobby once 3 are chosen; deselecting a
                    // chosen hobby still goes through.
                    if (!AppManager.getInstance().hasHobby(flag)
                            && AppManager.getInstance().countHobbies() >= 3) {
                        ToastUtil.showToast("标签数最多选择3个", false);
                        return;
                    }

                    // The view tag decides the toggle direction, and the tag and the AppManager
                    // flag are updated together so they stay in step.
                    boolean checked = (boolean) imageView.getTag(R.id.tag_hobby);
                    if (checked) {
                        ToastUtil.setSelectedState(false, imageView);
                        imageView.setTag(R.id.tag_hobby, false);
                        AppManager.getInstance().setHobbyFlag(flag, 0);
                    } else {
                        ToastUtil.setSelectedState(true, imageView);
                        imageView.setTag(R.id.tag_hobby, true);
                        AppManager.getInstance().setHobbyFlag(flag, 1);
                    }
                });
            }
        }
    }
}
