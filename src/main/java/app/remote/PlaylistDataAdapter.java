/*
 * Renders MediaItem rows for the sortable table, one single-line TextView per cell. Column 0 shows
 * the artist, column 1 the title and column 2 the album. Rows whose track id equals
 * selectedTrackId get the theme accent background. The sortable table calls updateSelectedIndex
 * with a reordered list, which turns that track id back into a row position.
 */
package app.remote;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.TableDataAdapter;

import fk33.remote.paid.R;

import java.util.List;

public class PlaylistDataAdapter extends TableDataAdapter<MediaItem> implements SortableTableView.SelectedRowAdapter {

    /**
     * Passed to setPadding, so these are pixels.
     */
    private int paddingLeft = 20;
    private int paddingTop = 15;
    private int paddingRight = 20;
    private int paddingBottom = 15;
    /**
     * setTextSize(float) interprets this as scaled pixels.
     */
    private int textSize = 18;
    private int textStyle = Typeface.NORMAL;
    private int textColor = 0x99000000;

    /**
     * The row with this track id gets the accent background. The default of -1 applies until a
     * value is set.
     */
    private int selectedTrackId = -1;
    /**
     * Row position of the selected track. It is -1 until set or when updateSelectedIndex finds no
     * match.
     */
    private int selectedIndex = -1;

    PlaylistDataAdapter(Context context, List<MediaItem> data) {
        super(context, data);
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        // A new TextView is built for every call and no view is reused, so style changes through
        // the setters appear on the next redraw.
        TextView textView = new TextView(getContext());
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setTypeface(textView.getTypeface(), textStyle);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);

        MediaItem item = getItem(rowIndex);
        if (item != null) {
            String text = "";
            switch (columnIndex) {
                case 0:
                    text = item.getArtist();
                    break;
                case 1:
                    text = item.getTitle();
                    break;
                case 2:
                    text = item.getAlbum();
                    break;
                // Any column past 2 keeps the empty text but still gets the styling and possible
                // highlight.
                default:
                    break;
            }

            textView.setText(text);

            // Matches by track id, not by row, so the highlight follows the track after sorting.
            if (item.getTrackId() == selectedTrackId) {
                TypedValue typedValue = new TypedValue();
                // Resolves colorAccent from the current theme on each highlighted cell, so it
                // follows the active theme.
                getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
                textView.setBackgroundColor(typedValue.data);
            }
        }

        return textView;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setSelectedTrack(int trackId) {
        this.selectedTrackId = trackId;
    }

    public int getSelectedTrack() {
        return selectedTrackId;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedRow(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedRow() {
        return selectedIndex;
    }

    public MediaItem getTrackAt(int index) {
        return getItem(index);
    }

    @Override
    public int updateSelectedIndex(List<?> mapped) {
        // Searches the list for a probe MediaItem built from only the track id, so the match
        // depends on MediaItem equality. indexOf gives -1 when no item matches.
        selectedIndex = mapped.indexOf(new MediaItem(selectedTrackId));
        return selectedIndex;
    }

}
