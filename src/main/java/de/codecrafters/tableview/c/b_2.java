package de.codecrafters.tableview.c;

import java.util.HashMap;
import java.util.Map;

/**
 * This is simple default implementation of the {@link a_2}-interface. It calculates column widths from column weights.
 *
 */
public class b_2 implements a_2 {

    private final Map<Integer, Integer> a = new HashMap<>();

    private int b;

    /**
     * Constructor.
     *
     * @param initialColumnCount Amount of columns to draw.
     */
    public b_2(int initialColumnCount) {
        this.b = initialColumnCount;
    }

    @Override
    public int a() {
        return b;
    }

    @Override
    public void a(int columnCount) {
        this.b = columnCount;
    }

    @Override
    public int a(int columnIndex, int totalWidth) {
        // The division runs before the multiply, so remainders are dropped. For example,
        // totalWidth 1000 with weights 1 and 2 (total 3) gives 333 and 666, leaving 1 pixel
        // unassigned. A total weight of 0, as with zero columns, throws ArithmeticException.
        return (totalWidth / b()) * b(columnIndex);
    }

    /**
     * Set the weight of a column (Default weight is 1).
     *
     * @param columnIndex Index of the column in question.
     * @param weight The new weight to calculate the column width (>= 1).
     */
    public void b(int columnIndex, int weight) {
        a.put(columnIndex, weight);
    }

    /**
     * Get the weight of a column (Default weight is 1).
     *
     * @param columnIndex Index of the column in question.
     * @return The current weight of the column or 1, if it is not set before.
     */
    public int b(int columnIndex) {
        Integer weight = a.get(columnIndex);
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
    public int b() {
        int weight = 0;
        // Only indices below the column count are summed; weights stored for higher indices stay
        // in the map but are ignored.
        for (int i = 0; i < b; i++) {
            weight += b(i);
        }
        return weight;
    }

}
