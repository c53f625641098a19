package melrolin.android.btgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import melrolin.android.btgps.appwidget.ServiceLauncherWidgetProvider;
import melrolin.android.btgps.service.BTGPSService;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.UnitsConvertor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays Android's part around the app in Robolectric: binds and starts BTGPSService, pairs
 * Bluetooth devices, lets activities live inside fragments and waits for the reader thread.
 */
public class Host {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
	public static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";
	private static int startId = 1;

	/** LocalActivityManager fails on SDK 35 in Robolectric unless the SDK sandbox flag is off. */
	public static void allowLocalActivities() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * Robolectric gives each test a new application in the same class loader: the app's
	 * singletons, made once a process, are made again for it.
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(Configs.class, "instance", null);
		ReflectionHelpers.setStaticField(UnitsConvertor.class, "instance", null);
		ReflectionHelpers.setStaticField(ServiceLauncherWidgetProvider.class, "mState",
				new ServiceLauncherWidgetProvider.WidgetState());
	}

	/** Changes a setting as the settings screen does: written, then reloaded. */
	public static void setting(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
		Configs.getInstance(app()).reload();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the service and hands its binder to whoever binds to it. */
	public static BTGPSService service() {
		BTGPSService service = Robolectric.buildService(BTGPSService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), BTGPSService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper, then hands every intent started for the service to it. */
	public static void deliver(BTGPSService service) {
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (BTGPSService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, startId++);
			}
			idle();
		}
	}

	/** Switches Bluetooth on with these paired devices (address, name, address, name ...). */
	public static void pair(String... addressesAndNames) {
		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		for (int i = 0; i < addressesAndNames.length; i += 2) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addressesAndNames[i]);
			Shadow.<ShadowBluetoothDevice>extract(device).setName(addressesAndNames[i + 1]);
			devices.add(device);
		}
		adapter.setBondedDevices(devices);
	}

	/** The receiver's side of the socket that the app's next connect gets. */
	public static ShadowBluetoothSocket newSocket() throws IOException {
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(Constants.SPP_UUID));
	}

	public static void feed(ShadowBluetoothSocket socket, String nmea) throws IOException {
		OutputStream feeder = socket.getInputStreamFeeder();
		feeder.write(nmea.getBytes());
		feeder.flush();
	}

	/** What the app has written to the receiver: the next length bytes. */
	public static String written(ShadowBluetoothSocket socket, int length) throws IOException {
		byte[] written = new byte[length];
		for (int n = 0; n < length;) {
			n += socket.getOutputStreamSink().read(written, n, length - n);
		}
		return new String(written);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
