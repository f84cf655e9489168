package de.codecrafters.tableview.listeners;

/**
 * Interface used to listen for a swipe-to-refresh gesture on the underlying {@link android.widget.ListView}.
 *
 */
public interface SwipeToRefreshListener {

    /**
     * Called when the user asks for a refresh; the {@link RefreshIndicator} shows the
     * refresh on the underlying {@link android.widget.ListView}.
     *
     * @param refreshIndicator {@link RefreshIndicator} of the refresh.
     */
    void onRefresh(RefreshIndicator refreshIndicator);

    /**
     * Interface used to show the state of a refresh on the underlying {@link android.widget.ListView}.
     *
     */
    interface RefreshIndicator {
    }

}
