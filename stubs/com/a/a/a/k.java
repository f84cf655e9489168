// Stands in for Crashlytics Answers' CustomEvent.
package com.a.a.a;

public class k {

    public k(String name) {
    }
}
