/*
 * Shows SettingsFragment as the whole screen and applies the saved theme before the activity is
 * built. The theme preference is copied into the shared MainActivity.themeMode, which other
 * screens read. While the activity exists, a local receiver shows toasts sent by broadcast, either
 * from a string resource id or from text. onDestroy removes the receiver.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import fk33.remote.paid.R;

public class SettingsActivity extends AppCompatActivity {

    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = getSharedPreferences("prefs_file", Context.MODE_PRIVATE);
        // The default of 0 selects the dark theme when nothing is saved.
        MainActivity.themeMode = preferences.getInt("pref_key_theme", 0);
        // setTheme must run before super.onCreate for the theme to apply to the activity's views.
        applyTheme();

        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings));

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
        }

        // One receiver serves both toast actions. A null action becomes "", which matches neither
        // case.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction() == null ? "" : intent.getAction();

                switch (action) {
                    case "fk33.remote.action_show_toast":
                        int stringId = intent.getIntExtra("key_string_id", -1);
                        // The -1 default marks a missing extra, so only non-negative ids are
                        // shown.
                        if (stringId > -1) {
                            showToastFromId(stringId);
                        }
                        break;
                    case "fk33.remote.action_show_toast_from_string":
                        String message = intent.getStringExtra("key_message_string");
                        // A missing message extra passes null to Toast.makeText.
                        showToastFromText(message);
                }
            }
        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // The same receiver is registered under two filters. The single unregister call in
        // onDestroy removes it from both.
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_toast"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_toast_from_string"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void applyTheme() {
        // Values other than 0 and 1 leave the manifest theme in place.
        switch (MainActivity.themeMode) {
            case 0:
                setTheme(R.style.DarkPreferencesTheme);
                break;
            case 1:
                setTheme(R.style.LightPreferencesTheme);
                break;
        }
    }

    private void showToastFromId(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    private void showToastFromText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
