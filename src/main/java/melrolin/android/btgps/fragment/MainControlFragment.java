/*
 * Drives the main screen of a Bluetooth GPS app. It lists bonded Bluetooth devices in a spinner,
 * starts or stops BTGPSService for the chosen device, shows incoming GPS data in a grid of datum
 * views, and toggles the service's mock location provider. Bluetooth is checked once the activity
 * exists, and the paired list is filled only when the adapter is enabled, either at once or after
 * the enable request returns. Between onStart and onStop the fragment binds to the service and
 * listens for data updates through a local broadcast manager and for service start, stop and
 * failure broadcasts through the activity. The Connect button only sends start or stop requests;
 * the button label and the connect flag change when the matching broadcast comes back.
 */
package melrolin.android.btgps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.R;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.service.BTGPSService;
import melrolin.android.btgps.service.IBTGPSService;
import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.DataItemHelper;
import melrolin.android.btgps.util.SharedData;
import melrolin.android.btgps.view.DatumView;
import melrolin.android.btgps.view.GridLayout;
import melrolin.android.common.Logger;
import melrolin.android.common.Utils;

import java.util.ArrayList;
import java.util.Set;

public class MainControlFragment extends Fragment {

	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell which
	 * screen returned.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_BT_SETTING = 2;
	private static final int REQUEST_ALLOW_MOCK_SETTING = 3;

	private static final int WAIT_DIALOG = 0;
	private static final Logger log = new Logger("BluetoothGPS:main");
	private View controlView;
	private GridLayout dataHolder;
	private BluetoothAdapter btAdapter;
	private Spinner pairedDevicesSpinner; // paired devices spinner
	private Button btnConnect;
	private CheckBox cbMockProvider;
	/**
	 * True while the service is known to be running, and picks whether the button starts or stops
	 * it. onGpsStarted sets it and reset clears it.
	 */
	private boolean connect;
	private LocalBroadcastManager lbm;
	private DataItemHelper dataItemHelper;

	/**
	 * Service handle from the binder. It is null until onServiceConnected and after unbinding, so
	 * each use checks for null.
	 */
	private IBTGPSService btGPSService;
	private Configs configs;
	private ServiceConnection connection;

	private ArrayAdapter<DeviceWrapper> pairedDevicesAdapter;
	/**
	 * Guards showBluetoothSetting so the settings screen is posted at most once per activity
	 * creation.
	 */
	private boolean btSettingForwarded;
	private Handler handler;
	private ArrayList<String> pairedAddress;
	/**
	 * Address read from configs in selectLastUsedDevice; saveLastUsedDevice compares against it to
	 * skip writing an unchanged address.
	 */
	private String lastUsedAddress;
	public static MainControlFragment newInstance() {
		return new MainControlFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("-- create --");

		// The retained instance survives configuration changes, so onCreate and this
		// ServiceConnection are made once, while onActivityCreated rebuilds the view state for
		// every new activity.
		setRetainInstance(true);

		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				log.d("onServiceConnected");
				// The cast needs the binder that BTGPSService returns in this process. initStates
				// then brings the button and checkbox in line with the now known service state.
				btGPSService = ((BTGPSService.BTGPSServiceBinder) service)
						.getService();
				initStates();

			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				btGPSService = null;
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view, and the
		// field keeps it for initViews.
		controlView = inflater.inflate(R.layout.controlview, null);

		return controlView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.d("-- activityCreated --");
		
		// Every field tied to the activity or the view is reset here, since a retained fragment
		// gets this call again after the activity is recreated.
		pairedAddress = new ArrayList<String>();
		handler = new Handler();
		connect = false;
		btGPSService = null;
		btSettingForwarded = false;
		lastUsedAddress = null;
		lbm = LocalBroadcastManager.getInstance(getActivity());
		configs = Configs.getInstance(getActivity());
	
		initViews(controlView);
		
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the activity finishes; otherwise checkBluetoothStatus may ask to enable
		// Bluetooth or fill the device list straight away.
		if(btAdapter==null){
			log.d("Failed to get bt adapter, finishing.");
			Utils.info(getActivity(), "Sorry, Cannot access Bluetooth Adapter", true);
			getActivity().finish();
		}else{
			checkBluetoothStatus();
		}
	}

	public void onStart() {
		super.onStart();
		log.d("-- start --");
		doBindService();
		IntentFilter filter = new IntentFilter(
				Constants.ACTION_GPS_DATA_UPDATE);

		// The same receiver takes both the local data updates and the activity-level service
		// broadcasts, and onReceive sorts them by action.
		lbm.registerReceiver(gpsServiceReceiver, filter);

		filter = new IntentFilter();

		filter.addAction(Constants.ACTION_SERVICE_STARTED);
		filter.addAction(Constants.ACTION_SERVICE_STOPPED);
		filter.addAction(Constants.ACTION_SERVICE_FAILURE);
		// service state changes arrive as system wide broadcasts
		getActivity().registerReceiver(gpsServiceReceiver, filter);

		// Runs before the binding completes, so btGPSService is usually null here and only the
		// checkbox is set from configs; onServiceConnected calls initStates again with the real
		// state.
		initStates();

	}

