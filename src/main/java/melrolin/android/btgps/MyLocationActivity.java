/*
 * Shows the current GPS position on a map with UTM and altitude readouts. GPS updates arrive as
 * local ACTION_GPS_DATA_UPDATE broadcasts between onStart and onStop; onGpsData moves a person
 * marker and, in follow mode, re-centers the map. Follow mode is switched on in onStart and by the
 * locate button, and switched off when a drag moves far enough. TouchOverlay feeds every map touch
 * into the gesture detector that makes that decision.
 */
package melrolin.android.btgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.util.DefaultItemizedOverlay;
import melrolin.android.btgps.util.SharedData;
import melrolin.android.btgps.util.UnitsConvertor;
import melrolin.android.common.gps.UTMUtils;

import java.text.DecimalFormat;

/**
 * my location activity.
 * 
 */
public class MyLocationActivity extends MapActivity {
	private static DecimalFormat DEC_FORMAT = new DecimalFormat("0.0");

	private MapView mapView;

	private MapController mapController;

	private LocalBroadcastManager lbm;

	private DefaultItemizedOverlay itemOverlay;

	private Drawable personIcon;

	/**
	 * Starts false, so the first setFollow(true) in onStart actually updates the locate icon.
	 */
	private boolean follow;

	private ImageButton btnLocate;

	private ImageButton btnMap;

	private TextView txtUtm;

	private TextView txtAltitude;

	private View swipeArea;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		lbm = LocalBroadcastManager.getInstance(this);
		txtUtm = (TextView) findViewById(R.id.utm);
		txtAltitude = (TextView) findViewById(R.id.altitude);
		btnLocate = (ImageButton) findViewById(R.id.btnLocate);
		btnMap = (ImageButton) findViewById(R.id.btnMap);
		swipeArea = findViewById(R.id.swipeArea);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		personIcon = getResources().getDrawable(R.drawable.person);
		itemOverlay = new DefaultItemizedOverlay(personIcon);
		mapView.getOverlays().add(itemOverlay);

		// follow location
		btnLocate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setFollow(true);
			}
		});

		// toggle satellite map and normal map.
		btnMap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final boolean isSatellite = mapView.isSatellite();
				mapView.setSatellite(!isSatellite);

			}
		});

		gestureDetector = new GestureDetector(this,
				new SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Only measured while following; the distance runs from the start of the
						// drag, not per scroll step.
						if (follow) {
							float dx = e2.getX() - e1.getX();
							float dy = e2.getY() - e1.getY();
							// The squared distance is compared with 80 squared to avoid a square
							// root: a 60 by 60 pixel drag gives 7200, above 6400, so following
							// stops, while 50 by 50 gives 5000 and does not.
							float distance = dy * dy + dx * dx;
							// stop following after dragging more than 80 pixels
							if (distance > 80 * 80) {
								setFollow(false);
							}
						}
						// Returning false leaves the scroll unconsumed so the map still pans.
						return false;
					}
				});

		final Overlay touchOverlay = new TouchOverlay();
		mapView.getOverlays().add(touchOverlay);
	}

	@Override
	public void onStart() {
		setFollow(true);
		final IntentFilter filter = new IntentFilter(
				Constants.ACTION_GPS_DATA_UPDATE);
		// Registering in onStart and unregistering in onStop keeps updates from arriving while the
		// map is not visible; local broadcasts only come from this process.
		lbm.registerReceiver(nmeaReceiver, filter);
		super.onStart();
	}

	@Override
	public void onStop() {
		lbm.unregisterReceiver(nmeaReceiver);
		super.onStop();
	}

	private BroadcastReceiver nmeaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if (Constants.ACTION_GPS_DATA_UPDATE.equals(action)) {
				final GPSData gpsData = (GPSData) SharedData.get(intent);
				// A missing extra defaults to 0.
				final int updated = intent.getIntExtra("updated", 0);
				onGpsData(gpsData, updated);
			}
		}
	};

	private GestureDetector gestureDetector;

	private void onGpsData(GPSData data, int updated) {
		// Nothing happens unless the update includes the location; a fix quality of 0 or a missing
		// position clears the marker and shows placeholder text instead.
		if (GPSData.isSet(updated, GPSData.LOCATION)) {
			if (data.getFixQuality() > 0 && data.getPosition() != null) {
				// Coordinates are in microdegrees (E6 integers), which both GeoPoint and the UTM
				// conversion take.
				GeoPoint gp = new GeoPoint(data.getPosition().getLatitudeE6(),
						data.getPosition().getLongitudeE6());
				// update utm && altitude
				final UnitsConvertor units = UnitsConvertor.get(this);
				txtUtm.setText("UTM: "
						+ UTMUtils.latlonE6ToUTM(gp.getLatitudeE6(),
								gp.getLongitudeE6()));
				// Altitude, stored in meters, is converted to the user's length unit and shown
				// with its label.
				txtAltitude.setText("Alt: "
						+ DEC_FORMAT.format(units.fromMeter(data.getAltitude()))
						+ " " + units.displayLength());

				itemOverlay.setLocation(gp);
				// postInvalidate schedules a redraw so the moved marker shows even when the map is
				// not re-centered.
				mapView.postInvalidate();
				if (follow) {
					mapController.setCenter(gp);
				}
			} else {
				txtUtm.setText("UTM: awaiting fix...");
				txtAltitude.setText("Alt: -");
				itemOverlay.clear();
				mapView.postInvalidate();
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void setFollow(boolean follow) {
		// The icon changes only when the mode actually changes, so repeated calls do nothing.
		if (this.follow != follow) {
			this.follow = follow;
			if (follow) {
				btnLocate.setImageResource(R.drawable.ic_action_locate_light);
			} else {
				btnLocate
						.setImageResource(R.drawable.ic_action_locate_off_light);
			}
		}
	}

	class TouchOverlay extends Overlay {
		public TouchOverlay() {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView view) {
			// automatic touch event to detect scrolling ...
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// While a finger is down, parent views may not intercept the gesture, so a drag
				// pans the map instead of being taken by a containing view; ACTION_UP gives
				// interception back.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				view.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			return gestureDetector.onTouchEvent(event);
		}
	}
}
