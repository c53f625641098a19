/*
 * Drives BluetoothGPSActivity in Robolectric as a user would, with Host standing in for the system
 * around it. Data flows from feed into the socket, then through BTGPSService's reading to the
 * views; the views update on the main looper, so checks on fed data wait with Host.await instead
 * of reading at once. setUp rebuilds the shared fields for each test. launch must run before any
 * view lookup, and tests call connect before feed so that the service has opened the socket they
 * write into.
 */
package melrolin.android.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import melrolin.android.btgps.data.SatelliteData;
import melrolin.android.btgps.service.BTGPSService;
import melrolin.android.btgps.service.BTGPSServiceTest;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.DefaultItemizedOverlay;
import melrolin.android.btgps.view.DatumView;
import melrolin.android.btgps.view.SatelliteView;
import melrolin.android.btgps.view.SignalView;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** The screens, run as a user would, with the receiver played by Robolectric's socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGPSActivityTest {
	/**
	 * The receiver's address: setUp pairs it under the name "GPS", and Host.newSocket hands out
	 * the socket for this same address.
	 */
	static final String ADDRESS = Host.ADDRESS;

	/**
	 * Created and bound again for every test; start intents reach it only when Host.deliver passes
	 * them on.
	 */
	BTGPSService service;
	/**
	 * The receiver's side of the link: feed writes NMEA into it, and tearDown closes it.
	 */
	ShadowBluetoothSocket socket;
	/**
	 * Set by launch and unset before it, so every view helper needs launch to have run first.
	 */
	BluetoothGPSActivity activity;

	@Before
	public void setUp() throws Exception {
		// Clears the app's singletons first, so settings and widget state from an earlier test are
		// not carried over.
		Host.newProcess();
		// Needed before launch because the Map page hosts an activity of its own inside its
		// fragment.
		Host.allowLocalActivities();
		// Two bonded devices, "Other" and the receiver "GPS", which gives the device spinner two
		// real entries.
		Host.pair("00:11:22:33:44:66", "Other", ADDRESS, "GPS");
		// Made before the service runs, so the app's next connect gets this socket.
		socket = Host.newSocket();
		service = Host.service();
	}

	@After
	public void tearDown() throws IOException {
		// Closes the stream the app reads from, so a read still waiting on it does not outlive the
		// test.
		socket.getInputStreamFeeder().close();
	}

	void launch() {
		// setup() creates, starts and resumes the activity; idling afterwards runs the work these
		// steps posted to the main looper, such as binding to the service.
		activity = Robolectric.buildActivity(BluetoothGPSActivity.class).setup().get();
		Host.idle();
	}

	ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	Fragment page(int position) {
		// Selecting the page and idling makes the pager create its fragment before the lookup.
		pager().setCurrentItem(position);
		Host.idle();
		// This is the tag FragmentPagerAdapter gives each page's fragment: the pager id followed
		// by the position.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	<T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	void connect() throws Exception {
		view(R.id.btnConnect).performClick();
		// The click only queues a start intent; deliver hands it to the service, which then
		// connects to the socket.
		Host.deliver(service);
		// Connected means both that the service runs and that the button offers "Stop".
		Host.await(() -> service.isRunning() && "Stop".equals(((Button) view(R.id.btnConnect)).getText().toString()));
	}

	void feed(String nmea) throws IOException {
		// The service reads on a thread of its own, so whatever this feeds shows up later and
		// callers must await it.
		Host.feed(socket, nmea);
	}

	@Test
	public void opensFourTabsAndTheSettings() {
		launch();
		assertEquals(4, pager().getAdapter().getCount());
		String[] titles = { "Main", "Status", "NMEA", "Map" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager().getAdapter().getPageTitle(i));
		}
		// The settings menu item is consumed, and the next activity it starts is the settings
		// screen.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings)));
		assertEquals(BluetoothGPSSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hideMapLeavesTheMapTabOut() {
		// Set before launch so that the activity sees the setting when it builds its pages.
		Host.setting(Constants.PREF_HIDE_MAP, true);
		launch();
		assertEquals(3, pager().getAdapter().getCount());
	}

	@Test
	public void mainListsPairedDevicesAndPreselectsTheLastUsed() {
		Host.setting(Constants.PREF_DEV_MODE, true);
		Host.setting(Constants.PREF_LAST_ADDRESS, ADDRESS);
		launch();
		Spinner devices = view(R.id.pairedDevices);
		// Two paired devices plus the entry that dev mode adds; it comes last, at index 2.
		assertEquals(3, devices.getCount());
		assertEquals("- Fake GPS -", devices.getItemAtPosition(2).toString());
		// The saved last address picks "GPS" over the first entry.
		assertEquals("GPS", devices.getSelectedItem().toString());
		assertTrue(view(R.id.btnConnect).isEnabled());
	}

	@Test
	public void noDeviceSavedYetSelectsTheFirst() {
		launch();
		// With no saved address the spinner stays at position 0.
		assertEquals(0, ((Spinner) view(R.id.pairedDevices)).getSelectedItemPosition());
	}

	@Test
	public void asksToTurnBluetoothOnWhenItIsOff() {
		// Switched off before launch, so the activity's start-up check shows its dialog.
		Shadow.<ShadowBluetoothAdapter>extract(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to turn on BT ?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Agreeing asks the system to enable Bluetooth through a for-result start.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void connectStartsTheServiceAndStopStopsIt() throws Exception {
		Host.setting(Constants.PREF_DEV_MODE, true);
		launch();
		Spinner devices = view(R.id.pairedDevices);
		// Index 2 is the fake receiver that dev mode adds.
		devices.setSelection(2);
		connect();
		assertEquals("FAKE_GPS", Configs.getInstance(activity).getLastAddress());
		// The device choice is locked while the service runs and unlocked again after it stops.
		assertFalse(devices.isEnabled());

		view(R.id.btnConnect).performClick();
		// The stop click queues an intent for the service; the test waits for it to be queued and
		// then hands it over.
		Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
		Host.deliver(service);
		Host.await(() -> "Connect".equals(((Button) view(R.id.btnConnect)).getText().toString()));
		assertFalse(service.isRunning());
		assertTrue(devices.isEnabled());
	}

	@Test
	public void gridStatusAndLogFillFromTheService() throws Exception {
		launch();
		connect();
		feed(Host.GGA + Host.RMC
				+ "$GPGSA,A,3,04,05,,,,,,,,,,,2.5,0.9,2.1*39\r\n"
				+ "$GPGSV,1,1,03,04,40,083,46,05,17,308,41,12,07,344,*75\r\n");
		// The count of satellites in view comes from GSV, which is fed last, so the test waits on
		// it before checking the rest.
		Host.await(() -> "3".equals(((TextView) view(R.id.txtInView)).getText().toString()));

		// GSA lists two satellites in use, 04 and 05.
		assertEquals("2", ((TextView) view(R.id.txtInUse)).getText().toString());
		assertEquals("4.5m", ((TextView) view(R.id.txtAccuracy)).getText().toString());
		SatelliteView sky = view(R.id.satelliteview);
		// The sky view holds one entry for each of the three GSV satellites.
		assertEquals(3, ((Object[]) ReflectionHelpers.getField(sky, "values")).length);
		assertNotNull(ReflectionHelpers.getField(sky, "solarPos"));

		View grid = view(R.id.grid);
		// The time 123519 from the sentences is shown as 12:35:19.
		assertEquals("12:35:19", value(grid, 0));
		// 4807.038 N is 48 degrees and 7.038 minutes: 48 + 7.038 / 60 = 48.117300.
		assertEquals("48.117300", value(grid, 1));
		// GGA altitude 545.4 in metres.
		assertEquals("545.4 m", value(grid, 3));
		// RMC gives 022.4 knots; 22.4 × 1.852 = 41.48 km/h, which is shown rounded to 41.5.
		assertEquals("41.5 km/h", value(grid, 4));
		// A GSA mode of 3 is a 3D fix.
		assertEquals("3D", value(grid, 6));
		assertEquals("8 / 3", value(grid, 7));

		page(2);
		Button pause = view(R.id.btnPauseLog);
		// On the NMEA page the log starts idle, and the first click starts logging.
		assertEquals("View Log", pause.getText());
		pause.performClick();
		assertEquals("Pause", pause.getText());
		feed(Host.GGA + Host.RMC);
		ListView log = view(R.id.logview);
		// Two sentences are fed while logging, so the log shows two lines.
		Host.await(() -> log.getAdapter().getCount() == 2);
		pause.performClick();
		assertEquals("Resume", pause.getText());
		view(R.id.btnClearLog).performClick();
		assertEquals(0, log.getAdapter().getCount());
		// Clearing empties the log and puts the button back in its first state.
		assertEquals("View Log", pause.getText());
	}

	/**
	 * The grid's children are DatumViews in a fixed order; item picks one by its index and returns
	 * the text of its value.
	 */
	static String value(View grid, int item) {
		return ((DatumView) ((ViewGroup) grid).getChildAt(item))
				.getValueView().getText().toString();
	}

	@Test
	public void compassModeAndSortingToggle() {
		SensorManager sm = (SensorManager) Host.app().getSystemService(SensorManager.class);
		// The compass needs an orientation sensor, so one is added before launch.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		launch();
		Fragment status = page(1);
		status.onOptionsItemSelected(new RoboMenuItem(R.id.menu_compass));
		assertEquals("Compass mode is enabled.", ShadowToast.getTextOfLatestToast());
		// Compass mode registers exactly one sensor listener, and turning it off removes it.
		assertEquals(1, shadowOf(sm).getListeners().size());
		view(R.id.satelliteview).performLongClick();
		assertEquals("Compass mode is disabled.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(sm).getListeners().isEmpty());

		// Each long click flips svSorting, so two clicks leave it off again.
		view(R.id.signalview).performLongClick();
		assertTrue(Configs.getInstance(activity).isSvSorting());
		view(R.id.signalview).performLongClick();
		assertFalse(Configs.getInstance(activity).isSvSorting());
	}

	/** Signal bars turned on their side fill the view across its height. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void horizontalSignalBarsStayInTheView() {
		SignalView bars = new SignalView(Host.app());
		bars.setHorizontal(true);
		// No gap between columns, so the bars stand edge to edge.
		bars.setColSpacing(0);
		SatelliteData[] values = new SatelliteData[5];
		for (int i = 0; i < values.length; i++) {
			values[i] = new SatelliteData(i + 1, 99, true, 0, 0);
		}
		bars.setValues(values);
		bars.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		bars.layout(0, 0, 400, 100);
		Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		bars.draw(new Canvas(bitmap));
		// five of twenty columns: the first quarter of the height
		assertEquals(Color.GREEN, bitmap.getPixel(200, 22));
		// A new ARGB_8888 bitmap starts transparent (0), so a 0 pixel here means that nothing was
		// drawn below the bars.
		assertEquals(0, bitmap.getPixel(200, 50));
	}

	@Test
	public void mapShowsTheFixAndAwaitsOneWithout() throws Exception {
		launch();
		connect();
		// the map activity's own window: its views are found from its decor view
		View page = ((ViewGroup) page(3).getView()).getChildAt(0);
		TextView utm = (TextView) page.findViewById(R.id.utm);
		MapView map = (MapView) page.findViewById(R.id.mapview);
		feed(Host.GGA);
		// Position 48°07'N 11°31'E lies in UTM zone 32, band U. The text comes from the reader
		// thread, so the test waits for it.
		Host.await(() -> utm.getText().toString().startsWith("UTM: 32U"));
		assertEquals("UTM: 32U 687300 5332401", utm.getText().toString());
		assertEquals("Alt: 545.4 m", ((TextView) page.findViewById(R.id.altitude)).getText().toString());
		DefaultItemizedOverlay marker = (DefaultItemizedOverlay) map.getOverlays().get(0);
		assertEquals(1, marker.size());
		// 48.1173 degrees in microdegrees is 48117300.
		assertEquals(48117300, map.getMapCenter().getLatitudeE6());

		// Fix quality 0 with no satellites in use means GGA reports no fix, so the page shows its
		// placeholders and clears the marker.
		feed(Host.GGA.replace(",1,08,", ",0,00,"));
		Host.await(() -> utm.getText().toString().equals("UTM: awaiting fix..."));
		assertEquals("Alt: -", ((TextView) page.findViewById(R.id.altitude)).getText().toString());
		assertEquals(0, marker.size());

		ImageButton locate = (ImageButton) page.findViewById(R.id.btnLocate);
		assertEquals(R.drawable.ic_action_locate_light, shadowOf(locate.getDrawable()).getCreatedFromResId());
		long t = SystemClock.uptimeMillis();
		// A drag on the map stops it following the fix, which switches the button to the "off"
		// icon; clicking locate switches following back on.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 100, 0));
		assertEquals(R.drawable.ic_action_locate_off_light, shadowOf(locate.getDrawable()).getCreatedFromResId());
		locate.performClick();
		assertEquals(R.drawable.ic_action_locate_light, shadowOf(locate.getDrawable()).getCreatedFromResId());

		ImageButton satellite = (ImageButton) page.findViewById(R.id.btnMap);
		// Each click toggles the map's satellite mode.
		satellite.performClick();
		assertTrue(map.isSatellite());
		satellite.performClick();
		assertFalse(map.isSatellite());
	}

	@Test
	public void mockBoxTappedBeforeTheServiceIsBoundIsKeptForTheStart() throws Exception {
		// Mock locations are allowed, so only the binding decides the outcome here.
		BTGPSServiceTest.allowMockLocations(true);
		// the binding has not connected
		shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), BTGPSService.class));
		launch();
		CheckBox box = view(R.id.cb_mockprovider);
		// The box starts checked, so this tap, made while unbound, stores false in the settings.
		box.performClick();
		assertFalse(Configs.getInstance(activity).isEnableMockProvider());
		connect();
		// The service started afterwards follows the stored choice.
		assertFalse(service.isMockProviderEnabled());
	}

	@Test
	public void mockBoxSwitchesTheProviderOrSaysWhyNot() throws Exception {
		BTGPSServiceTest.allowMockLocations(true);
		launch();
		CheckBox box = view(R.id.cb_mockprovider);
		// Checked from the start, and once connected the service turns the mock provider on.
		assertTrue(box.isChecked());
		connect();
		assertTrue(service.isMockProviderEnabled());
		box.performClick();
		assertFalse(service.isMockProviderEnabled());
		assertFalse(Configs.getInstance(activity).isEnableMockProvider());
		box.performClick();
		assertTrue(service.isMockProviderEnabled());

		BTGPSServiceTest.allowMockLocations(false);
		// With mock locations now refused, this click unchecks the box, which needs no permission.
		box.performClick();
		// A developer settings activity that the launcher can find, so the app has somewhere to
		// send the user.
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(settings);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(settings, launcher);
		// Checking the box now sends the user to developer settings for a result.
		box.performClick();
		Intent developerSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(settings, developerSettings.getComponent());
		// Coming back cancelled leaves the box unchecked, with a dialog saying that mock locations
		// are required.
		shadowOf(activity).receiveResult(developerSettings, Activity.RESULT_CANCELED, null);
		Host.idle();
		assertFalse(box.isChecked());
		assertEquals(activity.getString(R.string.require_mock_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(Host.app().getPackageManager()).removeActivity(settings);
		// Without that activity, checking fails at once: a not-found dialog appears and false is
		// stored.
		box.performClick();
		Host.idle();
		assertFalse(box.isChecked());
		assertFalse(Configs.getInstance(activity).isEnableMockProvider());
		assertEquals(activity.getString(R.string.error_dev_setting_notfound),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
