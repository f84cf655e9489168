package de.codecrafters.tableview.toolkit;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Static factories only. The providers are typed on Object, so they read neither the index nor the
 * data of a row.
 */
public final class TableDataRowBackgroundProviders {

    /**
     * Every row gets the same drawable instance, whatever its index or data.
     */
    public static de.codecrafters.tableview.providers.TableDataRowBackgroundProvider<Object> similarRowColor(int color) {
        return new SimpleTableDataRowBackgroundProvider(color);
    }

    private static class SimpleTableDataRowBackgroundProvider implements de.codecrafters.tableview.providers.TableDataRowBackgroundProvider<Object> {

        private final Drawable background;

        public SimpleTableDataRowBackgroundProvider(int color) {
            // Created once here and then shared by all rows.
            background = new ColorDrawable(color);
        }

        @Override
        public Drawable getRowBackground(int rowIndex, Object rowData) {
            // rowIndex and rowData are ignored. Because the drawable is shared, any change to it
            // shows on every row.
            return background;
        }

    }

}
