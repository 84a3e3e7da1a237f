/*
 * Lists Stamp items as rows with a name, an avatar and a line of text chosen by mode. item.source
 * gives the name and item.target is loaded as the avatar. Tapping a row opens the message detail
 * for item.end through the activity in ActivityHolder.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.model2.Stamp;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

public class LoveVoiceAdapter extends RecyclerView.Adapter<LoveVoiceAdapter.LoveVoiceViewHolder> {
    public List<Stamp> items;
    /**
     * Only 0 and 1 set contentText: 0 gives a message naming item.label, and 1 gives a fixed
     * message.
     */
    public int mode;

    public LoveVoiceAdapter(List<Stamp> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull LoveVoiceViewHolder holder, int position) {
        Stamp item = items.get(position);

        if (mode == 0) {
            holder.contentText.setText("喜欢了你演唱的《" + item.label + "》");
        } else if (mode == 1) {
            holder.contentText.setText("喜欢了你的声音");
        }

        holder.nameText.setText(item.source);

        ToastUtil.loadAvatar(item.target, holder.avatar);

        holder.root.setOnClickListener(v -> {
            ActivityHolder.getInstance().getActivity().openMessageDetail(item.end);
        });
    }

    @NonNull
    @Override
    public LoveVoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_love_voicefate, parent, false);
        return new LoveVoiceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class LoveVoiceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, contentText;
        public ImageView avatar;
        public View root;

        public LoveVoiceViewHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_username3);
            avatar = itemView.findViewById(R.id.img_toux);
            contentText = itemView.findViewById(R.id.textView75);

            // The whole inflated row is the click target.
            root = itemView;
        }
    }
}
