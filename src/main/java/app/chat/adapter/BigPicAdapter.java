/*
 * Shows picked images as tiles, followed by one add tile while fewer than maxCount images are
 * present. getItemCount, isAddItem and getItemViewType all work from pictures.size(), so the add
 * tile always sits at index pictures.size() and disappears once the list reaches maxCount. Tapping
 * the add tile calls the OnAddClickListener given to the constructor. Tapping an image's delete
 * button drops its record through IslandManager, removes the image from pictures and notifies the
 * RecyclerView. replacePictures sends no change events, so callers must notify the adapter after
 * using it.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.IslandManager;
import app.lifecycle.ItemClickListener;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnItemClickListener;

import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class BigPicAdapter extends RecyclerView.Adapter<BigPicAdapter.BigPicViewHolder> {

    /**
     * Optional long-press callback. It is checked for null at bind time, so it reaches only image
     * tiles bound after it is set.
     */
    public ItemClickListener itemLongClickListener;
    /**
     * Optional click callback with the same bind-time rule as the long-press one.
     */
    public OnItemClickListener itemClickListener;
    // 图片集合
    public List<LocalMedia> pictures = new ArrayList<>();
    // 子项响应添加图标的点击监听器
    public OnAddClickListener addListener;
    // 最大数量
    public int maxCount = 4;
    /**
     * Built once from the constructor's Context and reused to inflate every tile.
     */
    public LayoutInflater inflater;

    /**
     * The listener must be non-null whenever the add tile can be shown, because the add tile's
     * click handler calls it without checking.
     */
    public BigPicAdapter(Context context, OnAddClickListener listener) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.addListener = listener;
    }

    @NonNull
    @Override
    public BigPicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.item_throw_pic, parent, false);
        BigPicViewHolder viewHolder = new BigPicViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BigPicViewHolder viewHolder, int position) {

        // Type 1 is the add tile. For example, with 2 pictures, positions 0 and 1 are images and
        // position 2 is the add tile.
        if (getItemViewType(position) == 1) {
            viewHolder.image.setImageResource(R.mipmap.pic_big_bg);
            viewHolder.image.setOnClickListener((View view) -> {
                addListener.onAddClick();
            });
            // INVISIBLE rather than GONE keeps the delete button's space, so the add tile lays out
            // like an image tile.
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            // m is captured for the record id, while the position is read again at click time
            // because earlier removals shift the list.
            LocalMedia m = pictures.get(position);

            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setOnClickListener((View view) -> {
                // NO_POSITION means the holder is no longer tied to a laid-out item, so the click
                // is ignored.
                int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                // Skips positions past the end of the list, such as position 3 when there are only
                // 3 pictures.
                if (pictures.size() > adapterPosition) {
                    // 删除该图片结点
                    IslandManager.getInstance().removeThrowRecord(m.getId());

                    pictures.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                    // Rebinds every tile from the removed index onward so their captured items and
                    // positions match the shortened list.
                    notifyItemRangeChanged(adapterPosition, pictures.size());
                }
            });

            // Shows the compressed file rather than the original path, with the add background as
            // the placeholder.
            String path = m.getCompressPath();
            Glide.with(viewHolder.image.getContext()).load(path).centerCrop()
                    .placeholder(R.mipmap.pic_big_bg).into(viewHolder.image);

            // Click and long-press handlers are attached only when their listeners exist at bind
            // time.
            if (itemClickListener != null) {
                viewHolder.itemView.setOnClickListener((View view) -> {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    itemClickListener.onItemClick(view, adapterPosition);
                });
            }
            if (itemLongClickListener != null) {
                viewHolder.itemView.setOnLongClickListener((View view) -> {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    itemLongClickListener.onItemClick(viewHolder, adapterPosition, view);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                });
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Both types use the same layout, because onCreateViewHolder ignores the viewType.
        if (isAddItem(position)) {
            return 1;
        } else {
            return 2;
        }
    }

    // 如果当前位置是加号（位于所有图片末尾）返回true
    public final boolean isAddItem(int position) {
        // The slot right after the last picture is the add tile.
        if (position == pictures.size()) {
            return true;
        } else {
            return false;
        }
    }

    // 最大存在count+1个图片（最后有个添加图标）
    @Override
    public int getItemCount() {
        // With maxCount 4, 3 pictures give a count of 4 (3 images plus the add tile), while 4
        // pictures also give 4, with no add tile.
        if (pictures.size() < this.maxCount) {
            return pictures.size() + 1;
        } else {
            return pictures.size();
        }
    }

    public List<LocalMedia> getPictures() {
        // Returns a new empty list only if the field has been set to null; otherwise it returns
        // the live list itself.
        return (pictures == null ? new ArrayList<>() : pictures);
    }

    /**
     * Refills the existing list instead of swapping the reference, so lists earlier returned by
     * getPictures see the new contents.
     */
    public void replacePictures(List<LocalMedia> images) {
        pictures.clear();
        pictures.addAll(images);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemClickListener listener) {
        this.itemLongClickListener = listener;
    }

    // 点击添加图标时的回调
    public interface OnAddClickListener {
        void onAddClick();
    }

    /**
     * Caches the image view and the delete button found in item_throw_pic.
     */
    public static class BigPicViewHolder extends RecyclerView.ViewHolder {
        public ImageView deleteButton;
        public ImageView image;

        public BigPicViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.fiv);
            deleteButton = view.findViewById(R.id.iv_del);
        }
    }
}
