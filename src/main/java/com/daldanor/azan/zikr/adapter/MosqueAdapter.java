/*
 * Lists nearby places held as PrayerLocation objects: getCityName gives the name, getTimeZone an
 * optional address prefix, getAccuracy a distance labelled in m or km, getAltitude the rating, and
 * latitude and longitude a map destination. When nextPageToken is non-null, a trailing row of view
 * type 1 holds a button that asks MosqueFragment.loadMosques for the next page with that token.
 * getItemCount and getItemViewType read the public list and token on every call, so they must
 * agree with each other whenever the caller changes them. Tapping a place shows MainActivity's
 * interstitial ad if it has loaded, then offers a Google Maps directions link through an app
 * chooser.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.button.MaterialButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.fragment.MosqueFragment;
import com.daldanor.azan.zikr.model.PrayerLocation;

import java.util.ArrayList;
import java.util.Locale;

public class MosqueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<PrayerLocation> mosques;
    /**
     * A null token means that there are no more pages and no button row; a caller that changes it
     * or the list must notify the adapter.
     */
    public String nextPageToken;
    private Context context;
    private MosqueFragment fragment;

    public MosqueAdapter(Context context, ArrayList<PrayerLocation> mosqueList, String nextPageToken, MosqueFragment fragment) {
        this.context = context;
        this.mosques = mosqueList;
        this.nextPageToken = nextPageToken;
        this.fragment = fragment;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 0 is a place row; any other type gets the next-page layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.mosque_item, viewGroup, false);
            return new MosqueViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mosque_next_page_item, viewGroup, false);
        return new NextPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 1) {
            NextPageViewHolder holder = (NextPageViewHolder) viewHolder;
            holder.nextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token field is read at click time, so the latest value is sent even if
                    // it changed after binding.
                    fragment.loadMosques(0, true, nextPageToken);
                }
            });
        } else {
            final MosqueViewHolder holder = (MosqueViewHolder) viewHolder;
            holder.nameText.setText(mosques.get(position).getCityName());
            // For example, 1549.6 rounds to 1550, so the km branch shows "1.5 km"; 999.6 rounds to
            // 1000 and shows "1.0 km"; 850.2 shows "850 m".
            int rounded = Math.round(mosques.get(position).getAccuracy());
            if (rounded >= 1000) {
                float km = mosques.get(position).getAccuracy() / 1000;
                // Formatting with Locale.ENGLISH gives a '.' decimal separator, so Float.valueOf
                // can parse the text back; this trims the value to one decimal place.
                float roundedKm = Float.valueOf(String.format(Locale.ENGLISH, "%.1f", km));
                // The unit choice repeats the branch condition, so this branch always says km and
                // the one below always says m. A null time zone drops the address prefix.
                holder.addressText.setText("\u200f" //  Right-to-Left mark
                        + (mosques.get(position).getTimeZone() == null ? "" :
                        mosques.get(position).getTimeZone() + " - ") +
                        context.getResources().getString(R.string.distance) + " "
                        + roundedKm + " " + (Math
                        .round(mosques.get(position).getAccuracy()) >=
                        1000 ? "km" : "m"));
            } else {
                holder.addressText.setText("\u200f" //  Right-to-Left mark
                        + (mosques.get(position).getTimeZone() == null ? "" :
                        mosques.get(position).getTimeZone() + " - ") +
                        context.getResources().getString(R.string.distance) + " "
                        + rounded + " " + (Math
                        .round(mosques.get(position).getAccuracy()) >=
                        1000 ? "km" : "m"));
            }

            // The rating bar shows the getAltitude value directly.
            holder.ratingBar.setRating(mosques.get(position).getAltitude());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The context must be a MainActivity, or the cast throws when a row is tapped.
                    // The ad is shown before the chooser opens.
                    if (((MainActivity) context).interstitialAd.isLoaded()) {
                        ((MainActivity) context).interstitialAd.show();
                    }
                    // Any exception while building or starting the intent is swallowed, so a
                    // failed tap does nothing.
                    try {
                        // The destination is passed as "latitude,longitude" in the daddr
                        // parameter.
                        String uriStr = "http://maps.google.com/maps?f=d&hl=en&daddr=" +
                                mosques.get(position).getLatitude() + "," + mosques.get(position).getLongitude();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse
                                (uriStr));
                        context.startActivity(Intent.createChooser(intent, "Select an application"));
                    } catch (Exception e) {

                    }

                }
            });
        }

    }


    private class MosqueViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView addressText;
        RatingBar ratingBar;
        ImageView iconView;

        MosqueViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.mosque_name);
            addressText = view.findViewById(R.id.mosque_address);
            ratingBar = view.findViewById(R.id.ratingBar);
            iconView = view.findViewById(R.id.list_icon);

        }
    }

    private class NextPageViewHolder extends RecyclerView.ViewHolder {
        MaterialButton nextPageButton;

        NextPageViewHolder(View view) {
            super(view);
            nextPageButton = view.findViewById(R.id.next_page);
        }
    }

    /**
     * For example, 20 places and a token give 21 rows, and position 20 is the button row.
     */
    @Override
    public int getItemCount() {

        if (nextPageToken != null)
            return mosques.size() + 1;
        return mosques.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to the list size is the button row, and only when a token
        // exists.
        if (nextPageToken != null) {
            if (position == mosques.size())
                return 1;
            return 0;
        }
        return 0;
    }

}
