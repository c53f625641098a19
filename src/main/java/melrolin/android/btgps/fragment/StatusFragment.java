/*
 * Shows live satellite status (a sky plot, signal bars, in-view and in-use counts, and position
 * accuracy) from GPS data updates delivered by broadcast. onResume registers nmeaReceiver with the
 * local broadcast manager. Each update intent carries a GPSData object and an "updated" bitmask,
 * and onGpsDataUpdated redraws only the sections the mask flags. serviceReceiver stays registered
 * from onStart to onStop and blanks every view once the service reports it has stopped. Compass
 * mode listens to the orientation sensor and turns the sky plot to the device heading, and a long
 * press on the signal bars toggles the persisted sorting flag.
 */
package melrolin.android.btgps.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.R;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.data.SatelliteData;
import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.SharedData;
import melrolin.android.btgps.util.SolarCalculator;
import melrolin.android.btgps.util.UnitsConvertor;
import melrolin.android.btgps.view.SatelliteView;
import melrolin.android.btgps.view.SignalView;
import melrolin.android.common.Utils;
import melrolin.android.common.nmea.Geopoint;
import melrolin.android.common.nmea.PacketGSV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StatusFragment extends Fragment {

	private SensorManager sm = null;

	private Display display;
	
	private SignalView signalBarView;
	private SatelliteView satelliteView;
	private TextView txtInView;
	private TextView txtInUse;
	private TextView txtAccuracy;
	
	private LocalBroadcastManager lbm;
	private Configs configs;
	
	/**
	 * Holds the last orientation event's values; only index 0, the azimuth, is read.
	 */
	private float[] sensorValues;

	// Flags
	private boolean compassMode = false;
	/**
	 * Loaded from Configs in onCreate and written back to Configs on every long press of the
	 * signal bars.
	 */
	private boolean sorting = false; 

	private final SensorEventListener mListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Adds the screen rotation to the sensor azimuth so north stays correct when the display
		// turns. A heading of 30 gives 120 at ROTATION_90 and -60 at ROTATION_270, which is not
		// wrapped into 0..360. ROTATION_0 leaves it unchanged.
		public void onSensorChanged(SensorEvent event) {
			sensorValues = event.values;
			if (satelliteView != null && compassMode) {
				float bearing = sensorValues[0];
				switch (getRotation()) {
				case Surface.ROTATION_90:
					bearing+=90;
					break;
				case Surface.ROTATION_180:
					bearing+=180;
					break;
				case Surface.ROTATION_270:
					bearing -= 90;
					break;
				}
				satelliteView.setBearing(bearing);
				satelliteView.invalidate();
			}

		}
	};

	/**
	 * Registered on the activity from onStart to onStop, so it still sees the stop broadcast while
	 * the fragment is paused and nmeaReceiver is unregistered.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (Constants.ACTION_SERVICE_STOPPED.equals(intent.getAction())) {
				clearAll();
			}
		}
	};
	
	private BroadcastReceiver nmeaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (Constants.ACTION_GPS_DATA_UPDATE.equals(intent.getAction())) {
				GPSData gpsData = (GPSData) SharedData.get(intent);
				// A missing extra gives 0, so onGpsDataUpdated then changes nothing.
				int updated = intent.getIntExtra("updated", 0);
				onGpsDataUpdated(gpsData, updated);
			} else if (Constants.ACTION_SERVICE_STOPPED.equals(intent.getAction())) {
				clearAll();
			}
		}
	};

	public static StatusFragment newInstance() {
		return new StatusFragment();
	}

	public StatusFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps fields such as compassMode and sorting across configuration changes; the views are
		// rebuilt in onCreateView and reassigned to the fields.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		lbm = LocalBroadcastManager.getInstance(getActivity());
		configs = Configs.getInstance(getActivity());
		sm = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		sorting = configs.isSvSorting();
		display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.satelliteview, null);
		signalBarView = (SignalView) view.findViewById(R.id.signalview);
		satelliteView = (SatelliteView) view.findViewById(R.id.satelliteview);
		txtInView = (TextView) view.findViewById(R.id.txtInView);
		txtInUse = (TextView) view.findViewById(R.id.txtInUse);
		txtAccuracy = (TextView) view.findViewById(R.id.txtAccuracy);
		
        satelliteView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				toggleCompassMode();
				return true;
			}
		});
        
        signalBarView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				sorting = !sorting;
				configs.setSvSorting(sorting);
				return true;
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		IntentFilter filter = new IntentFilter(
        		Constants.ACTION_SERVICE_STOPPED);
        getActivity().registerReceiver(serviceReceiver, filter);
		super.onStart();
	}

	@Override
	public void onResume() {
        // handle changes in the GPS state or data
        IntentFilter filter = new IntentFilter(
        		Constants.ACTION_GPS_DATA_UPDATE);
        lbm.registerReceiver(nmeaReceiver, filter);
        
        // Re-registers the sensor listener that onPause removed, or resets the bearing to 0 when
        // compass mode is off. It touches satelliteView, so the view must already exist.
        setCompassMode(compassMode);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// The listener is removed on pause because onResume adds it back through setCompassMode.
		sm.unregisterListener(mListener);
        lbm.unregisterReceiver(nmeaReceiver);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		sm.unregisterListener(mListener);
		getActivity().unregisterReceiver(serviceReceiver);
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.satellite_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_compass:
			toggleCompassMode();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void toggleCompassMode() {
		setCompassMode(!compassMode);
		Utils.info(getActivity(), "Compass mode is " + (compassMode?"enabled.":"disabled."));
	}
	
	/**
	 * Enabling registers the orientation listener at UI rate. Disabling removes it and points the
	 * plot north again by clearing the bearing.
	 */
	private void setCompassMode(boolean enable) {
		compassMode = enable;
		if (compassMode) {
			sm.registerListener(mListener, sm
					.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_UI);
		} else {
			sm.unregisterListener(mListener);
			if (!compassMode) {
				satelliteView.setBearing(0f);
				satelliteView.invalidate();
			}
		}
	}


	
	private void onGpsDataUpdated(GPSData gd, int updated) {
		// The solar position needs both a fix position and a date; if either is null the sun
		// marker keeps its previous value.
		if (GPSData.isSet(updated, GPSData.TIME | GPSData.LOCATION)) {
			Geopoint pos = gd.getPosition();
			Date dt = gd.getDateTime();
			if (pos != null && dt != null) {
				SolarCalculator.SolarPosition sp = SolarCalculator
						.calculatePosition(dt, pos.getLatitude(), pos
								.getLongitude());
				satelliteView.setSolarPosition(sp);
			}
		}
		if (GPSData.isSet(updated, GPSData.LOCATION)) {
			
			// An accuracy of zero or less is shown as "0.0" plus the length unit instead of a
			// converted value.
			float accuracy = BTGPSUtils.getAccuracy(gd.getHdop(), gd.getFixQuality());
			
			UnitsConvertor units = UnitsConvertor.get(getActivity());
			
			if (accuracy > 0f) {
				txtAccuracy.setText(Constants.DEC_FORMAT.format(units.fromMeter(accuracy))
						+ units.displayLength());
			} else {
				txtAccuracy.setText("0.0"+units.displayLength());
			}
		}
		// Bitmask test; any set SATELLITE bit gives a positive result here.
		if ((updated & GPSData.SATELLITE) > 0) {
			txtInView.setText(""+gd.getSatellitesInView());
			txtInUse.setText(""+gd.getSatellitesInUse());
			
		    PacketGSV.Satellite[] satellites = gd.getSatellites().toArray(new PacketGSV.Satellite[0]);


			
			// Copies the active satellite ids into a list so each visible satellite can be matched
			// by NMEA id.
			List<Integer> inUseNmeaId = new ArrayList<Integer>(gd.getActiveSatellites());
			
			int i = 0;
			int numInuse=0;
			SatelliteData[] sds = new SatelliteData[satellites.length];
			for (PacketGSV.Satellite s : satellites) {
				int snr = s.getSnr();
				boolean inuse = inUseNmeaId.contains(s.getNmeaId());
				// Negative SNR is clamped to 0 for drawing, but tracking below uses the raw value.
				// SNR -1 gives strength 0 and tracking false; SNR 0 gives strength 0 and tracking
				// true.
				if (snr <= 0) snr = 0;
				SatelliteData sd = new SatelliteData(s.getTalker(), s.getNmeaId(), snr, inuse,
						s.getAzimuth(), s.getElevation());
				sd.tracking = (s.getSnr() >= 0);
				sds[i++] = sd;
				if (inuse) numInuse++;
			}
			// Replaces the count set just above with the number of in-view satellites whose id is
			// in the active list.
			txtInUse.setText(""+numInuse);
			if (sorting) {
				// Object sorting in Arrays is stable, so tracking satellites move to the front and
				// each group keeps its received order.
				Arrays.sort(sds, trackingComparator);
			}
			satelliteView.setValues(sds);
			signalBarView.setValues(sds);
			satelliteView.invalidate();
			signalBarView.invalidate();
		}
	}
	
	/**
	 * Empties both views with null values and resets the counters; accuracy shows "0" with no unit
	 * here.
	 */
	private void clearAll() {
		txtInUse.setText("0");
		txtInView.setText("0");
		txtAccuracy.setText("0");
		signalBarView.setValues(null);
		satelliteView.setValues(null);
		signalBarView.invalidate();
		satelliteView.invalidate();
	}
	
	/**
	 * Orders tracking satellites before non-tracking ones and treats every other pair as equal.
	 */
	Comparator<SatelliteData> trackingComparator = new Comparator<SatelliteData>() {

		public int compare(SatelliteData o1, SatelliteData o2) {
			if (o1.tracking && !o2.tracking) {
				return -1;
			} else if (!o1.tracking && o2.tracking) {
				return 1;
			}
			return 0;
		}
	};

	@TargetApi(Build.VERSION_CODES.FROYO)
	private int getRotation() {
		// Uses getRotation on API level 8 and above and the older getOrientation below it.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO?display.getRotation():display.getOrientation();
	}
}
