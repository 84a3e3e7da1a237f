/*
 * Shows ProFragment.ProItem rows with an icon, a title and a description. Each item's badge is its
 * view type: type 0 inflates item_pro and any other value inflates item_pop_pro. Both layouts are
 * bound through the same holder, so each must contain the three view ids it looks up.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.ProFragment;

import com.callevex.driftbottle.R;

import java.util.List;

public class ProAdapter extends RecyclerView.Adapter<ProAdapter.ProViewHolder> {
    public List<ProFragment.ProItem> items;

    public static class ProViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView subtitleText;

        public ProViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageView147);
            titleText = itemView.findViewById(R.id.txt_username3);
            subtitleText = itemView.findViewById(R.id.txt_username10);
        }
    }

    /**
     * The list is held by reference, so callers change it and then notify the adapter.
     */
    public ProAdapter(List<ProFragment.ProItem> items) {
        this.items = items;
    }

    /**
     * For example, badge 0 uses item_pro and badge 2 uses item_pop_pro. RecyclerView pools holders
     * by type, so holders from the two layouts are never swapped.
     */
    @Override
    public int getItemViewType(int position) {
        ProFragment.ProItem item = items.get(position);
        return item.badge;
    }

    @Override
    public void onBindViewHolder(@NonNull ProViewHolder holder, int position) {
        // Binding is the same for both layouts: the icon resource, the title and the description.
        ProFragment.ProItem friend = items.get(position);

        holder.icon.setImageResource(friend.iconResId);
        holder.titleText.setText(friend.title);
        holder.subtitleText.setText(friend.description);
    }

    @NonNull
    @Override
    public ProViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView;
        if (viewType == 0) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pro, parent, false);
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pop_pro, parent, false);
        }
        return new ProViewHolder(convertView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
