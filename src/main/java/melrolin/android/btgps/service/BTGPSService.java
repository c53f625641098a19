/*
 * Runs a GPS receiver as an Android service and republishes its NMEA sentences as locations of a
 * LocationManager test provider, and optionally through a fused mock provider. Start, stop, toggle
 * and command intents drive three states: IDLE moves to STANDBY, which shows the foreground
 * notification, and STANDBY moves to RUNNING, which starts the Bluetooth or fake device. The
 * device calls back through the GpsDeviceListener methods, and each data line passes through
 * NMEAProcessor to local broadcasts, the mock provider and the widget. With power saving on,
 * screen-off pauses RUNNING back to STANDBY and screen-on resumes it after a delay.
 */
package melrolin.android.btgps.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import melrolin.android.btgps.BluetoothGPSActivity;
import melrolin.android.btgps.Constants;
import melrolin.android.btgps.R;
import melrolin.android.btgps.appwidget.ServiceLauncherWidgetProvider;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.device.BtGpsDevice;
import melrolin.android.btgps.device.FakeGpsDevice;
import melrolin.android.btgps.device.GpsDevice;
import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.SharedData;
import melrolin.android.common.Logger;
import melrolin.android.common.Utils;
import melrolin.android.common.nmea.Packet;

public class BTGPSService extends Service implements IBTGPSService, GpsDevice.GpsDeviceListener {

	private static final Logger log = new Logger(BTGPSService.class.getSimpleName());
	private final Binder binder = new BTGPSServiceBinder();
	private Handler handler = new Handler();
	private Configs configs;
	private PowerManager pm;
	private LocationManager lm;
	private NotificationManager nm;
	private NMEAProcessor nmeaProcessor;
	private LocalBroadcastManager lbm;
	/**
	 * Either the Play-services-backed provider or its no-op subclass, chosen once in onCreate by
	 * getInstance.
	 */
	FusedMockProvider fusedProvider;
	/**
	 * Lifecycle state; after onCreate it is changed only inside the synchronized doStart, doPause
	 * and doStop.
	 */
	private Status status;
	private String address;
	/**
	 * Name of the test provider currently registered with LocationManager, or null when none;
	 * isMockProviderEnabled checks exactly this.
	 */
	private String mockProvider;
	/**
	 * The active device, either btDevice or fakeDevice, picked in onStarting from the address.
	 */
	private GpsDevice gpsDevice;
	private GpsDevice btDevice;
	private GpsDevice fakeDevice;
	/**
	 * Last fix quality from the NMEA data; zero means no fix, and only a change between zero and
	 * non-zero alters the provider status.
	 */
	private int fixQuality = 0;
	/**
	 * Time of the last periodic status push in updateProviderData; it throttles that push to once
	 * per 30 s.
	 */
	private long lastStatusUpdate = 0;
	/**
	 * GPS time of the last location pushed, so repeated sentences carrying the same time are not
	 * sent twice.
	 */
	private long lastProviderUpdate = 0;
	/**
	 * True while screen-off power saving holds the service in STANDBY.
	 */
	boolean powerSave = false;
	private BroadcastReceiver screenOnReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		log.i("-- create --");

		configs = Configs.getInstance(this);
		nmeaProcessor = new NMEAProcessor(this);
		lbm = LocalBroadcastManager.getInstance(this);
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		btDevice = new BtGpsDevice(this);
		fakeDevice = new FakeGpsDevice(this);
		fusedProvider = FusedMockProvider.getInstance(this);
		fusedProvider.connect();

		btDevice.setGpsDeviceListener(this);
		fakeDevice.setGpsDeviceListener(this);

		status = Status.IDLE;