	public void onResume() {
		super.onResume();
		log.d("-- resume --");
	}

	public void onPause() {
		super.onPause();
		log.d("-- pause --");
	}

	public void onStop() {
		super.onStop();
		log.d("-- stop --");
		// Both registrations from onStart are undone before unbinding. After that no stop
		// broadcast can arrive, so reset puts the button back to Connect here.
		getActivity().unregisterReceiver(gpsServiceReceiver);
		lbm.unregisterReceiver(gpsServiceReceiver);
		doUnbindService();
		reset();
	}

	public void onDestroy() {
		super.onDestroy();
		log.d("-- destory --");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean allowMock;
		switch (requestCode) {
		// A refusal ends the activity, since the screen cannot work without Bluetooth.
		case REQUEST_ENABLE_BT:// enable BT
			if (resultCode == Activity.RESULT_OK) {
				Utils.info(getActivity(), "Bluetooth turned On");
				onBluetoothEnabled();
			} else {
				Utils.info(getActivity(), "Failed to turn on Bluetooth");
				getActivity().finish();
			}
			break;
		case REQUEST_ALLOW_MOCK_SETTING:

			// The user has returned from developer settings, so the permission is checked again
			// rather than relying on the earlier state.
			allowMock = BTGPSUtils.isMockLocationAllowed(getActivity());

			if (allowMock) {
				// allowed, now let's enable again
				if (btGPSService != null)
					enableMockProvider(true);
			} else {
				// Still not allowed, so the saved choice and the checkbox are both cleared to
				// match what the system permits.
				Utils.alert(getActivity(), R.string.require_mock_message);
				configs.setEnableMockProvider(false);
				cbMockProvider.setChecked(false);
			}
			break;
		}
	};

	/**
	 * Initialize views, hook up listeners and create data items
	 * 
	 * @param v
	 *            Control view
	 */
	private void initViews(View v) {
		pairedDevicesSpinner = (Spinner) v.findViewById(R.id.pairedDevices);
		btnConnect = (Button) v.findViewById(R.id.btnConnect);
		cbMockProvider = (CheckBox) v.findViewById(R.id.cb_mockprovider);
		dataHolder = (GridLayout) v.findViewById(R.id.grid);
				
		pairedAddress.clear();

		// The spinner shows each DeviceWrapper through its toString, so a device without a name is
		// listed by its address.
		pairedDevicesAdapter = new ArrayAdapter<DeviceWrapper>(getActivity(),
				android.R.layout.simple_spinner_item);

		pairedDevicesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pairedDevicesSpinner.setAdapter(pairedDevicesAdapter);
		pairedDevicesAdapter.clear();
		// Connect stays disabled until updatePairedDevices finds at least one entry.
		btnConnect.setEnabled(false);

		hookupListeners();

		createDataItems();

	}

