package app.remote;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;

import fk33.remote.paid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetThemeMode() {
        MainActivity.themeMode = 0;
    }

    // The saved theme mode is what every screen reads afterwards, and the start applies it.
    @Test
    public void startReadsAndAppliesTheSavedThemeMode() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_file", Context.MODE_PRIVATE)
                .edit().putInt("pref_key_theme", 1).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(1, MainActivity.themeMode);
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(0xFFFFCC80, accent.data);
    }
}
