/*
 * Shows blocked users in a RecyclerView, one row per AppManager.BlackUser with its nickname and
 * avatar. Tapping a row passes that user's uid to unblockUser on the activity held by
 * ActivityHolder. The list is stored by reference, so a caller that changes it must also notify
 * the adapter.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

public class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.BlackListViewHolder> {

    /**
     * Public and shared with the caller, and read directly by getItemCount and onBindViewHolder,
     * so every bound position must stay within its size.
     */
    public List<AppManager.BlackUser> blackList;

    public BlackListAdapter(List<AppManager.BlackUser> list) {
        this.blackList = list;
    }

    @NonNull
    @Override
    public BlackListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row gets matching layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_black, parent, false);
        BlackListViewHolder holder = new BlackListViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BlackListViewHolder holder, int position) {
        AppManager.BlackUser item = blackList.get(position);
        holder.usernameText.setText(item.nickname);
        ToastUtil.loadAvatar(item.imgUrl, holder.avatarImage);
        // The listener captures item rather than position, so a later shift of rows cannot change
        // which uid gets unblocked; the row is not removed here.
        holder.itemView.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().unblockUser(item.uid);
        });

    }

    @Override
    public int getItemCount() {
        return blackList.size();
    }

    public static class BlackListViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameText;
        public ImageView avatarImage;

        public BlackListViewHolder(View itemView) {
            super(itemView);

            usernameText = itemView.findViewById(R.id.txt_username3);
            avatarImage = itemView.findViewById(R.id.img_toux);
            TextView ceo = itemView.findViewById(R.id.textView75);
        }
    }
}
