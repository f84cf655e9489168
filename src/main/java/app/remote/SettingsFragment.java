/*
 * Preference screen backed by the prefs_file preferences. onCreate keeps the connect-mode list
 * that fits the API level, removes the other, and enables or disables dependent options for the
 * current mode. While resumed, onSharedPreferenceChanged reacts to each key: it updates dependent
 * options at once, broadcasts some changes right away, sets ad consent and toggles the boot
 * receiver. Connect-mode, predefined-port and LAN-restart changes are only recorded in fields and
 * broadcast once from onDestroy, so leaving the screen applies them. LAN server restart and client
 * auto connect are kept from being checked together.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import fk33.remote.paid.R;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Mode read in onCreate; onDestroy compares it with connectMode to decide whether a
	 * mode-switch broadcast is needed.
	 */
	private String initialConnectMode;
	/**
	 * Current mode, re-read from the list each time a connect-mode key changes.
	 */
	private String connectMode;
	/**
	 * Last checked state of the predefined-port option, used to pick the enable or disable action
	 * in onDestroy.
	 */
	private boolean predefinedPortEnabled;
	/**
	 * Flipped on every change, so an even number of toggles cancels out: on, off, on leaves it
	 * false and onDestroy sends nothing.
	 */
	private boolean predefinedPortChanged;
	/**
	 * Flipped on every change like predefinedPortChanged, so only an odd number of toggles leads
	 * to a broadcast in onDestroy.
	 */
	private boolean lanRestartServerChanged;
	/**
	 * Last checked state, sent as the extra of the LAN-restart broadcast.
	 */
	private boolean lanRestartServerEnabled;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before addPreferencesFromResource so the screen reads and writes prefs_file rather
		// than the default preferences file.
		this.getPreferenceManager().setSharedPreferencesName("prefs_file");
		addPreferencesFromResource(R.xml.preferences);
		ListPreference connectModePref = (ListPreference) findPreference("pref_key_connect_mode");
		ListPreference connectModeLowApiPref = (ListPreference) findPreference("pref_key_connect_mode_low_api");
		ListPreference playlistTextSize = (ListPreference) findPreference("pref_key_playlist_text_size");
		CheckBoxPreference showAlbumArt = (CheckBoxPreference) findPreference("pref_key_show_album_art");
		Preference downloadAlbumArt = findPreference("pref_key_download_album_art");
		Preference predefinedPort = findPreference("pref_key_predefined_port");
		Preference lanRestartServer = findPreference("pref_key_lan_restart_server");
		Preference clientAutoConnect = findPreference("pref_key_client_auto_connect");
		Preference reconnectWifiDirect = findPreference("pref_key_wifi_direct_reconnect");
		Preference adProfilingPref = findPreference("pref_key_ad_profiling");
		PreferenceCategory otherOptionsCat = (PreferenceCategory) this.findPreference("pref_key_other_options_category");
		PreferenceCategory connectionOptionsCat = (PreferenceCategory) this.findPreference("pref_key_connection_options_category");
		
		// Every listed preference must exist; otherwise only an error dialog is shown and no
		// initial mode is recorded.
		if (( connectModePref != null ) && ( connectModeLowApiPref != null ) && ( lanRestartServer != null ) && ( reconnectWifiDirect != null ) && ( connectionOptionsCat != null ) && ( adProfilingPref != null ) && ( otherOptionsCat != null) && ( showAlbumArt != null ) && ( downloadAlbumArt != null ) && ( playlistTextSize != null ) && ( clientAutoConnect != null )) {
			// Below Jelly Bean the full mode list and the Wi-Fi Direct reconnect option are
			// removed and the low-API list is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				connectionOptionsCat.removePreference(connectModePref);
				connectionOptionsCat.removePreference(reconnectWifiDirect);
				connectMode = connectModeLowApiPref.getValue();
				switch(connectMode) {
				// Local network keeps every connection option enabled except Wi-Fi Direct
				// reconnect.
				case "local_network":
					connectModeLowApiPref.setSummary(R.string.local_network_summary);
					//no wifi direct
					reconnectWifiDirect.setEnabled(false);
					break;
				// Bluetooth disables the predefined port, server restart, client auto connect and
				// Wi-Fi Direct reconnect.
				case "bluetooth":
					connectModeLowApiPref.setSummary(R.string.bluetooth_summary);
					predefinedPort.setEnabled(false);
					lanRestartServer.setEnabled(false);
					clientAutoConnect.setEnabled(false);
					//no wifi direct
					reconnectWifiDirect.setEnabled(false);
					break;
				default:
					break;
				}
			} else {
				// From Jelly Bean up the full list, which offers Wi-Fi Direct, is kept and the
				// low-API list is removed.
				connectionOptionsCat.removePreference(connectModeLowApiPref);
				connectMode = connectModePref.getValue();
				switch(connectMode) {
				case "local_network":
					connectModePref.setSummary(R.string.local_network_summary);
					//no wifi direct
					reconnectWifiDirect.setEnabled(false);
					break;
				case "bluetooth":
					connectModePref.setSummary(R.string.bluetooth_summary);
					predefinedPort.setEnabled(false);
					lanRestartServer.setEnabled(false);
					clientAutoConnect.setEnabled(false);
					//no wifi direct
					reconnectWifiDirect.setEnabled(false);
					break;
				// Wi-Fi Direct keeps the predefined port and reconnect enabled but disables server
				// restart and client auto connect.
				case "wifi_direct":
					connectModePref.setSummary(R.string.wifi_direct_summary);
					lanRestartServer.setEnabled(false);
					clientAutoConnect.setEnabled(false);
					break;
				default:
					break;
				}
			}
			// Summary is the current value followed by the tap-to-change text, so a value of 16
			// shows as 16 and then that text.
			playlistTextSize.setSummary(playlistTextSize.getValue()+getString(R.string.tap_to_change) );

			//if it is paid version, remove ad profiling option
			if ("paid".equals("paid")) {
				otherOptionsCat.removePreference(adProfilingPref);
			}
			//if show album art is off, no point to ask to download it
			if (!showAlbumArt.isChecked()) {
				downloadAlbumArt.setEnabled(false);
			}
			//save initial setting
			initialConnectMode = connectMode;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(R.string.OK, null);
			builder.setTitle(R.string.error).setMessage(R.string.there_was_an_error_setting_up_the_preferences_screen).setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();
		} 
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause, so changes made while
		// paused are not handled here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Either mode key re-reads the list used at this API level and sets dependent options;
		// unlike onCreate, it also re-enables options that another mode had disabled.
		if (key.equals("pref_key_connect_mode") || key.equals("pref_key_connect_mode_low_api")) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				ListPreference connectModeLowApiPref = (ListPreference) findPreference("pref_key_connect_mode_low_api");
				Preference lanRestartServer = findPreference("pref_key_lan_restart_server");
				Preference predefinedPort = findPreference("pref_key_predefined_port");
				Preference clientAutoConnect = findPreference("pref_key_client_auto_connect");
				if ((connectModeLowApiPref != null) && (clientAutoConnect != null) && (lanRestartServer != null) && (predefinedPort != null)) {
					connectMode = connectModeLowApiPref.getValue();
					switch(connectMode) {
					case "local_network":
						lanRestartServer.setEnabled(true);
						clientAutoConnect.setEnabled(true);
						predefinedPort.setEnabled(true);
						connectModeLowApiPref.setSummary(R.string.local_network_summary);
						break;
					case "bluetooth":
						lanRestartServer.setEnabled(false);
						clientAutoConnect.setEnabled(false);
						predefinedPort.setEnabled(false);
						connectModeLowApiPref.setSummary(R.string.bluetooth_summary);
						break;
					default:
						break;
					}
				}
			} else {
				ListPreference connectModePref = (ListPreference) findPreference("pref_key_connect_mode");
				Preference lanRestartServer = findPreference("pref_key_lan_restart_server");
				Preference clientAutoConnect = findPreference("pref_key_client_auto_connect");
				Preference predefinedPort = findPreference("pref_key_predefined_port");
				Preference reconnectWifiDirect = findPreference("pref_key_wifi_direct_reconnect");
				// clientAutoConnect is left out of this null check, though the cases below call
				// it.
				if ((connectModePref != null) && (lanRestartServer != null) && (predefinedPort != null) && (reconnectWifiDirect != null)) {
					connectMode = connectModePref.getValue();
					switch(connectMode) {
					case "local_network":
						lanRestartServer.setEnabled(true);
						clientAutoConnect.setEnabled(true);
						predefinedPort.setEnabled(true);
						reconnectWifiDirect.setEnabled(false);
						connectModePref.setSummary(R.string.local_network_summary);
						break;
					case "bluetooth":
						lanRestartServer.setEnabled(false);
						clientAutoConnect.setEnabled(false);
						predefinedPort.setEnabled(false);
						reconnectWifiDirect.setEnabled(false);
						connectModePref.setSummary(R.string.bluetooth_summary);
						break;
					// Wi-Fi Direct here enables both the predefined port and reconnect and
					// disables server restart and auto connect.
					case "wifi_direct":
						lanRestartServer.setEnabled(false);
						clientAutoConnect.setEnabled(false);
						predefinedPort.setEnabled(true);
						reconnectWifiDirect.setEnabled(true);
						connectModePref.setSummary(R.string.wifi_direct_summary);
						break;
					default:
						break;
					}
				}
			}
		}
		if (key.equals("pref_key_predefined_port")) {
			// Assumes the preference is a checkbox; the flip below records that a change happened
			// for onDestroy.
			predefinedPortEnabled = ((CheckBoxPreference)findPreference("pref_key_predefined_port")).isChecked();
			predefinedPortChanged = !predefinedPortChanged;
		}
		// A broadcast is sent only if the preference is a checkbox, choosing the turn-on or
		// turn-off action from its checked state.
		if (key.equals("pref_key_errstat_reporting")) {
			Preference errStatReporting = findPreference("pref_key_errstat_reporting");
			boolean changed = false;
			boolean enabledChecked = false;
			if ((errStatReporting != null) && (errStatReporting instanceof CheckBoxPreference)){
				enabledChecked = ((CheckBoxPreference)errStatReporting).isChecked();
				changed = true;
			}
			if (changed) {
				String action;
				if (enabledChecked) action = "fk33.remote.action_turn_on_error_reporting";
				else action = "fk33.remote.action_turn_off_error_reporting";
				Intent toggleLog = new Intent(action);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(toggleLog);
			}
		}
		if (key.equals("pref_key_lan_restart_server")) {
			CheckBoxPreference lanRestartServerPref = (CheckBoxPreference) findPreference("pref_key_lan_restart_server");
			if (lanRestartServerPref != null) {
				lanRestartServerEnabled = lanRestartServerPref.isChecked();
				// Flipped so onDestroy broadcasts only after an odd number of changes.
				lanRestartServerChanged = !lanRestartServerChanged;
				//lan restart server and client auto connect exclude each other
				if (lanRestartServerPref.isChecked()) {
					CheckBoxPreference clientAutoConnectPref = (CheckBoxPreference) findPreference("pref_key_client_auto_connect");
					// Unchecking auto connect fires this listener again with its key; that branch
					// acts only when auto connect is checked, so the calls do not loop.
					clientAutoConnectPref.setChecked(false);
				}
			}
		}
		if (key.equals("pref_key_play_subscriber")) {
			CheckBoxPreference playSubscriber = (CheckBoxPreference) findPreference("pref_key_play_subscriber");
			// Only unchecking acts: an info dialog is shown and a broadcast asks for the shared
			// preferences to be cleaned.
			if ((playSubscriber != null) && (!playSubscriber.isChecked()))
			{
				final AppCompatActivity activity = (AppCompatActivity) getActivity();
				if (activity != null)
				{
					new android.support.v7.app.AlertDialog.Builder(activity)
							.setTitle(R.string.play_subscription)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(R.string.if_play_subscription_ended)
							.setPositiveButton(R.string.OK,null)
					.show();
					Intent cleanPrefs = new Intent("fk33.remote.action_clean_shared_preferences");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(cleanPrefs);
				}
			}
		}
		if (key.equals("pref_key_show_album_art")) {
			CheckBoxPreference showAlbumArt = (CheckBoxPreference) findPreference("pref_key_show_album_art");
			if (showAlbumArt != null) {
				Preference downloadAlbumArt = findPreference("pref_key_download_album_art");
				if (downloadAlbumArt != null) {
					if (showAlbumArt.isChecked()) {
						downloadAlbumArt.setEnabled(true);
					} else {
						downloadAlbumArt.setEnabled(false);
					}
				}
			}
		}
		// The checked state maps to personalized or non-personalized consent, and a toast follows
		// every change.
		if (key.equals("pref_key_ad_profiling")) {
			CheckBoxPreference adProfilingPref = (CheckBoxPreference) findPreference("pref_key_ad_profiling");
			if (adProfilingPref != null) {
				if (adProfilingPref.isChecked()) {
					ConsentInformation.getInstance(getActivity()).setConsentStatus(ConsentStatus.PERSONALIZED);
				} else {
					ConsentInformation.getInstance(getActivity()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
				}
				Toast.makeText(getActivity(), R.string.restart_app_change, Toast.LENGTH_SHORT).show();
			}
		}
		// Enables or disables the BootReceiver component to follow the checkbox; DONT_KILL_APP
		// keeps the running app alive while the setting changes.
		if (key.equals("pref_key_start_on_boot")) {
			CheckBoxPreference startOnBoot = (CheckBoxPreference) findPreference("pref_key_start_on_boot");
			if (startOnBoot != null) {
				if (startOnBoot.isChecked()) {
					ComponentName receiver = new ComponentName(getActivity(), BootReceiver.class);
					PackageManager pm = getActivity().getPackageManager();
					pm.setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
				} else {
					ComponentName receiver = new ComponentName(getActivity(), BootReceiver.class);
					PackageManager pm = getActivity().getPackageManager();
					pm.setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
		}
		if (key.equals("pref_key_playlist_text_size")) {
			ListPreference playlistTextSize = (ListPreference) findPreference("pref_key_playlist_text_size");
			// Same summary format as in onCreate: current value followed by the tap-to-change
			// text.
			playlistTextSize.setSummary(playlistTextSize.getValue()+getString(R.string.tap_to_change) );
		}
		if (key.equals("pref_key_client_auto_connect")) {
			CheckBoxPreference clientAutoConnectPref = (CheckBoxPreference) findPreference("pref_key_client_auto_connect");
			CheckBoxPreference lanRestartServerPref = (CheckBoxPreference) findPreference("pref_key_lan_restart_server");
			//client auto connect and lan restart server exclude each other
			if ((clientAutoConnectPref != null) && (lanRestartServerPref != null) && (clientAutoConnectPref.isChecked())) lanRestartServerPref.setChecked(false);
		}
	}
	
	/**
	 * Sends the broadcasts deferred while the screen was open, after the fragment itself is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!connectMode.equals(initialConnectMode)) {
			String action = "";
			// Each known mode maps to its enable action; any other value leaves the action empty
			// and nothing is sent.
			switch(connectMode) {
			case "local_network":
				action = "fk33.remote.action_enable_wifi_mode";
				break;
			case "wifi_direct":
				action = "fk33.remote.action_enable_wifi_direct_mode";
				break;
			case "bluetooth":
				action = "fk33.remote.action_enable_bluetooth_mode";
				break;
			default:
				break;
			}
			if (!action.isEmpty()) {
				Intent enableIntent = new Intent(action);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(enableIntent);
			}
		}
		if (lanRestartServerChanged) {
			Intent lanRestartServer = new Intent("fk33.remote.action_lan_restart_server_changed");
			// The extra carries the last recorded checked state under the preference's own key.
			lanRestartServer.putExtra("pref_key_lan_restart_server", lanRestartServerEnabled);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(lanRestartServer);
		}
		if (predefinedPortChanged) {
			String action;
			// The action follows the last recorded checked state, so only the final setting is
			// reported.
			if (predefinedPortEnabled) {
				action = "fk33.remote.action_enable_predefined_port";
			} else {
				action = "fk33.remote.action_disable_predefined_port";
			}
			Intent enablePort = new Intent(action);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(enablePort);
		}
	}
	
}
