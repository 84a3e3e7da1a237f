/*
 * Shows conversations from a shared Record list as rows with name, preview text, time, avatar and
 * a pending icon. A tap opens the chat, and a long press opens a report. addItem and removeItem
 * edit the list and redraw every row. onBindViewHolder sets its listeners again on each bind, so
 * they always act on the row's current record.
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
import app.base.ChatManager;
import app.base.AppManager;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

public class UserDialogAdapter extends RecyclerView.Adapter<UserDialogAdapter.UserViewHolder> {

    /**
     * Held by reference; records mutated by the owner show up on the next bind.
     */
    public List<Record> items;

    public UserDialogAdapter(List<Record> items){
        this.items = items;
    }

    /**
     * A record whose id is already listed is ignored. Otherwise it goes to index 0, so added
     * records come first.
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
            // Breaking right after remove stops the for-each iterator from moving on over a
            // changed list, which would throw ConcurrentModificationException. Only the first
            // record with that id is removed.
            if(loItem.id == anItemId){
                items.remove(loItem); // 从 List 中移除
                notifyDataSetChanged(); // 通知 RecyclerView 数据已更改
                break;
            }
        }
    }


    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_dialog, parent, false);
        return new UserViewHolder(view);
    }


    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        Record loItem = items.get(position);

        // A closed record stays in the list and in getItemCount; only its view is hidden. The else
        // branch undoes this for reused views.
        if(loItem.isClosed){
            holder.itemView.setVisibility(View.GONE);
        }else{
            holder.itemView.setVisibility(View.VISIBLE);
        }

        // 设置项目点击事件
        holder.rootView.setOnClickListener(v -> {

            //如果有聊天图标
            if(loItem.views > 0){
                ChatManager.getInstance().setChatOpen(false, loItem.id);
            }
            ActivityHolder.getInstance().getActivity().showChatFragment(loItem);
        });

        // 设置数据到视图
        holder.nameText.setText(loItem.title);
        // The preview comes from the avatar field. gender 1 replaces it with the picture label,
        // and the withdrawn check at the end overrides both.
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
            // setSelectedState gets false for inactive rows and true for active ones; keep this
            // paired with the name color below.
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
                // The report screen gets the record id and 5; the other two list adapters here
                // pass 6 and 10.
                ActivityHolder.getInstance().getActivity().showReportFragment(loItem.id, 5);
                return true;
            }
        });

        boolean isMeSend = false;
        // When distance equals the current user's uid, the last message is one's own. A withdrawn
        // record then reads as your own withdrawal; otherwise the title is quoted as the one who
        // withdrew.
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
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView contentText;
        public TextView timeText;
        public ImageView statusIcon;
        public View rootView;
        public UserViewHolder(View itemView) {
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
