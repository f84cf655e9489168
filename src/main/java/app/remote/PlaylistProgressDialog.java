/*
 * Shows a non-cancellable-by-touch progress dialog while a playlist is imported, driven by local
 * broadcasts. onCreate registers one receiver for two actions. A file-count action updates the
 * text view, and a playlist-loaded action starts PlaylistActivity and dismisses the dialog. If the
 * load finishes while the fragment is paused, the launch waits for a flag that onResume checks.
 * The Cancel button only broadcasts a cancellation action for whatever runs the import, and
 * onDestroy removes the receiver.
 */
package app.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fk33.remote.paid.R;

public class PlaylistProgressDialog extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreate. It is used for the broadcast manager, the
     * dialog builder and the PlaylistActivity intents.
     */
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Assigned in onCreateDialog and later updated from the receiver.
     */
    private TextView filesReadView;
    /**
     * True only between onResume and onPause, so the receiver knows whether it can launch the
     * playlist immediately.
     */
    private boolean resumed = false;
    /**
     * Records that loading finished while the fragment was paused, so onResume opens the playlist
     * instead.
     */
    private boolean openPlaylistOnResume = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we will hook to this object to receive updates on the number of files being read.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check which event occurred and forward the details to the appropriate view

                String action = intent.getAction();
                // A null action is treated as empty, so the equals checks below match nothing
                // instead of throwing.
                if (action == null) {
                    action = "";
                }

                if (action.equals("fk33.remote.action_files_read_count")) {
                    // The count arrives as a string extra. For example, "12" is shown as "12"
                    // followed by a space and the files_read text. An intent without the extra
                    // leaves the view unchanged.
                    String details = intent.getStringExtra("no_of_files_read");
                    if (details != null) {
                        details = details + " " + getString(R.string.files_read);
                        filesReadView.setText(details);
                    }
                }

                if (action.equals("fk33.remote_action_playlist_loaded")) {
                    // if this fragment is in view, open the playlist. If not, set the flag to
                    // true so when its resumed, it opens the playlist
                    if (resumed) {
                        Intent playlistIntent = new Intent(PlaylistProgressDialog.this.context,
                                PlaylistActivity.class);
                        playlistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(playlistIntent);

                        // dismiss the dialog
                        dismiss();
                    } else {
                        openPlaylistOnResume = true;
                    }
                }
            }
        };

        // hook the receiver
        android.support.v4.content.LocalBroadcastManager localBroadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(context);

        IntentFilter filesReadCountIntentFilter =
                new IntentFilter("fk33.remote.action_files_read_count");
        // The same receiver is registered under two filters, so it gets both actions. The single
        // unregister in onDestroy removes both registrations.
        localBroadcastManager.registerReceiver(receiver, filesReadCountIntentFilter);

        IntentFilter openPlaylistFilter = new IntentFilter("fk33.remote_action_playlist_loaded");
        localBroadcastManager.registerReceiver(receiver, openPlaylistFilter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        View dialogView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.progress_dialog, null);
        filesReadView = dialogView.findViewById(R.id.files_read_view);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(getString(R.string.reading_playlist));
        filesReadView.setText(getString(R.string.zero_files_read));

        // Pressing Cancel closes the dialog through the builder's default button behavior, and the
        // broadcast is all it does toward stopping the import.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.support.v4.content.LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("fk33.remote.action_import_playlist_cancelled"));
            }
        });

        Dialog resultDialog = dialogBuilder.create();
        // Touches outside the dialog are ignored, so the progress view cannot be closed by
        // accident while files are read.
        resultDialog.setCanceledOnTouchOutside(false);
        return resultDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // Picks up a load that completed while the fragment was paused. The flag is not reset,
        // because the fragment is dismissed right afterwards.
        if (openPlaylistOnResume) {
            Intent intent = new Intent(context, PlaylistActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // close the receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(receiver);
    }
}
