package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Base of the adapters that provide the cell views of the rows of a {@link SortableTableView}.
 *
 */
public abstract class TableDataAdapter<T> extends ArrayAdapter<T> {

    /**
     * The rows; sorting reorders this list in place.
     */
    final List<T> data;

    /**
     * Set by the table view that shows this adapter.
     */
    de.codecrafters.tableview.model.TableColumnModel columnModel;

    /**
     * Resource id 0 is passed because getView builds every row itself and inflates nothing from
     * resources.
     */
    public TableDataAdapter(Context context, List<T> data) {
        super(context, 0, data);
        this.data = data;
    }

    /**
     * Impl must return the cell view of the given row and column.
     *
     * @param rowIndex The index of the row.
     * @param columnIndex The index of the column.
     * @param parentView The row view the cell is put in.
     * @return The cell view.
     */
    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    @Override
    public View getView(int rowIndex, View convertView, ViewGroup parentView) {
        // Each row is a horizontal line of cells, each as wide as the column model says.
        LinearLayout rowView = new LinearLayout(getContext());
        // columnModel must be set before the first row is drawn, or this throws
        // NullPointerException. A new row view is built on every call and convertView is not
        // reused. Widths come from the parent's current width, so while that is 0 the weight model
        // gives every column 0.
        for (int columnIndex = 0; columnIndex < columnModel.getColumnCount(); columnIndex++) {
            rowView.addView(getCellView(rowIndex, columnIndex, rowView), new LinearLayout.LayoutParams(
                    columnModel.getColumnWidth(columnIndex, parentView.getWidth()), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return rowView;
    }

}
