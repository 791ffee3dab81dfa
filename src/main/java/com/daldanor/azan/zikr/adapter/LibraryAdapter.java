/*
 * Lists local audio file names, and each row has a play/stop button and a delete button. Which row
 * is marked as playing, and the playback state, live in fields of the hosting ExistsAudioActivity,
 * so the context must be that activity. The adapter reads and clears those fields and passes play
 * or stop requests to the FileCallback listener. A currentItemPosition of -1 means no row is
 * marked; this adapter only ever sets it to -1.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.button.MaterialButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.ExistsAudioActivity;
import com.daldanor.azan.zikr.utils.FileCallback;
import com.daldanor.azan.zikr.utils.PlaybackState;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.LibraryHolder> {
    /**
     * Shared list. A successful delete removes the file's entry from it.
     */
    private ArrayList<String> fileNames;
    private Context context;
    private FileCallback listener;

    public LibraryAdapter(ArrayList<String> fileNames, Context context, FileCallback listener) {
        this.fileNames = fileNames;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public LibraryHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflate the layout view you have created for the list rows here

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_content_item, parent, false);
        return new LibraryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LibraryHolder holder, final int position) {

        holder.title.setText(fileNames.get(position));
        // Every file listed here is already on the device, so download is hidden and remove is
        // shown.
        holder.downloadButton.setVisibility(View.GONE);
        holder.removeButton.setVisibility(View.VISIBLE);

        // The marked row shows the stop label and icon, and every other row shows play.
        if (((ExistsAudioActivity) context).currentItemPosition == position) {
            holder.playButton.setText(context.getString(R.string.stop));
            holder.playButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_stop_black_24dp));
        } else {
            holder.playButton.setText(context.getString(R.string.play));
            holder.playButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_volume_up_black_24dp));
        }

        // Files live under the app's files directory, e.g. "a.mp3" resolves to
        // <filesDir>/audio/a.mp3.
        final File file = new File(context.getFilesDir().getAbsolutePath() + "/audio/" + fileNames.get(position));

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the marked row clears the mark and reports onProgress. Tapping any other
                // row clears an existing mark first, with the state, so that onCompleted (given
                // null) plays the tapped file instead of pausing or resuming the marked one.
                if (((ExistsAudioActivity) context).currentItemPosition == position) {
                    ((ExistsAudioActivity) context).currentItemPosition = -1;

                    // Rebinds every row so the cleared mark no longer shows a stop button.
                    notifyDataSetChanged();

                    listener.onProgress(position, file);

                } else {
                    if (((ExistsAudioActivity) context).currentItemPosition != -1) {
                        ((ExistsAudioActivity) context).currentItemPosition = -1;
                        ((ExistsAudioActivity) context).playbackState = PlaybackState.NORMAL;
                        notifyDataSetChanged();
                    }
                    // Passing null together with the tapped position and file asks the listener to
                    // start this file.
                    listener.onCompleted(null, position, file);
                }
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .title(R.string.delete)
                        .content(R.string.delete_content)
                        .negativeText(R.string.no)
                        .positiveText(R.string.yes)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                // The listener hears about this file before it is deleted. It
                                // stops playback, so no row stays marked as playing.
                                listener.onProgress(position, file);
                                ((ExistsAudioActivity) context).currentItemPosition = -1;
                                notifyDataSetChanged();

                                // The list changes only if the file was actually deleted. If the
                                // delete fails, the row stays even though the listener was already
                                // notified.
                                if (file.delete()) {
                                    // Example: deleting position 1 of 4 names leaves 3, and
                                    // notifyItemRangeChanged(1, 3) rebinds rows 1 onward with
                                    // their new positions.
                                    fileNames.remove(position);
                                    notifyItemRemoved(position);
                                    // rebind the following rows so their positions stay current
                                    notifyItemRangeChanged(position, fileNames.size());
                                }
                            }
                        })
                        .show();

            }
        });
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so a holder is reused only for its own row.
        return position;
    }


    class LibraryHolder extends RecyclerView.ViewHolder {

        TextView title;
        MaterialButton playButton;
        MaterialButton downloadButton;
        MaterialButton removeButton;

        LibraryHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.audio_text);
            playButton = itemView.findViewById(R.id.audio_play);
            downloadButton = itemView.findViewById(R.id.audio_download);
            removeButton = itemView.findViewById(R.id.audio_remove);
        }
    }
}
