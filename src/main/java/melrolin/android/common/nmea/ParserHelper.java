package melrolin.android.common.nmea;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Field conversions shared by the packets. An empty field gives the default; a field that is not
 * empty but malformed throws, which the packets report as a parse failure.
 */
public class ParserHelper {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static double toDouble(String s, double def) {
		return isEmpty(s) ? def : Double.parseDouble(s.trim());
	}

	public static int toInt(String s, int def) {
		return isEmpty(s) ? def : Integer.parseInt(s.trim());
	}

	public static int toInt(String s) {
		return toInt(s, 0);
	}

	/**
	 * @param hhmmss "hhmmss" or "hhmmss.sss"
	 * @return the UTC time of day: its millis count from midnight, or null for an empty field
	 */
	public static Date toTime(String hhmmss) {
		if (isEmpty(hhmmss)) {
			return null;
		}
		final int hh = Integer.parseInt(hhmmss.substring(0, 2));
		final int mm = Integer.parseInt(hhmmss.substring(2, 4));
		final double ss = Double.parseDouble(hhmmss.substring(4));
		return new Date((hh * 3600 + mm * 60) * 1000L + Math.round(ss * 1000));
	}

	/**
	 * @param ddmmyyyy day, month and four-digit year
	 * @return midnight UTC of that day
	 */
	public static Date toDateFull(String ddmmyyyy) throws ParseException {
		return parseDate(ddmmyyyy, "ddMMyyyy");
	}

	/**
	 * @param ddmmyy RMC's date with a two-digit year
	 * @return midnight UTC of that day, or null for an empty field
	 */
	public static Date toDate(String ddmmyy) throws ParseException {
		return isEmpty(ddmmyy) ? null : parseDate(ddmmyy, "ddMMyy");
	}

	/**
	 * @param ddmm degrees and minutes as NMEA writes them, "ddmm.mmmm" or "dddmm.mmmm"
	 * @param hemisphere N, S, E or W; S and W give negative degrees
	 */
	public static double toDegrees(String ddmm, String hemisphere) {
		final double value = Double.parseDouble(ddmm.trim());
		final int degrees = (int) (value / 100);
		final double result = degrees + (value - degrees * 100) / 60;
		return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
	}

	/**
	 * @return the position, or null when either coordinate is empty
	 */
	public static Geopoint toGeopoint(String lat, String ns, String lon, String ew) {
		if (isEmpty(lat) || isEmpty(lon)) {
			return null;
		}
		return new Geopoint(toDegrees(lat, ns), toDegrees(lon, ew));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static Date parseDate(String s, String pattern) throws ParseException {
		final SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(UTC);
		format.setLenient(false);
		return format.parse(s);
	}
}
