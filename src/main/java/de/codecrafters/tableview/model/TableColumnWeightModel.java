package de.codecrafters.tableview.model;

import java.util.HashMap;
import java.util.Map;

/**
 * This is simple default implementation of the {@link TableColumnModel}-interface. It calculates column widths from column weights.
 *
 */
public class TableColumnWeightModel implements TableColumnModel {

    /**
     * Only columns given a weight have an entry; missing ones count as 1. Entries are never
     * removed, so a weight set for a column is still there if the count drops and grows again.
     */
    private final Map<Integer, Integer> columnWeights = new HashMap<>();

    private int columnCount;

    /**
     * Constructor.
     *
     * @param initialColumnCount Amount of columns to draw.
     */
    public TableColumnWeightModel(int initialColumnCount) {
        this.columnCount = initialColumnCount;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public void setColumnCount(int columnCount) {
        // Takes effect on the next width or sum query. Weights stored for columns beyond the new
        // count stay in the map.
        this.columnCount = columnCount;
    }

    @Override
    public int getColumnWidth(int columnIndex, int totalWidth) {
        // The division runs before the multiply, so remainders are dropped. For example,
        // totalWidth 1000 with weights 1 and 2 (total 3) gives 333 and 666, leaving 1 pixel
        // unassigned. A total weight of 0, as with zero columns, throws ArithmeticException.
        return (totalWidth / getWeightSum()) * getColumnWeight(columnIndex);
    }

    /**
     * Set the weight of a column (Default weight is 1).
     *
     * @param columnIndex Index of the column in question.
     * @param weight The new weight to calculate the column width (>= 1).
     */
    public void setColumnWeight(int columnIndex, int weight) {
        // No range check: 0 or negative weights are stored as given, and all zeros make the sum 0,
        // so getColumnWidth divides by zero.
        columnWeights.put(columnIndex, weight);
    }

    /**
     * Get the weight of a column (Default weight is 1).
     *
     * @param columnIndex Index of the column in question.
     * @return The current weight of the column or 1, if it is not set before.
     */
    public int getColumnWeight(int columnIndex) {
        Integer weight = columnWeights.get(columnIndex);
        if (weight == null) {
            return 1;
        } else {
            return weight;
        }
    }

    /**
     * The total weight of the table itself. The sum of all column weights.
     *
     * @return The total weight of all columns.
     */
    public int getWeightSum() {
        int weight = 0;
        // Only indices below the column count are summed; weights stored for higher indices stay
        // in the map but are ignored.
        for (int i = 0; i < columnCount; i++) {
            weight += getColumnWeight(i);
        }
        return weight;
    }

}
