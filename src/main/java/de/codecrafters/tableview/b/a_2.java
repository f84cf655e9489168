package de.codecrafters.tableview.b;

import android.widget.ListView;

/**
 * Interface used to trace further user interaction with the {@link ListView}.
 *
 */
public interface a_2 {

    /**
     * Called whenever the user scrolls over the {@link ListView}.
     *
     * @param listView The {@link ListView} the event was triggered for.
     * @param firstVisibleItemIndex The index of the first visible item.
     * @param visibleItemCount The amount of visible items.
     * @param totalItemCount The amount of items in total.
     */
    void a(ListView listView, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount);

    /**
     * Called whenever the {@link a_3} changes.
     *
     * @param scrollView The {@link ListView} the event was triggered for.
     * @param scrollState The new {@link a_3}.
     */
    void a(ListView scrollView, a_3 scrollState);

    /**
     * Enum used to map states for scroll handling.
     *
     */
    enum a_3 {
        /** Currently the {@link ListView} is scrolling on it's own because of a user peek. */
        FLING(2),
        /** Currently no notable scrolling take place. */
        IDLE(0),
        /** Currently the user is actually scrolling the {@link ListView}. */
        TOUCH_SCROLL(1);

        /**
         * Holds the same number that a(int) maps to this constant.
         */
        private int d;

        a_3(int d) {
            this.d = d;
        }

        /**
         * Used to map values from the {@link android.widget.AbsListView.OnScrollListener}-implementation to {@link a_3}.
         *
         * @param value State coming from the {@link android.widget.AbsListView.OnScrollListener}-implementation.
         * @return The corresponding {@link a_3}, or null if the value is unknown.
         */
        public static a_3 a(int value) {
            // The cases mirror the AbsListView.OnScrollListener constants: SCROLL_STATE_IDLE is 0,
            // SCROLL_STATE_TOUCH_SCROLL is 1 and SCROLL_STATE_FLING is 2. These are the same
            // numbers each constant passes to its constructor.
            switch (value) {
                case 0:
                    return IDLE;
                case 1:
                    return TOUCH_SCROLL;
                case 2:
                    return FLING;
                // Any other value yields null, so callers must check the result before switching
                // on it or dereferencing it.
                default:
                    return null;
            }
        }
    }

}
