/*
 * Tests the settings screen: every change is written to Configs and announced by broadcast, the
 * RFCOMM channel field checks its input, the MTK items send their commands to a running receiver,
 * and the ad and about dialog follow the donation state. setUp resets the singletons and binds a
 * fresh service for each test. open builds the screen and runs the main looper, so listeners and
 * posted work are in place before a test acts on it.
 */
package melrolin.android.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melrolin.android.btgps.service.BTGPSService;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.UnitsConvertor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGPSSettingActivityTest {
	/**
	 * Bound through Host so the MTK test can start it and let the screen reach it.
	 */
	BTGPSService service;

	@Before
	public void setUp() {
		Host.newProcess();
		service = Host.service();
	}

	BluetoothGPSSettingActivity open() {
		BluetoothGPSSettingActivity activity = Robolectric.buildActivity(BluetoothGPSSettingActivity.class).setup().get();
		// Runs what creation posted to the looper before a test uses the screen.
		Host.idle();
		return activity;
	}

	@Test
	public void changesAreStoredAndBroadcast() {
		BluetoothGPSSettingActivity settings = open();
		((CheckBoxPreference) settings.findPreference(Constants.PREF_IMPERIAL_UNITS)).setChecked(true);
		((CheckBoxPreference) settings.findPreference(Constants.PREF_POWER_SAVE)).setChecked(true);
		// Checking a box saves it to Configs at once; the units convertor then reports lengths in
		// feet.
		assertTrue(Configs.getInstance(settings).isPowerSave());
		assertEquals("ft", UnitsConvertor.get(settings).displayLength());
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// The last broadcast names the last key changed, here power save.
		assertEquals(Constants.ACTION_PREF_CHANGED, sent.get(sent.size() - 1).getAction());
		assertEquals(Constants.PREF_POWER_SAVE, sent.get(sent.size() - 1).getStringExtra(Constants.KEY_NAME));
		// With power save on, the fused provider item is disabled.
		assertFalse(settings.findPreference(Constants.PREF_USE_FUSED_PROVIDER).isEnabled());
	}

	@Test
	public void rfcommChannelTakesDigitsOnly() {
		Preference channel = open().findPreference(Constants.PREF_RFCOMM_CHANNEL);
		Preference.OnPreferenceChangeListener validator = channel.getOnPreferenceChangeListener();
		// The validator rejects an empty value and also "1a", and tells the user so with a toast.
		assertFalse(validator.onPreferenceChange(channel, ""));
		assertEquals("Invalid value ...", ShadowToast.getTextOfLatestToast());
		assertFalse(validator.onPreferenceChange(channel, "1a"));
		assertTrue(validator.onPreferenceChange(channel, "3"));
		((EditTextPreference) channel).setText("3");
		assertEquals(3, Configs.getInstance(Host.app()).getRfcommChannel());
	}

	@Test
	public void mtkItemsSendTheirCommandsToTheReceiver() throws Exception {
		// The service needs a paired receiver and a socket before it can run and accept commands.
		Host.pair(Host.ADDRESS, "GPS");
		ShadowBluetoothSocket socket = Host.newSocket();
		Host.app().startService(new Intent(Constants.ACTION_SERVICE_START).setClass(Host.app(), BTGPSService.class)
				.putExtra(Constants.KEY_ADDRESS, Host.ADDRESS));
		// Hands the start intent to the service, then waits for it to connect.
		Host.deliver(service);
		Host.await(() -> service.isRunning());
		BluetoothGPSSettingActivity settings = open();
		for (String key : new String[] { Constants.PREF_MTK_HOT_START, Constants.PREF_MTK_WARM_START,
				Constants.PREF_MTK_COLD_START }) {
			Preference item = settings.findPreference(key);
			// Hot, warm and cold start, clicked in this order, write PMTK101, 102 and 103.
			item.getOnPreferenceClickListener().onPreferenceClick(item);
		}
		((CheckBoxPreference) settings.findPreference(Constants.PREF_MTK_DGPS)).setChecked(false);
		((CheckBoxPreference) settings.findPreference(Constants.PREF_MTK_SBAS)).setChecked(false);
		((CheckBoxPreference) settings.findPreference(Constants.PREF_MTK_SBAS_TEST)).setChecked(false);
		// The three start commands and then the three options switched off, in the order the test
		// acted, each sentence ending with its checksum and CRLF.
		String expected = "$PMTK101*32\r\n$PMTK102*31\r\n$PMTK103*30\r\n$PMTK301,0*2C\r\n$PMTK313,0*2F\r\n$PMTK319,0*25\r\n";
		// Reads exactly as many bytes as expected, so any extra written would go unchecked here.
		assertEquals(expected, Host.written(socket, expected.length()));
		// Closes the receiver's stream because this test made its own socket and tearDown does not
		// exist here.
		socket.getInputStreamFeeder().close();
	}

	@Test
	public void aboutShowsTheVersionAndAdsShowUnlessDonated() {
		BluetoothGPSSettingActivity settings = open();
		// The ad shows while no donation is recorded.
		assertEquals("Ad", ((TextView) settings.findViewById(R.id.adView)).getText().toString());
		Preference about = settings.findPreference(Constants.PREF_ABOUT);
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		assertEquals("version 1.0",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aboutversion)).getText().toString());

		// The donation check answers by broadcast; an unlicensed answer leaves PREF_DONATED false.
		Host.app().sendBroadcast(new Intent().setClass(Host.app(), DonationCheckReceiver.class).putExtra("licensed", false));
		Host.idle();
		assertFalse(Configs.getInstance(Host.app()).getBoolean(Constants.PREF_DONATED, false));

		Host.app().sendBroadcast(new Intent().setClass(Host.app(), DonationCheckReceiver.class).putExtra("licensed", true));
		Host.idle();
		assertTrue(Configs.getInstance(Host.app()).getBoolean(Constants.PREF_DONATED, false));
		// Reopened so that the screen is built with the donated state.
		settings = open();
		// Once a donation is recorded, the ad view is left empty.
		assertEquals("", ((TextView) settings.findViewById(R.id.adView)).getText().toString());
		about = settings.findPreference(Constants.PREF_ABOUT);
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		assertEquals("version 1.0 (Donated)",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aboutversion)).getText().toString());
	}
}
