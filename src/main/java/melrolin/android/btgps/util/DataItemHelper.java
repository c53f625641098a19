/*
 * Builds nine labelled DatumViews for the main data grid and refreshes them from a GPSData
 * snapshot. updateData takes the flag mask returned for a packet and rewrites only the views whose
 * flags are set. Lengths and speeds are converted through UnitsConvertor on each call, so a change
 * of unit shows on the next update. reset blanks all views.
 */
package melrolin.android.btgps.util;

import android.content.Context;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.view.DatumView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The data grid of the main tab: one view a fix value, each set when its update flag is.
 */
public class DataItemHelper {
	private static final DecimalFormat DEGREES = new DecimalFormat("0.000000");
	private static final String[] FIX_MODES = { "-", "No fix", "2D", "3D" };

	private final Context context;
	/**
	 * A per-instance format whose time zone the constructor sets to UTC.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private final DatumView time, latitude, longitude, altitude, speed, bearing, fix, satellites,
			accuracy;
	private final DatumView[] views;

	public DataItemHelper(Context ctx) {
		context = ctx;
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// getViews returns this array in this order, time first and accuracy last.
		views = new DatumView[] { time = new DatumView(ctx, "Time (UTC)"),
				latitude = new DatumView(ctx, "Latitude"), longitude = new DatumView(ctx, "Longitude"),
				altitude = new DatumView(ctx, "Altitude"), speed = new DatumView(ctx, "Speed"),
				bearing = new DatumView(ctx, "Bearing"), fix = new DatumView(ctx, "Fix"),
				satellites = new DatumView(ctx, "Satellites"),
				accuracy = new DatumView(ctx, "Accuracy") };
	}

	public DatumView[] getViews() {
		return views;
	}

	public void updateData(GPSData gd, int updated) {
		final UnitsConvertor units = UnitsConvertor.get(context);
		if (GPSData.isSet(updated, GPSData.TIME)) {
			time.setValue(timeFormat.format(new Date(gd.getTime())));
		}
		if (GPSData.isSet(updated, GPSData.LOCATION)) {
			final boolean known = gd.getPosition() != null;
			latitude.setValue(known ? DEGREES.format(gd.getPosition().getLatitude()) : "-");
			longitude.setValue(known ? DEGREES.format(gd.getPosition().getLongitude()) : "-");
			// Accuracy follows LOCATION because it is derived from hdop and fix quality, which GGA
			// sends along with the position; units.fromMeter(1) is the factor from meters to the
			// display unit.
			accuracy.setValue(format(BTGPSUtils.getAccuracy(gd.getHdop(), gd.getFixQuality()),
					units.fromMeter(1), units.displayLength()));
		}
		if (GPSData.isSet(updated, GPSData.ALTITUDE)) {
			altitude.setValue(Double.isNaN(gd.getAltitude()) ? "-" : Constants.DEC_FORMAT.format(
					units.fromMeter(gd.getAltitude())) + " " + units.displayLength());
		}
		if (GPSData.isSet(updated, GPSData.SPEED)) {
			// Speed in m/s times 3.6 gives km/h, e.g. 10 m/s is 36 km/h; fromKm(1) then converts
			// it to the display unit.
			speed.setValue(format(gd.getSpeedMPS() * 3.6, units.fromKm(1), units.displaySpeed()));
		}
		if (GPSData.isSet(updated, GPSData.TRACK)) {
			bearing.setValue(format(gd.getBearing(), 1, "°"));
		}
		if (GPSData.isSet(updated, GPSData.FIX_MODE)) {
			// A fix mode beyond the table shows "-" instead of reading past its end.
			fix.setValue(FIX_MODES[gd.getFixMode() < FIX_MODES.length ? gd.getFixMode() : 0]);
		}
		// Either flag can change this line: LOCATION comes with the count in use, SATELLITE with
		// the count in view.
		if ((updated & (GPSData.SATELLITE | GPSData.LOCATION)) != 0) {
			satellites.setValue(gd.getSatellitesInUse() + " / " + gd.getSatellitesInView());
		}
	}

	public void reset() {
		for (DatumView v : views) {
			v.setValue("");
		}
	}

	/**
	 * @return the value times the unit factor with its unit, "-" for a negative (unknown) value
	 */
	private static String format(double value, double factor, String unit) {
		return value < 0 ? "-" : Constants.DEC_FORMAT.format(value * factor) + " " + unit;
	}
}
