package melrolin.android.btgps.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import melrolin.android.btgps.data.GPSData;
import melrolin.android.common.Logger;
import melrolin.android.common.nmea.NMEAParser;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.PacketGGA;
import melrolin.android.common.nmea.exception.NMEAParserException;

public class BTGPSUtils {
	private static final Logger log = new Logger("BTGPSUtils");

	/**
	 * User equivalent range error in meters: what one unit of HDOP is worth, with and without
	 * differential correction.
	 */
	private static final float UERE_GPS = 5f;
	private static final float UERE_DGPS = 3f;

	private static final NMEAParser parser = new NMEAParser();

	/**
	 * @return the parsed sentence, or null where it can't be parsed
	 */
	public static Packet fromNMEA(String nmea) {
		try {
			return parser.parse(nmea);
		} catch (NMEAParserException e) {
			log.d("Skipping sentence: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the estimated horizontal accuracy in meters, 0 without a fix
	 */
	public static float getAccuracy(double hdop, int fixQuality) {
		if (fixQuality == GPSData.FIX_QUALITY_INVALID || Double.isNaN(hdop)) {
			return 0f;
		}
		return (float) hdop * (fixQuality == GPSData.FIX_QUALITY_DGPS ? UERE_DGPS : UERE_GPS);
	}

	public static float getAccuracy(PacketGGA gga) {
		return getAccuracy(gga.getHdop(), gga.getFixQuality());
	}

	/**
	 * @return whether the system lets this app provide mock locations
	 */
	public static boolean isMockLocationAllowed(Context ctx) {
		final AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
		return ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
				ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}
}
