/*
 * Shows the preference screen and turns some preference edits into live actions. onCreate loads
 * the preference XML, wires click listeners, validates the RFCOMM channel, disables the
 * fused-provider option without Google Play services, binds BTGPSService and loads an ad unless
 * the donated flag is set. While bound, changing or clicking an MTK preference sends a fixed
 * command string through the service. Every stored change also reloads Configs and units and is
 * rebroadcast as ACTION_PREF_CHANGED. The change listener is registered only between onResume and
 * onPause, and the binding lasts from onCreate to onDestroy.
 */
package melrolin.android.btgps;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import melrolin.android.btgps.service.BTGPSService;
import melrolin.android.btgps.service.IBTGPSService;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.UnitsConvertor;
import melrolin.android.btgps.view.AboutDialog;
import melrolin.android.common.Logger;
import melrolin.android.common.Utils;

/**
 * handles settings.
 * 
 */
public class BluetoothGPSSettingActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceClickListener {
	private static final Logger log = new Logger(Constants.TAG);

	private final static boolean MTK = false;

	private static final int DIALOG_ABOUT = 0;

	/**
	 * Set only while the service connection is up; each command path checks it for null first.
	 */
	private IBTGPSService btGPSService = null;

	private AdView adView;

	private SharedPreferences prefs;

	private Preference donate;

	private Handler handler;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's own binder class, so this works only when the
			// service runs in this process.
			btGPSService = ((BTGPSService.BTGPSServiceBinder) service)
					.getService();
			// send test packets.
			sendTestPackets();
		}

		public void onServiceDisconnected(ComponentName name) {
			btGPSService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// must call this before doing other settings.
		setContentView(R.layout.prefs);

		addPreferencesFromResource(R.xml.preferences);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// all GUI
		final Preference about = findPreference(Constants.PREF_ABOUT);
		about.setOnPreferenceClickListener(this);
		findPreference(Constants.PREF_MTK_HOT_START).setOnPreferenceClickListener(this);
		findPreference(Constants.PREF_MTK_WARM_START).setOnPreferenceClickListener(this);
		findPreference(Constants.PREF_MTK_COLD_START).setOnPreferenceClickListener(this);

		// use fused provider
		final CheckBoxPreference fusedProviderPref = (CheckBoxPreference) findPreference(Constants.PREF_USE_FUSED_PROVIDER);
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(BluetoothGPSSettingActivity.this) == ConnectionResult.SUCCESS) {
			fusedProviderPref.setEnabled(true);
		} else {
			// Without Play services the option is forced off and committed before the checkbox is
			// disabled; the change listener is not registered until onResume, so this write
			// triggers no command or broadcast.
			prefs.edit().putBoolean(Constants.PREF_USE_FUSED_PROVIDER, false)
					.commit();
			fusedProviderPref.setEnabled(false);
		}
		// rfcomm channel
		final EditTextPreference rfcommChannel = (EditTextPreference) findPreference(Constants.PREF_RFCOMM_CHANNEL);
		rfcommChannel.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		rfcommChannel.getEditText().setKeyListener(
				DigitsKeyListener.getInstance("1234567890"));
		rfcommChannel
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							final Object newValue) {
						// Rejects null, empty or non-digit text; returning false keeps the stored
						// value, so "12" is saved while "" or "1a" only shows the message.
						if (newValue == null
								|| TextUtils.isEmpty(newValue.toString())
								|| !TextUtils.isDigitsOnly(newValue.toString())) {
							Utils.info(
									BluetoothGPSSettingActivity.this,
									"Invalid value ...",
									true);
							return false;
						}
						return true;
					}
				});

		// connect to service for MTK commands

		doBindService();
		// Ads load only when PREF_DONATED is false; adView stays null otherwise, which onDestroy
		// checks before destroying it.
		if (!isDonated()) {
			// Look up the AdView as a resource and load a request.
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause means preference writes made while this
		// screen is not in front are not handled by it.
		prefs.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		doUnbindService();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_ABOUT yields a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = new AboutDialog(this);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String name) {
		// Configs is a shared instance, so reloading it first lets other readers see the new value
		// before the broadcast goes out.
		Configs.getInstance(this).reload();

		// mtk commands
		if (btGPSService == null) {
			// not bound yet: there is nothing to send the command through
		} else if (Constants.PREF_MTK_DGPS.equals(name)) {
			// Each MTK toggle maps the new boolean to one of two fixed command strings; a missing
			// value counts as true.
			final boolean waas = pref.getBoolean(Constants.PREF_MTK_DGPS, true);
			btGPSService.sendCommand(waas ? "$PMTK301,2*2E" : "$PMTK301,0*2C");
		} else if (Constants.PREF_MTK_SBAS.equals(name)) {
			final boolean sbas = pref.getBoolean(Constants.PREF_MTK_SBAS, true);
			btGPSService.sendCommand(sbas ? "$PMTK313,1*2E" : "$PMTK313,0*2F");
		} else if (Constants.PREF_MTK_SBAS_TEST.equals(name)) {
			final boolean sbas_test = pref.getBoolean(
					Constants.PREF_MTK_SBAS_TEST, true);
			btGPSService
					.sendCommand(sbas_test ? "$PMTK319,1*24" : "$PMTK319,0*25");
		}
		// Rebuilt on every change, whatever key changed, before the broadcast is sent.
		UnitsConvertor.newInstance(this); // reload units.

		// common pref change event.
		final Intent intent = new Intent(Constants.ACTION_PREF_CHANGED);
		// Every change is broadcast with the changed key under KEY_NAME, whether or not an MTK
		// command was sent.
		intent.putExtra(Constants.KEY_NAME, name);
		sendBroadcast(intent);
	}

	private void doBindService() {
		// Binds through the application context with BIND_AUTO_CREATE, creating the service if it
		// is not running; unbinding must use the same context, as doUnbindService does.
		getApplicationContext().bindService(
				new Intent(this, BTGPSService.class), connection,
				Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// bound since onCreate, whether or not the connection has arrived
		getApplicationContext().unbindService(connection);
		btGPSService = null;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		// About works without the service; the MTK start commands need the binding and are dropped
		// until it arrives. Returning false leaves the default click handling in place.
		if (Constants.PREF_ABOUT.equals(key)) {
			showDialog(DIALOG_ABOUT);
		} else if (btGPSService == null) {
			// not bound yet: there is nothing to send the command through
		} else if (Constants.PREF_MTK_HOT_START.equals(key)) {
			btGPSService.sendCommand("$PMTK101*32");
		} else if (Constants.PREF_MTK_WARM_START.equals(key)) {
			btGPSService.sendCommand("$PMTK102*31");
		} else if (Constants.PREF_MTK_COLD_START.equals(key)) {
			btGPSService.sendCommand("$PMTK103*30");
		} else if (Constants.PREF_DONATE.equals(key)) {
		}
		return false;
	}

	private void sendTestPackets() {
	}

	private boolean isDonated() {
		// The flag defaults to false and is set to true by DonationCheckReceiver.
		final boolean donated = prefs.getBoolean(Constants.PREF_DONATED, false);
		return donated;
	}
}
