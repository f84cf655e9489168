// Stands in for Crashlytics Answers: records nothing and sends nothing.
package com.a.a.a;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public static a_2 c() {
        return INSTANCE;
    }

    public void a(k event) {
    }
}
