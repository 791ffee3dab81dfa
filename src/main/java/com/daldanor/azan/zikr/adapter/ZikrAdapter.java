/*
 * Shows Zikr entries held in a map keyed by row position, each with its title, its count text and
 * a bookmark icon that is filled or outlined according to isBookmarked. A tap on a row goes to the
 * ZikrListener's onZikrClick, and a tap on the bookmark icon goes to onBookmarkClick with the
 * row's current position. After a bookmark changes, the caller passes the new Zikr to updateItem,
 * which replaces that entry and redraws only that row.
 */
package com.daldanor.azan.zikr.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.model.Zikr;

import java.util.Map;

public class ZikrAdapter extends RecyclerView.Adapter {

    private ZikrListener listener;
    /**
     * Keys must run from 0 to size - 1, because getItemCount is the map size and bindItem looks
     * each position up as a key; a missing key gives null and bindItem then fails.
     */
    private Map<Integer, Zikr> zikrs;

    public ZikrAdapter(Map<Integer, Zikr> zikrs, ZikrListener listener) {
        this.zikrs = zikrs;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ZikrViewHolder) viewHolder, position);
    }


    public ZikrViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.zikr_list_item, viewGroup, false);
        return new ZikrViewHolder(view);
    }

    public void bindItem(final ZikrViewHolder holder, int position) {
        final Zikr zikr = zikrs.get(position);
        holder.zikrText.setText(zikr.getTitle());
        holder.zikrCount.setText(zikr.getCount());
        if (!zikr.isBookmarked())
            holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
        else
            holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_black_24dp);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onZikrClick(zikr);
            }
        });
        holder.bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the icon is tapped rather than when the row is bound,
                // so it follows any moves; RecyclerView returns NO_POSITION (-1) for a row that is
                // being removed.
                listener.onBookmarkClick(zikr, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return zikrs.size();
    }

    /**
     * Putting at an existing key replaces the entry without changing the count, so only that row
     * needs rebinding.
     */
    public void updateItem(int position, Zikr zikr) {
        zikrs.put(position, zikr);
        notifyItemChanged(position);
    }

    public interface ZikrListener {
        void onZikrClick(Zikr zikr);

        void onBookmarkClick(Zikr zikr, int position);
    }

    class ZikrViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView bookmarkIcon;
        TextView zikrText;
        TextView zikrCount;

        ZikrViewHolder(View itemView) {
            super(itemView);
            bookmarkIcon = itemView.findViewById(R.id.zikr_list_bookmark);
            zikrText = itemView.findViewById(R.id.zikr_text);
            zikrCount = itemView.findViewById(R.id.zikr_count);

        }
    }

    /**
     * Each position is its own view type, so a holder is recycled only into the same row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