	private void hookupListeners() {
		btnConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click only sends a request; connect flips later, in onGpsStarted or reset,
				// when the service reports back.
				if (connect == false) {
					connectGps();
				} else {
					stopGps();
				}

			}
		});
		cbMockProvider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already holds the new state when the click listener runs.
				boolean en = cbMockProvider.isChecked();
				enableMockProvider(en);

			}
		});
	}

	/**
	 * Check whether Bluetooth is enabled. If not, ask whether to enable it.
	 */
	private void checkBluetoothStatus() {

		if (btAdapter == null) {
			// get again if failed previously
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		// check if bluetooth is disabled, ask user whether enable it
		if (btAdapter == null) {
			Utils.info(getActivity(), "Cannot access Bluetooth Adapter", true);
		} else if (!btAdapter.isEnabled()) {
			// Yes asks the system to enable Bluetooth, and the answer arrives in onActivityResult
			// as REQUEST_ENABLE_BT. No, or a failure to start that request, finishes the activity.
			new AlertDialog.Builder(getActivity())
					.setTitle("Bluetooth")
					.setMessage("Do you want to turn on BT ?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent enableIntent = new Intent(
											BluetoothAdapter.ACTION_REQUEST_ENABLE);

									try {
										startActivityForResult(enableIntent,
												REQUEST_ENABLE_BT);
									} catch (Exception e) {
										Utils.info(getActivity(),
												"Failed to enable bluetooth",
												true);
										getActivity().finish();
									}
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Utils.info(
											getActivity(),
											"You should have BT turned on.",
											true);
									getActivity().finish();
								}
							}).create().show();

		} else {
			onBluetoothEnabled();
		}
	}

	/**
	 * Post open bluetooth setting after 1.5 seconds
	 */
	private void showBluetoothSetting() {
		// The flag keeps repeated calls from queuing more than one delayed openBluetoothSetting.
		if (!btSettingForwarded) {
			btSettingForwarded = true;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					openBluetoothSetting();
				}
			}, 1500);

		}

	}

	/**
	 * Update paired bluetooth devices spinner
	 * 
	 * @return number of paired devices
	 */
	private int updatePairedDevices() {
		// Cleared first so that repeated calls rebuild the list instead of adding duplicates.
		pairedDevicesAdapter.clear();

		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();

		for (BluetoothDevice dev : devices) {
			pairedDevicesAdapter.add(new DeviceWrapper(dev));
		}

		int btcount = devices.size();
		
		// In dev mode a fake entry with address FAKE_GPS is added after the real devices.
		if(configs.isDevMode()){
			pairedDevicesAdapter.add(new DeviceWrapper("- Fake GPS -","FAKE_GPS"));
		}
		
		// count includes the fake entry while btcount does not. With no bonded devices in dev
		// mode, count is 1, so Connect is enabled, yet the pairing hint is still shown and no last
		// device is selected.
		int count = pairedDevicesAdapter.getCount();
		btnConnect.setEnabled(count>0);
		pairedDevicesSpinner.setEnabled(count>0);
		
		if (btcount == 0) {
			Utils.info(getActivity(), "Please first pair up some bluetooth devices.",true);
		}else{
			selectLastUsedDevice();
		}
		
		
		return count;

	}
	private void selectLastUsedDevice(){
		// If no address is stored, equalsIgnoreCase returns false for every item and the spinner
		// keeps its first position. Case is ignored, so a stored lowercase address still matches
		// the same address in uppercase.
		lastUsedAddress = configs.getLastAddress();
		log.d("Last used device="+lastUsedAddress);
		for(int i=0;i<pairedDevicesAdapter.getCount();i++){
			if (pairedDevicesAdapter.getItem(i).getAddress().equalsIgnoreCase(lastUsedAddress)) {
				pairedDevicesSpinner.setSelection(i);
				break;
			}
		}
	}
	private void saveLastUsedDevice(String address){
		if(address!=null && !address.equalsIgnoreCase(lastUsedAddress)){
			configs.setLastAddress(address);
		}
	}
	/**
	 * This routine will be invoked when Bluetooth turned Enabled update paired
	 * device spinner
	 */
	private void onBluetoothEnabled() {
		updatePairedDevices();
		
	}

	/**
	 * This routine will start GPS service
	 */
	private void connectGps() {
		// Uses the spinner's selected position. The name and address go to the service as intent
		// extras, and the address is saved for next time. Success is reported later by an
		// ACTION_SERVICE_STARTED broadcast.
		String address = pairedDevicesAdapter.getItem(pairedDevicesSpinner.getSelectedItemPosition()).getAddress();
		String name = pairedDevicesAdapter.getItem(pairedDevicesSpinner.getSelectedItemPosition()).getName();
		saveLastUsedDevice(address);
		
		Intent intent = new Intent(getActivity(), BTGPSService.class);
		intent.setAction(Constants.ACTION_SERVICE_START);
		intent.putExtra(Constants.KEY_NAME, name);
		intent.putExtra(Constants.KEY_ADDRESS, address);
		getActivity().startService(intent);
	
	}

	private void stopGps() {

		Utils.info(getActivity(), "Stopping ...", true);

		// The stop request is a system broadcast sent from a background thread. The fragment
		// changes state only when ACTION_SERVICE_STOPPED comes back and onGpsStop calls reset.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Intent intent = new Intent(Constants.ACTION_SERVICE_STOP);

				getActivity().sendBroadcast(intent);
				return null;
			}
		}.execute();

	}

	private void onGpsStarted() {
		connect = true;
		btnConnect.setText("Stop");
		// The spinner is disabled while running. When the service is bound, the checkbox takes the
		// service's own mock state; otherwise it keeps its current value.
		pairedDevicesSpinner.setEnabled(false);
		if(btGPSService!=null){
			cbMockProvider.setChecked(btGPSService.isMockProviderEnabled());
		}

	}

	private void onGpsFailure(String message) {
		// The null check on getActivity keeps the toast from running without an attached activity.
		if (message != null && getActivity() != null) {
			Utils.info(getActivity(), message, true);
		}
	}

	private void onGpsStop(String message) {

		// The message is ignored; stopping only returns the controls to their idle state.
		reset();
	}

	/**
	 * Open Bluetooth settings
	 */
	private void openBluetoothSetting() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// The result for REQUEST_BT_SETTING has no case in onActivityResult, so returning from
		// settings changes nothing here.
		startActivityForResult(intent, REQUEST_BT_SETTING);
	}

	private void createDataItems() {
		dataItemHelper = new DataItemHelper(getActivity());
		// Each DatumView from the helper fills the grid; later updates go through the same helper,
		// not through the grid.
		for (DatumView dv : dataItemHelper.getViews()) {
			dataHolder.addView(dv, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

	}

	private void updateGpsData(GPSData gd, int updated) {

		dataItemHelper.updateData(gd, updated);

	}

	public void reset() {
		connect = false;
		btnConnect.setText("Connect");
		// The spinner is enabled again only when it holds entries, matching updatePairedDevices.
		pairedDevicesSpinner.setEnabled(pairedDevicesSpinner.getCount()>0);
		dataItemHelper.reset();
	}

	private void initStates() {

		dataItemHelper.reset();

		// The running state comes only from the bound service. When unbound, the fragment assumes
		// it is idle and restores the checkbox from configs.
		boolean running = (btGPSService != null && btGPSService.isRunning());

		if (running) {
			onGpsStarted();
		} else {
			boolean enable = configs.isEnableMockProvider();
			cbMockProvider.setChecked(enable);
		}
	}

	private void enableMockProvider(boolean enable) {

		// The permission is read at call time, so a change made in system settings is seen on the
		// next toggle.
		boolean allowMock = BTGPSUtils.isMockLocationAllowed(getActivity());

		if (enable) {

			if (allowMock) {
				// allowed, now let's enable
				configs.setEnableMockProvider(true);
				
				if (btGPSService != null)
					btGPSService.enableMockProvider(LocationManager.GPS_PROVIDER);
			} else {
				// not allowed, let's go to development setting
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.android.settings",
						"com.android.settings.DevelopmentSettings");
				if (Utils.isActivityExists(intent, getActivity())) {
					startActivityForResult(intent, REQUEST_ALLOW_MOCK_SETTING);
				} else {
					// developer settings screen not found
					configs.setEnableMockProvider(false);
					cbMockProvider.setChecked(false);

					Utils.alert(getActivity(), "Error", getResources()
							.getString(R.string.error_dev_setting_notfound));

				}
			}

		} else {

			// Turning off needs no permission check: the saved choice is cleared and the bound
			// service, if any, drops its provider.
			configs.setEnableMockProvider(false);
			if (btGPSService != null)
				btGPSService.disableMockProvider();

		}

	}

	private final BroadcastReceiver gpsServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (Constants.ACTION_GPS_DATA_UPDATE.equals(action)) {
				// get gps data and update view
				GPSData gpsData = (GPSData) SharedData.get(intent);
				// GPSData is looked up through SharedData from the intent; updated defaults to 0
				// when the extra is missing.
				int updated = intent.getIntExtra("updated", 0);
				updateGpsData(gpsData, updated);

			} else if (Constants.ACTION_SERVICE_STARTED.equals(action)) {
				onGpsStarted();

			} else if (Constants.ACTION_SERVICE_FAILURE.equals(action)) {
				String message = intent
						.getStringExtra(Constants.KEY_MESSAGE);
				onGpsFailure(message);

			} else if (Constants.ACTION_SERVICE_STOPPED.equals(action)) {
				onGpsStop(null);
			}
		}

	};
	/**
	 * Spinner item that pairs a display name with an address. The two-string form has no
	 * BluetoothDevice and serves the dev mode fake entry.
	 */
	class DeviceWrapper {
		BluetoothDevice device;
		String name, address;

		public DeviceWrapper(BluetoothDevice dev) {
			device = dev;
			name = dev.getName();
			address = dev.getAddress();
		}
		public DeviceWrapper(String name,String address){
			this.name = name;
			this.address = address;
		}
		public String toString() {
			// Falls back to the address because getName can return null for a bonded device whose
			// name is unknown.
			return name != null ? name : address;
		}

		public String getName(){
			return name;
		}
		public String getAddress() {
			return address;
		}
		
	}

	private void doBindService() {
		// Skips binding while a service handle is held, and BIND_AUTO_CREATE creates the service
		// if it is not running. The binding is made on the application context rather than on the
		// activity.
		if (btGPSService == null) {
			log.d("Binding Service");
			getActivity()
					.getApplicationContext()
					.bindService(
							new Intent(getActivity(), BTGPSService.class),
							connection, Context.BIND_AUTO_CREATE);
		}
	}

	private void doUnbindService() {
		log.d("Unbinding Service");
		// bound since onStart, whether or not the connection has arrived
		getActivity().getApplicationContext().unbindService(connection);
		// Cleared at once because onServiceDisconnected is not called for a deliberate unbind.
		btGPSService = null;

	}
}
