package app.remote;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackComparatorsTest {

    // The playlist table sorts column 0 by artist and column 1 by title, ignoring case.
    @Test
    public void sortsByArtistAndByTitleIgnoringCase() {
        MediaItem a = new MediaItem(1, "beatles", "Yesterday", "Help", 1000);
        MediaItem b = new MediaItem(2, "ABBA", "waterloo", "Waterloo", 1000);
        MediaItem c = new MediaItem(3, "Abba", "Dancing Queen", "Arrival", 1000);
        List<MediaItem> items = new ArrayList<>(Arrays.asList(a, b, c));

        Collections.sort(items, TrackComparators.getArtistComparator());
        assertEquals(Arrays.asList(b, c, a), items);

        Collections.sort(items, TrackComparators.getTitleComparator());
        assertEquals(Arrays.asList(c, b, a), items);
    }
}
