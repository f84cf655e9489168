package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import de.codecrafters.tableview.SortableTableView;

import fk33.remote.paid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The playlist table as PlaylistActivity sets it up: sorting, sort icons, and the playing row. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTableTest {

    // Sorting ignores case: "beta" goes between "Alpha" and "Gamma", "echo" before "Kilo".
    private final List<MediaItem> songs = new ArrayList<>(Arrays.asList(
            new MediaItem(1, "beta", "Zulu", "X", 0), new MediaItem(2, "Alpha", "echo", "Y", 0),
            new MediaItem(3, "Gamma", "Kilo", "Z", 0)));
    private SortableTableView<MediaItem> table;
    private PlaylistDataAdapter adapter;
    private final List<MediaItem> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The accent colour checked for the playing row is resolved from this theme.
        activity.setTheme(R.style.DarkTheme);
        table = new SortableTableView<>(activity, null);
        table.setHeaderAdapter(new de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter(activity, "Artist", "Title", "Album"));
        adapter = new PlaylistDataAdapter(activity, songs);
        table.setDataAdapter(adapter);
        table.setColumnModel(new de.codecrafters.tableview.model.TableColumnWeightModel(3));
        // Only columns 0 and 1 get comparators, so column 2 stays unsortable.
        table.setColumnComparator(0, TrackComparators.getArtistComparator());
        table.setColumnComparator(1, TrackComparators.getTitleComparator());
        table.addDataClickListener(new de.codecrafters.tableview.listeners.TableDataClickListener<MediaItem>() {
            @Override
            public void onDataClicked(int rowIndex, MediaItem clickedData) {
                clicked.add(clickedData);
            }
        });
        activity.setContentView(table);
        // Running the looper lays out the header and rows before the tests read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapHeader(int column) {
        ((ViewGroup) table.getHeaderView()).getChildAt(column).performClick();
        // Running the looper makes the sort and the icon change visible before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(int column) {
        // Child 1 of a header cell is its sort icon. No drawable counts as 0.
        ImageView view = (ImageView) ((ViewGroup) ((ViewGroup) table.getHeaderView()).getChildAt(column)).getChildAt(1);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String order() {
        StringBuilder ids = new StringBuilder();
        for (int row = 0; row < adapter.getCount(); row++) {
            ids.append(adapter.getItem(row).getTrackId());
        }
        return ids.toString();
    }

    @Test
    public void headerTapsSortUpThenDownAndTheIconsFollow() {
        assertEquals(R.drawable.ic_light_sortable, icon(0));
        assertEquals(R.drawable.ic_light_sortable, icon(1));
        assertEquals(0, icon(2));

        tapHeader(0);
        // By artist ascending: Alpha (2), beta (1), Gamma (3). Descending gives 312, and by title
        // echo, Kilo, Zulu gives 231.
        assertEquals("213", order());
        assertEquals(R.drawable.ic_light_sorted_asc, icon(0));
        tapHeader(0);
        assertEquals("312", order());
        assertEquals(R.drawable.ic_light_sorted_desc, icon(0));
        tapHeader(1);
        assertEquals("231", order());
        assertEquals(R.drawable.ic_light_sorted_asc, icon(1));
        assertEquals(R.drawable.ic_light_sortable, icon(0));
        // The album column has no comparator: its header neither sorts nor shows an icon.
        tapHeader(2);
        assertEquals("231", order());
        assertEquals(0, icon(2));
    }

    @Test
    public void playingRowStaysHighlightedAndSelectedAfterASort() {
        // Track 3 is on row 2 before the sort. Sorting by title moves it to row 1.
        adapter.setSelectedTrack(3);
        adapter.setSelectedRow(2);
        tapHeader(1);

        assertEquals(1, adapter.getSelectedIndex());
        assertEquals(1, adapter.getSelectedRow());
        TypedValue accent = new TypedValue();
        adapter.getContext().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        ListView list = table.getListView();
        // Only the cell of the row holding track 3 carries the accent background.
        for (int row = 0; row < 3; row++) {
            ViewGroup cells = (ViewGroup) list.getChildAt(row);
            if (row == 1) {
                assertEquals(accent.data, ((ColorDrawable) cells.getChildAt(0).getBackground()).getColor());
            } else {
                assertNull(cells.getChildAt(0).getBackground());
            }
        }
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The adapter sorts the very list passed to it, so songs.get(1) is now track 3.
        assertSame(songs.get(1), clicked.get(0));
        assertEquals(3, clicked.get(0).getTrackId());
    }
}
