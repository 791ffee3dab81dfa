/*
 * Fills a list of "about" rows from two string-array resources, pairing a title and a description
 * by index. When a row view is created, the app's version name is written over the first
 * description. Tapping the row at position 1 to 5 starts one action: a feedback email, the store
 * page, a share text, a Facebook page or the common-questions screen. Because getItemViewType
 * returns the position, each row gets its own view type and its own view holder.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.CommonQuestions;

public class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.AboutHolder> {
    private Context context;
    /**
     * Empty until the first onCreateViewHolder. The feedback email body also includes it.
     */
    private String appVersion = "";
    /**
     * getItemCount uses titles.length, so descriptions needs at least that many entries or binding
     * throws.
     */
    private String[] titles, descriptions;

    public AboutAdapter(Context context) {
        this.context = context;
        titles = this.context.getResources().getStringArray(R.array.about_titles);
        descriptions = this.context.getResources().getStringArray(R.array.about_descriptions);
    }

    @Override
    public AboutHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflate the layout view you have created for the list rows here

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.about, parent, false);

        try {
            // The version is read again for every new holder. If the lookup fails, appVersion
            // keeps its previous value, which is "" the first time.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Changes the in-memory array, so row 0 shows the version instead of its resource text.
        descriptions[0] = appVersion;
        return new AboutHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AboutHolder holder, final int position) {

        // The position is captured at bind time and is the one the click handler switches on.
        holder.title.setText(titles[position]);
        holder.description.setText(descriptions[position]);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 and rows past 5 do nothing when tapped.
                switch (position) {
                    case 1:
                        // A SENDTO with a mailto URI limits the chooser to apps that handle email
                        // addresses.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "feedback@mail.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                context.getResources().getString(R.string.feedback_title));
                        // Builds a body such as "OS: Android 9", then "Device: <manufacturer>
                        // <model>", then "App version: <versionName>", between dashed lines.
                        intent.putExtra(Intent.EXTRA_TEXT,
                                "--------------------\n" +
                                        context.getResources().getString(R.string.feedback_text) +
                                        "\nOS: Android " + Build.VERSION.RELEASE + "\nDevice: " +
                                        Build.MANUFACTURER + " " + Build.MODEL +
                                        "\nApp version: " + appVersion + "\n--------------------\n\n");
                        context.startActivity(Intent.createChooser(intent,
                                context.getResources().getString(R.string.send_email)));
                        break;
                    case 2:
                        // The market: scheme targets an installed store app. If none handles it,
                        // the catch opens the same listing as a web URL.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                        break;
                    case 3:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // The subject holds the bare store link, and the body puts the localized
                        // recommendation text before that link.
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                "http://play.google.com/store/apps/details?id=" + context.getPackageName());
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.recommend_to) + "\n" +
                                "http://play.google.com/store/apps/details?id=" + context.getPackageName());
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_via)));
                        break;
                    case 4:
                        context.startActivity(createFacebookIntent(context.getPackageManager(), "https://www.facebook.com/example.page/"));
                        break;
                    case 5:
                        context.startActivity(new Intent(context, CommonQuestions.class));
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**********
     * opening the facebook page
     **********/
    private static Intent createFacebookIntent(PackageManager packageManager, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInformation.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Unique per-position view types mean a holder is reused only for its own position, and
        // onCreateViewHolder runs once per row.
        return position;
    }

    class AboutHolder extends RecyclerView.ViewHolder {
        TextView title, description;

        AboutHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.about_title);
            description = itemView.findViewById(R.id.about_description);
        }
    }
}
