// Stands in for Crashlytics: the exception goes to the local log only; nothing is sent.
package com.a.a;

import android.util.Log;

public class a_2 {

    public static void a(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
