/*
 * Converts a latitude and longitude in millionths of a degree to a UTM grid reference on the WGS84
 * ellipsoid. It picks the zone and band from the position, then applies series expansions of the
 * transverse Mercator projection about the zone's central meridian.
 */
package melrolin.android.common.gps;

import java.util.Locale;

/**
 * WGS84 latitude and longitude to Universal Transverse Mercator.
 */
public class UTMUtils {
	private static final double A = 6378137;
	private static final double F = 1 / 298.257223563;
	private static final double K0 = 0.9996;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	/**
	 * @return zone and latitude band, easting and northing in meters, e.g. "31U 448251 5411932"
	 */
	public static String latlonE6ToUTM(int latitudeE6, int longitudeE6) {
		final double lat = latitudeE6 / 1E6;
		final double lon = longitudeE6 / 1E6;
		// Six-degree zones counted from 180 W, e.g. longitude 2.35 gives floor(182.35/6)+1 = 31;
		// longitude 180 would give 61 and is held to 60.
		final int zone = Math.min((int) Math.floor((lon + 180) / 6) + 1, 60);
		// Eight-degree bands from 80 S over 21 letters, with the index held to 0..20, so latitudes
		// beyond the ends get C or X; 48.85 gives index 16, which is U.
		final char band = BANDS.charAt(Math.max(0, Math.min(20, (int) Math.floor((lat + 80) / 8))));

		final double phi = Math.toRadians(lat);
		final double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		final double n = A / Math.sqrt(1 - E2 * sin * sin);
		final double t = tan * tan;
		final double c = EP2 * cos * cos;
		// Longitude offset from the zone's central meridian, zone*6-183, which is 3 for zone 31.
		final double a = cos * Math.toRadians(lon - (zone * 6 - 183));
		final double e4 = E2 * E2, e6 = e4 * E2;
		final double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));

		final double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double northing = K0 * (m + n * tan * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		// Southern latitudes get a false northing of 10,000,000 m, so the northing stays positive.
		if (lat < 0) {
			northing += 10000000;
		}
		return String.format(Locale.US, "%d%c %d %d", zone, band, Math.round(easting),
				Math.round(northing));
	}
}
