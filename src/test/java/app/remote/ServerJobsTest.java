package app.remote;

import static app.remote.Peer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The server's half of the client screen's jobs: the service runs a session over a loopback link
 * and the test plays the client device.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> controller;
    private ConnectionService service;
    private Peer peer;

    @Before
    public void setUp() throws IOException {
        // The service is started as well as created; its binder is then taken straight from
        // onBind.
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        service = ((ConnectionService.LocalBinder) controller.get().onBind(new Intent())).getService();
        peer = new Peer();
        // Each test begins after the four handshake frames below, so its first read is its own
        // answer.
        service.startSession(true);
        // The handshake: version, API level, release, notification access.
        assertEquals("<|fk3vi|>55<|fk3mt|>", peer.readText());
        // API level and release depend on the emulated platform, so they are drained without
        // checks.
        peer.readText();
        peer.readText();
        // 0: notification access is not granted at the start.
        assertEquals("<|fk3nn|>0<|fk3mt|>", peer.readText());
    }

    @After
    public void tearDown() throws IOException {
        peer.socket.close();
        controller.destroy();
    }

    /**
     * Only media-button broadcasts, in the order they were sent.
     */
    private List<Intent> mediaKeys() {
        List<Intent> keys = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                keys.add(intent);
            }
        }
        return keys;
    }

    @Test
    public void serverPlayCommandSendsMediaButtonToSelectedPlayer() throws Exception {
        peer.writeCommand(100);
        // With no player chosen, keys go to index 0.
        String player = service.getPackageNames()[0];
        // One command gives two key broadcasts, and both carry the same key code.
        waitFor(() -> mediaKeys().size() == 2);
        for (Intent key : mediaKeys()) {
            assertEquals(player, key.getPackage());
            assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        }
    }

    @Test
    public void chosenPlayerGetsTheMediaKeys() throws Exception {
        String player = app.getResources().getStringArray(fk33.remote.paid.R.array.packages)[7];
        // An index inside the list picks that player, and the choice is saved as
        // pref_key_saved_app.
        peer.writeCommand(7);
        peer.writeCommand(104);
        waitFor(() -> mediaKeys().size() == 2);
        for (Intent key : mediaKeys()) {
            assertEquals(player, key.getPackage());
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        }
        assertEquals(7, app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).getInt("pref_key_saved_app", 0));
    }

    @Test
    public void notificationAccessIsAskedForAndCheckedAgain() throws Exception {
        List<Intent> broadcasts = Peer.record("fk33.remote.action_ask_for_notif_access", "fk33.remote.action_close_notif_req_dialog");
        // 80 makes the server ask its own user for notification access.
        peer.writeFrame("<|fk3mc|>80<|fk3mt|>");
        waitFor(() -> broadcasts.size() == 1);
        // The server's user grants access to the listener, and the client asks again.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, RemoteControlService.class).flattenToString());
        peer.writeFrame("<|fk3mc|>100<|fk3mt|>");
        // Access is now granted, so the answer to 100 is 1 and the request dialog is closed.
        assertEquals("<|fk3nn|>1<|fk3mt|>", peer.readText());
        assertEquals(Arrays.asList("fk33.remote.action_ask_for_notif_access", "fk33.remote.action_close_notif_req_dialog"),
                broadcasts.stream().map(Intent::getAction).collect(Collectors.toList()));
    }

    @Test
    public void playingTrackGoesOutWithItsLocalArtOrNoArt() throws Exception {
        // Only the first track's album is in the library.
        File png = new File(app.getFilesDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // 8x8 is enough for a real PNG; the quality argument does not matter for lossless PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        MediaStoreProvider.install(png);
        MediaStoreProvider.addTrack("T", "A", "Al", 1);
        // Google Music has an album row without an artist; it matches nothing.
        PlaylistServerTest.Rows.ROWS.put("content://com.google.android.music.MusicContent/album", new Object[][]{{null, "Bl", "x"}});
        // Registered under the Google Music authority, so the server's album lookup there sees the
        // row above.
        Robolectric.buildContentProvider(PlaylistServerTest.Rows.class).create("com.google.android.music.MusicContent");
        // The client wants art; once the server answers the next request, it has taken this one.
        peer.writeFrame("<|fk3mc|>190<|fk3mt|>");
        peer.writeFrame("<|fk3mc|>100<|fk3mt|>");
        assertEquals("<|fk3nn|>0<|fk3mt|>", peer.readText());
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("playing", true)
                .putExtra("artist", "A").putExtra("track", "T").putExtra("album", "Al"));
        // A track change gives a state frame, a track frame, then the art header and the image
        // bytes.
        assertEquals("<|fk3ps|>3<|fk3mt|>", peer.readText());
        assertEquals("<|fk3ti|>A<|fk3dl|>T<|fk3dl|>Al<|fk3dl|><|fk3mt|>", peer.readText());
        assertEquals("<|fk3ai|>A<|fk3dl|>T<|fk3dl|>Al<|fk3dl|><|fk3mt|>", peer.readText());
        // Type 0 carries the image; only that it is not empty is checked.
        assertTrue(peer.readTyped(0).length > 0);

        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("playing", true)
                .putExtra("artist", "B").putExtra("track", "U").putExtra("album", "Bl"));
        // State and track frames of the second track, not checked here.
        peer.readText();
        peer.readText();
        // No art is found for this album, so fk3na goes out with no image following.
        assertEquals("<|fk3na|>B<|fk3dl|>U<|fk3dl|>Bl<|fk3dl|><|fk3mt|>", peer.readText());
    }

    @Test
    public void libraryListsAndTrackSearch() throws Exception {
        // No art file: the library holds tracks only.
        MediaStoreProvider.install(null);
        MediaStoreProvider.addTrack("Zed", "Zoe", "Zz", 1);
        MediaStoreProvider.addTrack("Beta", "Bob", "Bb", 2);
        // A case variant of the row above; the listing below has one Beta entry and is ordered by
        // title.
        MediaStoreProvider.addTrack("beta", "bob", "Bb", 2);
        peer.writeCommand(120);
        assertEquals("<|fk3th|>Beta<|fk3sd|>Bob<|fk3sd|>2<|fk3dl|>Zed<|fk3sd|>Zoe<|fk3sd|>2<|fk3dl|><|fk3mt|>", peer.readText());
        // A request naming Zoe gets one row, for album Zz.
        peer.writeFrame("<|fk3aa|>Zoe<|fk3dl|>2<|fk3dl|><|fk3mt|>");
        assertEquals("<|fk3ah|>Zz<|fk3sd|>Zoe<|fk3sd|>1<|fk3sd|>2<|fk3dl|><|fk3mt|>", peer.readText());

        // A track search goes to the chosen player, or the client hears that none can take it.
        peer.writeFrame("<|fk3pt|>Beta<|fk3dl|>Bob<|fk3dl|>2<|fk3dl|><|fk3mt|>");
        // No activity can take the search yet, so the server answers 70.
        assertEquals("<|fk3mc|>70<|fk3mt|>", peer.readText());
        // An implicit activity start only resolves to filters with CATEGORY_DEFAULT, so the
        // category is added.
        ComponentName player = new ComponentName(service.getPackageNames()[0], "Search");
        IntentFilter search = new IntentFilter(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        search.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, search);
        peer.writeFrame("<|fk3pt|>Beta<|fk3dl|>Bob<|fk3dl|>2<|fk3dl|><|fk3mt|>");
        // The activity is started on the service's side, so the test polls for it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("Beta", started.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE));
        assertEquals("Bob", started.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST));
    }

    /** The player's end of its session's transport controls: it records the seeks it is sent. */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        /**
         * Shared by every instance of the shadow; only tests that install this shadow add to it.
         */
        static final List<Long> seeks = new ArrayList<>();

        @Implementation
        public void seekTo(long position) {
            seeks.add(position);
        }
    }

    @Test
    @Config(shadows = ShadowTransportControls.class)
    public void playerSessionTimingGoesOutAndSeeksReachIt() throws Exception {
        // The player: a media session of a custom package, which the server can watch.
        MediaSession session = new MediaSession(app, "player");
        MediaController player = new MediaController(app, session.getSessionToken());
        // The server matches this package name against the chosen player's package.
        shadowOf(player).setPackageName("org.example.player");
        shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, "A")
                .putString(MediaMetadata.METADATA_KEY_TITLE, "T").putLong(MediaMetadata.METADATA_KEY_DURATION, 185000).build());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 65000, 1f).build());
        // Registered with the session manager, so the server finds it among active sessions.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        service.setPackageNames(new String[]{"org.example.player", "", "", "", ""});
        // length - 5 picks the first of the last five slots, the one set to the player above.
        peer.writeCommand(service.getPackageNames().length - 5);

        peer.writeFrame("<|fk3mc|>110<|fk3mt|>");
        // Position and duration go out in milliseconds, as the session reports them: 65000 and
        // 185000.
        assertEquals("<|fk3td|>A<|fk3dl|>T<|fk3dl|>65000<|fk3dl|>185000<|fk3dl|>false<|fk3dl|>org.example.player<|fk3dl|><|fk3mt|>",
                peer.readText());
        peer.writeFrame("<|fk3st|>42<|fk3mt|>");
        waitFor(() -> ShadowTransportControls.seeks.size() == 1);
        // The client's seek is in seconds and reaches the player times 1000: 42 becomes 42000.
        assertEquals(42000L, (long) ShadowTransportControls.seeks.get(0));
    }

    @Test
    public void playerSessionKeepsOneCallbackWhenAttachedAgain() throws Exception {
        MediaSession session = new MediaSession(app, "player");
        MediaController player = new MediaController(app, session.getSessionToken());
        shadowOf(player).setPackageName("org.example.player");
        MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(sessions).addController(player);
        service.setPackageNames(new String[]{"org.example.player", "", "", "", ""});
        peer.writeCommand(service.getPackageNames().length - 5);
        // The client asks twice for the session's timing; the server's answer to 100 follows each.
        for (int i = 0; i < 2; i++) {
            peer.writeFrame("<|fk3mc|>110<|fk3mt|>");
            peer.writeFrame("<|fk3mc|>100<|fk3mt|>");
            // Waiting for the answer to 100 makes sure 110 was handled before the next round.
            peer.readTagged("<|fk3nn|>");
        }
        // A second attach must not add a second callback, or each session event would be handled
        // twice.
        assertEquals(1, shadowOf(player).getCallbacks().size());
        // Another app's session starts; the player's session stays.
        MediaController other = new MediaController(app, new MediaSession(app, "other").getSessionToken());
        shadowOf(other).setPackageName("org.example.other");
        shadowOf(sessions).addController(other);
        // Session changes are delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(player).getCallbacks().size());
    }

    @Test
    public void playerIndexOutsideTheListIsNotKept() throws Exception {
        String player = service.getPackageNames()[0];
        // An index equal to the list length is past the end; the player chosen before is kept.
        peer.writeCommand(service.getPackageNames().length);
        peer.writeFrame("<|fk3mc|>100<|fk3mt|>");
        peer.readTagged("<|fk3nn|>");
        // The main screen then gives the custom names, and play goes to the player chosen before.
        service.setPackageNames(new String[]{"a", "b", "c", "d", "e"});
        peer.writeCommand(100);
        waitFor(() -> mediaKeys().size() == 2);
        // Still the package that was at index 0, not a custom name.
        assertEquals(player, mediaKeys().get(0).getPackage());
    }

    @Test
    public void googleAlbumIsCheckedWithTheClientFirst() throws Exception {
        // The question sent back drops the last field, 3; the confirmation carries it again.
        peer.writeFrame("<|fk3pa|>Album<|fk3dl|>Artist<|fk3dl|>55<|fk3dl|>3<|fk3dl|><|fk3mt|>");
        assertEquals("<|fk3dy|>Album<|fk3dl|>Artist<|fk3dl|>55<|fk3dl|><|fk3mt|>", peer.readText());
        // Confirmed: the server switches to the Google player and asks it for the album.
        peer.writeFrame("<|fk3co|>Album<|fk3dl|>Artist<|fk3dl|>55<|fk3dl|>3<|fk3dl|><|fk3mt|>");
        assertEquals("<|fk3mc|>180<|fk3mt|>", peer.readText());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("Album", started.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM));
        // Index 13 is com.google.android.music in the packages array.
        assertEquals(service.getPackageNames()[13], started.getPackage());
        assertEquals(13, app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).getInt("pref_key_saved_app", 0));
    }

    @Test
    public void clientGetsTheListingAndTheChosenFile() throws Exception {
        // The listing needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        byte[] content = "fa so la".getBytes(StandardCharsets.UTF_8);
        File song = new File(music, "song.mp3");
        Files.write(song.toPath(), content);
        peer.writeCommand(121);
        // A listing is this frame, a type -2 frame not checked here, then type -1 holding a
        // serialized RemoteFile array.
        assertEquals("<|fk3ft|>1<|fk3mt|>", peer.readText());
        peer.readTyped(-2);
        RemoteFile[] roots = (RemoteFile[]) new ObjectInputStream(new ByteArrayInputStream(peer.readTyped(-1))).readObject();
        assertEquals("Music", roots[0].getName());
        // 0 enters the first listed entry, Music.
        peer.writeFrame("<|fk3cf|>0<|fk3mt|>");
        assertEquals("<|fk3ft|>2<|fk3mt|>", peer.readText());
        peer.readTyped(-2);
        RemoteFile[] files = (RemoteFile[]) new ObjectInputStream(new ByteArrayInputStream(peer.readTyped(-1))).readObject();
        assertEquals("song.mp3", files[0].getName());

        // The client's free space, then its choice; the file goes out chunk by chunk.
        peer.writeFrame("<|fk3fv|>4096000<|fk3mt|>");
        assertEquals("<|fk3mc|>350<|fk3mt|>", peer.readText());
        // The choice goes back as a serialized ArrayList of the listed files.
        peer.writeTyped(-1, Peer.serialize(new ArrayList<>(Arrays.asList(files))));
        assertEquals("<|fk3mc|>430<|fk3mt|>", peer.readText());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        String id = org.apache.commons.codec.binary.Hex.encodeHexString(md5);
        // Each chunk starts with the 16-byte MD5 of the whole file, whose hex form names the
        // transfer.
        byte[] chunk = peer.readTyped(-3);
        assertArrayEquals(md5, Arrays.copyOf(chunk, 16));
        assertEquals("<|fk3pv|>song.mp3<|fk3dl|>100<|fk3dl|>false<|fk3dl|><|fk3mt|>", peer.readText());
        peer.writeFrame("<|fk3sc|>" + id + "<|fk3mt|>");
        // After the acknowledgement comes a 20-byte chunk: the 16-byte digest and four more bytes.
        assertEquals(20, peer.readTyped(-3).length);
        peer.writeFrame("<|fk3ct|>" + id + "<|fk3mt|>");
        assertEquals("<|fk3mc|>310<|fk3mt|>", peer.readText());
    }

    @Test
    @Config(shadows = ShadowStatVfs.class)
    public void filesFromTheClientAreWrittenIntoTheFolderPickedHere() throws Exception {
        File folder = new File(app.getFilesDir(), "Inbox");
        folder.mkdir();
        Uri tree = TreeProvider.grant(folder);
        app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).edit().putString("pref_key_connect_mode", "local_network").commit();
        // Binding from the main screen reaches this test's service, so the screen and the peer
        // share one session.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                controller.get().onBind(new Intent()));
        // The connection mode is stored before the screen is built, so it is in place at setup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The client asks for a destination; the main screen has the user pick a folder.
        peer.writeFrame("<|fk3mc|>220<|fk3mt|>");
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picked tree comes back as the result's data.
        shadowOf(main.get()).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        // 4096000 is the free space from ShadowStatVfs: 1000 available blocks times 4096 bytes.
        assertEquals("<|fk3dd|>" + tree + "<|fk3dl|>4096000<|fk3dl|><|fk3mt|>", peer.readText());
        peer.writeFrame("<|fk3mc|>290<|fk3mt|>");
        // An empty folder is told with a code instead of a listing.
        assertEquals("<|fk3mc|>280<|fk3mt|>", peer.readText());

        byte[] content = "ti do".getBytes(StandardCharsets.UTF_8);
        sendFile(content, "new.ogg");
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "new.ogg").toPath()));
        // The folder holds only the new file.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void onOldPhonesFilesFromTheClientAreWrittenIntoTheListedFolder() throws Exception {
        listStorage();
        byte[] content = "re mi".getBytes(StandardCharsets.UTF_8);
        // The static field is changed in place, so it is always restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            sendFile(content, "old.ogg");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // With no folder picked, the file lands in the listed folder, here the storage root.
        assertArrayEquals(content, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "old.ogg").toPath()));
    }

    @Test
    public void onOldPhonesAFolderGoneBeforeTheCopyCountsAsEmpty() throws Exception {
        File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
        inbox.mkdirs();
        listStorage();
        // 0 enters the first listed entry, Inbox.
        peer.writeFrame("<|fk3cg|>0<|fk3mt|>");
        assertEquals("<|fk3ft|>2<|fk3mt|>", peer.readText());
        peer.readTyped(-2);
        peer.readTyped(-1);
        // Removed after it was listed, so the copy target no longer exists.
        inbox.delete();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            peer.writeFrame("<|fk3mc|>290<|fk3mt|>");
            // The same 280 as for an empty folder.
            assertEquals("<|fk3mc|>280<|fk3mt|>", peer.readText());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void clientCreatesAFolderInTheListedOne() throws Exception {
        listStorage();
        peer.writeFrame("<|fk3ng|>Mixes<|fk3mt|>");
        assertEquals("<|fk3mc|>260<|fk3mt|>", peer.readText());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Mixes").isDirectory());
        // The refreshed listing follows and is drained.
        peer.readText();
        peer.readTyped(-2);
        peer.readTyped(-1);
        // Only a plain name is taken.
        peer.writeFrame("<|fk3ng|>../Out<|fk3mt|>");
        // A name with a path part is refused with 240.
        assertEquals("<|fk3mc|>240<|fk3mt|>", peer.readText());
    }

    // The client asks for the storage listing (121); the server lists the external storage folder.
    private void listStorage() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        peer.writeCommand(121);
        peer.readText();
        peer.readTyped(-2);
        peer.readTyped(-1);
    }

    // The client sends a file in one chunk, then the empty chunk that ends it; each is acknowledged.
    private void sendFile(byte[] content, String name) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content);
        String id = org.apache.commons.codec.binary.Hex.encodeHexString(md5);
        // The file name goes with the first chunk only.
        peer.writeChunk(md5, content, name);
        assertEquals("<|fk3sc|>" + id + "<|fk3mt|>", peer.readText());
        // Empty data under the same digest ends the file.
        peer.writeChunk(md5, new byte[0], "");
        assertEquals("<|fk3ct|>" + id + "<|fk3mt|>", peer.readText());
    }
}
