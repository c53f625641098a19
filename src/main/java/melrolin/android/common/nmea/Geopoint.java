/*
 * An immutable pair of latitude and longitude in degrees, with integer microdegree views for
 * callers that need integers.
 */
package melrolin.android.common.nmea;

/**
 * A position in signed degrees, north and east positive.
 */
public class Geopoint {
	private final double latitude;
	private final double longitude;

	public Geopoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Rounds to millionths, e.g. 48.8566 becomes 48856600; 180 degrees gives 180000000, which fits
	 * in an int.
	 */
	public int getLatitudeE6() {
		return (int) Math.round(latitude * 1E6);
	}

	public int getLongitudeE6() {
		return (int) Math.round(longitude * 1E6);
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("latitude", latitude)
				.add("longitude", longitude)
				.toString();
	}
}
