package melrolin.android.btgps.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Computes the position of the Sun for a given time and location.
 * 
 */
public class SolarCalculator {
	private static double PI_180 = Math.PI / 180;

	public static class SolarPosition {
		double azimuth;
		double elevation;

		public double getAzimuth() {
			return azimuth;
		}

		public double getElevation() {
			return elevation;
		}
	}

	private static TimeZone TZ_UTC = TimeZone.getTimeZone("GMT");

	/**
	 * Returns the Sun's azimuth in degrees in [0, 360) and its elevation in degrees above the
	 * horizon. Latitude is first pulled off the exact poles, where azimuth has no defined value.
	 */
	public static SolarPosition calculatePosition(Date dt, double lat,
			double lon) {
		if (lat > 89.8) {
			lat = 89.8;
		}
		if (lat < -89.9) {
			lat = -89.8;
		}

		Calendar utc = new GregorianCalendar(TZ_UTC);
		utc.setTime(dt);
		// Fractional UTC hour of the day, e.g. 13:30:00 gives 13.5.
		double hours = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
				+ utc.get(Calendar.SECOND) / 3600.0;

		// Year angle in degrees: about 0.9856 degrees per day, e.g. day 182 at noon gives about
		// 179.9.
		double g = 360.0 / 365.25 * (utc.get(Calendar.DAY_OF_YEAR) + (hours / 24.0)); // Degrees
		double rg = g * PI_180; // Radian of g
		double D = 0.396372 - 22.91327 * Math.cos(rg) + 4.02543 * Math.sin(rg)
				- 0.387205 * Math.cos(2 * rg) + 0.051967 * Math.sin(2 * rg)
				- 0.154527 * Math.cos(3 * rg) + 0.084798 * Math.sin(3 * rg); // Declination
																				// of
																				// the
																				// Sun

		double TC = 0.004297 + 0.107029 * Math.cos(rg) - 1.837877
				* Math.sin(rg) - 0.837378 * Math.cos(2 * rg) - 2.340475
				* Math.sin(2 * rg); // Time correction
		// Hour angle in degrees: 15 degrees per hour from 12:00 UTC, shifted by east-positive
		// longitude and by the time correction. For example, 14:00 UTC at longitude 0 gives about
		// 30.
		double SHA = ((hours - 12) * 15) + lon + TC; // Sun Hour Angle
		if (SHA > 180)
			SHA -= 360;
		if (SHA < -180)
			SHA += 360;
		double CSZA = Math.sin(lat * PI_180) * Math.sin(D * PI_180)
				+ Math.cos(lat * PI_180) * Math.cos(D * PI_180)
				* Math.cos(SHA * PI_180); // cosine of the sun zenith angle
		double rSZA = Math.acos(CSZA); // Radian of sun zenith angle.
		double SZA = rSZA / PI_180; // Sun Zenith Angle
		double rAZ = Math.atan2(Math.sin(SHA * PI_180), Math.cos(SHA * PI_180)
				* Math.sin(lat * PI_180) - Math.tan(D * PI_180)
				* Math.cos(lat * PI_180))
				+ Math.PI; // Radian of Sun's Azimuth
		// Adding PI moves the atan2 range (-PI, PI] to (0, 2PI]; the modulo then turns exactly 360
		// into 0.
		double AZ = (rAZ / PI_180) % 360; // Sun's Azimuth

		SolarPosition sp = new SolarPosition();
		sp.azimuth = AZ;
		sp.elevation = 90.0 - SZA;

		return sp;
	}

}
