package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import fk33.remote.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    // The spinner position is the player number the client sends; the server reads packages and
    // playlist_players at that number, and the code names players by number (13, 38, 41, 59).
    @Test
    public void playerArraysShareOneIndexSpace() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] apps = res.getStringArray(R.array.apps);
        String[] packages = res.getStringArray(R.array.packages);
        String[] players = res.getStringArray(R.array.playlist_players);

        // 59 entries, indexes 0 to 58; the last five, 54 to 58, are custom slots with no package
        // name.
        assertEquals(59, apps.length);
        assertEquals(apps.length, packages.length);
        assertEquals(res.getString(R.string.amazon_music), apps[1]);
        assertEquals(res.getString(R.string.custom_1), apps[54]);
        assertEquals("com.google.android.music", packages[13]);
        assertEquals("com.maxmpz.audioplayer", packages[38]);
        assertEquals("com.jrtstudio.AnotherMusicPlayer", packages[41]);
        for (int i = 54; i < 59; i++) {
            assertEquals("", packages[i]);
        }

        // parsed as ConnectionService.loadPlaylistPlayers does: "name,int,long"
        assertTrue(players.length >= 60);
        for (int i = 0; i < players.length; i++) {
            String[] pieces = players[i].split(",");
            // The row's own text is the message, so a malformed entry is named when it fails.
            assertEquals(players[i], 3, pieces.length);
            int minApi = Integer.parseInt(pieces[1]);
            // Parsed only so that a bad third field fails the test.
            Long.parseLong(pieces[2]);
            // Rows past the app list, 59 and any later, have no spinner entry, so only their
            // format is checked.
            if (i < apps.length) {
                assertEquals(apps[i], pieces[0]);
            } else if (i == 59) {
                // the internal player is the fallback on every device
                assertEquals(0, minApi);
            }
        }
    }
}
