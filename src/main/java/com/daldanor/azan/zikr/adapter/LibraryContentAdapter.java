/*
 * Lists AudioItem entries, each with play, download and remove buttons, and expects the hosting
 * Context to be a LibraryContent, whose public playingIndex and playState fields it reads and
 * writes as shared playback state. The caller's FileCallback receives the button actions:
 * onProgress stops the playing row, onCompleted plays a row, and onFailed asks for a download. An
 * item counts as downloaded when its file exists under the app files directory's audio folder,
 * named by DownloadService.getFileName from the item's path. After a state change or a file
 * deletion the adapter calls notifyDataSetChanged so that every button matches the new state.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.support.design.button.MaterialButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.LibraryContent;
import com.daldanor.azan.zikr.model.AudioItem;
import com.daldanor.azan.zikr.service.DownloadService;
import com.daldanor.azan.zikr.utils.FileCallback;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.daldanor.azan.zikr.utils.PlaybackState;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.List;

public class LibraryContentAdapter extends RecyclerView.Adapter {

    private List<AudioItem> items;
    private Context context;
    /**
     * Receives every row action; which callback method each button triggers is set in bindItem.
     */
    private FileCallback downloader;

    public LibraryContentAdapter(List<AudioItem> items, Context context, FileCallback downloader) {
        this.items = items;
        this.context = context;
        this.downloader = downloader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ContentViewHolder) viewHolder, position);
    }

    public ContentViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.library_content_item, viewGroup, false);
        return new ContentViewHolder(view);
    }

    /**
     * Casting context to LibraryContent throws ClassCastException if the adapter was built with
     * any other Context. A playingIndex of -1 means that no row is playing, because no position
     * equals -1.
     */
    public void bindItem(ContentViewHolder holder, final int position) {

        holder.title.setText(LocaleHelper.getCurrentLanguage(context).equals("ar") ? items.get(position).getNameAr() : items.get(position)
                .getNameEn());
        if (((LibraryContent) context).playingIndex == position) {
            holder.playButton.setText(context.getString(R.string.stop));
            holder.playButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_stop_black_24dp));
        } else {
            holder.playButton.setText(context.getString(R.string.play));
            holder.playButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_black_24dp));
        }

        // The path is rebuilt on each bind, so a file added or removed elsewhere is reflected the
        // next time this row is drawn.
        final File audioFile = new File(context.getFilesDir().getAbsolutePath() + "/audio/" + DownloadService.getFileName(items.get(position)
                .getPath
                        ()));
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the playing row clears playingIndex and redraws before calling
                // onProgress, so its button already shows play; playState is left unchanged on
                // this path.
                if (((LibraryContent) context).playingIndex == position) {
                    ((LibraryContent) context).playingIndex = -1;
                    LibraryContentAdapter.this.notifyDataSetChanged();
                    downloader.onProgress(position, audioFile);
                } else {
                    // If another row is playing, it is reset to -1 and redrawn first, so its
                    // button returns to play, and the state too, so the play request that then
                    // goes through onCompleted plays this item instead of pausing that one.
                    if (((LibraryContent) context).playingIndex != -1) {
                        ((LibraryContent) context).playingIndex = -1;
                        ((LibraryContent) context).playState = PlaybackState.NORMAL;
                        LibraryContentAdapter.this.notifyDataSetChanged();
                    }
                    downloader.onCompleted(items.get(position), position, audioFile);
                }
            }
        });
        // Both branches set the download button's enabled state and the remove button's
        // visibility, so a row that is rebound after a download or a delete switches cleanly
        // between the two looks.
        if (audioFile.exists()) {
            holder.downloadButton.setEnabled(false);
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(context).title(R.string.delete).content(R.string.delete_content).negativeText(R.string.no)
                            .positiveText(R.string.yes)
                            .onPositive
                                    (new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // The list is redrawn only when the delete succeeds;
                                            // if it fails, the row keeps showing the file as
                                            // present and no message is shown.
                                            if (audioFile.delete()) {
                                                LibraryContentAdapter.this.notifyDataSetChanged();
                                            }
                                        }
                                    })
                            .show();

                }
            });
        } else {
            holder.downloadButton.setEnabled(true);
            holder.removeButton.setVisibility(View.GONE);
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A download request for this item goes through onFailed.
                    downloader.onFailed(items.get(position));
                }
            });
        }
    }

    /**
     * Same per-position view type as the other adapters, so a holder is reused only at its own
     * position.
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
     * Caches the title and the three buttons of library_content_item, found once per inflated row.
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        MaterialButton playButton;
        MaterialButton downloadButton;
        MaterialButton removeButton;

        ContentViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_text);
            playButton = itemView.findViewById(R.id.audio_play);
            downloadButton = itemView.findViewById(R.id.audio_download);
            removeButton = itemView.findViewById(R.id.audio_remove);
        }
    }
}
