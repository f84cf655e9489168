/*
 * Shows the connected server's song list in a sortable two-column table and drives playback
 * through a ConnectionService that is bound, never started, by this activity. onCreate sets the
 * theme, reads saved state, builds an empty table, optionally shows the seek bar and registers one
 * local broadcast receiver for many actions. When the binding connects, the callback fills the
 * table from service.getSongs() and settles which player app is used. Button handlers, row clicks
 * and incoming broadcasts all move a shared selected row in PlaylistDataAdapter and then call
 * service.playTrack or sendCommand. A ProgressTimer thread advances the track position between
 * duration broadcasts and posts seek bar updates to the UI thread. Playback state lives in
 * playlistCommenced, paused and currentTrack, which are saved and restored across recreation.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.codecrafters.tableview.SortableTableView;

import fk33.remote.paid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/*
Playlist activity that shows a table of tracks from the server's list.
Can show a seek bar if enabled in settings.
 */
public class PlaylistActivity extends AppCompatActivity implements AddToPlaylistDialog.AddToPlaylistListener {
    /**
     * A single instance handles every action registered in onCreate; it is created and registered
     * there and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver; //local broadcast receiver for communication with parent activity/service
    /**
     * A filtered copy of the service's player list built by filterPlaylistApps. It backs the
     * player picker and is checked by ensureValidApp, and it stays null until the service first
     * connects.
     */
    private List<QueueEntry> playlistApps; //players that can be used for playlist playback

    /**
     * Its PlaylistDataAdapter holds the selected row and selected track id, which together act as
     * the activity's position in the list for play, next and previous.
     */
    private SortableTableView<MediaItem> tableView;
    /**
     * The ListView inside tableView, looked up in setupAdapter. It is null until the songs have
     * loaded, and scrollToRow and onSaveInstanceState read it.
     */
    private ListView listView;

    /**
     * Scroll state taken from the saved bundle and applied once, after the rebuilt adapter is in
     * place.
     */
    private Parcelable listViewState = null;
    private boolean freshStart = true; //false when recreated from saved state
    private boolean restoring; //have saved state to restore?
    private boolean playlistCommenced; //has playback of the list started?

    private String currentTrack; //artist and title of the current track (to match duration updates to the correct song)

    private int selectedTrack; //saved selected track to restore
    private int selectedRow; //saved selected row to restore
    private int textSize;
    /**
     * The last icon state passed to setPlayIcon. It starts at -1, so the first call always redraws
     * the button. The values used are 0, 2 (shows the play arrow) and 3 (shows pause).
     */
    private int playState = -1;
    private String rowTextColor; //the table row text color (light or dark, depending on theme)

    private boolean connected; //service connected
    private boolean bound; //bind asked in onStart, connected or not
    private boolean paused; //playlist paused manually or on error? see different actions below
    private boolean listReady; //list setup done (don't show anything or scroll or set up until this one is set)
    private boolean volumeKeysControlPlayer; //if volume keys send volume commands to the player
    private boolean showSeekbar; //seekbar enabled in settings
    private boolean seekbarEnabled; //seekbar shown and set up?
    private boolean seekbarHidden; //seekbar hidden?

    private TextView positionTextView;
    private TextView durationTextView;

    private SeekBar seekBar;

    private ProgressTimer progressTimer; //thread used to update seekbar position

    private ConnectionService service;
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Besides marking a recreation, this decides whether ensureValidApp runs on connect. It
        // runs only on a fresh start, so a rotation does not redo the player check.
        if (savedInstanceState != null) freshStart = false; //not really a first start

        // The theme is set before super.onCreate so that inflated views use it. Any other
        // themeMode value keeps the theme declared for the activity.
        switch (MainActivity.themeMode) {
            case 0: this.setTheme(R.style.DarkTheme);break;
            case 1: this.setTheme(R.style.LightTheme);break;
        }
        //set up activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        //load ads
        if ("paid".equals("free")) {
            loadAds();
        }