		// Begin in power-save state if the screen is already off when the service is created.
		if (configs.isPowerSave()) {
			powerSave = !pm.isScreenOn();
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		log.i("-- start --");
		int ret = START_STICKY;

		// A null intent arrives when the system restarts the sticky service, so it starts again
		// with the last saved address.
		if (intent == null) {
			ret = doStartService(intent, flags, startId);
		} else {
			String action = intent.getAction();
			if (Constants.ACTION_SERVICE_START.equals(action)) {
				// START in STANDBY advances to RUNNING; START while RUNNING changes nothing and
				// just returns START_STICKY.
				if (status == null || status == Status.IDLE) {
					ret = doStartService(intent, flags, startId);
				} else if (status == Status.STANDBY) {
					doStart();
				}
			} else if (Constants.ACTION_SERVICE_STOP.equals(action)) {
				// A full stop uses stopSelf without an id, while the idle path uses the start id,
				// which stops only if no newer start request has arrived.
				if (status == Status.RUNNING || status == Status.STANDBY) {
					doStop();
					stopSelf();
				} else {
					stopSelf(startId);
				}
			} else if (Constants.ACTION_SERVICE_TOGGLE.equals(action)) {
				if (status == Status.RUNNING || status == Status.STANDBY) {
					doStop();
					stopSelf();
				} else {
					ret = doStartService(intent, flags, startId);
				}
			} else if ("melrolin.android.btgps.action.SERVICE_COMMAND".equals(action)) {
				switch (status) {
				case RUNNING:
					String cmd = intent.getStringExtra(Constants.KEY_COMMAND);
					sendCommand(cmd);
					break;
				case STANDBY:
					// if in StandBy mode, then the device might not be connected.
					// just ignore the command
					break;
				case IDLE:
				default:
					stopSelf(startId);
				}
			} else {
				// stop the service when an unknown action is received
				stopSelf(startId);
			}
		}
		return ret;
	}

	/**
	 * Resets parsing state and fix quality, then resolves the device address from the intent
	 * extra, falling back to the stored last address; with no address at all the service stops
	 * itself.
	 */
	private int doStartService(Intent intent, int flags, int startId) {
		log.i("Service Start");
		nmeaProcessor.reset();
		fixQuality = 0;
		address = null;

		if (intent != null) {
			address = intent.getStringExtra(Constants.KEY_ADDRESS);
		}

		if (address == null) {
			address = configs.getLastAddress();
			log.i("No address in intent. Trying to get last used address: " + address);
		}

		if (address != null) {
			doStart();
		} else {
			stopSelf(startId);
		}

		return START_STICKY;
	}

	/**
	 * Advances one state per call. From IDLE it usually reaches RUNNING in the same call: IDLE
	 * becomes STANDBY, onStandBy calls doStart again, and that call runs onStarting, unless power
	 * saving is on with the screen off. The re-entry takes the same monitor on the same thread.
	 */
	private synchronized void doStart() {
		log.d("-- doStart --");
		// Run on every start so a changed power-save setting registers or removes the receiver.
		registerScreenReceiver();

		if (status == null || status == Status.IDLE) {
			status = Status.STANDBY;
			log.d("Status --> " + status);
			onStandBy();
		} else if (status == Status.STANDBY) {
			onStarting();
			status = Status.RUNNING;
			log.d("Status --> " + status);
		} else if (status == Status.RUNNING) {
			// already started
			log.i("service already started.");
		}
	}

	/**
	 * Only RUNNING can pause; after stopping the device, onStandBy runs again and calls doStart
	 * straight away if power saving is off or the screen is on.
	 */
	private synchronized void doPause() {
		log.d("-- doPause --");
		if (status == Status.RUNNING) {
			onPausing();
			status = Status.STANDBY;
			log.d("Status --> " + status);
			onStandBy();
		}
	}

	private synchronized void doStop() {
		log.d("-- doStop --");
		onStopping();
		status = Status.IDLE;
		log.d("Status --> " + status);
	}

	/**
	 * Enters the foreground with the notification and removes any mock provider, since no device
	 * is connected in STANDBY.
	 */
	private void onStandBy() {
		log.d("-- onStandBy --");
		Notification notif = createNotification();
		startForeground(R.drawable.ic_launcher, notif);
		sendBroadcast(new Intent(Constants.ACTION_SERVICE_STARTED));
		setMockProviderStatus(LocationProvider.OUT_OF_SERVICE);
		disableMockProvider();

		if (!configs.isPowerSave() || pm.isScreenOn()) {
			doStart();
		}
	}

