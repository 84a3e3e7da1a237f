/*
 * Callback for a click on a RecyclerView item, giving its holder, position and view.
 */
package app.lifecycle;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, int position, View view);
}
