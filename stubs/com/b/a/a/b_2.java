// Stands in for ViewAnimator's AnimationListener; b_3 is its Stop listener.
package com.b.a.a;

public class b_2 {

    public interface b_3 {
        void a();
    }
}
