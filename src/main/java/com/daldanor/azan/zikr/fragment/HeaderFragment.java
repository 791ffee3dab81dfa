/*
 * Shows one header page for a prayer: its name, time, city and image, plus a countdown to that
 * prayer. newInstance stores the values as arguments, onCreate reads them back, onCreateView finds
 * the views, and onActivityCreated fills them and starts a CountDownTimer that ticks each second.
 * onActivityCreated relies on the views found in onCreateView, and onDestroyView cancels the timer
 * that it started.
 */
package com.daldanor.azan.zikr.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.List;
import java.util.Locale;

import org.joda.time.Period;

public class HeaderFragment extends Fragment
{
    private String prayerName;
    private String prayerTime;
    private String city;
    private int prayerIndex, imageResId;

    private TextView prayerNameView, prayerTimeView, cityView, nextTimeView;
    private ImageView imageView;
    private CountDownTimer countdown;

    public static HeaderFragment newInstance (String prayerName, String prayerTime, String city, int imageResId, int prayerIndex)
    {
        HeaderFragment h = new HeaderFragment();
        // Kept as arguments, which come back when the system recreates the fragment.
        Bundle args = new Bundle();
        args.putString("prayerName", prayerName);
        args.putString("prayerTime", prayerTime);
        args.putString("city", city);
        args.putInt("prayerIndex", prayerIndex);
        args.putInt("imageResId", imageResId);
        h.setArguments(args);
        return h;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Works when the fragment is built through newInstance; with no arguments getArguments()
        // returns null and this line throws.
        prayerName = getArguments().getString("prayerName");
        prayerTime = getArguments().getString("prayerTime");
        city = getArguments().getString("city");
        prayerIndex = getArguments().getInt("prayerIndex");
        imageResId = getArguments().getInt("imageResId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.header_pager, container, false);

        prayerNameView = view.findViewById(R.id.header_prayer_name);
        prayerTimeView = view.findViewById(R.id.header_prayer_time);
        cityView = view.findViewById(R.id.header_city);
        nextTimeView = view.findViewById(R.id.header_prayer_next_time);
        imageView = view.findViewById(R.id.header_image);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        prayerNameView.setText(prayerName);
        prayerTimeView.setText(prayerTime);
        cityView.setText(city);
        imageView.setImageResource(imageResId);

        List<Long> timeList;
        long timeUntilNext;
        // Maps a page index to a prayer type for AzanHelper: indexes 0 to 3 pass through, 4
        // becomes 5 and 5 becomes 6, so type 4 is never requested. An index above 5 throws
        // ArrayIndexOutOfBoundsException.
        int[] prayerTypes = new int[]{0, 1, 2, 3, 5, 6};

        timeList = AzanHelper.getMillisUntilPrayers(getActivity(), prayerTypes[prayerIndex]);
        // Only the first entry of the returned list sets the countdown length.
        timeUntilNext = timeList.get(0);

        countdown = new CountDownTimer(timeUntilNext, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                Period remaining = new Period(millisUntilFinished);
                // Period built from milliseconds keeps hours, minutes and seconds; for example
                // 3,725,000 ms is 1 h 2 min 5 s, shown as (-01:02:05). Locale.ENGLISH keeps ASCII
                // digits.
                nextTimeView.setText(String.format(Locale.ENGLISH, "(-%02d:%02d:%02d)", remaining.getHours(), remaining.getMinutes(), remaining.getSeconds()));
            }


            @Override
            public void onFinish()
            {
                // Shown once the countdown reaches zero; the timer is not restarted here.
                nextTimeView.setText("--");
            }
        };
        countdown.start();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The next onActivityCreated starts a new countdown for the new view.
        countdown.cancel();
    }
}
