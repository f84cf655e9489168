/*
 * Shows a dialog listing music items passed in as strings, as tracks, albums or artists depending
 * on listType. Each item holds several fields joined by a fixed separator; the row adapters
 * display only the leading fields, and a tapped item is sent back whole as a local broadcast,
 * after which the dialog closes. One receiver, registered when the dialog is built and
 * unregistered in onDetach, handles scroll-to-letter, filter and clear-filter broadcasts.
 * Filtering always starts from the full items array and swaps in a new adapter, while clearing
 * puts the original adapter back.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import fk33.remote.paid.R;

public class MusicListFragment extends DialogFragment {
    /**
     * Raw item strings from the arguments, with fields joined by the separator; kept whole as the
     * source for every filter pass.
     */
    private String[] items;
    /**
     * 0 = tracks, 1 = albums, 2 = artists; it chooses the adapter, the filter text and the
     * broadcast action.
     */
    private int listType;
    /**
     * Adapter over the full item list, put back when the filter is cleared.
     */
    private ArrayAdapter<String> adapter;
    /**
     * When true, a picked album is broadcast under the "play_sub" album action instead of the
     * plain one.
     */
    private boolean playSubscriber;

    /**
     * Kept after the dialog is built so filterList can find the filter button and relabel it.
     */
    private View contentView;
    private ListView listView;

    private BroadcastReceiver receiver;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper themeWrapper;
        if (MainActivity.themeMode == 0) {
            themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);
        } else {
            themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
        }
        // The receivers are registered before the list exists, so each handler checks listView
        // for null.
        registerListReceiver(themeWrapper);

        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) themeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the dialog shows only an error text with an OK button, and no list
        // is built.
        if (inflater != null) {
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            contentView = inflater.inflate(R.layout.dialog_display_music_list, null);
            builder.setView(contentView);
            builder.setNegativeButton(R.string.cancel, null);
        } else {
            TextView errMessageTV = new TextView(themeWrapper);
            errMessageTV.setText(R.string.error_failed_to_display_list);
            builder.setView(errMessageTV);
            builder.setPositiveButton(R.string.OK, null);
            return builder.create();
        }

        final Dialog dialog = builder.create();

        // Arguments are read here rather than in onAttach, so items, type and flag are set only
        // once the content view exists.
        Bundle arguments = getArguments();
        if (arguments != null) {
            items = arguments.getStringArray("key_music_items_array");
            listType = arguments.getInt("key_music_list_type");
            playSubscriber = arguments.getBoolean("key_play_subscriber");
        }

        // With no items the dialog shows the layout with an empty list and no click handling.
        if (items != null) {
            // instantiate the list view in the dialog
            listView = contentView.findViewById(R.id.display_music_list_lv);

            // A listType outside 0 to 2 leaves adapter unset, so the list gets a null adapter.
            switch (listType) {
                case 0:  // tracks
                    adapter = new TrackAdapter(themeWrapper, items);
                    break;
                case 1:  // albums
                    adapter = new AlbumAdapter(themeWrapper, items);
                    break;
                case 2:  // artists
                    adapter = new ArtistAdapter(themeWrapper, items);
                    break;
            }

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selectedItem = (String) parent.getAdapter().getItem(position);
                    // The "no results" placeholder that filterList inserts is a row too, so it is
                    // ignored by comparing its text.
                    if (!selectedItem.equals(getString(R.string.no_results))) {
                        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(themeWrapper);
                        Intent actionIntent = null;
                        switch (listType) {
                            case 0:  // track fragment
                                actionIntent = new Intent("fk33.remote.action_track_selected");
                                actionIntent.putExtra("key_selected_track", selectedItem);
                                break;
                            case 1:  // album fragment
                                if (playSubscriber) {
                                    actionIntent = new Intent("fk33.remote.action_album_selected_play_sub");
                                } else {
                                    actionIntent = new Intent("fk33.remote.action_album_selected");
                                }
                                actionIntent.putExtra("key_selected_album", selectedItem);
                                break;
                            case 2:  // artist fragment
                                actionIntent = new Intent("fk33.remote.action_artist_selected");
                                actionIntent.putExtra("key_selected_artist", selectedItem);
                                break;
                        }

                        if (actionIntent != null) {
                            lbManager.sendBroadcast(actionIntent);
                            // The playback toast is shown for tracks and albums but not artists.
                            if (listType != 2) {
                                Toast.makeText(themeWrapper, R.string.requesting_playback, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(themeWrapper, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
                        }
                        // The dialog closes after any real selection, including when the error
                        // toast was shown.
                        dialog.dismiss();
                    }
                }
            });
        }
        return dialog;
    }

    private void registerListReceiver(final Context context) {
        // A receiver from an earlier dialog of this fragment is unregistered first, so broadcasts
        // are not handled twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // The three actions are tested separately; each handler guards against missing
                    // extras or a missing list.
                    if (action.equals("fk33.remote.action_scroll_to_letter")) {
                        String scrollLetter = intent.getStringExtra("key_letter_to_scroll_to");
                        if (scrollLetter != null) {
                            scrollToLetter(scrollLetter);
                        }
                    }
                    if (action.equals("fk33.remote.action_filter_music_list")) {
                        String filterText = intent.getStringExtra("key_music_list_filter_text");
                        if (filterText != null) {
                            filterList(filterText);
                        }
                    }
                    // Clearing restores the full-list adapter and drops the filtered one.
                    if (action.equals("fk33.remote.action_clear_filtered_music_list") && listView != null) {
                        listView.setAdapter(adapter);
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter("fk33.remote.action_scroll_to_letter"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter("fk33.remote.action_filter_music_list"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter("fk33.remote.action_clear_filtered_music_list"));
    }

    /**
     * Scrolls to the first row of the adapter currently shown, so it works on a filtered list as
     * well as the full one.
     */
    private void scrollToLetter(String scrollLetter) {
        if (listView != null) {
            ListAdapter listViewAdapter = listView.getAdapter();
            // The requested letter is first replaced by one that actually starts an entry, so the
            // search below can find a row.
            scrollLetter = findLetter(listViewAdapter, scrollLetter);
            int i;
            for (i = 0; i < listViewAdapter.getCount(); i++) {

                String entry = (String) listViewAdapter.getItem(i);
                // Both cases are tried, which makes the match case-insensitive for the first
                // letter.
                if (entry.startsWith(scrollLetter.toUpperCase()) ||
                        entry.startsWith(scrollLetter.toLowerCase())) {
                    break;
                }
            }
            listView.setSelection(i);
        }
    }

    /**
     * Collects the lowercase first letters of all entries; the requested letter is returned
     * unchanged if it is among them.
     */
    private String findLetter(ListAdapter listViewAdapter, String scrollLetter) {
        String lowerLetter = scrollLetter.toLowerCase();
        Set<String> alphabet = new HashSet<>();

        for (int i = 0; i < listViewAdapter.getCount(); i++) {
            String entry = (String) listViewAdapter.getItem(i);
            String firstLetter = entry.toLowerCase().substring(0, 1);
            alphabet.add(firstLetter);
        }

        if (alphabet.contains(lowerLetter)) {
            return scrollLetter;
        }

        String[] lettersAsStrings = new String[alphabet.size()];
        lettersAsStrings = alphabet.toArray(lettersAsStrings);

        // otherwise pick the nearest following first letter that exists in the list
        char selectedLetter = lowerLetter.toCharArray()[0];
        // Starts at 'z' and lowers to the smallest first letter above the requested one: with
        // first letters {a, c, f}, "b" becomes "c", and with no letter after the request the
        // result stays "z".
        char upperClosestLetter = 'z';
        for (String firstLetter: lettersAsStrings) {
            char currentLetter = firstLetter.toCharArray()[0];
            if (currentLetter > selectedLetter && currentLetter < upperClosestLetter) {
                upperClosestLetter = currentLetter;
            }
        }

        return Character.toString(upperClosestLetter);
    }

    /**
     * The filter is a case-insensitive substring test against the shown fields of each item.
     */
    private void filterList(String filterText) {
        filterText = filterText.toLowerCase();
        if (listView != null && items != null) {
            // A copy of the full items, so filters never stack: filtering "ab" after "a" still
            // starts from every item.
            List<String> filteredItems = new ArrayList<>(Arrays.asList(items));
            Iterator<String> iterator = filteredItems.iterator();

            while (iterator.hasNext()) {
                String item = iterator.next();
                // Pattern.quote makes split treat the separator literally instead of as a regular
                // expression.
                String[] itemCells = item.split(Pattern.quote("<|fk3sd|>"));
                String filterSource = "";
                switch (listType) {
                    case 0:
                    case 1:
                        // Tracks and albums are matched on their first two fields joined as "first
                        // - second", the same text their rows show when all fields are present;
                        // artists on the first field only.
                        filterSource = itemCells[0] + " - " + itemCells[1];
                        break;
                    case 2:
                        filterSource = itemCells[0];
                        break;
                }

                if (!filterSource.toLowerCase().contains(filterText)) {
                    iterator.remove();
                }
            }

            Context context = getActivity();
            if (context != null) {
                String[] filteredArray;
                // An empty result becomes a single "no results" row, which the click handler
                // recognises and ignores.
                if (filteredItems.isEmpty()) {
                    filteredArray = new String[]{ getString(R.string.no_results) };
                } else {
                    filteredArray = new String[filteredItems.size()];
                    filteredArray = filteredItems.toArray(filteredArray);
                }

                ArrayAdapter<String> filteredAdapter = null;
                switch (listType) {
                    case 0:
                        filteredAdapter = new TrackAdapter(context, filteredArray);
                        break;
                    case 1:
                        filteredAdapter = new AlbumAdapter(context, filteredArray);
                        break;
                    case 2:
                        filteredAdapter = new ArtistAdapter(context, filteredArray);
                        break;
                }

                listView.setAdapter(filteredAdapter);
                // The filter button is relabelled to "unfilter" once a filter has been applied.
                Button filtBtn = contentView.findViewById(R.id.filter_list_button);
                filtBtn.setText(R.string.unfilter);
            }
        }
    }

    /**
     * Artist rows show the first field when the item splits into exactly two parts, otherwise the
     * whole raw string.
     */
    private class ArtistAdapter extends ArrayAdapter<String> {
        private final String[] items;
        private final Context context;

        ArtistAdapter(Context context, String[] items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, View convView, @NonNull ViewGroup parent) {
            TextView itemTextView = (TextView) convView;
            if (itemTextView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemTextView = (TextView) inflater.inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            }
            itemTextView.setText(items[position]);
            String[] parts = items[position].split(Pattern.quote("<|fk3sd|>"));
            if (parts.length == 2) {
                itemTextView.setText(parts[0]);
            }

            return itemTextView;
        }
    }

    /**
     * Album rows show "first - second" when the item splits into exactly four parts, otherwise the
     * first part only.
     */
    private class AlbumAdapter extends ArrayAdapter<String> {
        private final String[] items;
        private final Context context;

        AlbumAdapter(Context context, String[] items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, View convView, @NonNull ViewGroup parent) {
            TextView itemTextView = (TextView) convView;
            if (itemTextView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemTextView = (TextView) inflater.inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            }
            String[] parts = items[position].split(Pattern.quote("<|fk3sd|>"));
            itemTextView.setText(parts.length == 4 ? parts[0] + " - " + parts[1] : parts[0]);

            return itemTextView;
        }
    }

    /**
     * Track rows show "first - second" when the item splits into exactly three parts, otherwise
     * the first part only.
     */
    private class TrackAdapter extends ArrayAdapter<String> {
        private final String[] items;
        private final Context context;

        TrackAdapter(Context context, String[] items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, View convView, @NonNull ViewGroup parent) {
            TextView itemTextView = (TextView) convView;
            if (itemTextView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemTextView = (TextView) inflater.inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            }
            String[] parts = items[position].split(Pattern.quote("<|fk3sd|>"));
            itemTextView.setText(parts.length == 3 ? parts[0] + " - " + parts[1] : parts[0]);

            return itemTextView;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only the latest receiver is held, and it is released here since the manager outlives the
        // fragment.
        if (getActivity() != null) {
            if (receiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            }
        }
    }

}
