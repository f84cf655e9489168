// Stands in for Crashlytics Answers' CustomEvent.
package com.crashlytics.android.answers;

public class CustomEvent {

    /**
     * The name is dropped here; the real event keeps it.
     */
    public CustomEvent(String name) {
    }
}
