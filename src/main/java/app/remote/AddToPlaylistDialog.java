/*
 * Builds the "add to playlist" dialog from two fragment arguments: a playlist file-name array and
 * the index of the row being added. The hosting activity must implement AddToPlaylistListener,
 * which onAttach checks. Each name is shown without its .m3u or .m3u8 ending, but a tap reports
 * the full original name and then dismisses the dialog. The positive button reports an empty name
 * instead. MainActivity.themeMode picks the dark or light dialog style.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fk33.remote.paid.R;

import java.util.Arrays;

public class AddToPlaylistDialog extends DialogFragment {

    interface AddToPlaylistListener {
        void onPlaylistChosen(String playlist, int rowIndex);
    }

    private AddToPlaylistListener parent;

    /**
     * Stores the host as the listener that both click handlers call, so the cast must succeed
     * before onCreateDialog runs; any other host fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            parent = (AddToPlaylistListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddToPlaylistParent");
        }
    }

    /**
     * The layout is inflated with a null root because the AlertDialog, not a parent view, owns it;
     * the annotation silences the lint warning about that.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctw;
        // A themeMode of 0 selects the dark style; any other value selects the light one.
        if (MainActivity.themeMode == 0) {
            ctw = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);
        } else {
            ctw = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        // If no inflater is returned, view stays null and every later step that needs it is
        // skipped, leaving a dialog with no list.
        if (inflater != null) {
            view = inflater.inflate(R.layout.dialog_add_to_playlist, null);
        }

        // Get the listview and create adapter
        ListView playlistListView = null;
        if (view != null) {
            playlistListView = view.findViewById(R.id.add_to_pl_lv);
        }

        if (playlistListView != null) {
            Bundle arguments = getArguments();
            int amount;
            String[] playlists = null;

            // Missing arguments or a missing array leave the list empty with no message; only an
            // empty array shows the "none found" text.
            if (arguments != null){
                String[] array = arguments.getStringArray("key_m3u_playlists_array");
                if (array != null) {
                    // Copies the array so the dialog keeps its own array, separate from the one in
                    // the Bundle.
                    playlists = Arrays.copyOf(array, array.length);
                }

                if (playlists != null) {
                    amount = playlists.length;

                    if (amount > 0) {
                        String[] displayStrings = new String[amount];

                        for (int i = 0; i < amount; i++) {
                            String current = playlists[i];
                            String displayString = current;

                            // ".m3u" is removed first and ".m3u8" is then checked on the result.
                            // "Rock.m3u" becomes "Rock", and "Mix.m3u8" becomes "Mix" because it
                            // does not end with ".m3u".
                            if (current.endsWith(".m3u")) {
                                displayString = current.substring(0, current.length() - 4);
                            }
                            if (displayString.endsWith(".m3u8")) {
                                displayString = displayString.substring(0, displayString.length() - 5);
                            }

                            displayStrings[i] = displayString;
                        }

                        // Fill in the ListView
                        android.app.Activity activity = getActivity();
                        if (activity != null) {
                            playlistListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, displayStrings));

                            // The anonymous listener can only capture a final variable. Positions
                            // in displayStrings line up with this array, so a tapped position
                            // picks the full file name.
                            final String[] finalPlaylists = playlists;
                            playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The row index is read from the arguments again at click time
                                    // and passed on unchanged.
                                    AddToPlaylistDialog.this.parent.onPlaylistChosen(finalPlaylists[position], getArguments().getInt("key_rowindex_to_add_to_pl"));
                                    dismiss();
                                }
                            });
                        }
                    } else {
                        // Reached only for an empty array. The view is non-null here because the
                        // list was found inside it.
                        TextView tv = view.findViewById(R.id.add_to_pl_dialog_tv);
                        tv.setText(R.string.no_m3u_playlists_found);
                    }
                }
            }
        }

        final Bundle finalArguments = getArguments();
        // Without arguments the builder gets no view, title or buttons, so only an empty dialog is
        // created.
        if (finalArguments != null) {
            builder.setView(view).setTitle(R.string.add_to_playlist)
                    .setPositiveButton(R.string.new_playlist, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes an empty name in place of a playlist, together with the same
                            // row index that a list tap would send.
                            AddToPlaylistDialog.this.parent.onPlaylistChosen("", finalArguments.getInt("key_rowindex_to_add_to_pl"));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
        }

        return builder.create();
    }
}