        //service connection
        if (serviceConnection == null) {
            // Built once per activity instance and reused by bindService in onStart and by
            // unbindService in onStop, so both calls refer to the same connection object.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder is the service's LocalBinder, so the service object is reached
                    // directly inside the same process.
                    ConnectionService.LocalBinder localBinder = (ConnectionService.LocalBinder) binder;
                    service = localBinder.getService();
                    connected = true;

                    //check if not previously set
                    if (!listReady) {
                        setupAdapter();
                        // Must run before ensureValidApp, which checks a saved app against
                        // playlistApps.
                        filterPlaylistApps();

                        if (freshStart) {
                            ensureValidApp();
                        }

                        // For player index 41 the seek bar is hidden and any progress timer is
                        // stopped.
                        if (service.getPlaybackApp() == 41) {
                            disableSeekbar();
                        }
                        // Byte 116 is sent once per setup, after the player choice has been
                        // settled.
                        sendCommand((byte) 116);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag changes. Calls that check connected stop using the service,
                    // but the service reference is kept.
                    connected = false;
                }
            };
        }


        // restoring tells setupAdapter to reapply the saved selection and scroll state once the
        // real adapter exists.
        if (savedInstanceState != null) {
            restoring = true;
            currentTrack = savedInstanceState.getString("key_current_track");
            playlistCommenced = savedInstanceState.getBoolean("key_playlist_commenced");
            paused = savedInstanceState.getBoolean("key_playlist_paused");
            selectedTrack = savedInstanceState.getInt("selected_track");
            selectedRow = savedInstanceState.getInt("selected_row");
            listViewState = savedInstanceState.getParcelable("listview_state");
        }

        SharedPreferences prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);
        // The text size is stored as a string preference and parsed here; a value that is not
        // numeric would throw NumberFormatException during onCreate.
        textSize = Integer.parseInt(prefs.getString("pref_key_playlist_text_size", "18"));

        //set up table view
        tableView = findViewById(R.id.table_view);

        // setupTable installs an empty adapter so the table is fully configured before the service
        // delivers any songs.
        if (!listReady && tableView != null) {
            setupTable();
        }

        volumeKeysControlPlayer = prefs.getBoolean("pref_key_vol_keys_control_player", false);
        showSeekbar = prefs.getBoolean("pref_key_show_seekbar", false);

        // This only shows and wires the seek bar views. The ProgressTimer is created later, when
        // the first duration broadcast that matches the current track arrives.
        if (showSeekbar) {
            enableSeekbar();
        }

        //create a receiver for intents coming from the service
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null action is mapped to the empty string because a switch on a null String
                // throws NullPointerException.
                String action = intent.getAction();
                if (action == null) action = "";
                switch (action) {
                    case "fk33.remote.action_playstate_changed":
                        // The extra defaults to 0, which setPlayIcon draws as the combined
                        // play/pause icon.
                        int playstate = intent.getIntExtra("fk33.remote.playstate", 0);
                        setPlayIcon(playstate);
                        break;
                    case "fk33.remote.action_advance_playlist":
                        // next() moves the selection and also starts the next track, or stops and
                        // ends the list when the last row is already selected.
                        next(null);
                        break;
                    case "fk33.remote.action_pause_playlist":
                        // Unlike the dont_advance case, this moves the highlight to the following
                        // row without playing it, so the next play press starts that row from the
                        // beginning.
                        paused = true; //manual start needed
                        advanceSelection(); //move selection to next row
                        break;
                    case "fk33.remote.action_pause_playlist_dont_advance": //pause without advancing the list
                        // markPaused sets paused only after the list has started; before that, the
                        // first play press still loads row 0.
                        markPaused();
                        if (seekbarEnabled && progressTimer != null) { //pause timer elapse
                            // pause() only freezes the timer's position, and the thread keeps
                            // polling until the next duration update sets paused to false.
                            progressTimer.pause();
                        }
                        break;
                    case "fk33.remote.action_close_playlist":
                        finish(); //exit activity
                        break;
                    case "fk33.remote.action_server_needs_notif_access":
                        // The dialog only informs the user. paused is set so the next play press
                        // reissues playTrack for the selected row.
                        new AlertDialog.Builder(PlaylistActivity.this)
                                .setTitle(getString(R.string.permission_needed))
                                .setMessage(getString(R.string.server_needs_permission_playlist_app))
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        // paused is set here even if the list has not started yet; playPause
                        // checks playlistCommenced first, so a first press still loads row 0.
                        paused = true;
                        break;
                    case "fk33.remote.action_playlist_track_not_found":
                        // The list is marked paused before the dialog, so a play press after
                        // dismissing it retries the selected row.
                        markPaused();
                        new AlertDialog.Builder(PlaylistActivity.this)
                                .setTitle(getString(R.string.playlist_track_not_found))
                                .setMessage(getString(R.string.track_not_found_in_music_folders))
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        break;
                    case "fk33.remote.action_message_too_large":
                        showToast(R.string.ignoring_malformatted_message);
                        break;
                    case "fk33.remote.action_activity_not_found":
                        // The current player is looked up by the service's playback index and then
                        // named in the message.
                        QueueEntry app = service.getPlaylistPlayers().get(service.getPlaybackApp());
                        String message = getString(R.string.it_seems_you_dont_have) + " " + app.getName() + " " + getString(R.string.installed_on_your_playback);
                        new AlertDialog.Builder(PlaylistActivity.this)
                                .setTitle(getString(R.string.app_not_found))
                                .setMessage(message)
                                .setPositiveButton(R.string.OK, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        break;
                    case "fk33.remote.action_button_press":
                        byte pressedByte = intent.getByteExtra("key_button_byte", (byte) -1);
                        // These are the same codes the handlers send: for example 101 comes from
                        // pause() and 103 from stop(). The -1 default matches no case, so the
                        // broadcast is ignored.
                        switch (pressedByte) { //determine what button was pressed
                            case 100:
                                playPause(null);
                                break;
                            case 103:
                                stop(null);
                                break;
                            case 102:
                                previous(null);
                                break;
                            case 101:
                                pause(null);
                                break;
                            case 104:
                                next(null);
                                break;
                        }
                        break;
                    case "fk33.remote.action_client_disconnected":
                        finish();
                        break;
                    case "fk33.remote.action_duration":
                        // currentTrack is null until a track is chosen or restored, and durations
                        // are ignored while the seek bar is off.
                        if (seekbarEnabled && currentTrack != null) { //only if supported on current app and track is set
                            String artist = intent.getStringExtra("key_artist");
                            String title = intent.getStringExtra("key_title");

                            // This builds the same "artist - title" form that setCurrentTrack
                            // stores, so the two strings can be compared.
                            String track = artist + " - " + title;
                            //check if still current track (ensure we have right track before using duration)
                            String cleanedTrack = TextUtils2.cleanTitle(track, 4);
                            String curTrack = TextUtils2.cleanTitle(currentTrack, 4);

                            if (cleanedTrack.equals(curTrack)) {
                                // The extras arrive as strings, and parseLong throws if a key is
                                // missing or not numeric.
                                long position = Long.parseLong(intent.getStringExtra("key_position"));
                                long duration = Long.parseLong(intent.getStringExtra("key_duration"));
                                // This local shadows the paused field. It carries the remote
                                // player's state and does not change the playlist's own paused
                                // flag.
                                boolean paused = Boolean.parseBoolean(intent.getStringExtra("key_paused"));

                                // The play button follows the remote state: paused shows the play
                                // arrow (2) and playing shows pause (3).
                                updatePlayState(paused);

                                // A Thread cannot be restarted. A timer that has finished, because
                                // its position reached the duration or it was interrupted, is
                                // replaced by a new one, while a live timer is updated in place.
                                if (progressTimer == null) {
                                    progressTimer = new ProgressTimer(track, position, duration, paused);
                                    progressTimer.start();
                                } else {
                                    if (!progressTimer.isAlive()) {
                                        progressTimer = new ProgressTimer(track, position, duration, paused);
                                        progressTimer.start();
                                    } else {
                                        progressTimer.update(position, duration, paused);
                                    }
                                }
                            }
                        }
                        break;
                    case "fk33.remote.action_show_error_dialog":
                        String msg = getString(R.string.there_was_an_error_on_other_device);
                        String details = getString(R.string.unknown_error);
                        // Codes 500, 600 and 700 each pick a specific detail text; any other code,
                        // including the 0 default, keeps the unknown-error text.
                        int errorInt = intent.getIntExtra("key_error_int", 0);

                        switch(errorInt) {
                            case 500: details = getString(R.string.error_reading_file);break;
                            case 600: details = getString(R.string.error_initing_remote_controller);break;
                            case 700: details = getString(R.string.error_internal_player_exception);break;
                        }

                        // The detail is appended directly to the base message, and no separator is
                        // added here.
                        msg += details;
                        new AlertDialog.Builder(PlaylistActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(msg)
                                .setPositiveButton(R.string.OK, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        break;
                    case "fk33.remote.action_show_toast":
                        // The -1 default means no resource id was sent, so only non-negative ids
                        // produce a toast.
                        int id = intent.getIntExtra("key_string_id", -1);
                        if (id > -1) {
                            showToast(id);
                        }
                        break;
                    case "fk33.remote.action_show_toast_from_string":
                        String toastMessage = intent.getStringExtra("key_message_string");
                        // The text is shown as given, without going through string resources.
                        showToastMessage(toastMessage);
                        break;
                    case "fk33.remote.action_show_playlist_write_failed_dialog":
                        int reason = intent.getIntExtra("key_pl_write_fail_reason", -1);
                        showWriteFailedDialog(reason);
                        break;
                }
            }
        };

        //register intent receiver with our defined actions which will be transmitted
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Every action handled in the switch above has to be registered here as well; an action
        // that is added to the switch but not registered never reaches the receiver.
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_playstate_changed"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_client_disconnected"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_advance_playlist"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_pause_playlist"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_pause_playlist_dont_advance"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_close_playlist"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_server_needs_notif_access"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_playlist_track_not_found"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_message_too_large"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_activity_not_found"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_button_press"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_duration"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_error_dialog"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_toast"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_toast_from_string"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_playlist_write_failed_dialog"));

        //set notification that the playlist activity is opened and ready
        Intent playlistOpenedIntent = new Intent("fk33.remote.action_playlist_open");
        playlistOpenedIntent.putExtra("key_playlist_status", true);
        broadcastManager.sendBroadcast(playlistOpenedIntent);

    }

    @Override
    protected void onStart() {
        super.onStart();
        //bind to the service without creating it
        bound = bindService(new Intent(this, ConnectionService.class), serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //prevent leak
        if (bound) {
            // This pairs with the bind in onStart. After unbinding, the callbacks stop until the
            // next onStart binds again.
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //store restorables
        PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();
        outState.putInt("selected_track", adapter.getSelectedTrack());
        outState.putInt("selected_row", adapter.getSelectedRow());

        // listView exists only after setupAdapter has run, so the scroll state is saved only once
        // the list has loaded.
        if (listView != null) {
            outState.putParcelable("listview_state", listView.onSaveInstanceState());
        }

        // currentTrack is kept so that duration broadcasts after recreation still match the
        // playing track and drive the seek bar.
        outState.putString("key_current_track", currentTrack);
        outState.putBoolean("key_playlist_commenced", playlistCommenced);
        outState.putBoolean("key_playlist_paused", paused);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //notify that the playlist is closing
        Intent playlistOpenedIntent = new Intent("fk33.remote.action_playlist_open");
        playlistOpenedIntent.putExtra("key_playlist_status", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(playlistOpenedIntent);

        //unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        //stop progress timer
        if (progressTimer != null) {
            // Interrupting the thread makes its sleep throw, so run() returns. The reference is
            // then dropped so later callbacks cannot reach the old thread.
            if (progressTimer.isAlive())
                progressTimer.interrupt();
            progressTimer = null;
        }
    }


    //Sets up the table header, columns, comparators and click listeners
    private void setupTable() {
        // The row text color is kept in a field because setupAdapter applies it to the adapter
        // that replaces this empty one. Theme 0 uses light text, and every other theme uses dark
        // text.
        String headerBackgroundColor;
        if (MainActivity.themeMode == 0) {
            rowTextColor = "#FAFAFA";
            headerBackgroundColor = "#616161";
        } else {
            rowTextColor = "#212121";
            headerBackgroundColor = "#3F51B5";
        }
        de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter headerAdapter = new de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter(PlaylistActivity.this, getString(R.string.artist_header), getString(R.string.title_header));
        headerAdapter.setTextColor(Color.parseColor("#FAFAFA"));

        // A placeholder with an empty list, so the table can be drawn and sorted before the
        // service has any songs.
        PlaylistDataAdapter adapter = new PlaylistDataAdapter(this, new ArrayList<MediaItem>());

        tableView.setHeaderAdapter(headerAdapter);
        tableView.setDataAdapter(adapter);

        // Two columns weighted 4 to 6 give artist 40% and title 60% of the width.
        de.codecrafters.tableview.model.TableColumnWeightModel columnModel = new de.codecrafters.tableview.model.TableColumnWeightModel(2);
        columnModel.setColumnWeight(0, 4);
        columnModel.setColumnWeight(1, 6);
        tableView.setColumnModel(columnModel);

        // The comparators let the header sort each column by artist or by title.
        tableView.setColumnComparator(0, TrackComparators.getArtistComparator());
        tableView.setColumnComparator(1, TrackComparators.getTitleComparator());

        // A short click plays the row; a long click offers to add the track to an m3u playlist.
        tableView.addDataClickListener(new RowClickListener());
        tableView.addDataLongClickListener(new RowLongClickListener());

        // The header background follows the theme, while its text stays light in both themes.
        tableView.getHeaderView().setBackgroundColor(Color.parseColor(headerBackgroundColor));
    }

    //Binds the table data adapter to the service's song list and restores a saved selection
    private void setupAdapter() {
        if (connected) {
            // If the service has no songs yet, nothing changes and listReady stays false. The next
            // connection then retries, and playPause shows a no-data toast in the meantime.
            List<MediaItem> songs = service.getSongs();

            if (songs != null) {
                PlaylistDataAdapter adapter = new PlaylistDataAdapter(PlaylistActivity.this, songs);
                adapter.setTextColor(Color.parseColor(rowTextColor));
                adapter.setTextSize(textSize);
                // Padding and text style are set on the new adapter because it replaces the
                // placeholder and inherits nothing from it.
                adapter.setPaddingLeft(24);
                adapter.setPaddingRight(24);
                tableView.setDataAdapter(adapter);

                //restore selection on screen rotate
                ViewGroup tableViewChild = (ViewGroup) tableView.getChildAt(1);

                listView = (ListView) tableViewChild.getChildAt(0);

                // restoring is cleared first so that a later reconnect cannot reapply old values.
                if (restoring) {
                    restoring = false;
                    if (listViewState != null) {
                        // Restoring is posted so it runs after the new adapter's rows have been
                        // laid out; run immediately, the list would have nothing to scroll.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRestoreInstanceState(listViewState);
                            }
                        });
                    }
                    // The saved track id and row index are put back, so the highlight reappears on
                    // the same row after recreation.
                    adapter.setSelectedTrack(selectedTrack); //set selected track/row
                    adapter.setSelectedRow(selectedRow);
                }

                // From here on, play and scroll handlers and the connection callback treat the
                // list as loaded.
                listReady = true;
            }
        }

    }

    private void showAddToPlaylistDialog(int rowIndex) {
        if (connected) {
            String[] trackList = service.getTrackList();

            List<String> m3uFiles = new ArrayList<>();

            // Only names ending in .m3u or .m3u8 are offered. For example, the list "a.mp3",
            // "mix.m3u", "b.flac" gives just "mix.m3u". With no matches the dialog still opens
            // with an empty array.
            for (String track : trackList) { //get the m3u files, add to new list as some tracks may not be m3u files
                if (track.endsWith(".m3u") || track.endsWith(".m3u8")) {
                    m3uFiles.add(track);
                }
            }

            String[] m3uArray = m3uFiles.toArray(new String[m3uFiles.size()]);

            Bundle bundle = new Bundle();
            // The row index goes back to onPlaylistChosen, so the add targets the row that was
            // long-pressed.
            bundle.putInt("key_rowindex_to_add_to_pl", rowIndex); //pass to dialog so it knows which track to add once selected
            bundle.putStringArray("key_m3u_playlists_array", m3uArray);

            AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog();
            addToPlaylistDialog.setArguments(bundle);
            addToPlaylistDialog.show(getSupportFragmentManager(), "add_to_playlist_fragment");
        }
    }

    @Override
    public void onPlaylistChosen(String value, int rowIndex) {
        // The dialog reports its new-playlist option as an empty string, and that is routed to the
        // name prompt.
        if (value.isEmpty()) { //new playlist option
            showNewPlaylistDialog(rowIndex);
        } else {
            addToPlaylist(value, rowIndex);
        }
    }

    private void showNewPlaylistDialog(final int rowIndex) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.new_playlist))
                .setMessage(getString(R.string.enter_playlist_name))
                .setView(R.layout.dialog_new_playlist)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The input field comes from the dialog's own inflated layout, so it is
                        // looked up on the dialog and not on the activity.
                        EditText editText = ((AlertDialog) dialog).findViewById(R.id.playlist_name_edittext);
                        if (editText != null) {
                            String playlist = editText.getEditableText().toString();
                            // An empty name shows a toast, and nothing is sent.
                            if (!playlist.isEmpty()) {
                                addToPlaylist(playlist, rowIndex);
                            } else {
                                showToast(R.string.no_name_entered);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void addToPlaylist(String playlist, int rowIndex) {
        if (connected) {
            // The playlist name and the row index are sent together as a two-element string array
            // with the tag. Nothing is sent while the binding is down.
            String rowString = String.valueOf(rowIndex);
            String[] message = {playlist, rowString};
            service.sendStringArray(message, "<|fk3ap|>");
        }
    }

    //all the handlers for playlist buttons.

    public void pause(View view) {
        sendCommand((byte) 101);
    }

    public void playPause(View view) {
        // Before the list is loaded, nothing plays. If the service has logging enabled, a
        // non-fatal exception is recorded to show why the list was not ready.
        if (!listReady) {
            if (connected && service.isLoggingEnabled()) { //log why the list isn't ready
                Crashlytics.logException(new PlaylistException("Playlist listview not initialised"));

            }

            showToast(R.string.no_data_in_playlist);
            return;
        }

        // The first press always starts at row 0, whatever row is highlighted, and marks the list
        // as started.
        if (!playlistCommenced) {
            playlistCommenced = true;
            /*load first track..*/
            PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();
            adapter.setSelectedRow(0);

            // The first track becomes currentTrack before playTrack is called, so its duration
            // broadcast passes the match check in the receiver.
            MediaItem first = adapter.getTrackAt(0);

            adapter.setSelectedTrack(first.getTrackId());
            adapter.notifyDataSetChanged();

            //set current track now
            setCurrentTrack(first);

            // reset() zeroes the timer and hides the seek bar until the new track's duration
            // arrives.
            if (progressTimer != null) {
                progressTimer.reset();
            }

            service.playTrack(0);
        } else {
            // While the list is playing, code 107 is sent and the paused flag stays false, so the
            // remote player toggles by itself. After a list pause, the selected row is played
            // again from its start through playTrack instead.
            if (!paused) { //send pause command
                sendCommand((byte) 107);
            } else { //send play command
                paused = false;
                PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();
                int index = adapter.getSelectedRow();

                MediaItem track = adapter.getTrackAt(index);
                setCurrentTrack(track);

                if (progressTimer != null) {
                    progressTimer.reset();
                }

                service.playTrack(index);
            }

        }
    }

    public void previous(View view) {
        //get prev entry, move selection to it and play it
        PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();

        int position = adapter.getSelectedRow();
        // At row 0, prevPosition is -1 and nothing plays, but the progress timer below is still
        // reset.
        int prevPosition = position - 1;

        if (prevPosition > -1) {
            // The item is fetched before playing so that a null row leaves the selection
            // unchanged.
            MediaItem item = adapter.getItem(prevPosition);
            if (item != null) {
                service.playTrack(prevPosition);
                adapter.setSelectedRow(prevPosition);

                adapter.setSelectedTrack(item.getTrackId());

                adapter.notifyDataSetChanged();

                //set current track now
                setCurrentTrack(item);

                // Direction 1 tells scrollToRow that the selection moved up the list.
                scrollToRow(prevPosition, 1); //tablerow would move outside view
            }
        }

        if (progressTimer != null) {
            progressTimer.reset();
        }
    }

    public void stop(View view) {
        sendCommand((byte) 103);
    }

    public void next(View view) { //move selection to next entry and play it
        PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();
        final int position = adapter.getSelectedRow() + 1;

        // For example, with 10 rows and row 9 selected, position 10 fails this check, and the list
        // ends instead.
        if (position < adapter.getCount()) { //if next row is inside the list
            MediaItem nextItem = adapter.getItem(position);
            if (nextItem != null) { //if not null
                //set that item as selected, update the view, and set it as the current track
                service.playTrack(position);

                adapter.setSelectedRow(position);

                adapter.setSelectedTrack(nextItem.getTrackId());

                adapter.notifyDataSetChanged();

                setCurrentTrack(nextItem);

                // Direction -1 tells scrollToRow that the selection moved down the list.
                scrollToRow(position, -1); //tablerow moving outside view
            }
        } else { //end of list: stop and signal end of playlist
            // At the end the player is stopped (103) and 117 is sent. paused is set so that the
            // next play press replays the selected last row instead of toggling.
            sendCommand((byte) 103);
            sendCommand((byte) 117);
            paused = true;
        }

        // The timer is reset even at the end of the list, which hides the seek bar until a new
        // duration arrives.
        if (progressTimer != null) {
            progressTimer.reset();
        }
    }

    public void volumeDown(View view) {
        sendCommand((byte) 106);
    }

    public void volumeUp(View view) {
        sendCommand((byte) 105);
    }

    //sends a play control command code to the server. doesnt do anything if disconnected
    private void sendCommand(byte command) {
        // Both the binding and the service's link to the server must be up. Commands are dropped
        // silently otherwise.
        if (!(connected && service.hasClientLink())) {
            return;
        }

        // The command is a single byte; the codes sent here match the ones the button-press
        // broadcast maps back to handlers.
        service.sendByte(command);
    }

    //-----------------
    //Section for handling table view

    //Convert received paused flag to a play state for setPlayIcon()
    private void updatePlayState(boolean paused) {
        // Maps the remote paused flag to icon states: true gives 2 (play arrow) and false gives 3
        // (pause).
        if (paused) {
            setPlayIcon(2);
        } else {
            setPlayIcon(3);
        }
    }

    //update play button image according to current track state (playing / paused / etc)
    private void setPlayIcon(int playState) {
        // Repeated states return early, so drawables are not reloaded on every duration broadcast.
        // A state with no matching branch, such as 1, leaves the icon unchanged but is still
        // recorded.
        if (playState == this.playState) return;

        ImageView pButton = findViewById(R.id.play_pause_button);

        if (pButton != null) {
            if (playState == 0) {
                pButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_pause_white_36dp, null));
            }
            if (playState == 3) {
                pButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_white_36dp, null));
            }
            if (playState == 2) {
                pButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_arrow_white_36dp, null));
            }
        }
        this.playState = playState;
    }

    /**
     * Keeps the newly selected row in view with some margin. A row at or above the first visible
     * one scrolls to 100 px from the top, and a row at or below the last visible one scrolls to
     * 200 px above the bottom; lists of 300 px or less jump with setSelection instead.
     */
    private void scrollToRow(int indice, int direction) { //scroller for table rows
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();

        int viewHeight = listView.getHeight();

        if (indice <= firstPosition) {
            if (viewHeight > 300) {
                listView.smoothScrollToPositionFromTop(indice, 100, 100);
            } else {
                listView.setSelection(indice);
            }
        }
        if (indice >= lastPosition) {
            if (viewHeight > 300) {
                listView.smoothScrollToPositionFromTop(indice, listView.getHeight() - 200, 100);
            } else {
                listView.setSelection(indice);
            }
        }

        // For direction -1 (moving down), the first visible row is counted one lower; for
        // direction 1 (moving up), the last visible row is counted one higher. Only rows strictly
        // inside this window get the finer adjustment below.
        int firstVisibleProjected = 0,
                lastVisibleProjected = 0;

        if (direction == -1) { //so we know where to move (still visible? up or down?)
            firstVisibleProjected = firstPosition + 1;
            lastVisibleProjected = lastPosition;
        }
        if (direction == 1) {
            firstVisibleProjected = firstPosition;
            lastVisibleProjected = lastPosition - 1;
        }

        if (indice > firstVisibleProjected && indice < lastVisibleProjected) {
            // The child index is relative to the first visible row; for example, row 12 with first
            // visible row 10 is child 2.
            int indexShown = indice - listView.getFirstVisiblePosition();
            View targetRow = listView.getChildAt(indexShown);

            // If that row has no view yet, the list simply jumps to it.
            if (targetRow == null) {
                listView.setSelection(indice);
                return;
            }

            // The offset is the row's top moved one row height against the direction of travel.
            // For example, with row height 50 and top 400, moving down (-1) gives 350, which keeps
            // a row of context below the selection.
            int y = targetRow.getTop() + (direction * targetRow.getHeight());

            int remainingPixels = listView.getBottom() - y;
            // Within one row of the list bottom, the target is pulled up one row; less than one
            // row from the top, it is pushed down one row, so the row never scrolls to an edge.
            if (remainingPixels <= targetRow.getHeight()) {
                y = y - targetRow.getHeight();
            }

            if (y < targetRow.getHeight()) {
                y = y + targetRow.getHeight();
            }

            listView.smoothScrollToPositionFromTop(indice, y, 100);
        }
    }

    //---------------
    //Section for overflow menu

    public void showPlaylistMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_playlist, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Settings can only be opened after disconnecting. The open-settings broadcast
                    // goes out, then byte 115 (the same code the disconnect item sends), and the
                    // activity closes.
                    case R.id.action_settings_playlist: //close playlist and open settings fragment
                        new AlertDialog.Builder(PlaylistActivity.this)
                                .setTitle(getString(R.string.settings))
                                .setMessage(getString(R.string.disconnect_to_open_settings))
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PlaylistActivity.this);
                                        Intent openSettings = new Intent("fk33.remote.action_open_settings");
                                        broadcastManager.sendBroadcast(openSettings);
                                        sendCommand((byte) 115);
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        break;
                    case R.id.action_playlist_disconnect:
                        // Disconnects and closes; onDestroy then tells listeners the playlist is
                        // closed.
                        sendCommand((byte) 115);
                        if ("paid".equals("free")) {
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PlaylistActivity.this);
                            broadcastManager.sendBroadcast(new Intent("fk33.remote.action_clientactivity_option_disconnect"));
                        }
                        finish();
                        break;
                    case R.id.action_close_playlist:
                        // 114 is sent before finish, so the command goes out while the binding is
                        // still up.
                        sendCommand((byte) 114);
                        finish(); //onDestroy broadcasts that the playlist closed
                        break;
                    case R.id.action_set_playback_app:
                        showPlaybackAppPicker();
                        break;
                    case R.id.action_go_to_selection:
                        // The table's adapter is used through the library's selected-row interface
                        // to read which row is highlighted.
                        SortableTableView.SelectedRowAdapter adapter  = (SortableTableView.SelectedRowAdapter) tableView.getDataAdapter();
                        int selectedIndex = adapter.getSelectedIndex();
                        ListView tableViewListView = tableView.getListView();

                        // The selected row is placed roughly mid-list: the offset is half the list
                        // height minus half of one row's height. For example, an 800 px list with
                        // 60 px rows puts the row 370 px from the top.
                        tableViewListView.setSelectionFromTop(selectedIndex, (tableViewListView.getHeight()/2)-tableViewListView.getChildAt(0).getHeight()/2);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    //listener for volume keys
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning the preference value marks the key-up as handled exactly when
                // onKeyDown handled the matching key-down.
                return volumeKeysControlPlayer;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return volumeKeysControlPlayer;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // When the preference is off, false lets the system adjust the device volume as
                // usual.
                if (volumeKeysControlPlayer) {
                    sendCommand((byte) 105);
                    return true; //overrides default behavior
                } else return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeKeysControlPlayer) {
                    sendCommand((byte) 106);
                    return true;
                } else return false;
            case KeyEvent.KEYCODE_BACK: //go to background
                // Back sends the task to the background instead of finishing, so the activity, its
                // binding and its receiver stay alive.
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //advance table selection, if next row is inside index, by one track
    private void advanceSelection() {
        // Does the same as next() but without playTrack or a timer reset: only the highlight
        // moves, and on the last row nothing changes.
        PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();
        int position = adapter.getSelectedRow() + 1;
        if (position < adapter.getCount()) {
            MediaItem nextItem = adapter.getItem(position);
            if (nextItem != null) {
                adapter.setSelectedRow(position);
                adapter.setSelectedTrack(nextItem.getTrackId());

                adapter.notifyDataSetChanged();

                scrollToRow(position, -1);
            }
        }
    }

    private void showPlaybackAppPicker() {
        if (connected) {
            // currentApp is captured when the picker opens and used later in the click handler to
            // skip reselecting the same player.
            final int currentApp = service.getPlaybackApp();

            // The picker lists only the filtered players. Their positions differ from the
            // service's full list, so a choice is matched back to its index by name.
            PlaylistAppAdapter adapter = new PlaylistAppAdapter(this, R.layout.single_choice_list_item, playlistApps);

            final AlertDialog.Builder pickDialog = new AlertDialog.Builder(this);
            pickDialog.setTitle(getString(R.string.playlist_player));

            pickDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    QueueEntry selectedEntry = playlistApps.get(id);

                    // Choosing the player already in use only dismisses the dialog.
                    if (!(selectedEntry.getName().equals(service.getPlaylistPlayers().get(currentApp).getName()))) {
                        int selectedApp = -1;

                        // The first name match wins. With no match, selectedApp stays -1 and no
                        // switch happens.
                        for (QueueEntry app : service.getPlaylistPlayers()) { //get the correct index for the list of player apps
                            if (selectedEntry.getName().equals(app.getName())) {
                                selectedApp = service.getPlaylistPlayers().indexOf(app);
                                break;
                            }
                        }

                        if (selectedApp > -1) {
                            switchPlaylistApp(selectedApp);
                        }
                    }

                    dialog.dismiss();
                }
            });
            pickDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            pickDialog.create().show(); //show the dialog
        }
    }

    private void switchPlaylistApp(int playerIndex) {
        // Once the list has started, switching marks it paused, so the next play press replays the
        // selected row through the new player.
        if (playlistCommenced) {
            paused = true;
        }

        // The timer is frozen because the old player's position no longer applies.
        if (progressTimer != null) { //pause timer elapse
            progressTimer.pause();
        }

        // The service records the new index locally, and the same index is sent with the tag so
        // the other side switches too.
        service.setPlaybackApp(playerIndex);
        service.sendIntAndString(playerIndex, "<|fk3pp|>");

        SharedPreferences settings = getSharedPreferences("prefs_file", MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // Always saved as the playlist player, which ensureValidApp reads on the next fresh start.
        edit.putInt("pref_key_saved_playlist_app", playerIndex);
        // For every index except 59, the index is also sent as a single byte, saved as the general
        // app and broadcast to the parent's spinner. Index 59 is kept only as the playlist player.
        if (playerIndex != 59) {
            service.sendByte((byte) playerIndex);
            edit.putInt("pref_key_saved_app", playerIndex);
            broadcastAppSelection(playerIndex);
        }
        edit.apply();

        // The seek bar follows the new player only when enabled in settings: index 41 hides it,
        // and any other index shows it if it is not already on.
        if (showSeekbar) {
            if (playerIndex == 41) {
                disableSeekbar();
            } else {
                if (!seekbarEnabled)
                    enableSeekbar();
            }
        }
    }

    /* Broadcasts an intent to parent activity to ensure spinner selection is continuous if activity has been used */
    private void broadcastAppSelection(int playerIndex) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Carries the new index in an extra for the parent activity's spinner.
        Intent broadcastPlayerSelection = new Intent("fk33.remote.action_change_app_spinner");
        broadcastPlayerSelection.putExtra("fk33.remote.new_spinner_selection", playerIndex);
        broadcastManager.sendBroadcast(broadcastPlayerSelection);
    }

    /* Indicates that playlist has paused due to service exception or other event. User should click to resume. */
    private void markPaused() {
        // Before the first play, paused stays false, so playPause still takes its start-at-row-0
        // path.
        if (playlistCommenced) { //if first click was made (shows that user has seen list)
            paused = true;
        }
    }

    //Keeps the players whose minimum API level is within the server's API level
    private void filterPlaylistApps() {
            // Reads from the service, so it is only called from the connection callback, after
            // service is set.
            int remoteApiLevel = service.getRemoteApiLevel();

            playlistApps = new ArrayList<>(service.getPlaylistPlayers());

            ListIterator<QueueEntry> iterator = playlistApps.listIterator();

            // For example, with a server level of 21, a player with minimum 23 is dropped, one
            // with minimum -1 is dropped, and one with minimum 16 is kept.
            while (iterator.hasNext()) {
                int minApiLevel = iterator.next().getMinApiLevel();
                // Only players whose minimum API level is within 0 and the server's API level are kept.
                // The service's list itself is not changed, because this is a copy.
                if (minApiLevel < 0 || minApiLevel > remoteApiLevel) {
                    iterator.remove();
                }
            }
    }

    private void ensureValidApp() { //ensure the app set for use in the current playlist session is still usable
        SharedPreferences prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);
        // With no saved app, prefApp defaults to 0. If the service already uses the saved app,
        // nothing is checked or changed.
        int prefApp = prefs.getInt("pref_key_saved_app", 0);
        if (service.getPlaybackApp() == prefApp) { //saved app already in use, nothing to switch
            return;
        }
        // -1 means no saved playlist player. Values above 0 count as a saved choice, and 59 leaves
        // the current setting untouched.
        int playlistPref = prefs.getInt("pref_key_saved_playlist_app", -1);

        if (playlistPref > 0) {
            if (playlistPref == 59) { //do nothing; local player active
                return;
            }
        }

        String appFail;
        List<QueueEntry> queueEntries = service.getPlaylistPlayers();

        QueueEntry newApp;

        //custom apps have no entry in the player list
        if (prefApp < 54) {
            newApp = queueEntries.get(prefApp);
        } else {
            newApp = null;
        }

        // The saved app is kept for playback only if it survived filterPlaylistApps. contains
        // compares entries by QueueEntry equality.
        if (newApp != null && playlistApps.contains(newApp)) {
            service.setPlaybackApp(prefApp);
            service.sendIntAndString(prefApp, "<|fk3pp|>");

        } else {
            int newPosApp;

            // A saved playlist player is used only when its minimum API level is below the server's API
            // level. Otherwise the fallback 59 is used. 59 is also the value that ensureValidApp
            // and switchPlaylistApp treat as needing no player command or spinner broadcast.
            if (playlistPref > 0 && service.getRemoteApiLevel() > queueEntries.get(playlistPref).getMinApiLevel()) {
                newPosApp = playlistPref;
            } else {
                newPosApp = 59;
            }

            service.setPlaybackApp(newPosApp);
            service.sendIntAndString(newPosApp, "<|fk3pp|>");

            // The fallback 59 is not broadcast, matching switchPlaylistApp, which also skips the
            // spinner broadcast for 59.
            if (newPosApp != 59) {
                broadcastAppSelection(newPosApp);
            }

            // The warning shows unless the user has chosen "don't show again", which calls
            // disableAppWarning.
            boolean showWarning = prefs.getBoolean("pref_key_warn_playlist_app", true);

            if (showWarning) {
                if (newApp != null) {
                    appFail = newApp.getName();
                } else {
                    String[] customApps = {prefs.getString("pref_key_custom_app_1", getString(R.string.custom_1)),
                            prefs.getString("pref_key_custom_app_2", getString(R.string.custom_2)),
                            prefs.getString("pref_key_custom_app_3", getString(R.string.custom_3)),
                            prefs.getString("pref_key_custom_app_4", getString(R.string.custom_4)),
                            prefs.getString("pref_key_custom_app_5", getString(R.string.custom_5))};

                    // Custom app indices map onto the five stored names; for example, prefApp 56
                    // gives customApps[2], the third custom name or its default string.
                    appFail = customApps[prefApp - 54];
                }
                String failMessage = appFail + " " + getString(R.string.cant_be_used_to_play) + " " + queueEntries.get(newPosApp).getName() + " " + getString(R.string.will_be_used_instead);
                new AlertDialog.Builder(PlaylistActivity.this)
                        .setTitle(R.string.player_unavailable)
                        .setMessage(failMessage)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                disableAppWarning();
                            }
                        })
                        .show();

            }
        }


    }

    private void disableAppWarning() { //set pref_warn_playlist_app false and store in preferences
        // apply() writes the preference in the background, which is enough because it is only read
        // the next time a warning could appear.
        SharedPreferences prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pref_key_warn_playlist_app", false);
        edit.apply();
    }

    private void updateSeekbar(long position, long duration) {
        // Returns until enableSeekbar has found all three views.
        if (seekBar == null || positionTextView == null || durationTextView == null) {
            return;
        }

        if (duration == 1) { //duration 1 marks a reset timer
            // seekbarHidden records the current visibility, so views are looked up and changed
            // only when the state flips.
            if (!seekbarHidden) {
                View seekbarLayout = findViewById(R.id.seekbar_layout_playlist);
                if (seekbarLayout != null) {
                    seekbarLayout.setVisibility(View.GONE);
                }
                View seekbarDivider = findViewById(R.id.seekbar_divider_playlist);
                if (seekbarDivider != null) {
                    seekbarDivider.setVisibility(View.GONE);
                }
                seekbarHidden = true;
            }
        } else {
            if (seekbarHidden) {
                View seekbarLayout = findViewById(R.id.seekbar_layout_playlist);
                if (seekbarLayout != null) {
                    seekbarLayout.setVisibility(View.VISIBLE);
                }
                View seekbarDivider = findViewById(R.id.seekbar_divider_playlist);
                if (seekbarDivider != null) {
                    seekbarDivider.setVisibility(View.VISIBLE);
                }
                seekbarHidden = false;
            }
        }

        // The seek bar works in whole seconds. For example, 215,400 ms gives a max of 215.
        int sPosition = (int) position / 1000; //we work with seconds and not ms
        int sDuration = (int) duration / 1000;

        // The duration label is rebuilt only when the max changes, not on every tick.
        if (seekBar.getMax() != sDuration) { //ensure correct max
            seekBar.setMax(sDuration);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            // Minutes first, then the remaining seconds: 215,400 ms gives 3 minutes and 215 - 180
            // = 35 seconds, shown as "3:35".
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - 60 * minutes;
            String textWrapper = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
            durationTextView.setText(textWrapper);
        }

        // A position past the max is not shown, and the bar and label keep their previous values.
        if (sPosition <= seekBar.getMax()) { //ensure that position is below max (duration given from another app can be incorrect)
            seekBar.setProgress(sPosition);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(position);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(position) - 60 * minutes;
            String textWrapper = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
            positionTextView.setText(textWrapper);
        }

    }

    //sets the current track which zones onto the correct song when receiving position update
    private void setCurrentTrack(MediaItem track) {
        // The "artist - title" form matches the string built in the duration receiver, so the
        // cleaned forms can be compared there.
        currentTrack = track.getArtist() + " - " + track.getTitle();
    }

    //sends the seekbar position to the server
    private void seekTo(int position) { //position given in seconds
        // Dropped silently unless both the binding and the service's client link are up, as in
        // sendCommand.
        if (!(connected && service.hasClientLink()))
            return;

        // The value is the seek bar's progress, so the server receives whole seconds.
        service.sendIntAndString(position, "<|fk3st|>");
    }

    private void disableSeekbar() { //hide seekbar and stop the timer
        // Acts only when the seek bar is on, so repeated calls, for example on every connect, do
        // nothing.
        if (seekbarEnabled) {
            View seekbarLayout = findViewById(R.id.seekbar_layout_playlist);
            if (seekbarLayout != null) {
                seekbarLayout.setVisibility(View.GONE);
            }
            View seekbarDivider = findViewById(R.id.seekbar_divider_playlist);
            if (seekbarDivider != null) {
                seekbarDivider.setVisibility(View.GONE);
            }
            seekbarEnabled = false;

            if (progressTimer != null) { //stop duration monitor
                // Interrupting ends the timer thread. A new one is created only after
                // enableSeekbar sets seekbarEnabled again and a matching duration arrives.
                progressTimer.interrupt();
                progressTimer = null;
            }

            SharedPreferences prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);
            // The warning appears only if this preference is true, and it defaults to false.
            // "Don't show again" writes false.
            if (prefs.getBoolean("pref_key_warn_seekbar_fail_app", false)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.cant_use_seekbar))
                        .setMessage(R.string.cant_seek_rocket_player)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("pref_key_warn_seekbar_fail_app", false);
                        edit.apply();
                    }
                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        }
    }

    private void enableSeekbar() { //find layout and set visible. assign event listeners and get textviews
        // A missing view throws NullPointerException, either from setVisibility or from the
        // explicit checks for the text views, and ends in the error dialog. seekbarEnabled then
        // stays false, so no timer is created.
        try {
            View seekbarLayout = findViewById(R.id.seekbar_layout_playlist);

            seekbarLayout.setVisibility(View.VISIBLE);
            View seekbarDivider = findViewById(R.id.seekbar_divider_playlist);
            seekbarDivider.setVisibility(View.VISIBLE);

            seekBar = findViewById(R.id.ptr_seekbar_playlist);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user send a seek. The setProgress calls from updateSeekbar
                    // report fromUser as false, so they are not sent back to the server.
                    if (fromUser) {
                        seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            positionTextView = findViewById(R.id.position_textview_playlist);
            if (positionTextView == null) {
                throw new NullPointerException("Position textview null");
            } //check positiontextview validity

            durationTextView = findViewById(R.id.duration_textview_playlist);
            if (durationTextView == null) {
                throw new NullPointerException("Duration textview null");
            }

            // Set last, so it is true only once every view has been found.
            seekbarEnabled = true;
        } catch (NullPointerException e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.seekbar_view_null)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /* shows a write failed dialog that indicates which required action caused the error */
    private void showWriteFailedDialog(int reason) {
        // Reasons 1 to 8 each pick a message. Zero or a negative value, including the -1 default,
        // shows nothing.
        if (reason > 0) {
            int message = -1;

            switch (reason) {
                case 1: message = R.string.pl_write_fail_playlists_is_not_dir;break;
                case 2: message = R.string.pl_write_fail_ext_stor_not_rw;break;
                case 3: message = R.string.pl_write_fail_dir_creation;break;
                case 4: message = R.string.pl_write_fail_file_creation;break;
                case 5: message = R.string.pl_write_fail_track_location;break;
                case 6: message = R.string.pl_write_fail_file_not_found;break;
                case 7: message = R.string.pl_write_fail_file_io_exception;break;
                case 8: message = R.string.pl_write_fail_track_metadata;break;
            }

            AlertDialog.Builder dial =  new AlertDialog.Builder(this);
            dial.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.add_to_playlist_failed)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null);
            dial.show();
        }
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void loadAds() {
        SharedPreferences prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);
        boolean adProfiling = prefs.getBoolean("pref_key_ad_profiling", false);
        AdView adView = (AdView)findViewById(R.id.adView);

        AdRequest adRequest;

        if (adView != null) {
            if (adProfiling) {
                adRequest = new AdRequest.Builder()
                        .build();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }

            adView.loadAd(adRequest);
        }
    }


    //---------------------
    //Nested classes

    //Thread that advances the seekbar position between updates from the server
    private class ProgressTimer extends Thread {
        /**
         * Written by the UI thread through update, reset and pause, and read by the timer thread
         * and by the posted UI updates.
         */
        private final AtomicLong position = new AtomicLong(); //atomic so reads never see a partially set value
        private final AtomicLong duration = new AtomicLong();
        private final AtomicBoolean paused = new AtomicBoolean();
        private final String trackTitle; //set once in constructor -> doesnt need to be atomic


        /**
         * The timer starts with the server's first reported values, so it begins at the real
         * position instead of zero.
         */
        ProgressTimer(String trackTitle, long startPosition, long startDuration, boolean startPaused) {
            this.trackTitle = trackTitle;
            this.position.set(startPosition);
            this.duration.set(startDuration);
            this.paused.set(startPaused);
        }

        @Override
        public void run() {
            // Posts once right away, so the seek bar shows the starting position before the first
            // tick.
            notifyProgress();
            int lastSec = 0;
            // The loop ends when the position reaches the duration. After reset, position 0 and
            // duration 1 keep it looping, paused, until update brings real values.
            while (position.get() < duration.get()) { //while the current position is below duration
                long startTime = System.currentTimeMillis();

                // The seek bar is updated about once per second: only when the millisecond part is
                // under 150 and the whole second has changed. Steps of roughly 100 ms land in each
                // 150 ms window. For example, 3,080 posts second 3, and 3,180 does not.
                if (position.get() % 1000 < 150) { //if position is within 150 ms past a full second
                    int nextSec = (int) position.get() / 1000;
                    if (lastSec != nextSec) {
                        notifyProgress(); //notify seekbar slider position
                        lastSec = nextSec;
                    }
                }

                try {
                    Thread.sleep(100); //sleep briefly, ~consistent as last pass time is added for increment
                } catch (InterruptedException e) {
                    return; //stop job
                }

                if (!paused.get()) {
                    // The measured time covers the sleep and the loop's own work, so the counted
                    // time follows the wall clock closely. While paused, the position stays still
                    // but polling continues.
                    position.addAndGet(System.currentTimeMillis() - startTime); //add the elapsed time
                }
            }
        }

        //reset the timer to 0 when the user has picked a track, until the server sends new values
        void reset() {
            paused.set(true); //stay paused at 0 in case no status is received
            // Duration 1 is the value updateSeekbar treats as a reset, which hides the bar.
            position.set(0);
            duration.set(1);
            notifyProgress(); //update the seekbar right away for instant visual feedback
        }

        void update(long newPosition, long newDuration, boolean paused) {
            this.paused.set(paused);

            // Out-of-range values, negative or past the duration, change only the paused flag and
            // trigger a redraw.
            if (newPosition >= 0 && newPosition <= newDuration) { //bounds check
                int newPositionSeconds = (int) newPosition / 1000; //only update when the full second differs
                int newDurationSeconds = (int) newDuration / 1000;
                int oldPositionSeconds = (int) position.get() / 1000;
                int oldDurationSeconds = (int) duration.get() / 1000;

                // Values are written only when the whole second differs, so small differences
                // between the server and the local count never move the bar backwards within a
                // second. For example, local 42,700 and server 42,100 are both second 42, and
                // 42,700 is kept.
                if (oldDurationSeconds != newDurationSeconds) {
                    duration.set(newDuration);
                }

                if (oldPositionSeconds != newPositionSeconds) {
                    position.set(newPosition);
                }
            }

            notifyProgress();
        }

        void pause() {
            // Only the counting stops. The thread stays alive, and a later update with paused
            // false resumes it from the same position.
            paused.set(true);
        }

        void notifyProgress() {
            runOnUiThread(new Runnable() { //views must be updated on the ui thread
                @Override
                public void run() {
                    // The values are read when the runnable runs, not when it is posted, so a
                    // reset between the two is already reflected.
                    updateSeekbar(position.get(), duration.get());
                }
            });
        }
    }

    //custom exception class to mark non-fatal exception in ui code for logs
    private class PlaylistException extends Exception {
        PlaylistException(String msg) {
            super(msg);
        }
    }

    private class PlaylistAppAdapter extends ArrayAdapter<QueueEntry> { //custom adapter for AlertDialog for choosing playlist player
        private PlaylistAppAdapter(Context context, int normalTextViewId, List<QueueEntry> apps) {
            super(context, normalTextViewId, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Recycled rows are reused. The layout's root must be a CheckedTextView because the
            // view is cast to it.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.single_choice_list_item, container, false);
            }

            QueueEntry entry = getItem(position);
            if (entry != null) {
                TextView textView = (TextView) view;
                textView.setText(entry.getName());

                // The row is checked when its name matches the service's current player, the same
                // name comparison the picker click uses.
                int currentApp = service.getPlaybackApp();
                if (entry.getName().equals(service.getPlaylistPlayers().get(currentApp).getName())) {
                    ((CheckedTextView)view).setChecked(true);
                } else {
                    ((CheckedTextView)view).setChecked(false);
                }
            }

            // Padding is given in pixels, not in density-independent units.
            view.setPadding(25, 25, 25, 25);
            return view;
        }
    }

    private class RowClickListener implements de.codecrafters.tableview.listeners.TableDataClickListener<MediaItem> { //handler for row clicks: play the clicked track

        @Override
        public void onDataClicked(int indice, MediaItem clickedData) {
            // A click starts the list and clears paused, so later play presses toggle pause
            // instead of restarting at row 0.
            if (!playlistCommenced)
                playlistCommenced = true;

            if (paused) {
                paused = false;
            }

            PlaylistDataAdapter adapter = (PlaylistDataAdapter) tableView.getDataAdapter();

            // The click gives the row's index in the table's current order, and that index becomes
            // both the highlight and the playTrack argument.
            adapter.setSelectedTrack(clickedData.getTrackId());
            adapter.setSelectedRow(indice);

            adapter.notifyDataSetChanged();

            // Updated before playback starts so that the new track's duration broadcast passes the
            // match check.
            setCurrentTrack(clickedData);

            // reset() hides the seek bar until the new track reports its duration.
            if (progressTimer != null) {
                progressTimer.reset();
            }

            service.playTrack(indice);
        }
    }

    private class RowLongClickListener implements de.codecrafters.tableview.listeners.TableDataLongClickListener<MediaItem> { //show add to playlist dialog fragment
        @Override
        public boolean onDataLongClicked(int rowIndex, MediaItem clickedData) {

            // Returning true reports the long click as handled.
            showAddToPlaylistDialog(rowIndex);
            return true;
        }
    }
}
