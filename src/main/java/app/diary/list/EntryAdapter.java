/*
 * Shows Article rows in a RecyclerView. onCreateViewHolder inflates layoutId and caches three
 * views in an ItemViewHolder, and onBindViewHolder fills them from the article at that position
 * with its title, a Picasso image, a date and meta subtitle, and an icon chosen by tag and
 * highlight. The public items, layoutId and context fields must be set before the list is shown.
 */
package app.diary.list;

import com.garrotix.R;

import app.rss.Article;

import androidx.core.content.ContextCompat;

import app.ui.RowClickListener;

import app.ui2.UiHelper;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;


import text.StringBuilders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class EntryAdapter extends RecyclerView.Adapter {
    public ArrayList items;
    public int layoutId;
    public Context context;

    @Override
    public final int getItemCount() {
        ArrayList list = this.items;
        // A null list counts as empty, so nothing is bound before items is set.
        return list == null ? 0 : list.size();
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are just positions, so they shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        Article item = (Article) this.items.get(position);
        Locale.setDefault(Locale.getDefault());
        Date date = item.date;
        new SimpleDateFormat();
        // The date shows as a two-digit day, the full month name and a four-digit year in the
        // default locale.
        String simpleDate = new SimpleDateFormat("dd MMMM yyyy").format(date);
        holder.titleView.setText(item.title);

        // The shared image loader, created on first use from the provider context.
        Picasso loader2 = Picasso.get();
        String path = item.path;

        RequestCreator request;
        // A null path is passed on as a null Uri, while a blank or whitespace-only path throws
        // instead.
        if (path == null) {
            request = loader2.load((Uri) null);
        } else {
            if (path.trim().length() == 0) {
                throw new IllegalArgumentException("Path must not be empty.");
            }

            Uri uri = Uri.parse(path);
            request = loader2.load(uri);
        }

        // The picture is fitted to the view and cropped around its centre.
        request.placeholder(2131231411);
        request.fit();
        request.centerCrop(Gravity.CENTER);
        request.into(holder.iconView);

        // Joins date, meta and extra with "  |  " between each.
        holder.subtitleView.setText(StringBuilders.of(simpleDate, "  |  ").append(item.meta).append("  |  ").append(item.extra).toString());

        // The "important" tag wins over highlighted alone, and each branch sets the drawable,
        // including clearing it, because a recycled row still carries the last row's icon.
        if (item.tags.contains("important")) {
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                item.highlighted ? UiHelper.tintedIcon : UiHelper.tintedIconGray, null, null, null
            );
        } else if (item.highlighted) {
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, 2131231445), null, null, null
            );
        } else {
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // The listener gets this row's position, the value 2 and this adapter.
        holder.itemView.setOnClickListener(new RowClickListener(position, 2, this));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        ItemViewHolder holder = new ItemViewHolder(itemView);
        holder.titleView = itemView.findViewById(R.id.name_text);
        holder.subtitleView = itemView.findViewById(R.id.check_icon);
        holder.iconView = itemView.findViewById(R.id.input);
        return holder;
    }
}