	private void onStarting() {
		log.d("-- onStarting --");
		// An already running device is kept; only the mock provider and the notification are
		// refreshed.
		if (gpsDevice == null || !gpsDevice.isRunning()) {
			setMockProviderStatus(LocationProvider.TEMPORARILY_UNAVAILABLE);

			// pick the device matching the address
			if ("FAKE_GPS".equals(address)) {
				// Switching devices detaches the listener from the other device and stops it, so
				// only one device reports back.
				if (gpsDevice != fakeDevice) {
					btDevice.setGpsDeviceListener(null);
					btDevice.stop();
					gpsDevice = fakeDevice;
				}
			} else {
				if (gpsDevice != btDevice) {
					fakeDevice.setGpsDeviceListener(null);
					fakeDevice.stop();
					gpsDevice = btDevice;
				}
			}

			gpsDevice.setGpsDeviceListener(this);
			gpsDevice.start(address);
		}

		// The provider is registered under the GPS_PROVIDER name so apps listening for GPS get
		// these locations.
		boolean mock = configs.isEnableMockProvider();
		if (mock) {
			enableMockProvider(LocationManager.GPS_PROVIDER);
		}

		updateNotificationStatus();
	}

	/**
	 * Stops the device, then the provider, screen receiver and notification, broadcasts the stop
	 * and ends the service.
	 */
	private void onStopping() {

		log.d("-- onStopping --");

		if (gpsDevice != null && gpsDevice.isRunning()) {
			gpsDevice.stop();
		}

		log.i("Cleaning up and stopping service");
		// The status must be set before disableMockProvider, because setMockProviderStatus does
		// nothing once mockProvider is null.
		setMockProviderStatus(LocationProvider.OUT_OF_SERVICE);
		disableMockProvider();
		unRegisterScreenReceiver();
		stopForeground(true);
		nm.cancelAll();
		sendBroadcast(new Intent(Constants.ACTION_SERVICE_STOPPED));
		stopSelf();
	}

	private void onPausing() {
		log.d("-- onPausing --");
		if (gpsDevice != null && gpsDevice.isRunning()) {
			gpsDevice.stop();
			setMockProviderStatus(LocationProvider.OUT_OF_SERVICE);
		}
	}

	private void onFixQualityChanged(int old, int newfix) {
		if (old != newfix) {
			// The product is zero only when one side is zero, so the status changes only when
			// crossing between no fix and a fix: 0 to 1 updates it, 1 to 2 does not.
			if (old * newfix == 0) {
				setMockProviderStatus(isFixed() ? LocationProvider.AVAILABLE : LocationProvider.TEMPORARILY_UNAVAILABLE);
				updateNotificationStatus();
			}
		}
	}

	public boolean isFixed() {
		return fixQuality > 0;
	}

	private void setFixQuality(int newfix) {
		if (fixQuality != newfix) {
			int oldfix = fixQuality;
			fixQuality = newfix;
			onFixQualityChanged(oldfix, newfix);
		}
	}

	public void stopGps() {
		doStop();
	}

	public void sendCommand(String nmea) {
		if (status == Status.RUNNING) {
			if (gpsDevice != null && nmea != null) {
				gpsDevice.send(nmea);
			}
		}
	}

	public boolean isRunning() {
		return gpsDevice != null && gpsDevice.isRunning();
	}

	public Status getStatus() {
		return status;
	}

	public String getMockProvider() {
		return mockProvider;
	}

