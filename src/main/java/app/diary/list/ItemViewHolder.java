/*
 * Caches one row's title, subtitle and image views, which EntryAdapter assigns once after
 * inflating the row.
 */
package app.diary.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
