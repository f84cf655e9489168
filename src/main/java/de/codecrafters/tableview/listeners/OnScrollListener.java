package de.codecrafters.tableview.listeners;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Interface used to trace further user interaction with the {@link ListView}.
 *
 */
public interface OnScrollListener {

    /**
     * Called whenever the user scrolls over the {@link ListView}.
     *
     * @param listView The {@link ListView} the event was triggered for.
     * @param firstVisibleItemIndex The index of the first visible item.
     * @param visibleItemCount The amount of visible items.
     * @param totalItemCount The amount of items in total.
     */
    void onScroll(ListView listView, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount);

    /**
     * Called whenever the {@link ScrollState} changes.
     *
     * @param scrollView The {@link ListView} the event was triggered for.
     * @param scrollState The new {@link ScrollState}.
     */
    void onScrollStateChanged(ListView scrollView, ScrollState scrollState);

    /**
     * Enum used to map states for scroll handling.
     *
     */
    enum ScrollState {
        /** Currently the {@link ListView} is scrolling on it's own because of a user peek. */
        FLING(AbsListView.OnScrollListener.SCROLL_STATE_FLING),
        /** Currently no notable scrolling take place. */
        IDLE(AbsListView.OnScrollListener.SCROLL_STATE_IDLE),
        /** Currently the user is actually scrolling the {@link ListView}. */
        TOUCH_SCROLL(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);

        /**
         * Holds the same number that fromValue(int) maps to this constant.
         */
        private int value;

        /**
         * value keeps the AbsListView constant given to each enum constant. fromValue does not
         * read it.
         */
        ScrollState(int value) {
            this.value = value;
        }

        /**
         * Used to map values from the {@link android.widget.AbsListView.OnScrollListener}-implementation to {@link ScrollState}.
         *
         * @param value State coming from the {@link android.widget.AbsListView.OnScrollListener}-implementation.
         * @return The corresponding {@link ScrollState}, or null if the value is unknown.
         */
        public static ScrollState fromValue(int value) {
            // The case labels are the platform's compile-time constants, because the value fields
            // cannot be case labels. The mapping therefore goes by value, never by ordinal, so the
            // order of the enum constants does not matter.
            switch (value) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // The three platform states map one to one onto the three constants. No two of
                    // them share a value.
                    return IDLE;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    return TOUCH_SCROLL;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    return FLING;
                // Any other value yields null, so callers must check the result before switching
                // on it or dereferencing it.
                default:
                    return null;
            }
        }
    }

}
