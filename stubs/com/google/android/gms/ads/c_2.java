// Stands in for AdMob's AdRequest under its obfuscated name; hands on to AdRequest.
package com.google.android.gms.ads;

import android.os.Bundle;

public class c_2 extends AdRequest {

    public static class a_2 extends AdRequest.Builder {

        public a_2 a(Class<?> adapter, Bundle extras) {
            addNetworkExtrasBundle(adapter, extras);
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
