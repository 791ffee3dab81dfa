/*
 * Builds one row per day of a month, showing the Gregorian day, an adjusted Hijri day and five
 * prayer times taken from the map that AzanHelper.getMonthPrayerTimes returns. The map and today
 * are fixed in the constructor, so the row count and today's highlight do not change while the
 * adapter lives. Even rows are transparent, odd rows get a dark tint, and today's row gets the
 * accent colour whatever its parity. Times are parsed as HH:mm and shown as h:mm. A parse failure
 * ends the filling of that row quietly.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public class MonthPrayerAdapter extends RecyclerView.Adapter {

    private Context context;
    private DateTime today;
    private DateTime month;
    /**
     * Keyed by day of month starting at 1, so row position p reads key p + 1. The size of this map
     * is the row count. Each list is read at indices 0, 2, 3, 5 and 6; indices 1 and 4 are not
     * shown.
     */
    private Map<Integer, ArrayList<String>> prayerTimes;


    public MonthPrayerAdapter(Context context, DateTime month) {
        this.context = context;
        this.month = month;
        this.today = DateTime.now();
        this.prayerTimes = AzanHelper.getMonthPrayerTimes(context, month);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((MonthViewHolder) viewHolder, position);
    }

    public MonthViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.month_prayer_item, viewGroup, false);
        return new MonthViewHolder(view);
    }


    public void bindItem(MonthViewHolder holder, int position) {
        // For example, position 0 reads the entry for day 1.
        ArrayList<String> times = prayerTimes.get(position + 1);
        // Even rows get a transparent background unless this is today's row. Today's row is the
        // one where today matches position + 1 on getDayOfMonth() and matches month on getMonthOfYear() and getYear().
        if (position % 2 == 0 && (today.getDayOfMonth() != position + 1 || today
                .getMonthOfYear() != month.getMonthOfYear() || today.getYear() != month.getYear()))
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        else {
            // This branch is reached by odd rows and by today's row. For example, position 3 (day
            // 4) on a day that is not today gets colorPrimaryDark_75, while today's row gets
            // colorAccent_70 even at an even position.
            if (today.getDayOfMonth() == position + 1 && today.getMonthOfYear() == month.getMonthOfYear() && today
                    .getYear() == month.getYear())
                holder.itemView.setBackgroundColor(context.getResources()
                        .getColor(R.color.colorAccent_70));
            else
                holder.itemView.setBackgroundColor(context.getResources()
                        .getColor(R.color.colorPrimaryDark_75));
            // Text colours are set only in this branch; transparent rows keep the colours from the
            // layout.
            holder.dayText.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.dhuhrText.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.asrText.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.fajrText.setTextColor(context.getResources().getColor(R.color.PrimaryText));
            holder.maghribText.setTextColor(context.getResources()
                    .getColor(R.color.PrimaryText));
            holder.ishaText.setTextColor(context.getResources().getColor(R.color.PrimaryText));
        }


        // dayText is set first, so the day label still appears when a later time fails to parse;
        // the fields after a failing time keep their old text. withDayOfMonth in getHijriDay
        // throws an IllegalArgumentException subclass for a day the month lacks, and that is also
        // caught here.
        try {
            // Both numbers are padded to two digits: the day of the month and the value from
            // getHijriDay.
            holder.dayText.setText(context.getString(R.string.hijri_melady_day,
                    formatTwoDigits(position + 1), formatTwoDigits(getHijriDay(position + 1))));
            // h is a 12-hour field with no AM/PM marker, so "13:05" is shown as "1:05".
            holder.fajrText.setText(parseTime(times.get(0)).toString("h:mm"));
            holder.dhuhrText.setText(parseTime(times.get(2)).toString("h:mm"));
            holder.asrText.setText(parseTime(times.get(3)).toString("h:mm"));
            holder.maghribText.setText(parseTime(times.get(5)).toString("h:mm"));
            holder.ishaText.setText(parseTime(times.get(6)).toString("h:mm"));

        } catch (IllegalArgumentException ignored) {
        }
    }


    class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView dayText;
        TextView fajrText;
        TextView dhuhrText;
        TextView asrText;
        TextView maghribText;
        TextView ishaText;

        MonthViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.month_item_day);
            dhuhrText = itemView.findViewById(R.id.month_item_duhr);
            fajrText = itemView.findViewById(R.id.month_item_fajr);
            asrText = itemView.findViewById(R.id.month_item_asr);
            maghribText = itemView.findViewById(R.id.month_item_magrib);
            ishaText = itemView.findViewById(R.id.month_item_isha);

        }
    }

    /**
     * Adjusts the given day's date with AzanHelper.adjustHijriDate and returns its day of the month.
     * This value fills the second slot of hijri_melady_day.
     */
    private int getHijriDay(int day) {
        // Keeps the month's year, month and time of day and replaces only the day, which must
        // exist in that month.
        DateTime date = month.withDayOfMonth(day);
        DateTime adjusted = AzanHelper.adjustHijriDate(context, date);
        return adjusted.getDayOfMonth();
    }

    private String formatTwoDigits(int number) {
        // Locale.ENGLISH keeps the digits ASCII, so for example 7 becomes "07".
        return String.format(Locale.ENGLISH, "%02d", number);
    }

    /**
     * Only the formatted time of the result is used, so the date Joda fills in for a time-only
     * pattern has no effect. The rethrow drops the original message, and bindItem's catch ends the
     * row's filling.
     */
    private DateTime parseTime(String time) {
        try {
            return DateTime.parse(time, org.joda.time.format.DateTimeFormat.forPattern("HH:mm"));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Returns one row per map entry, matching the day keys starting at 1.
     */
    @Override
    public int getItemCount() {
        return prayerTimes.size();
    }

}