	/**
	 * Needs the system mock-location setting plus a STANDBY or RUNNING service with a device;
	 * otherwise it returns without registering. A different provider already registered is removed
	 * first. Runtime exceptions are logged and rethrown, and the finally block logs the providers
	 * on every path, early returns included.
	 */
	public void enableMockProvider(String provider) {
		try {
			boolean allowMock = BTGPSUtils.isMockLocationAllowed(this);
			if (!allowMock) {
				String errMsg = "Cannot to enable mock provider - Allow Mock Location is disabled";
				log.e(errMsg);
				Utils.info(BTGPSService.this, "Cannot to enable mock provider - Allow Mock Location Setting is not enabled");
				return;
			}

			if (gpsDevice == null || (status != Status.STANDBY && status != Status.RUNNING)) {
				return;
			}

			if (provider != null && !provider.equals(mockProvider)) {
				log.i("Disabling existing mock provider - " + mockProvider);
				disableMockProvider();
			}

			log.i("Now enabling mock gps provider - " + provider);

			// Capabilities: no network, satellite, no cell, no cost; altitude, speed and bearing
			// supported.
			lm.addTestProvider(provider, false, true, false,
					false, true, true, true,
					Criteria.POWER_MEDIUM,
					Criteria.ACCURACY_FINE);

			lm.setTestProviderEnabled(provider, true);
			mockProvider = provider;
			// Set after mockProvider is assigned, because setMockProviderStatus checks that field.
			setMockProviderStatus(isFixed() ? LocationProvider.AVAILABLE : LocationProvider.TEMPORARILY_UNAVAILABLE);

			if (configs.isUseFusedProvider()) {
				fusedProvider.enableProvider();
			}

			if (isRunning()) {
				nm.notify(R.drawable.ic_launcher, createNotification());
				Utils.info(BTGPSService.this, "Mock GPS Provider Enabled", true);
			}

		} catch (RuntimeException re) {
			log.e("Unexpected RuntimeException while enabling mock provider - " + provider, re);
			throw re;
		} finally {
			log.i("Current list of providers : " + lm.getAllProviders());
		}
	}

	public boolean isMockProviderEnabled() {
		return mockProvider != null;
	}

