// Stands in for the support AppCompatActivity under its obfuscated name; g() is its action bar.
package android.support.v7.app;

public class c extends AppCompatActivity {

    public a_2 g() {
        return getActionBar() == null ? null : new a_2(getActionBar());
    }
}
