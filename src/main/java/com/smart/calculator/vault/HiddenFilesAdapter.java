/*
 * Binds HiddenFile rows to item_hidden_file views and turns button taps into calls on the listener
 * given to the constructor. getView reuses a recycled row when it gets one, sets the name, shows
 * the play button only for the type "video", and attaches new click listeners that capture that
 * position's file. The 0 resource id passed to the superclass goes unused here because getView
 * inflates the layout itself.
 */
package com.smart.calculator.vault;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists hidden files by name, each row with an unhide button and, for videos, a play button.
 */
public class HiddenFilesAdapter extends ArrayAdapter<FileDatabaseHelper.HiddenFile> {

    public interface OnItemClickListener {
        void onUnhideClick(FileDatabaseHelper.HiddenFile hiddenFile);
        void onPlayClick(FileDatabaseHelper.HiddenFile hiddenFile);
    }

    private final OnItemClickListener listener;

    public HiddenFilesAdapter(Context context, List<FileDatabaseHelper.HiddenFile> files, OnItemClickListener listener) {
        super(context, 0, files);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous item's visibility and listeners, so the steps
        // below reset both for the current file.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_hidden_file, parent, false);
        FileDatabaseHelper.HiddenFile file = getItem(position);
        ((TextView) row.findViewById(R.id.tvFileName)).setText(file.fileName);

        View btnPlay = row.findViewById(R.id.btnPlay);
        // Comparing on the literal means a null file type hides the button instead of throwing.
        btnPlay.setVisibility("video".equals(file.fileType) ? View.VISIBLE : View.GONE);
        // New listeners on each call, so a recycled row never calls back with the file it showed
        // before.
        btnPlay.setOnClickListener(new PlayClickListener(file));
        row.findViewById(R.id.btnUnhide).setOnClickListener(new UnhideClickListener(file));
        return row;
    }

    /**
     * Inner classes, not static ones, so they can reach the adapter's listener field.
     */
    class PlayClickListener implements View.OnClickListener {
        private final FileDatabaseHelper.HiddenFile file;
        PlayClickListener(FileDatabaseHelper.HiddenFile file) { this.file = file; }
        public void onClick(View v) { listener.onPlayClick(file); }
    }

    class UnhideClickListener implements View.OnClickListener {
        private final FileDatabaseHelper.HiddenFile file;
        UnhideClickListener(FileDatabaseHelper.HiddenFile file) { this.file = file; }
        public void onClick(View v) { listener.onUnhideClick(file); }
    }
}
