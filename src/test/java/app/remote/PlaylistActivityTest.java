package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.codecrafters.tableview.SortableTableView;

import fk33.remote.paid.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The playlist screen on the client device; the test holds the server's end of a loopback socket
 * and speaks the wire format (4-byte big-endian length, then the payload).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    /**
     * Each row ends with <|fk3dl|> and has two fields split by <|fk3sd|>. A row's index is its
     * place in this frame.
     */
    private static final String THREE_ROWS = "A<|fk3sd|>1<|fk3dl|>B<|fk3sd|>2<|fk3dl|>C<|fk3sd|>3<|fk3dl|>";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> controller;
    private ConnectionService service;
    private Peer server;
    private ActivityController<PlaylistActivity> screen;
    private ActivityController<ClientActivity> client;

    @Before
    public void setUp() throws Exception {
        // No flags, start id 1: the service is running before anything binds to it.
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) controller.get().onBind(new Intent());
        service = binder.getService();
        // Activities bind without creating the service; this is the running service they reach.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class), binder);
        // Peer puts its socket in ConnectionHolder, so it must exist before connectToPeer.
        server = new Peer();
        service.createClientHandler();
        service.connectToPeer(true, false);
        server.readFrame(); // the player index, sent first on every connect
    }

    @After
    public void tearDown() throws IOException {
        // This is null when the test opened no such screen or has already destroyed it.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (client != null) {
            client.pause().stop().destroy();
        }
        server.socket.close();
        controller.destroy();
    }

    @Test
    public void playlistFrameOpensScreenWithRowsAndTappedRowIsRequested() throws Exception {
        PlaylistActivity activity = openPlaylist("Beta<|fk3sd|>Two<|fk3dl|>Alpha<|fk3sd|>One<|fk3dl|>");

        SortableTableView<MediaItem> table = activity.findViewById(R.id.table_view);
        ListView rows = table.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Alpha - One", ((MediaItem) rows.getAdapter().getItem(1)).getDisplayName());
        shadowOf(rows).performItemClick(1);
        // The tapped row is asked for by its index in the server's list.
        assertEquals("<|fk3pr|>1<|fk3mt|>", server.readText());

        // Sorted by artist, the row shown first is still asked for by the server's index of it.
        ((ViewGroup) table.getHeaderView()).getChildAt(0).performClick();
        // After the sort Alpha shows first but is still row 1, and Beta, now second, is row 0.
        shadowOf(rows).performItemClick(0);
        assertEquals("<|fk3pr|>1<|fk3mt|>", server.readText());
        shadowOf(rows).performItemClick(1);
        assertEquals("<|fk3pr|>0<|fk3mt|>", server.readText());
    }

    @Test
    public void savedPlayerPlaysTheListIfItCanElseInternalPlayerWithWarning() throws Exception {
        // With no saved player the screen sends 59 and shows this warning.
        openPlaylist(THREE_ROWS);
        assertEquals("AIMP cannot be used to play playlists. Internal player will be used instead.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first screen is closed and the dialog record reset, so the null check below sees
        // only the second opening.
        screen.pause().stop().destroy();
        ShadowAlertDialog.reset();

        // A saved player of 38 is sent and kept, with no warning.
        app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).edit().putInt("pref_key_saved_app", 38).commit();
        openPlaylist(THREE_ROWS, 38);
        assertEquals(38, service.getPlaybackApp());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playlistChosenOnClientScreenShowsReadingProgressThenOpens() throws Exception {
        ClientActivity activity = startClientScreen();
        shadowOf(activity).clickMenuItem(R.id.action_find_playlists);
        // The first payload byte is the command; the menu item sends 111.
        assertEquals(111, server.readFrame()[0]);

        server.writeFrame("<|fk3pn|>Rock<|fk3dl|>mix.m3u<|fk3dl|><|fk3mt|>");
        Peer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // A file shows as its base name with the extension in parentheses: "mix.m3u" becomes "mix
        // (m3u)".
        assertEquals("Found 2 playlists", shadowOf(found).getTitle().toString());
        ListView names = (ListView) shadowOf(found).getView();
        assertEquals("mix (m3u)", names.getAdapter().getItem(1));
        shadowOf(names).performItemClick(1);
        // The chosen playlist goes back by its index in the list.
        assertEquals("<|fk3pc|>1<|fk3mt|>", server.readText());

        // A large file is read with progress shown, then the loaded list opens the screen.
        server.writeFrame("<|fk3fs|>8000<|fk3mt|>");
        Peer.waitFor(() -> activity.getFragmentManager().findFragmentByTag("progress_fragment") != null);
        DialogFragment progress = (DialogFragment) activity.getFragmentManager().findFragmentByTag("progress_fragment");
        server.writeFrame("<|fk3fr|>10<|fk3mt|>");
        TextView filesRead = progress.getDialog().findViewById(R.id.files_read_view);
        // The count in <|fk3fr|> is shown as "10 files read".
        Peer.waitFor(() -> filesRead.getText().toString().equals("10 files read"));
        openPlaylist("Alpha<|fk3sd|>One<|fk3dl|>");
        // The loaded list dismisses the progress dialog.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("progress_fragment"));
    }

    @Test
    public void cancellingTheReadTellsTheServer() throws Exception {
        ClientActivity activity = startClientScreen();
        server.writeFrame("<|fk3fs|>8000<|fk3mt|>");
        Peer.waitFor(() -> activity.getFragmentManager().findFragmentByTag("progress_fragment") != null);
        DialogFragment progress = (DialogFragment) activity.getFragmentManager().findFragmentByTag("progress_fragment");
        ((AlertDialog) progress.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel sends 113 to the server.
        assertEquals(113, server.readFrame()[0]);
    }

    @Test
    public void emptyPlaylistIsReportedAndOpensNoScreen() throws Exception {
        startClientScreen();
        // <|fk3mc|> reports an empty list: a dialog is shown and no playlist screen starts.
        server.writeFrame("<|fk3mc|>60<|fk3mt|>");
        Peer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.empty_playlist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverReportsAdvancePauseOrStopTheList() throws Exception {
        PlaylistActivity activity = openPlaylist(THREE_ROWS);
        ImageView play = activity.findViewById(R.id.play_pause_button);
        play.performClick(); // the first play starts at row 0
        assertEquals("<|fk3pr|>0<|fk3mt|>", server.readText());
        server.writeFrame("<|fk3ps|>3<|fk3mt|>"); // playing: the button offers pause
        Peer.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_white_36dp);

        server.writeFrame("<|fk3pf|>2<|fk3mt|>"); // not the track playing: passed over
        server.writeFrame("<|fk3pf|>0<|fk3mt|>"); // finished: the next row plays
        assertEquals("<|fk3pr|>1<|fk3mt|>", server.readText());
        server.writeFrame("<|fk3sl|>1<|fk3mt|>"); // stopped on the server: the list waits on the row after it
        PlaylistDataAdapter adapter = (PlaylistDataAdapter) ((SortableTableView<MediaItem>) activity.findViewById(R.id.table_view)).getDataAdapter();
        // The list waits on the row after the stopped one: 1 + 1 = 2.
        Peer.waitFor(() -> adapter.getSelectedRow() == 2);
        play.performClick();
        assertEquals("<|fk3pr|>2<|fk3mt|>", server.readText());

        // <|fk3nf|> brings up the not-found dialog.
        server.writeFrame("<|fk3nf|>0<|fk3mt|>");
        Peer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.playlist_track_not_found)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        activity.next(null); // past the last row: stop, and the end of the list
        // Stop and end-of-list come as two frames, in this order.
        assertEquals(103, server.readFrame()[0]);
        assertEquals(117, server.readFrame()[0]);
    }

    @Test
    public void buttonPressesDriveTheListOnlyWhileItIsOpen() throws Exception {
        openPlaylist(THREE_ROWS);
        // Media and notification buttons go through sendButtonPress.
        service.sendButtonPress((byte) 107);
        // With the list open, 107 starts it at row 0 and 104 plays the next row.
        assertEquals("<|fk3pr|>0<|fk3mt|>", server.readText());
        service.sendButtonPress((byte) 104);
        assertEquals("<|fk3pr|>1<|fk3mt|>", server.readText());

        screen.pause().stop().destroy();
        screen = null;
        // This runs what closing the screen posted, so the press below finds no open list.
        idle();
        service.sendButtonPress((byte) 104);
        // With no list open, the press goes to the server as the bare command byte.
        assertEquals(104, server.readFrame()[0]);
    }

    @Test
    public void menuClosesOrDisconnectsAndLinkLossFinishes() throws Exception {
        choose(openPlaylist(THREE_ROWS), R.id.action_settings_playlist);
        assertEquals(app.getString(R.string.disconnect_to_open_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the same 115 as Disconnect and finishes the screen.
        assertEquals(115, server.readFrame()[0]);
        assertTrue(screen.get().isFinishing());

        choose(openPlaylist(THREE_ROWS), R.id.action_close_playlist);
        // Closing the list sends 114 and finishes the screen.
        assertEquals(114, server.readFrame()[0]);
        assertTrue(screen.get().isFinishing());

        choose(openPlaylist(THREE_ROWS), R.id.action_playlist_disconnect);
        assertEquals(115, server.readFrame()[0]);
        assertTrue(screen.get().isFinishing());

        PlaylistActivity activity = openPlaylist(THREE_ROWS);
        // Losing the link alone finishes the screen.
        server.socket.close();
        Peer.waitFor(activity::isFinishing);
    }

    @Test
    public void choosingPlaylistPlayerTellsServerAndClientScreen() throws Exception {
        ClientActivity clientScreen = startClientScreen();
        // The client screen is bound first, so it is told of the choice too.
        choose(openPlaylist(THREE_ROWS), R.id.action_set_playback_app);
        ListView players = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Only the players the server's Android version allows.
        assertEquals(2, players.getAdapter().getCount());
        assertEquals("Poweramp", ((QueueEntry) players.getAdapter().getItem(0)).getName());
        shadowOf(players).performItemClick(0);

        // The chosen player goes out in <|fk3pp|>, then as a command byte, and the client screen's
        // spinner moves to that position.
        assertEquals("<|fk3pp|>38<|fk3mt|>", server.readText());
        assertEquals(38, server.readFrame()[0]);
        Spinner spinner = clientScreen.findViewById(R.id.app_selector);
        Peer.waitFor(() -> spinner.getSelectedItemPosition() == 38);
    }

    @Test
    public void longPressAddsRowToChosenOrNewM3u() throws Exception {
        // The names are sent before the screen opens; the add dialog below lists them.
        server.writeFrame("<|fk3pn|>Rock<|fk3dl|>mix.m3u<|fk3dl|><|fk3mt|>"); // the names found on the server
        PlaylistActivity activity = openPlaylist(THREE_ROWS);
        ListView rows = ((SortableTableView<?>) activity.findViewById(R.id.table_view)).getListView();

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        idle();
        ListView m3us = ShadowDialog.getLatestDialog().findViewById(R.id.add_to_pl_lv);
        // Only m3u files are offered, by base name; "Rock" is not.
        assertEquals(1, m3us.getAdapter().getCount()); // m3u files only
        assertEquals("mix", m3us.getAdapter().getItem(0));
        shadowOf(m3us).performItemClick(0);
        // <|fk3ap|> carries the file's full name and the row index.
        assertEquals("<|fk3ap|>mix.m3u<|fk3dl|>1<|fk3dl|><|fk3mt|>", server.readText());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.playlist_name_edittext)).setText("Road");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A new name is sent as typed, with no extension.
        assertEquals("<|fk3ap|>Road<|fk3dl|>2<|fk3dl|><|fk3mt|>", server.readText());

        // <|fk3wf|> reports a failed write; with 4 the message is about creating the file.
        server.writeFrame("<|fk3wf|>4<|fk3mt|>");
        Peer.waitFor(() -> app.getString(R.string.add_to_playlist_failed)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(app.getString(R.string.pl_write_fail_file_creation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void positionOfCurrentTrackMovesSeekbarAndSeekingIsSent() throws Exception {
        // Positions are shown only with this setting on.
        app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).edit().putBoolean("pref_key_show_seekbar", true).commit();
        startClientScreen(); // positions reach the screens once the client screen is ready
        PlaylistActivity activity = openPlaylist(THREE_ROWS);
        shadowOf(((SortableTableView<?>) activity.findViewById(R.id.table_view)).getListView()).performItemClick(1);
        assertEquals("<|fk3pr|>1<|fk3mt|>", server.readText());

        server.writeFrame("<|fk3td|>B<|fk3dl|>2<|fk3dl|>61000<|fk3dl|>185000<|fk3dl|>true<|fk3dl|>player<|fk3dl|><|fk3mt|>");
        TextView duration = activity.findViewById(R.id.duration_textview_playlist);
        // Times arrive in milliseconds and show as m:ss: 185000 is 185 s, "3:05", and 61000 is
        // "1:01".
        Peer.waitFor(() -> duration.getText().toString().equals("3:05"));
        assertEquals("1:01", ((TextView) activity.findViewById(R.id.position_textview_playlist)).getText().toString());
        SeekBar seekBar = activity.findViewById(R.id.ptr_seekbar_playlist);
        // The seekbar counts seconds: 61000 ms is 61.
        assertEquals(61, seekBar.getProgress());

        // A change made by the user is sent as the bar's value, 90.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90, true);
        assertEquals("<|fk3st|>90<|fk3mt|>", server.readText());
    }

    private void choose(PlaylistActivity activity, int item) {
        // The menu's click listener is called directly, then the looper is idled so its work has
        // run.
        activity.showPlaylistMenu(activity.findViewById(R.id.table_view));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    private PlaylistActivity openPlaylist(String rows) throws Exception {
        // 59 is the playlist player the screen settles on when none is saved.
        return openPlaylist(rows, 59);
    }

    private PlaylistActivity openPlaylist(String rows, int player) throws Exception {
        server.writeFrame("<|fk3pl|>" + rows + "<|fk3mt|>");
        // peek leaves the intent for getNextStartedActivity below.
        Peer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the screen through resume, where it binds to the service.
        screen = Robolectric.buildActivity(PlaylistActivity.class, started).setup();
        // On binding the screen settles the playlist player and asks for the track metadata.
        assertEquals("<|fk3pp|>" + player + "<|fk3mt|>", server.readText());
        assertEquals(116, server.readFrame()[0]);
        return screen.get();
    }

    // The client screen bound to the service, as the user has it when choosing a playlist.
    private ClientActivity startClientScreen() throws Exception {
        // setup binds the screen to the running service.
        client = Robolectric.buildActivity(ClientActivity.class).setup();
        idle();
        assertEquals(116, server.readFrame()[0]); // binding connects again: the link is up already
        return client.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
