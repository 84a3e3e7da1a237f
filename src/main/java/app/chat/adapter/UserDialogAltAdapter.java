/*
 * Shows conversations from a shared Record list with the same row layout and binding as
 * UserDialogAdapter. The differences: a tap clears the pending flag through
 * DriftBottleManager.setPendingState and opens showChatDriftbottleFragment, and a long press
 * reports with 6. No row is hidden for isClosed, so every record in the list is drawn.
 */
package app.chat.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.model.Record;
import app.base.ActivityHolder;
import app.base.DriftBottleManager;
import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

public class UserDialogAltAdapter extends RecyclerView.Adapter<UserDialogAltAdapter.UserAltViewHolder> {

    /**
     * Not copied; the owner's later changes to these records appear on the next bind.
     */
    public List<Record> items;

    public UserDialogAltAdapter(List<Record> items){
        this.items = items;
    }

    /**
     * Duplicate ids are dropped. A new record is put first, and the whole list is redrawn, not
     * just the inserted position.
     */
    public void addItem(Record aoAItem) {
        for(Record loItem : items){
            if(aoAItem.id == loItem.id ){
                return;
            }
        }

        items.add(0, aoAItem);
        notifyDataSetChanged(); // 通知 RecyclerView 数据已更改
    }

    public void removeItem(long anItemId) {
        for(Record loItem : items){
            if(loItem.id == anItemId){
                // Stopping the loop right after the remove keeps the for-each iterator from
                // throwing ConcurrentModificationException; any later records with the same id
                // stay.
                items.remove(loItem); // 从 List 中移除
                notifyDataSetChanged(); // 通知 RecyclerView 数据已更改
                break;
            }
        }
    }


    @Override
    public UserAltViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_dialog, parent, false);
        return new UserAltViewHolder(view);
    }


    @Override
    public void onBindViewHolder(UserAltViewHolder holder, int position) {
        Record loItem = items.get(position);


        // 设置项目点击事件
        holder.rootView.setOnClickListener(v -> {

            //如果有聊天图标
            if(loItem.views > 0){
                DriftBottleManager.getInstance().setPendingState(false, loItem.id);
            }
            ActivityHolder.getInstance().getActivity().showChatDriftbottleFragment(loItem);
        });

        // 设置数据到视图
        holder.nameText.setText(loItem.title);
        // The last-message text is read from the avatar field. gender 1 shows the picture label
        // instead, and level 1 below replaces either with a withdrawn notice.
        holder.contentText.setText(loItem.avatar);
        if(loItem.gender == 1){
            holder.contentText.setText("[图片]");
        }

        // 使用Glide加载图片到ImageView
        ((RequestBuilder) Glide.with(holder.avatar.getContext())
                .load(loItem.address) // 加载网络图片的URL
                .placeholder(R.mipmap.island_head)) // 设置占位图
                .into(holder.avatar); // 加载图片到ImageView


        String loString = ToastUtil.formatTime(loItem.likes);
        holder.timeText.setText(loString);

        //如果是pending状态，显示聊天图标
        if(loItem.views > 0){
            holder.statusIcon.setVisibility(View.VISIBLE);
        }else{
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }

        if(loItem.isAnonymous){
            // Inactive rows pass false to setSelectedState and get the gray name; active rows pass
            // true with the blue name.
            ToastUtil.setSelectedState(false, holder.avatar);
            holder.nameText.setTextColor(Color.parseColor("#999999"));
        }else{
            ToastUtil.setSelectedState(true, holder.avatar);
            holder.nameText.setTextColor(Color.parseColor("#2bafe3"));
        }

        //添加长按操作
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ActivityHolder.getInstance().getActivity().showReportFragment(loItem.id, 6);
                return true;
            }
        });

        boolean isMeSend = false;
        // A record whose distance matches the current uid was last sent by this user, which picks
        // the first-person withdrawn notice.
        if(loItem.distance == AppManager.getInstance().getCurrentUser().getUid()){
            isMeSend = true;
        }

        if(loItem.level == 1){
            if(isMeSend){
                holder.contentText.setText("你撤回了一条消息");
            }else{
                holder.contentText.setText("\"" + loItem.title + "\"撤回了一条消息");
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    //对应的viewholder，用于控制subview的填充内容
    public static class UserAltViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView contentText;
        public TextView timeText;
        public ImageView statusIcon;
        public View rootView;
        public UserAltViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_toux);
            nameText  = itemView.findViewById(R.id.txt_username3);
            contentText  = itemView.findViewById(R.id.textView76);
            timeText  = itemView.findViewById(R.id.textView75);
            TextView statusTest = itemView.findViewById(R.id.textView40);
            statusIcon  = itemView.findViewById(R.id.imageView36);

            rootView = itemView;
        }
    }
}
