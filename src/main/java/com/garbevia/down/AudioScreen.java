package com.garbevia.down;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * What the four audio screens share: their playlist requests and their two dialogs.
 */
final class AudioScreen {
    /** Dialog 3 is closed and dialog 2 shown with empty tags when a lookup takes longer. */
    static final long LOOKUP_TIMEOUT_MILLIS = 10000;

    interface TagsListener {
        /**
         * @param edited the edited values, in the order given; null when editing was cancelled
         */
        void onTags(String[] edited);
    }

    static IntentFilter playlistFilter(String actionPrefix) {
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Expands the manager's current playlist with the sample tracks and saves it to fileName. */
    static Intent expandIntent(Context context, Class<?> manager, String actionPrefix, String fileName) {
        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, context, manager);
        intent.putExtra("com.garbevia.down.PlaylistManager.extra.FILES_RES_ID", R.array.sample_files);
        intent.putExtra("com.garbevia.down.PlaylistManager.extra.TITLES_RES_ID", R.array.sample_titles);
        intent.putExtra("com.garbevia.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.sample_descriptions);
        intent.putExtra("com.garbevia.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.sample_track_types);
        intent.putExtra("com.garbevia.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        intent.putExtra("com.garbevia.down.PlaylistManager.extra.FILENAME", fileName);
        return intent;
    }

    static Dialog progressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.looking_up_track));
        dialog.setIndeterminate(true);
        return dialog;
    }

    /** The tag editor: one text field per value, prefilled, with its hint. */
    static Dialog tagDialog(Context context, int[] hints, String[] values, final TagsListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText[] fields = new EditText[values.length];
        for (int i = 0; i < values.length; i++) {
            fields[i] = new EditText(context);
            fields[i].setHint(hints[i]);
            fields[i].setText(values[i]);
            layout.addView(fields[i]);
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.edit_tags)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] edited = new String[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            edited[i] = fields[i].getText().toString();
                        }
                        listener.onTags(edited);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTags(null);
                    }
                })
                .create();
    }
}
