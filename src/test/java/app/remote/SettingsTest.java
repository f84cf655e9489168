package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;

import fk33.remote.paid.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> sent;
    private ActivityController<SettingsActivity> controller;
    private SettingsFragment fragment;

    // Opens the settings screen as the app does, listening for what it sends on exit.
    private void open() {
        // Recording starts before the screen opens, so nothing sent during setup is missed.
        sent = Peer.record("fk33.remote.action_enable_wifi_mode",
                "fk33.remote.action_enable_wifi_direct_mode", "fk33.remote.action_enable_bluetooth_mode",
                "fk33.remote.action_lan_restart_server_changed", "fk33.remote.action_enable_predefined_port",
                "fk33.remote.action_disable_predefined_port");
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment fills the activity's content view.
        fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private List<String> close() {
        // Changes go out on exit; the looper is idled so posted sends arrive before they are read.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void connectionModeSummaryFollowsAndTheNewModeGoesOutOnExit() {
        open();
        ListPreference mode = (ListPreference) fragment.findPreference("pref_key_connect_mode");
        // bluetooth is the default mode, and the predefined port is enabled only for
        // local_network.
        assertEquals("bluetooth", mode.getValue());
        assertFalse(fragment.findPreference("pref_key_predefined_port").isEnabled());

        mode.setValue("local_network");
        assertEquals(app.getString(R.string.local_network_summary), mode.getSummary());
        assertTrue(fragment.findPreference("pref_key_predefined_port").isEnabled());
        assertEquals(Arrays.asList("fk33.remote.action_enable_wifi_mode"), close());

        // Changed and changed back: the mode is as it was, so nothing is sent.
        open();
        mode = (ListPreference) fragment.findPreference("pref_key_connect_mode");
        mode.setValue("wifi_direct");
        assertEquals(app.getString(R.string.wifi_direct_summary), mode.getSummary());
        mode.setValue("local_network");
        assertTrue(close().isEmpty());
    }

    @Test
    public void lanRestartServerChangeGoesOutAndPredefinedPortToggledBackDoesNot() {
        open();
        CheckBoxPreference autoConnect = (CheckBoxPreference) fragment.findPreference("pref_key_client_auto_connect");
        CheckBoxPreference lanRestart = (CheckBoxPreference) fragment.findPreference("pref_key_lan_restart_server");
        CheckBoxPreference port = (CheckBoxPreference) fragment.findPreference("pref_key_predefined_port");
        autoConnect.setChecked(true);
        lanRestart.setChecked(true);
        // Checking LAN restart unchecks client auto-connect, so the two are never on together.
        assertFalse(autoConnect.isChecked());
        port.setChecked(true);
        port.setChecked(false);

        assertEquals(Arrays.asList("fk33.remote.action_lan_restart_server_changed"), close());
        // The new value goes with the broadcast as an extra.
        assertTrue(sent.get(0).getBooleanExtra("pref_key_lan_restart_server", false));
    }

    @Test
    public void startOnBootSwitchesBootReceiverWhichWaitsForAnAllowedNetwork() {
        open();
        CheckBoxPreference startOnBoot = (CheckBoxPreference) fragment.findPreference("pref_key_start_on_boot");
        ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);
        PackageManager pm = app.getPackageManager();
        startOnBoot.setChecked(true);
        // The receiver is switched through the package manager, so it runs at boot only while this
        // is on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(bootReceiver));
        startOnBoot.setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(bootReceiver));
        close();

        // Mobile data is not allowed by default: the start waits, and after about ten seconds of
        // retries it goes ahead anyway.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).clearNextStartedActivities();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Nine seconds in, the start is still waiting; the tenth second lets it through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // On Wi-Fi the app starts at once.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the start needs no looper time.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesSentToTheScreenShowAsToasts() {
        open();
        // The text arrives as a string resource id and is resolved by the screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("fk33.remote.action_show_toast").putExtra("key_string_id", R.string.connected));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
        close();
    }
}
