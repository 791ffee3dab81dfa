/*
 * Binds a list of RamadanDay entries to rows that show the day name, Ramadan day number, date,
 * fajr time and maghrib time. Odd rows get a dark background and PrimaryText text color. Because
 * getItemViewType returns the position, a holder is reused only for its own position, so the
 * odd-row colors set in onBindViewHolder never carry over to an even row.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.model.RamadanDay;

import java.util.List;

public class EmsaketAdapter extends RecyclerView.Adapter<EmsaketAdapter.EmsaketHolder> {
    private Context context;
    /**
     * Held by reference and shown in list order; getItemCount reads its size each time.
     */
    private List<RamadanDay> items;

    public EmsaketAdapter(Context context, List<RamadanDay> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public EmsaketHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflate the layout view you have created for the list rows here

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.emsakea_item, parent, false);

        return new EmsaketHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmsaketHolder holder, int position) {

        RamadanDay current = items.get(position);

        // Positions 1, 3, 5… are shaded. Even positions keep the colors from the layout.
        if (position % 2 != 0) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark_75));
            holder.dayName.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.ramadanDay.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.meladyDate.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.fajrTime.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.maghribTime.setTextColor(context.getResources().getColor(R.color.PrimaryText));
        }

        holder.dayName.setText(current.getDayName());
        holder.ramadanDay.setText(current.getRamadanDay());
        holder.meladyDate.setText(current.getDate());
        holder.fajrTime.setText(current.getFajr());
        holder.maghribTime.setText(current.getMaghrib());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps the styled holders tied to their rows.
        return position;
    }

    class EmsaketHolder extends RecyclerView.ViewHolder {

        TextView dayName;
        TextView ramadanDay;
        TextView meladyDate;
        TextView fajrTime;
        TextView maghribTime;

        EmsaketHolder(View itemView) {
            super(itemView);

            dayName = itemView.findViewById(R.id.dayName);
            ramadanDay = itemView.findViewById(R.id.ramadanDayNum);
            meladyDate = itemView.findViewById(R.id.dateMelady);
            fajrTime = itemView.findViewById(R.id.fajr);
            maghribTime = itemView.findViewById(R.id.magrib);

        }
    }
}