	/**
	 * Clears the field before removal, so isMockProviderEnabled is already false during teardown
	 * and the rebuilt notification shows disabled.
	 */
	public void disableMockProvider() {
		if (mockProvider != null) {
			log.i("Disabling mock gps provider - " + mockProvider);
			final String currentProvider = mockProvider;
			mockProvider = null;
			removeMockProvider(currentProvider);
			fusedProvider.disableProvider();

			if (isRunning()) {
				nm.notify(R.drawable.ic_launcher, createNotification());
				// The toast is posted to the handler so it is shown on the thread that created it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utils.info(BTGPSService.this, "Mock GPS Provider Disabled", true);
					}
				});
			}
		}
	}

	/**
	 * Errors are logged and swallowed so a provider that is already gone does not break the
	 * caller's shutdown.
	 */
	private void removeMockProvider(String provider) {
		try {
			log.d("Removing mock provider : " + provider);
			lm.clearTestProviderEnabled(provider);
			lm.clearTestProviderLocation(provider);
			lm.clearTestProviderStatus(provider);
			lm.removeTestProvider(provider);
		} catch (Exception e) {
			log.e("Cannot disable mock provider - " + provider, e);
		}
	}

	/**
	 * Does nothing unless a provider is registered and the device runs; failures are only logged.
	 */
	private void setMockProviderStatus(int status) {
		if (isMockProviderEnabled() && isRunning()) {
			log.d("Setting mockprovider status to - " + status);
			try {
				lm.setTestProviderStatus(mockProvider, status, Bundle.EMPTY, System.currentTimeMillis());
			} catch (final Exception e) {
				log.w("Unexpected error while setting status to mock provider - " + mockProvider, e);
			}
		}
	}

	private void updateNotificationStatus() {
		if (isRunning()) {
			nm.notify(R.drawable.ic_launcher, createNotification());
		}
	}

	/**
	 * The icon shows fix state, and the Stop action sends ACTION_SERVICE_STOP back through
	 * onStartCommand.
	 */
	private Notification createNotification() {

		final int icon;
		if (isFixed()) {
			icon = R.drawable.ic_stat_gps_fix;
		} else {
			icon = R.drawable.ic_stat_gps_wait;
		}
		final boolean flashLed = configs.isNotificationLed();

		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);

		nb.setSmallIcon(icon);
		nb.setTicker("Bluetooth GPS is starting ...");
		nb.setWhen(System.currentTimeMillis());
		nb.setContentTitle("Bluetooth GPS");
		nb.setOngoing(true);
		nb.setContentText("Mock Provider: " + (isMockProviderEnabled() ? "enabled" : "disabled"));

		Intent intent = new Intent(this, BluetoothGPSActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		nb.setContentIntent(pi);

		Intent stopIntent = new Intent(this, BTGPSService.class);
		stopIntent.setAction(Constants.ACTION_SERVICE_STOP);
		pi = PendingIntent.getService(this, 0, stopIntent, 0);
		nb.addAction(R.drawable.ic_action_stop, "Stop", pi);

		Notification notif = nb.build();
		if (flashLed) {
			// 0xff0000ff is opaque blue in ARGB, flashing 1 s on, 2 s off.
			notif.ledARGB = 0xff0000ff;
			notif.ledOnMS = 1000;
			notif.ledOffMS = 2000;
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		return notif;
	}

	private void updateProviderData(GPSData gd) {
		// The location is built under the registered provider name so LocationManager accepts it
		// for that test provider.
		Location loc = gd.getLocation(mockProvider);
		if (loc != null) {
			// skip the placeholder position (90, 0) unless there is a fix
			if (loc.getLatitude() != 90 || loc.getLongitude() != 0 || isFixed()) {
				lm.setTestProviderLocation(mockProvider, loc);
				if (configs.isUseFusedProvider()) {
					fusedProvider.setMockLocation(loc);
				}
			}

			// update provider status only on every 30 seconds
			long now = System.currentTimeMillis();
			// With lastStatusUpdate starting at 0, the first location always pushes a status.
			if (now - lastStatusUpdate > 30000) {
				lastStatusUpdate = now;
				if (isFixed()) {
					setMockProviderStatus(LocationProvider.AVAILABLE);
				} else {
					setMockProviderStatus(LocationProvider.TEMPORARILY_UNAVAILABLE);
				}
			}
		}
	}

	private void onConnected() {
		log.d("btgps service started");
		Notification notif = createNotification();
		startForeground(R.drawable.ic_launcher, notif);

		sendBroadcast(new Intent(Constants.ACTION_SERVICE_STARTED));
		setMockProviderStatus(LocationProvider.TEMPORARILY_UNAVAILABLE);
	}


	/**
	 * Drops the fix to zero first, which may set TEMPORARILY_UNAVAILABLE through
	 * onFixQualityChanged; the following call then leaves OUT_OF_SERVICE as the final status.
	 */
	private void onFailure(String msg, Throwable t) {
		setFixQuality(0);
		setMockProviderStatus(LocationProvider.OUT_OF_SERVICE);

		Intent intent = new Intent(Constants.ACTION_SERVICE_FAILURE);
		intent.putExtra(Constants.KEY_MESSAGE, msg);
		intent.putExtra(Constants.KEY_EXCEPTION, t);
		sendBroadcast(intent);
	}


	private void onStopped() {
		setMockProviderStatus(LocationProvider.OUT_OF_SERVICE);
	}

	/**
	 * The foreground state is removed, except in STANDBY, where the paused service keeps its
	 * notification. A full stop happens only when RUNNING ended with an error message.
	 */
	private void onFinished(String err) {
		if (status != Status.STANDBY) {
			stopForeground(true);
		}
		if (status == Status.RUNNING && err != null) {
			doStop();
		}

	}

	/**
	 * Handles one raw line: it always goes to the local raw log, and if it parses into a packet,
	 * it goes on to data listeners, fix tracking, the mock provider and the widget.
	 */
	private void onData(String data) {
		Intent logIntent = new Intent(Constants.ACTION_RAW_LOG);
		logIntent.putExtra(Constants.KEY_LOG, data);
		lbm.sendBroadcast(logIntent);
		if (configs.isDevMode()) {
			// for debugging purpose
			sendBroadcast(logIntent);
		}

		Packet packet = BTGPSUtils.fromNMEA(data);
		if (packet != null) {
			// The result is a bitmask of GPSData fields this sentence changed; zero means nothing
			// changed and no update broadcast is sent.
			int updated = nmeaProcessor.processNMEA(packet);
			GPSData gd = nmeaProcessor.getGPSData();

			if (updated != 0) {
				Intent intent = SharedData.createIntent(Constants.ACTION_GPS_DATA_UPDATE, nmeaProcessor.getGPSData());
				intent.putExtra("updated", updated);
				lbm.sendBroadcast(intent);
			}

			// update the fix quality when the fix info changed
			if ((updated & GPSData.STATUS) > 0) {
				setFixQuality(gd.getFixQuality());
			}

			if (isMockProviderEnabled()) {
				// A location is pushed only when time, location, speed and track are all flagged;
				// data with TRACK missing, for example, is skipped.
				int mask = GPSData.TIME | GPSData.LOCATION | GPSData.SPEED | GPSData.TRACK;

				if ((gd.getUpdateFlags() & mask) == mask) {
					// send data when all info are available
					if (gd.getTime() != lastProviderUpdate) {
						// and when not receiving the same token again
						updateProviderData(gd);
						lastProviderUpdate = gd.getTime();
					}
				}
			}

			//update widget
			ServiceLauncherWidgetProvider.updateData(this, gd, updated);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onGpsConnected() {
		onConnected();
	}

	@Override
	public void onGpsRunning() {

	}

	@Override
	public void onGpsData(String line) {
		onData(line);
	}

	@Override
	public void onGpsStopped() {
		onStopped();
	}

	@Override
	public void onGpsFailed(String message, Throwable e) {
		onFailure(message, e);
	}

	@Override
	public void onGpsFinish(String message) {
		onFinished(message);
	}

	/**
	 * Stops a service that is still active, then removes any provider that is left and disconnects
	 * the fused client.
	 */
	@Override
	public void onDestroy() {
		log.i("Service onDestroy");
		unRegisterScreenReceiver();

		if (status != null && status != Status.IDLE) {
			log.d("service still running, stopping ...");
			doStop();
		}
		disableMockProvider();
		fusedProvider.disconnect();
		super.onDestroy();
	}

	/**
	 * Lets bound clients reach the service through the IBTGPSService interface.
	 */
	public class BTGPSServiceBinder extends Binder {
		public IBTGPSService getService() {
			return BTGPSService.this;
		}
	}

	/**
	 * Keeps at most one receiver: it is registered only when power saving is on and none exists,
	 * and removed when power saving is off.
	 */
	private void registerScreenReceiver() {
		if (!configs.isPowerSave()) {
			unRegisterScreenReceiver();
		} else if (screenOnReceiver == null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenOnReceiver = new ScreenBroadcastReceiver(), filter);
		}
	}

	private void unRegisterScreenReceiver() {
		if (screenOnReceiver != null) {
			unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
	}

	/**
	 * Screen-off pauses only if the screen is really off when the broadcast is handled. Screen-on
	 * waits 3000 ms and checks again before resuming from STANDBY, or sends a startService intent
	 * when IDLE.
	 */
	class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context ctx, Intent intent) {
			if (!configs.isPowerSave()) {
				powerSave = false;
			} else {
				String action = intent.getAction();
				if (Intent.ACTION_SCREEN_OFF.equals(action) && !pm.isScreenOn()) {
					log.i("Entering power saving mode ...");
					powerSave = true;
					doPause();

				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
					// check the screen and service state again after a delay
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (pm.isScreenOn()) {
								log.i("Leaving power saving mode ...");
								powerSave = false;
								if (status == Status.STANDBY) {
									doStart();
								}

								if (status == null || status == Status.IDLE) {
									// if it is idle, restart the service
									ctx.startService(new Intent(ctx, BTGPSService.class));
								}
							}
						}
					}, 3000);

				}
			}
		}
	}
}
