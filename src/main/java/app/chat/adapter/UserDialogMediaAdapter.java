/*
 * Builds conversation rows from a shared Record list. A tap clears the pending flag through
 * VoiceFateManager2.updateVoiceFateOpen when views is above 0, and a long press reports with 10.
 * The preview text is decided in three steps: the avatar field, then a label for gender 1 or 2,
 * then a withdrawn notice when level is 1.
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
import app.base.AppManager;
import app.base.VoiceFateManager2;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.util.List;

/**
 * Adapter for the media dialog list; besides images it labels voice content, and a click opens
 * showChatVoicefateFragment.
 */
public class UserDialogMediaAdapter extends RecyclerView.Adapter<UserDialogMediaAdapter.UserMediaViewHolder> {

    /**
     * Not copied; adding, removing or changing records elsewhere needs a notify call before the
     * rows reflect it.
     */
    public List<Record> items;

    public UserDialogMediaAdapter(List<Record> items){
        this.items = items;
    }

    /**
     * The id check keeps one row per record id. A new record goes to index 0, and
     * notifyDataSetChanged redraws every row.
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
            // The loop breaks as soon as one record is removed, because continuing a for-each over
            // a list just modified would throw ConcurrentModificationException.
            if(loItem.id == anItemId){
                items.remove(loItem); // 从 List 中移除
                notifyDataSetChanged(); // 通知 RecyclerView 数据已更改
                break;
            }
        }
    }


    @Override
    public UserMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_dialog, parent, false);
        return new UserMediaViewHolder(view);
    }


    @Override
    public void onBindViewHolder(UserMediaViewHolder holder, int position) {
        Record loItem = items.get(position);


        // 设置项目点击事件
        holder.rootView.setOnClickListener(v -> {

            //如果有聊天图标
            if(loItem.views > 0){
                VoiceFateManager2.getInstance().updateVoiceFateOpen(false, loItem.id);
            }
            ActivityHolder.getInstance().getActivity().showChatVoicefateFragment(loItem);
        });

        // 设置数据到视图
        holder.nameText.setText(loItem.title);
        holder.contentText.setText(loItem.avatar);

        // gender 1 gives [图片] and gender 2 gives [语音]; any other value keeps the avatar field as
        // the preview.
        if(loItem.gender == 1){
            holder.contentText.setText("[图片]");
        }else if(loItem.gender == 2){
            holder.contentText.setText("[语音]");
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
            // VISIBLE and INVISIBLE both keep the icon's space, so the row layout does not shift
            // between pending and cleared rows.
            holder.statusIcon.setVisibility(View.VISIBLE);
        }else{
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }

        if(loItem.isAnonymous){
            // false goes to setSelectedState for inactive rows and true for active ones, matched with
            // the gray or blue name.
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
                ActivityHolder.getInstance().getActivity().showReportFragment(loItem.id, 10);
                return true;
            }
        });

        boolean isMeSend = false;
        // distance equal to the current user's uid means this user sent the last message. Only the
        // withdrawn notice reads this.
        if(loItem.distance == AppManager.getInstance().getCurrentUser().getUid()){
            isMeSend = true;
        }

        // Checked last, so a withdrawn message overrides both the stored preview and the media
        // labels.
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
    public static class UserMediaViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView contentText;
        public TextView timeText;
        public ImageView statusIcon;
        public View rootView;
        public UserMediaViewHolder(View itemView) {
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
