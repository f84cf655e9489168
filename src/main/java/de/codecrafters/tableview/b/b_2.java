package de.codecrafters.tableview.b;

/**
 * Interface used to implement a view that can handle and provide scroll events.
 *
 */
public interface b_2 {

    /**
     * Set a {@link a_2} used to notify about scroll events on the underlying
     * {@link android.widget.ListView}.
     *
     * @param callback {@link a_2} to set.
     */
    void a(a_2 callback);

    /**
     * Interface used to define a callback for scroll events from the underlying {@link android.widget.ListView}.
     *
     */
    interface a_2 {
    }

}
