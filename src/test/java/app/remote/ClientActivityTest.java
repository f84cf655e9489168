package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.remote.Peer.dialogOf;
import static app.remote.Peer.tap;
import static app.remote.Peer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fk33.remote.paid.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * ClientActivity bound to the running service on the client device; the test holds the server's
 * end of a loopback socket and speaks the wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> serviceController;
    private ActivityController<ClientActivity> activityController;
    private ClientActivity activity;
    private Peer peer;
    /**
     * Set once a test has destroyed the activity itself, so tearDown does not destroy it a second
     * time.
     */
    private boolean destroyed;
    /**
     * The editor stays open so each test can add its own settings before open() commits them all.
     */
    private SharedPreferences.Editor prefs;

    @Before
    public void setUp() {
        // Every test starts in local network mode with volume keys driving the player;
        // volumeKeysControlThePlayer relies on the second setting.
        prefs = app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).edit()
                .putString("pref_key_connect_mode", "local_network")
                .putBoolean("pref_key_vol_keys_control_player", true);
    }

    // Starts the service, links it to the test's socket and opens the screen bound to it, as a
    // connect does; the saved player index goes out first.
    private void open(int player) throws IOException {
        // The commit comes before the service and the screen are created, so both read these
        // settings.
        prefs.putInt("pref_key_saved_app", player).putInt("pref_key_last_version_run", 55).commit();
        // Started with no flags and start id 1.
        serviceController = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        peer = new Peer();
        // As the main screen does once connected: the handler for frames from the server.
        serviceController.get().createClientHandler();
        // Registered before the activity is set up, so its bind during setup gets this very binder
        // from Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), serviceController.get().onBind(new Intent()));
        activityController = Robolectric.buildActivity(ClientActivity.class).setup();
        activity = activityController.get();
        // Runs the posted bind callbacks, so the player index frame has been sent before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first frame is just the player index, one byte long.
        assertArrayEquals(new byte[]{(byte) player}, peer.readFrame());
    }

    @After
    public void tearDown() throws IOException {
        // A test that failed before open() has no socket or controllers to close.
        if (peer == null) return;
        peer.socket.close();
        // disconnectMenuClosesTheLink destroys the activity itself, and destroying it twice would
        // fail.
        if (!destroyed) activityController.pause().stop().destroy();
        serviceController.destroy();
    }

    @Test
    public void buttonsSendPlayNextAndVolumeUp() throws IOException {
        open(0);
        activity.findViewById(R.id.play_button).performClick();
        activity.findViewById(R.id.next_button).performClick();
        activity.findViewById(R.id.volume_up_button).performClick();

        // One single-byte frame per button, in click order: play 100, next 104, volume up 105.
        assertArrayEquals(new byte[]{100}, peer.readFrame());
        assertArrayEquals(new byte[]{104}, peer.readFrame());
        assertArrayEquals(new byte[]{105}, peer.readFrame());
    }

    @Test
    public void trackInfoFromServerShows() throws Exception {
        open(0);
        peer.writeFrame("<|fk3ti|>Artist<|fk3dl|>Title<|fk3mt|>");
        TextView trackInfo = activity.findViewById(R.id.track_info);
        // Polled rather than read at once, since the frame is shown some time after writeFrame
        // returns.
        waitFor(() -> "Artist - Title".contentEquals(trackInfo.getText()));
    }

    @Test
    public void choosingAnotherPlayerSendsItsIndex() throws IOException {
        open(0);
        Spinner spinner = activity.findViewById(R.id.app_selector);
        // The spinner position goes out as a single byte, here 7.
        spinner.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[]{7}, peer.readFrame());
    }

    @Test
    public void seekbarFollowsServerTimingAndSeeks() throws Exception {
        prefs.putBoolean("pref_key_show_seekbar", true);
        open(4);
        peer.writeFrame("<|fk3av|>30<|fk3mt|>");
        peer.writeFrame("<|fk3nn|>1<|fk3mt|>");
        View seekbarLayout = activity.findViewById(R.id.seekbar_layout);
        waitFor(() -> seekbarLayout.getVisibility() == View.VISIBLE);
        // The looper is advanced 300 ms before code 110 is expected from the client.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("<|fk3mc|>110<|fk3mt|>", peer.readText());

        String player = app.getResources().getStringArray(R.array.packages)[4];
        // Fields in order: artist, title, 65000, 185000, a flag, and the package at index 4, the
        // player opened here. 185000 ms shows as 3:05 and 65000 ms as 1:05.
        peer.writeFrame("<|fk3td|>A<|fk3dl|>T<|fk3dl|>65000<|fk3dl|>185000<|fk3dl|>true<|fk3dl|>" + player + "<|fk3mt|>");
        TextView duration = activity.findViewById(R.id.duration_textview);
        waitFor(() -> "3:05".contentEquals(duration.getText()));
        assertEquals("1:05", ((TextView) activity.findViewById(R.id.position_textview)).getText().toString());
        assertEquals("A - T", ((TextView) activity.findViewById(R.id.track_info)).getText().toString());

        SeekBar seekBar = activity.findViewById(R.id.ptr_seekbar);
        // A change marked as from the user is sent back with its progress unchanged, here 100.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        assertEquals("<|fk3st|>100<|fk3mt|>", peer.readText());
    }

    @Test
    public void playStateFromServerSwapsTheNotificationAction() throws Exception {
        open(0);
        peer.writeFrame("<|fk3ps|>3<|fk3mt|>");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 205 is the notification id the client uses. Polling waits until that notification has
        // its actions.
        waitFor(() -> shadowOf(manager).getNotification(205).actions != null);
        assertEquals(app.getString(R.string.pause), shadowOf(manager).getNotification(205).actions[1].title.toString());
    }

    @Test
    public void serverWithoutNotificationAccessIsAskedAgain() throws Exception {
        prefs.putBoolean("pref_key_show_seekbar", true);
        open(0);
        peer.writeFrame("<|fk3nn|>0<|fk3mt|>");
        AlertDialog ask = awaitDialog();
        // Code 80 goes out while the dialog is showing, and 100 once it is accepted.
        assertEquals("<|fk3mc|>80<|fk3mt|>", peer.readText());
        tap(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("<|fk3mc|>100<|fk3mt|>", peer.readText());
    }

    @Test
    public void customPlayerNamesShowInTheSpinnerAndStay() throws Exception {
        open(0);
        shadowOf(activity).clickMenuItem(R.id.action_set_custom_app_names);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog names = (AlertDialog) dialogOf(activity, "custom_names_fragment");
        EditText first = names.findViewById(R.id.custom_name_1);
        assertEquals(app.getString(R.string.custom_1), first.getText().toString());
        first.setText("My player");
        ((EditText) names.findViewById(R.id.custom_name_2)).setText("");
        tap(names, AlertDialog.BUTTON_POSITIVE);

        Spinner spinner = activity.findViewById(R.id.app_selector);
        // custom_1 is five entries from the end of the spinner's list, and custom_2 follows it.
        int custom = spinner.getCount() - 5;
        assertEquals("My player", spinner.getAdapter().getItem(custom));
        // A blank name stands for the default.
        assertEquals(app.getString(R.string.custom_2), spinner.getAdapter().getItem(custom + 1));
        SharedPreferences saved = app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE);
        assertEquals("My player", saved.getString("pref_key_custom_app_1", null));
        // The blank name is saved as the default text, never as an empty string.
        assertEquals(app.getString(R.string.custom_2), saved.getString("pref_key_custom_app_2", null));
    }

    @Test
    public void serverTrackListCanBeFilteredScrolledAndPlayed() throws Exception {
        open(4);
        shadowOf(activity).clickMenuItem(R.id.action_find_tracks);
        // The menu item sends the single byte 120.
        assertArrayEquals(new byte[]{120}, peer.readFrame());

        // Four rows of three fields each, starting with A, B, D and Z; go to letter below depends
        // on that order.
        peer.writeFrame("<|fk3th|>Alpha<|fk3sd|>Ann<|fk3sd|>2<|fk3dl|>Beta<|fk3sd|>Bob<|fk3sd|>2<|fk3dl|>"
                + "Delta<|fk3sd|>Dan<|fk3sd|>1<|fk3dl|>Zed<|fk3sd|>Zoe<|fk3sd|>3<|fk3dl|><|fk3mt|>");
        waitFor(() -> dialogOf(activity, "disp_music_list_fragment") != null);
        Dialog list = dialogOf(activity, "disp_music_list_fragment");
        ListView tracks = list.findViewById(R.id.display_music_list_lv);
        assertEquals(4, tracks.getCount());

        // Go to letter: C is missing, so the list goes to the next letter there is.
        clickButton(list, R.string.go_to_letter);
        Dialog letters = dialogOf(activity, "disp_letters_fragment");
        clickButton(letters, "C");
        assertEquals(false, letters.isShowing());
        // Position 2 is Delta, the first row after the missing C.
        assertEquals(2, tracks.getSelectedItemPosition());

        // Filter on the artist, then clear the filter.
        clickButton(list, R.string.filter);
        Dialog filter = dialogOf(activity, "filter_list_fragment");
        ((EditText) filter.findViewById(R.id.edittext_filter_list)).setText("BO");
        ((AlertDialog) filter).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Matching ignores case: "BO" finds only the row of Bob.
        assertEquals(1, tracks.getCount());
        clickButton(list, R.string.unfilter);
        assertEquals(4, tracks.getCount());

        shadowOf(tracks).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is Beta, and its three fields are sent back in order.
        assertEquals("<|fk3pt|>Beta<|fk3dl|>Bob<|fk3dl|>2<|fk3dl|><|fk3mt|>", peer.readText());
    }

    @Test
    public void clearingTheFilterOfAListOpenedWithoutItemsKeepsItOpen() throws Exception {
        open(0);
        // Shown directly with no items, not from a server list.
        new MusicListFragment().show(activity.getSupportFragmentManager(), "disp_music_list_fragment");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog list = dialogOf(activity, "disp_music_list_fragment");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fk33.remote.action_clear_filtered_music_list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isShowing());
    }

    @Test
    public void ownedGoogleAlbumIsConfirmedOnceAndRemembered() throws Exception {
        open(13);
        // An album frame for player 13 brings up a confirm dialog whose message ends with "album
        // by artist".
        peer.writeFrame("<|fk3dy|>Album<|fk3dl|>Artist<|fk3dl|>55<|fk3dl|><|fk3mt|>");
        AlertDialog ask = awaitDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith("Album by Artist"));
        tap(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("<|fk3co|>Album<|fk3dl|>Artist<|fk3dl|>55<|fk3dl|><|fk3mt|>", peer.readText());

        // Chosen again from the album list, the album plays without asking.
        peer.writeFrame("<|fk3ah|>Album<|fk3sd|>Artist<|fk3sd|>55<|fk3sd|>3<|fk3dl|><|fk3mt|>");
        waitFor(() -> dialogOf(activity, "disp_music_list_fragment") != null);
        ListView albums = dialogOf(activity, "disp_music_list_fragment").findViewById(R.id.display_music_list_lv);
        shadowOf(albums).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<|fk3co|>Album<|fk3dl|>Artist<|fk3dl|>55<|fk3dl|>3<|fk3dl|><|fk3mt|>", peer.readText());
    }

    @Test
    public void albumArtFromServerShowsForTheCurrentTrack() throws Exception {
        prefs.putBoolean("pref_key_show_album_art", true);
        open(0);
        peer.writeFrame("<|fk3ti|>A<|fk3dl|>T<|fk3dl|>Al<|fk3mt|>");
        TextView trackInfo = activity.findViewById(R.id.track_info);
        waitFor(() -> "A - T".contentEquals(trackInfo.getText()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap is enough for a PNG that decodes. The quality argument is ignored for PNG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        // As the server sends it: the announcement, then a 0-length frame carrying the image.
        byte[] text = "<|fk3ai|>A<|fk3dl|>T<|fk3dl|>Al<|fk3dl|><|fk3mt|>".getBytes(StandardCharsets.UTF_8);
        // The 12 bytes are three ints: text length, the 0 that opens the image, and the PNG size.
        // The text here is 49 bytes, so the buffer is 61 bytes plus the PNG.
        peer.out.write(ByteBuffer.allocate(12 + text.length + png.size()).putInt(text.length).put(text)
                .putInt(0).putInt(png.size()).put(png.toByteArray()).array());
        ImageView art = activity.findViewById(R.id.album_art);
        waitFor(() -> art.getDrawable() != null);
    }

    @Test
    public void noArtOnServerShowsTheCachedCopy() throws Exception {
        prefs.putBoolean("pref_key_show_album_art", true);
        open(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The name is a millisecond time followed by artist and album. The lookup matches the "A
        // Al" end.
        File cached = new File(app.getExternalCacheDir(), "1700000000000 A Al");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(cached));
        peer.writeFrame("<|fk3ti|>A<|fk3dl|>T<|fk3dl|>Al<|fk3mt|>");
        peer.writeFrame("<|fk3na|>A<|fk3dl|>T<|fk3dl|>Al<|fk3dl|><|fk3mt|>");
        ImageView art = activity.findViewById(R.id.album_art);
        waitFor(() -> art.getDrawable() != null);
        // The hit is renamed with a fresh time, keeping the "artist album" end it is found by.
        assertEquals(false, cached.exists());
        // Exactly one file is left: the renamed copy.
        assertEquals(1, app.getExternalCacheDir().list().length);
    }

    // Chooses "song.mp3" in the server's listing and a folder here to get it into, up to the
    // server's first chunk; returns the folder.
    private File chooseSongToGet() throws Exception {
        open(0);
        File destination = new File(app.getFilesDir(), "dest");
        destination.mkdir();
        Uri tree = TreeProvider.grant(destination);
        shadowOf(activity).clickMenuItem(R.id.action_get_files);
        assertArrayEquals(new byte[]{121}, peer.readFrame());

        // The server's listing: depth, its folder, the folder's entries.
        peer.writeFrame("<|fk3ft|>1<|fk3mt|>");
        // Type -2 carries the listed folder and -1 its entries, both as Java serialized objects.
        peer.writeTyped(-2, Peer.serialize(new RemoteFile("Music", true)));
        peer.writeTyped(-1, Peer.serialize(new RemoteFile[]{new RemoteFile("Podcasts", true), new RemoteFile("song.mp3", false)}));
        waitFor(() -> dialogOf(activity, "disp_remote_files_fragment") != null);
        AlertDialog picker = (AlertDialog) dialogOf(activity, "disp_remote_files_fragment");
        // Item 1 is song.mp3; item 0 is the Podcasts folder.
        shadowOf((ListView) picker.findViewById(R.id.display_remote_files_list_lv)).performItemClick(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answered as the system folder picker would be, with the granted tree.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("<|fk3fv|>4096000<|fk3mt|>", peer.readText());

        peer.writeFrame("<|fk3mc|>350<|fk3mt|>");
        // The client's request comes back on type -1 as a serialized List of RemoteFile.
        List<?> wanted = (List<?>) new ObjectInputStream(new ByteArrayInputStream(peer.readTyped(-1))).readObject();
        assertEquals("song.mp3", ((RemoteFile) wanted.get(0)).getName());
        peer.writeFrame("<|fk3mc|>430<|fk3mt|>");
        return destination;
    }

    @Test
    @Config(shadows = ShadowStatVfs.class)
    public void filesFromServerAreWrittenIntoTheChosenFolder() throws Exception {
        File destination = chooseSongToGet();
        // The server sends the file as FileSender does, chunk by chunk, each one acknowledged.
        byte[] content = "la la la".getBytes(StandardCharsets.UTF_8);
        // Every acknowledgement names the file by the MD5 of its whole content, in lower-case hex.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        String id = org.apache.commons.codec.binary.Hex.encodeHexString(md5);
        peer.writeChunk(md5, content, "song.mp3");
        assertEquals("<|fk3sc|>" + id + "<|fk3mt|>", peer.readText());
        peer.writeFrame("<|fk3pv|>song.mp3<|fk3dl|>50<|fk3dl|>false<|fk3dl|><|fk3mt|>");
        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.fbTitle) != null
                && (app.getString(R.string.getting_file) + " 50%").contentEquals(
                ((TextView) activity.getWindow().getDecorView().findViewById(R.id.fbTitle)).getText()));
        // An empty chunk with no name ends the file. Content that matches the hash is answered
        // with the fk3ct tag, and content that does not with fk3cw.
        peer.writeChunk(md5, new byte[0], "");
        assertEquals("<|fk3ct|>" + id + "<|fk3mt|>", peer.readText());
        assertArrayEquals(content, Files.readAllBytes(new File(destination, "song.mp3").toPath()));
        // Only the finished file is in the folder, with no partial or extra file beside it.
        assertEquals(1, destination.list().length);

        peer.writeFrame("<|fk3mc|>310<|fk3mt|>");
        waitFor(() -> app.getString(R.string.file_copied).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The progress view is gone once the copy has ended.
        assertEquals(null, activity.getWindow().getDecorView().findViewById(R.id.fbTitle));
    }

    @Test
    @Config(shadows = ShadowStatVfs.class)
    public void copyErrorFromServerWhileGettingFilesLeavesTheCopyGoing() throws Exception {
        File destination = chooseSongToGet();
        // The server's code 340: a copy error with no file of its own open.
        peer.writeFrame("<|fk3mc|>340<|fk3mt|>");
        byte[] content = "la la la".getBytes(StandardCharsets.UTF_8);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        String id = org.apache.commons.codec.binary.Hex.encodeHexString(md5);
        peer.writeChunk(md5, content, "song.mp3");
        assertEquals("<|fk3sc|>" + id + "<|fk3mt|>", peer.readText());
        peer.writeChunk(md5, new byte[0], "");
        assertEquals("<|fk3ct|>" + id + "<|fk3mt|>", peer.readText());
        assertArrayEquals(content, Files.readAllBytes(new File(destination, "song.mp3").toPath()));
    }

    @Test
    @Config(shadows = ShadowStatVfs.class)
    public void fileThatDoesNotMatchItsHashIsReportedNotCopied() throws Exception {
        chooseSongToGet();
        byte[] md5 = MessageDigest.getInstance("MD5").digest("la la la".getBytes(StandardCharsets.UTF_8));
        String id = org.apache.commons.codec.binary.Hex.encodeHexString(md5);
        // Five bytes against the hash of eight: the first chunk is still acknowledged, and the
        // mismatch shows only when the file ends.
        peer.writeChunk(md5, "la la".getBytes(StandardCharsets.UTF_8), "song.mp3");
        assertEquals("<|fk3sc|>" + id + "<|fk3mt|>", peer.readText());
        peer.writeChunk(md5, new byte[0], "");
        assertEquals("<|fk3cw|>" + id + "<|fk3mt|>", peer.readText());
        peer.writeFrame("<|fk3mc|>310<|fk3mt|>");
        waitFor(() -> (app.getString(R.string.this_file_was_not_copied) + "song.mp3\n").equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    @Config(shadows = ShadowStatVfs.class)
    public void chunkThatCannotBeWrittenIsReportedNotCopied() throws Exception {
        File destination = chooseSongToGet();
        // The chosen folder's storage takes no writes.
        TreeProvider.readOnly = true;
        byte[] content = "la la la".getBytes(StandardCharsets.UTF_8);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        peer.writeChunk(md5, content, "song.mp3");
        // A write that fails is reported at once with fk3cw, without the start acknowledgement,
        // and nothing is left in the folder.
        assertEquals("<|fk3cw|>" + org.apache.commons.codec.binary.Hex.encodeHexString(md5) + "<|fk3mt|>", peer.readText());
        assertEquals(0, destination.list().length);
    }

    @Test
    public void serverFilesListedAfterAnEmptyFolderCanBeChosen() throws Exception {
        open(0);
        shadowOf(activity).clickMenuItem(R.id.action_get_files);
        assertArrayEquals(new byte[]{121}, peer.readFrame());
        peer.writeFrame("<|fk3ft|>2<|fk3mt|>");
        peer.writeTyped(-2, Peer.serialize(new RemoteFile("Empty", true)));
        peer.writeTyped(-1, Peer.serialize(new RemoteFile[0]));
        waitFor(() -> dialogOf(activity, "disp_remote_files_fragment") != null);
        AlertDialog picker = (AlertDialog) dialogOf(activity, "disp_remote_files_fragment");

        // Up lists the folder above, which holds a song.
        clickButton(picker, R.string.up);
        // Up sends the byte 122, and the server answers with the folder one level higher, at depth
        // 1.
        assertArrayEquals(new byte[]{122}, peer.readFrame());
        peer.writeFrame("<|fk3ft|>1<|fk3mt|>");
        peer.writeTyped(-2, Peer.serialize(new RemoteFile("Music", true)));
        peer.writeTyped(-1, Peer.serialize(new RemoteFile[]{new RemoteFile("Empty", true), new RemoteFile("song.mp3", false)}));
        ListView files = picker.findViewById(R.id.display_remote_files_list_lv);
        // Polls until the picker shows both entries of the new listing after the empty one.
        waitFor(() -> files.getCount() == 2);
        shadowOf(files).performItemClick(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    // Opens the client on a server of the given Android version, and its picker of local files.
    private AlertDialog openFilePicker(int serverApiLevel) throws Exception {
        open(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        peer.writeFrame("<|fk3av|>" + serverApiLevel + "<|fk3mt|>");
        // Without the seek bar or controllers the server is told to stop watching the player.
        assertEquals("<|fk3mc|>120<|fk3mt|>", peer.readText());
        shadowOf(activity).clickMenuItem(R.id.action_send_files);
        waitFor(() -> dialogOf(activity, "disp_files_fragment") != null);
        return (AlertDialog) dialogOf(activity, "disp_files_fragment");
    }

    // Chooses a local "tune.ogg" to send to an Android 5+ server, up to its folder's free space.
    private void chooseTuneToSend(byte[] content, long room) throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "tune.ogg").toPath(), content);
        // 30 is the server's API level, so the server picks its own folder.
        AlertDialog picker = openFilePicker(30);
        ListView files = picker.findViewById(R.id.display_file_list_lv);
        assertEquals(1, files.getCount());
        shadowOf(files).performItemClick(0);
        tap(picker, AlertDialog.BUTTON_POSITIVE);
        // Choosing a file sends code 220.
        assertEquals("<|fk3mc|>220<|fk3mt|>", peer.readText());

        // The server's user picks its folder; the server tells where and how much room there is.
        peer.writeFrame("<|fk3dd|>content://server/tree/Music<|fk3dl|>" + room + "<|fk3dl|><|fk3mt|>");
        // The client answers the folder and room with code 290.
        assertEquals("<|fk3mc|>290<|fk3mt|>", peer.readText());
    }

    @Test
    public void filesSentToTheServerGoChunkByChunkAfterTheNameCheck() throws Exception {
        byte[] content = "do re mi".getBytes(StandardCharsets.UTF_8);
        chooseTuneToSend(content, 900000);
        // What the server's folder holds.
        peer.writeTyped(-1, Peer.serialize(new RemoteFile[]{new RemoteFile("tune.ogg", false)}));
        // The name is already in the server's folder, so the client asks first; the message ends
        // with the clashing name.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("tune.ogg\n"));
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        String id = org.apache.commons.codec.binary.Hex.encodeHexString(md5);
        // First chunk on type -3: the 16-byte MD5, a 4-byte length, the data, then the name. Here
        // that is 16 + 4 + 8 + 8 = 36 bytes, the same as 20 + 8 + 8.
        assertArrayEquals(ByteBuffer.allocate(20 + content.length + 8).put(md5).putInt(content.length).put(content)
                .put("tune.ogg".getBytes(StandardCharsets.UTF_8)).array(), peer.readTyped(-3));
        peer.writeFrame("<|fk3sc|>" + id + "<|fk3mt|>");
        // After the start acknowledgement the closing chunk is 20 bytes: the hash and a 0 length,
        // with no data or name.
        assertEquals(20, peer.readTyped(-3).length);
        peer.writeFrame("<|fk3ct|>" + id + "<|fk3mt|>");
        assertEquals("<|fk3mc|>310<|fk3mt|>", peer.readText());
        assertEquals(app.getString(R.string.file_copied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void filesLargerThanTheServersRoomAreNotSent() throws Exception {
        // 30000 bytes against 5000 of room: nothing is sent, and code 310 closes the transfer with
        // the space message.
        chooseTuneToSend(new byte[30000], 5000);
        // The server's folder is empty.
        peer.writeFrame("<|fk3mc|>280<|fk3mt|>");
        assertEquals("<|fk3mc|>310<|fk3mt|>", peer.readText());
        assertEquals(app.getString(R.string.there_is_not_enough_space_on_the_other_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fileGoneBeforeItsSendIsReportedNotCopied() throws Exception {
        chooseTuneToSend(new byte[]{1}, 900000);
        // Deleted after it was chosen but before the server's reply.
        Files.delete(new File(Environment.getExternalStorageDirectory(), "tune.ogg").toPath());
        // The server's folder is empty.
        peer.writeFrame("<|fk3mc|>280<|fk3mt|>");
        assertEquals("<|fk3mc|>310<|fk3mt|>", peer.readText());
        assertEquals(app.getString(R.string.this_file_was_not_copied) + "tune.ogg\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void localFilesListedAfterAnEmptyFolderCanBeChosen() throws Exception {
        AlertDialog picker = openFilePicker(30);
        ListView files = picker.findViewById(R.id.display_file_list_lv);
        // With no files, the list holds one placeholder row, nothing_found.
        assertEquals(app.getString(R.string.nothing_found), files.getItemAtPosition(0));

        // A file turns up; Up at the top lists the folder again, and the list is refreshed as the
        // service does where it finds the storage roots.
        Files.write(new File(Environment.getExternalStorageDirectory(), "tune.ogg").toPath(), new byte[]{1});
        clickButton(picker, R.string.up);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(files).performItemClick(0);
        tap(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("<|fk3mc|>220<|fk3mt|>", peer.readText());
    }

    // Chooses a local file to send to a server below Lollipop, up to the folders it lists.
    private Dialog openOldServersFolders() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "tune.ogg").toPath(), new byte[]{1});
        // 18 is below 21, Lollipop's level, so the client browses the server's folders itself.
        AlertDialog picker = openFilePicker(18);
        shadowOf((ListView) picker.findViewById(R.id.display_file_list_lv)).performItemClick(0);
        tap(picker, AlertDialog.BUTTON_POSITIVE);
        // A server below Lollipop has no folder picker: the client browses its folders.
        assertArrayEquals(new byte[]{121}, peer.readFrame());
        peer.writeFrame("<|fk3ft|>1<|fk3mt|>");
        peer.writeTyped(-2, Peer.serialize(new RemoteFile("Music", true)));
        peer.writeTyped(-1, Peer.serialize(new RemoteFile[]{new RemoteFile("Podcasts", true)}));
        waitFor(() -> dialogOf(activity, "disp_remote_files_fragment") != null);
        Dialog folders = dialogOf(activity, "disp_remote_files_fragment");
        assertEquals(1, ((ListView) folders.findViewById(R.id.display_remote_dirs_list_lv)).getCount());
        return folders;
    }

    @Test
    public void oldServerListsItsFoldersAndTakesANewOne() throws Exception {
        Dialog folders = openOldServersFolders();
        clickButton(folders, R.string.new_folder);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.new_folder_name_edittext)).setText("Mixes");
        tap(name, AlertDialog.BUTTON_POSITIVE);
        assertEquals("<|fk3ng|>Mixes<|fk3mt|>", peer.readText());
        peer.writeFrame("<|fk3mc|>260<|fk3mt|>");
        waitFor(() -> app.getString(R.string.folder_created).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void oldServersFoldersStayFoldersWhenTheScreenTurns() throws Exception {
        openOldServersFolders();
        // The recreated screen must rebuild the dialog with the folders list, not the files list.
        activity = activityController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogOf(activity, "disp_remote_files_fragment").findViewById(R.id.display_remote_dirs_list_lv));
    }

    @Test
    public void artIsNotDownloadedOverMobileDataUnlessAllowed() throws Exception {
        prefs.putBoolean("pref_key_show_album_art", true).putBoolean("pref_key_download_album_art", true);
        open(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected mobile network as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        peer.writeFrame("<|fk3ti|>A<|fk3dl|>T<|fk3dl|>Al<|fk3mt|>");
        peer.writeFrame("<|fk3na|>A<|fk3dl|>T<|fk3dl|>Al<|fk3dl|><|fk3mt|>");
        waitFor(() -> app.getString(R.string.cant_download_album_art_no_internet).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The system's part: peekService hands a receiver the binder of the bound service. */
    @Implements(BroadcastReceiver.class)
    public static class ShadowPeekingReceiver extends ShadowBroadcastReceiver {
        /**
         * Static because Robolectric creates shadow instances itself. Each test that uses it sets
         * it before the receiver runs.
         */
        static IBinder bound;

        @Implementation
        public IBinder peekService(Context context, Intent service) {
            return bound;
        }
    }

    @Test
    @Config(shadows = ShadowPeekingReceiver.class)
    public void notificationControlsSendThroughTheService() throws Exception {
        open(0);
        // Must be set before the notification actions are sent.
        ShadowPeekingReceiver.bound = serviceController.get().onBind(new Intent());
        // A connect opens the client screen this way, which adds the media actions.
        serviceController.get().openClientActivity();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(205);
        // Actions 0 and 4 go out as the bytes 102 and 105.
        notification.actions[0].actionIntent.send();
        notification.actions[4].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[]{102}, peer.readFrame());
        assertArrayEquals(new byte[]{105}, peer.readFrame());
        assertEquals(app.getString(R.string.volume_up), notification.actions[4].title.toString());
    }

    @Test
    public void volumeKeysControlThePlayer() throws IOException {
        open(0);
        // true means the key was handled and sent to the player as byte 106.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertArrayEquals(new byte[]{106}, peer.readFrame());
    }

    @Test
    public void disconnectMenuClosesTheLink() throws IOException {
        open(0);
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        assertTrue(activity.isFinishing());
        activityController.pause().stop().destroy();
        // Tells tearDown the activity is already destroyed.
        destroyed = true;
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is end of stream: the client has closed its end of the socket.
        assertEquals(-1, peer.in.read());
    }

    @Test
    public void linkLossClosesTheScreen() throws Exception {
        open(0);
        peer.socket.close();
        waitFor(activity::isFinishing);
    }

    @Test
    public void otherVersionOnServerWarnsAndOkCloses() throws Exception {
        open(0);
        // The server reports 54, and the client shows that the remote version is older.
        peer.writeFrame("<|fk3vi|>54<|fk3mt|>");
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.remote_version_older), shadowOf(dialog).getMessage().toString());
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickButton(Dialog dialog, int label) {
        clickButton(dialog, app.getString(label));
    }

    // Taps the dialog's button with this label; its android:onClick reaches the screen.
    private void clickButton(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matching ignores case and finds the label anywhere in a view's text, so the first view
        // whose text contains it is the one clicked.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the label.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
