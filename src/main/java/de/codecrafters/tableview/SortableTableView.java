package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Table view with a header row and a list of data rows, child 0 and child 1. Tapping the header of a
 * column that has a comparator sorts the rows ascending by it, tapping it again descending.
 *
 */
public class SortableTableView<T> extends LinearLayout implements de.codecrafters.tableview.listeners.TableHeaderClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final LinearLayout headerView;
    private final ListView listView;
    private final SparseArray<Comparator<T>> columnComparators = new SparseArray<>();
    private final de.codecrafters.tableview.providers.SortStateViewProvider sortStateViewProvider = de.codecrafters.tableview.toolkit.SortStateViewProviders.brightArrows();
    private final List<de.codecrafters.tableview.listeners.TableDataClickListener<T>> dataClickListeners = new ArrayList<>();
    private final List<de.codecrafters.tableview.listeners.TableDataLongClickListener<T>> dataLongClickListeners = new ArrayList<>();
    private de.codecrafters.tableview.model.TableColumnModel columnModel = new de.codecrafters.tableview.model.TableColumnWeightModel(0);
    private TableHeaderAdapter headerAdapter;
    private TableDataAdapter<T> dataAdapter;

    /**
     * The column the rows are sorted by (-1 for none), and whether ascending.
     */
    private int sortedColumnIndex = -1;
    private boolean sortedAscending;

    public SortableTableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        headerView = new LinearLayout(context);
        addView(headerView);
        // The list sits in a group of its own, which callers read as child 1.
        FrameLayout listGroup = new FrameLayout(context);
        listView = new ListView(context);
        listGroup.addView(listView);
        addView(listGroup, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    public void setHeaderAdapter(TableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        renderHeaderView();
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        dataAdapter.columnModel = columnModel;
        // New rows come in their own order.
        sortedColumnIndex = -1;
        renderHeaderView();
        listView.setAdapter(dataAdapter);
    }

    public TableDataAdapter<T> getDataAdapter() {
        return dataAdapter;
    }

    public void setColumnModel(de.codecrafters.tableview.model.TableColumnModel columnModel) {
        this.columnModel = columnModel;
        if (dataAdapter != null) {
            dataAdapter.columnModel = columnModel;
        }
        renderHeaderView();
    }

    public void setColumnComparator(int columnIndex, Comparator<T> comparator) {
        columnComparators.put(columnIndex, comparator);
        renderHeaderView();
    }

    public void addDataClickListener(de.codecrafters.tableview.listeners.TableDataClickListener<T> listener) {
        dataClickListeners.add(listener);
    }

    public void addDataLongClickListener(de.codecrafters.tableview.listeners.TableDataLongClickListener<T> listener) {
        dataLongClickListeners.add(listener);
    }

    public View getHeaderView() {
        return headerView;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Sorts the rows by the tapped column: ascending, or descending if they are sorted ascending by it.
     */
    @Override
    public void onHeaderClicked(int columnIndex) {
        Comparator<T> comparator = columnComparators.get(columnIndex);
        if (comparator == null || dataAdapter == null) {
            return;
        }
        sortedAscending = columnIndex != sortedColumnIndex || !sortedAscending;
        sortedColumnIndex = columnIndex;
        dataAdapter.sort(sortedAscending ? comparator : Collections.reverseOrder(comparator));
        if (dataAdapter instanceof SelectedRowAdapter) {
            ((SelectedRowAdapter) dataAdapter).updateSelectedIndex(dataAdapter.data);
        }
        renderHeaderView();
    }

    /**
     * Builds the header cells: the header adapter's view with the sort icon of the column beside it.
     */
    private void renderHeaderView() {
        headerView.removeAllViews();
        for (int columnIndex = 0; headerAdapter != null && columnIndex < columnModel.getColumnCount(); columnIndex++) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.addView(headerAdapter.getHeaderView(columnIndex, cell), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(sortStateViewProvider.getSortStateViewResource(columnComparators.get(columnIndex) == null ? SortState.NOT_SORTABLE
                    : columnIndex != sortedColumnIndex ? SortState.SORTABLE : sortedAscending ? SortState.SORTED_ASC : SortState.SORTED_DESC));
            cell.addView(icon);
            final int index = columnIndex;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHeaderClicked(index);
                }
            });
            headerView.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Header cells are as wide as the column model says, like the cells of the rows.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int columnIndex = 0; columnIndex < headerView.getChildCount(); columnIndex++) {
            headerView.getChildAt(columnIndex).getLayoutParams().width = columnModel.getColumnWidth(columnIndex, width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int rowIndex, long id) {
        for (de.codecrafters.tableview.listeners.TableDataClickListener<T> listener : dataClickListeners) {
            listener.onDataClicked(rowIndex, dataAdapter.getItem(rowIndex));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int rowIndex, long id) {
        boolean consumed = false;
        for (de.codecrafters.tableview.listeners.TableDataLongClickListener<T> listener : dataLongClickListeners) {
            consumed |= listener.onDataLongClicked(rowIndex, dataAdapter.getItem(rowIndex));
        }
        return consumed;
    }

    /**
     * Implemented by a data adapter that keeps a selected row, so that the row can be found again
     * after the rows are sorted.
     *
     */
    public interface SelectedRowAdapter {

        /**
         * @return The index of the selected row.
         */
        int getSelectedIndex();

        /**
         * Recomputes the index of the selected row from the rows in their new order.
         *
         * @param mapped The rows in their new order.
         * @return The new index of the selected row.
         */
        int updateSelectedIndex(List<?> mapped);

    }

}
