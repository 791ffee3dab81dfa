/*
 * Shows ZikrCategory entries as tappable rows, each labelled with its Arabic name when
 * LocaleHelper reports the language "ar" and with its English name otherwise. RecyclerView's
 * create and bind callbacks pass straight to createItemHolder and bindItem, which inflate
 * library_main_item and fill its single TextView. Tapping a row starts LibraryContent and passes
 * the category's type id in the "type" extra, so that screen can tell which category to load.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.LibraryContent;
import com.daldanor.azan.zikr.model.ZikrCategory;
import com.daldanor.azan.zikr.utils.LocaleHelper;

import java.util.List;

public class LibraryAdapter2 extends RecyclerView.Adapter {

    private Context context;
    /**
     * Stored as given and read on every bind and count, so changes to this list show only after
     * the adapter is notified.
     */
    private List<ZikrCategory> items;

    public LibraryAdapter2(Context context, List<ZikrCategory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((LibraryViewHolder) viewHolder, position);
    }

    public LibraryViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.library_main_item, viewGroup, false);
        return new LibraryViewHolder(view);
    }

    /**
     * Any language other than "ar", including an unknown one, falls back to getNameEn.
     */
    public void bindItem(LibraryViewHolder holder, final int position) {
        holder.title.setText(LocaleHelper.getCurrentLanguage(context).equals("ar") ? items.get(position).getNameAr() : items.get(position)
                .getNameEn());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LibraryContent.class);
                // The position captured at bind time picks the item, so it matches the row as long
                // as the list is not changed without a rebind.
                intent.putExtra("type", items.get(position).getTypeId());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Returning the position makes each row its own view type, so a holder is recycled only into
     * the same position; createItemHolder ignores the type, so every row still uses the same
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Looks up the title view once per inflated row so binding does not search the view tree
     * again.
     */
    class LibraryViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        LibraryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.library_item_text);
        }
    }
}
