/*
 * Tests BTGPSService end to end under Robolectric, with a paired device whose socket is a
 * ShadowBluetoothSocket the test writes NMEA into. setUp starts a fresh process, pairs the address
 * and makes the socket before the service exists. It also registers a local receiver that collects
 * every raw-log and data-update intent in arrival order. Tests count those intents to know how far
 * the reader thread has got. Since the reader runs on another thread, tests poll with Host.await
 * and hand queued intents to the service with Host.deliver. TestProviderShadow records the
 * locations the app gives the GPS test provider.
 */
package melrolin.android.btgps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.Host;
import melrolin.android.btgps.R;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.service.IBTGPSService.Status;
import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.SharedData;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BTGPSServiceTest.TestProviderShadow.class)
public class BTGPSServiceTest {
	/**
	 * The same sentences Host exposes to the other tests, so every test here feeds the same fix.
	 */
	static final String ADDRESS = Host.ADDRESS;
	static final String GGA = Host.GGA;
	static final String RMC = Host.RMC;

	BTGPSService service;
	ShadowBluetoothSocket socket;
	/**
	 * Each fed line adds a raw-log intent followed by its data update, so one sentence adds two
	 * entries.
	 */
	final List<Intent> local = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		Host.pair(ADDRESS, "GPS");
		// The socket the next connection gets; a test that reconnects makes another one before the
		// reconnect happens.
		socket = Host.newSocket();
		service = Host.service();
		IntentFilter filter = new IntentFilter(Constants.ACTION_RAW_LOG);
		filter.addAction(Constants.ACTION_GPS_DATA_UPDATE);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				local.add(intent);
			}
		}, filter);
	}

	/** Robolectric keeps no test provider: this records the locations that the app sets. */
	@Implements(LocationManager.class)
	public static class TestProviderShadow extends ShadowLocationManager {
		final List<Location> locations = new ArrayList<Location>();

		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			// Any provider other than GPS fails the test from inside the app's own call.
			assertEquals(LocationManager.GPS_PROVIDER, provider);
			locations.add(location);
		}
	}


	/** The receiver goes away: the reader sees the stream end and its thread finishes. */
	@After
	public void tearDown() throws IOException {
		socket.getInputStreamFeeder().close();
	}

	void send(String action, String address) {
		Host.app().startService(new Intent(action).setClass(Host.app(), BTGPSService.class)
				.putExtra(Constants.KEY_ADDRESS, address));
		// startService only records the intent here; Host.deliver passes it to the service under
		// test.
		Host.deliver(service);
	}

	void startRunning(String address) throws Exception {
		send(Constants.ACTION_SERVICE_START, address);
		// A start counts as complete once two started broadcasts exist. The counts are cumulative,
		// so later waits use higher numbers, such as three after a reconnect.
		Host.await(() -> service.isRunning() && count(Constants.ACTION_SERVICE_STARTED) == 2);
	}

	void feed(String nmea) throws IOException {
		Host.feed(socket, nmea);
	}

	/** The running device's reader task, which stop() lets go of. */
	AsyncTask<?, ?, ?> reader() {
		// Reads the private gpsDevice field and its readerTask by reflection, so renaming either
		// breaks these tests.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "gpsDevice"), "readerTask");
	}

	int count(String action) {
		int n = 0;
		// Scans every broadcast sent since the process began, so counts grow across a test and
		// never reset.
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	public static void allowMockLocations(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
		// Sets the mock-location app op for this package's uid; both mock tests set it before
		// starting the service.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), Host.app().getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void startConnectsAndBroadcastsRawLinesAndParsedData() throws Exception {
		startRunning(ADDRESS);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// While waiting for a fix, the foreground notification shows the wait icon and a Stop
		// action whose pending intent carries ACTION_SERVICE_STOP.
		assertEquals(R.drawable.ic_stat_gps_wait, notification.icon);
		assertEquals("Stop", notification.actions[0].title);
		assertEquals(Constants.ACTION_SERVICE_STOP,
				shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

		feed(GGA + RMC);
		// GGA then RMC give four intents: raw GGA, its update, raw RMC, its update. The GGA update
		// holds time, status, location and altitude, and 4807.038 N gives 48 + 7.038/60 = 48.1173
		// degrees.
		Host.await(() -> local.size() == 4);
		assertEquals(GGA.trim(), local.get(0).getStringExtra(Constants.KEY_LOG));
		Intent update = local.get(1);
		assertEquals(Constants.ACTION_GPS_DATA_UPDATE, update.getAction());
		assertEquals(GPSData.TIME | GPSData.STATUS | GPSData.LOCATION | GPSData.ALTITUDE,
				update.getIntExtra("updated", 0));
		GPSData gd = (GPSData) SharedData.get(update);
		assertEquals(48.1173, gd.getPosition().getLatitude(), 1e-6);
		assertEquals(545.4, gd.getAltitude(), 1e-9);
		// RMC adds speed and track but not status or altitude.
		assertEquals(GPSData.TIME | GPSData.LOCATION | GPSData.SPEED | GPSData.TRACK,
				local.get(3).getIntExtra("updated", 0));
		// After the fix, the notification posted under id R.drawable.ic_launcher switches to the
		// fix icon.
		assertEquals(R.drawable.ic_stat_gps_fix,
				shadowOf(Host.app().getSystemService(android.app.NotificationManager.class))
						.getNotification(R.drawable.ic_launcher).icon);
	}

	@Test
	public void eachCompleteFixReachesTheMockProvider() throws Exception {
		allowMockLocations(true);
		startRunning(ADDRESS);
		assertTrue(service.isMockProviderEnabled());
		assertTrue(service.fusedProvider instanceof FusedMockProvider.DummyFusedProvider);
		TestProviderShadow provider = Shadow.extract(Host.app().getSystemService(Context.LOCATION_SERVICE));
		// A GGA alone sets no location on the provider.
		feed(GGA);
		Host.await(() -> local.size() == 2);
		assertTrue(provider.locations.isEmpty());

		// Four sentences so far give eight local intents, yet exactly one location reaches the
		// provider. Its longitude is 11 + 31/60 = 11.516667. Its speed is 22.4 knots times
		// 1852/3600, about 11.52 m/s. Its accuracy is 4.5, five times the HDOP of 0.9.
		feed(RMC + GGA + RMC);
		Host.await(() -> local.size() == 8);
		assertEquals(1, provider.locations.size());
		Location loc = provider.locations.get(0);
		assertEquals(11.516667, loc.getLongitude(), 1e-6);
		assertEquals(545.4, loc.getAltitude(), 1e-9);
		assertEquals(22.4 * 1852 / 3600, loc.getSpeed(), 1e-3);
		assertEquals(84.4f, loc.getBearing(), 1e-3);
		assertEquals(4.5f, loc.getAccuracy(), 1e-6);
	}

	@Test
	public void mockProviderStaysOffWhenMockLocationsAreNotAllowed() throws Exception {
		allowMockLocations(false);
		startRunning(ADDRESS);
		assertFalse(service.isMockProviderEnabled());
	}

	@Test
	public void stopAndToggleStopTheService() throws Exception {
		// Waits for some output so the reader exists before its task is captured.
		startRunning("FAKE_GPS");
		Host.await(() -> local.size() > 0);
		AsyncTask<?, ?, ?> reader = reader();
		send(Constants.ACTION_SERVICE_STOP, null);
		// Stop lets the reader end by itself rather than cancelling it. The service stops itself
		// and sends a single stopped broadcast.
		assertFalse("the reader ends without being cancelled", reader.isCancelled());
		assertEquals(Status.IDLE, service.getStatus());
		assertFalse(service.isRunning());
		assertEquals(1, count(Constants.ACTION_SERVICE_STOPPED));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A toggle while idle starts the service and a toggle while running stops it, bringing the
		// stopped count to two.
		send(Constants.ACTION_SERVICE_TOGGLE, "FAKE_GPS");
		Host.await(() -> service.isRunning());
		send(Constants.ACTION_SERVICE_TOGGLE, null);
		assertEquals(Status.IDLE, service.getStatus());
		assertEquals(2, count(Constants.ACTION_SERVICE_STOPPED));
	}

	@Test
	public void failedConnectBroadcastsItsMessageAndIsNotRetried() throws Exception {
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(Constants.SPP_UUID).close();
		// Connecting throws this exception, and its text is appended to 'Connection Failed - ' in
		// the failure message.
		socket.setConnectException(new IOException("refused"));
		send(Constants.ACTION_SERVICE_START, ADDRESS);
		Host.await(() -> count(Constants.ACTION_SERVICE_STOPPED) == 1);
		Intent failure = null;
		// assertNull rejects a second failure broadcast and the final assertion needs one, so the
		// failure is sent exactly once and no retry follows.
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			if (Constants.ACTION_SERVICE_FAILURE.equals(i.getAction())) {
				assertNull(failure);
				failure = i;
			}
		}
		assertEquals("Connection Failed - refused", failure.getStringExtra(Constants.KEY_MESSAGE));
		assertEquals(Status.IDLE, service.getStatus());
	}

	@Test
	public void droppedConnectionReconnectsAfterTheInterval() throws Exception {
		// A reconnect interval of 1 keeps the wait short.
		Host.setting(Constants.PREF_RECONNECT_INTERVAL, "1");
		startRunning(ADDRESS);
		// Keeps the first socket for the drop and queues a fresh one for the reconnect to get.
		ShadowBluetoothSocket dropped = socket;
		socket = Host.newSocket();
		// the receiver's side goes away without closing: the read fails
		Thread writer = new Thread(() -> {
			try {
				dropped.getInputStreamFeeder().write(GGA.getBytes());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		writer.start();
		// Joined so the write has completed before the test starts waiting.
		writer.join();
		// One failure, then the started count moves from two to three as the reconnect succeeds.
		Host.await(() -> count(Constants.ACTION_SERVICE_FAILURE) == 1);
		Host.await(() -> count(Constants.ACTION_SERVICE_STARTED) == 3);
		assertEquals(Status.RUNNING, service.getStatus());
	}

	@Test
	public void streamWorkaroundStillReadsTheLines() throws Exception {
		// With the stream workaround on, a single GGA must still produce its two intents.
		Host.setting(Constants.PREF_WORKAROUND, true);
		startRunning(ADDRESS);
		feed(GGA);
		Host.await(() -> local.size() == 2);
	}

	@Test
	public void commandIsWrittenToTheReceiver() throws Exception {
		startRunning(ADDRESS);
		// The command action is given as a literal string. The 11-character command comes back
		// followed by CR LF, so 13 bytes are read from the socket.
		Host.app().startService(new Intent("melrolin.android.btgps.action.SERVICE_COMMAND")
				.setClass(Host.app(), BTGPSService.class).putExtra(Constants.KEY_COMMAND, "$PMTK101*32"));
		Host.deliver(service);
		assertEquals("$PMTK101*32\r\n", Host.written(socket, 13));
	}

	@Test
	public void powerSavePausesWhileTheScreenIsOff() throws Exception {
		// With power save on, turning the screen off puts the service in STANDBY and stops
		// reading.
		Host.setting(Constants.PREF_POWER_SAVE, true);
		startRunning("FAKE_GPS");
		PowerManager pm = (PowerManager) Host.app().getSystemService(Context.POWER_SERVICE);
		AsyncTask<?, ?, ?> reader = reader();
		shadowOf(pm).turnScreenOn(false);
		Host.idle();
		assertEquals(Status.STANDBY, service.getStatus());
		assertFalse(service.isRunning());
		// the paused reader reports that it finished; the service stays in the foreground
		Host.await(() -> reader.getStatus() == AsyncTask.Status.FINISHED);
		// The paused service keeps its foreground notification, still offering Stop.
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals("Stop", shadowOf(service).getLastForegroundNotification().actions[0].title);

		shadowOf(pm).turnScreenOn(true);
		// Advances the main looper by three seconds so that any delayed resume posted there can
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Status.RUNNING, service.getStatus());
		Host.await(() -> service.isRunning());
		send(Constants.ACTION_SERVICE_STOP, null);
		// Only a real stop leaves the foreground and cancels the notification.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(Host.app().getSystemService(android.app.NotificationManager.class))
				.getNotification(R.drawable.ic_launcher));
	}

	/** in a locale that writes decimals with a comma */
	@Test
	@Config(qualifiers = "de-rDE")
	public void fakeGpsFeedsFixesThatAllParse() throws Exception {
		// The de-rDE locale writes decimals with commas; every raw line must still parse back with
		// fromNMEA.
		startRunning("FAKE_GPS");
		// Waits for more than fourteen intents; the last update carrying SATELLITE then supplies
		// gd.
		Host.await(() -> local.size() > 14);
		GPSData gd = null;
		for (Intent i : local) {
			if (Constants.ACTION_RAW_LOG.equals(i.getAction())) {
				assertNotNull(i.getStringExtra(Constants.KEY_LOG), BTGPSUtils.fromNMEA(i.getStringExtra(Constants.KEY_LOG)));
			} else if ((i.getIntExtra("updated", 0) & GPSData.SATELLITE) != 0) {
				gd = (GPSData) SharedData.get(i);
			}
		}
		assertEquals(15, gd.getSatellitesInView());
		assertEquals(3, gd.getFixMode());
		assertEquals(2, gd.getFixQuality());
		assertTrue(service.isFixed());
		send(Constants.ACTION_SERVICE_STOP, null);
	}

	@Test
	public void controlBroadcastsStartStopAndToggleTheService() throws Exception {
		// These broadcasts have no component and no address, so a start uses the stored last
		// address.
		Configs.getInstance(Host.app()).setLastAddress("FAKE_GPS");
		Host.app().sendBroadcast(new Intent(Constants.ACTION_SERVICE_TOGGLE));
		Host.deliver(service);
		Host.await(() -> service.isRunning());
		Host.app().sendBroadcast(new Intent(Constants.ACTION_SERVICE_STOP));
		Host.deliver(service);
		assertEquals(Status.IDLE, service.getStatus());
		Host.app().sendBroadcast(new Intent(Constants.ACTION_SERVICE_START));
		Host.deliver(service);
		Host.await(() -> service.isRunning());
		Host.app().sendBroadcast(new Intent(Constants.ACTION_SERVICE_TOGGLE));
		Host.deliver(service);
		assertEquals(Status.IDLE, service.getStatus());
	}
}
