/*
 * Binds FocusRecord entries into item_friend rows for a follow list whose kind is fixed by mode at
 * construction. A record's position field supplies the number in the summary text. Its nickname
 * and faceUrl fill the user views, and its friend flag turns the label into the mutual-follow
 * text. In modes 1 and 2, a record of type 0 shows as a user row and any other type shows only the
 * count text, so one list can carry a summary row among user rows. Tapping any row opens
 * showUserInfo for record.uid.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.FocusManager;
import app.base.ActivityHolder;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendHolder> {
    public List<FocusManager.FocusRecord> items;
    //模式。0, 互相关注。1，我关注。2，关注我
    public int mode = 0;

    public FriendAdapter(List<FocusManager.FocusRecord> dataList, int modeV) {
        items = dataList;
        mode = modeV;
    }

    @Override
    public void onBindViewHolder(final FriendHolder holder, int position) {
        final FocusManager.FocusRecord record = items.get(position);

        // Mode 0 changes no visibility. Every record fills both the count text and the user views;
        // for example, position 4 gives "已互相关注4人".
        if (mode == 0) {
            String desc = "已互相关注" + record.position + "人";
            holder.countText.setText(desc);
            holder.username.setText(record.nickname);
            ToastUtil.loadAvatar(record.faceUrl, holder.avatar);
            holder.followLabel.setText("已互相关注");
        } else if (mode == 1) {
            // A position of 0 or less gives the empty-list text instead of a count. For example, 3
            // gives "已关注3人" and 0 gives "尚无关注的对象".
            if (record.position > 0) {
                String desc = "已关注" + record.position + "人";
                holder.countText.setText(desc);
            } else {
                String desc = "尚无关注的对象";
                holder.countText.setText(desc);
            }

            // Both sets of visibility are written on every bind. This keeps a recycled holder from
            // showing a summary row with user views, or a user row without them.
            if (record.type == 0) {
                holder.countText.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.username.setVisibility(View.VISIBLE);
                holder.followLabel.setVisibility(View.VISIBLE);
            } else {
                holder.countText.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
                holder.username.setVisibility(View.GONE);
                holder.followLabel.setVisibility(View.GONE);
            }

            holder.username.setText(record.nickname);
            ToastUtil.loadAvatar(record.faceUrl, holder.avatar);

            // The base label is set before the friend check, so a recycled row never keeps a
            // previous record's mutual-follow label.
            holder.followLabel.setText("已关注");
            if (record.friend) {
                holder.followLabel.setText("已互相关注");
            }
        } else if (mode == 2) {
            // Same count rule as mode 1. For example, position 7 gives "7人关注我", and 0 gives
            // "还没有人关注我".
            if (record.position > 0) {
                String desc = record.position + "人关注我";
                holder.countText.setText(desc);
            } else {
                String desc = "还没有人关注我";
                holder.countText.setText(desc);
            }

            if (record.type == 0) {
                holder.countText.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.username.setVisibility(View.VISIBLE);
                holder.followLabel.setVisibility(View.VISIBLE);
            } else {
                holder.countText.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
                holder.username.setVisibility(View.GONE);
                holder.followLabel.setVisibility(View.GONE);
            }


            holder.username.setText(record.nickname);
            ToastUtil.loadAvatar(record.faceUrl, holder.avatar);

            // A follower who is not a friend gets a prompt label, and a friend gets the
            // mutual-follow label.
            holder.followLabel.setText("需要关注吗");
            if (record.friend) {
                holder.followLabel.setText("已互相关注");
            }
        }
        holder.clickRoot.setOnClickListener(view -> ActivityHolder.getInstance().getActivity().showUserInfo(record.uid));
    }

    @Override
    public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false);
        return new FriendHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class FriendHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView countText;
        public ImageView avatar;
        public TextView followLabel;
        public View clickRoot;

        public FriendHolder(View itemView) {
            super(itemView);

            username = (TextView) itemView.findViewById(R.id.txt_username3);
            countText = (TextView) itemView.findViewById(R.id.txtIntro);
            avatar = (ImageView) itemView.findViewById(R.id.img_toux);
            followLabel = (TextView) itemView.findViewById(R.id.textView75);
            clickRoot = itemView;
        }
    }
}
