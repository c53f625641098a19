/*
 * Simulates a GPS receiver without hardware by replaying a fixed set of NMEA sentences through the
 * GpsDeviceBase reader loop. Its position starts at the last network location, or at 0,0 when
 * there is none. Each cycle of seven sentences begins in update, which stamps the current UTC time
 * and date and moves the longitude 1e-4 degrees east. readData returns one sentence per call and
 * fills in time, date and position only in the GGA and RMC templates. It pauses 500 ms between
 * cycles.
 */
package melrolin.android.btgps.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import melrolin.android.common.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FakeGpsDevice extends GpsDeviceBase {
	private static final Logger log = new Logger("FakeGpsDevice");
	
	private LocationManager lm;
	/**
	 * Kept across cycles and changed in place, so the longitude keeps drifting for as long as the
	 * device runs.
	 */
	Location loc;
	
	String time;
	String date;
	/**
	 * The literal tokens time, latlon and date are placeholders that readData replaces with
	 * String.replace.
	 */
	String gga = "$GPGGA,time,latlon,2,4,0.8,68.9,M,48.5,M,,*7A";
	String rmc = "$GPRMC,time,A,latlon,001.0,070.6,date,002.9,W*7B";
	String gsa = "$GPGSA,A,3,,,,,,16,18,22,24,,,,1.4,0.8,1.1*30";
	String gsv1 = "$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74";
	String gsv2 = "$GPGSV,3,2,11,14,25,170,00,16,57,208,39,18,67,296,40,19,40,246,00*74";
	String gsv3 = "$GPGSV,3,3,11,22,42,067,42,24,14,311,43,27,05,244,00,,,,*4D";
	
	String gpgsa = "$GPGSA,A,3,09,16,23,26,27,31,46,51,,,,,1.3,0.7,1.2,1*23";
	String gpgsv1 = "$GPGSV,4,1,15,03,06,233,,07,05,290,,09,38,303,51,10,10,318,35,1*61";
	String gpgsv2 = "$GPGSV,4,2,15,16,81,245,48,19,05,184,,21,07,078,,23,58,265,53,1*67";
	String gpgsv3 = "$GPGSV,4,3,15,26,64,059,50,27,32,168,51,29,07,031,,31,29,103,50,1*67";
	String gpgsv4 = "$GPGSV,4,4,15,46,30,215,45,51,24,224,48,48,09,248,,,,,,1*57";
	
	/**
	 * Field initializers run in textual order, so each template must be declared above this line
	 * or it would be stored as null.
	 */
	String[] nmea = new String[]{gga, rmc, gpgsa, gpgsv1,gpgsv2,gpgsv3,gpgsv4};
	int seq = 0;
	
	SimpleDateFormat TF = new SimpleDateFormat("HHmmss.SSS");
	SimpleDateFormat DF = new SimpleDateFormat("ddMMyy");
	DecimalFormat DDMMMMMM;
	
	public FakeGpsDevice(Context ctx) {
		super(ctx);
		// NMEA times are in UTC, so both formatters are pinned to a UTC zone rather than the
		// device zone.
		TF.setTimeZone(TimeZone.getTimeZone("Zulu"));
		DF.setTimeZone(TimeZone.getTimeZone("Zulu"));
		// Locale.US keeps the decimal separator a dot on devices whose locale uses a comma, which
		// would break the comma-separated fields.
		DDMMMMMM = new DecimalFormat("000.0000", DecimalFormatSymbols.getInstance(Locale.US));
		
		lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc == null) {
			loc = new Location(LocationManager.NETWORK_PROVIDER);
			loc.setLatitude(0.0d);
			loc.setLongitude(0.0d);
		}
	}
	
	@Override
	public synchronized void start(String address) {
		// update must run before the task starts, because readData's replace calls throw on a null
		// time, date or latlon.
		update();
		super.start(address);
	}

	@Override
	public void send(String s) {
	}

	@Override
	protected void initConnection(String address) throws Exception {
		log.d("Connecting to BT GPS: " + address);
		log.d("Connecting to BT GPS: " + address + " OK");
	}

	@Override
	protected String readData() throws Exception {
		// After the seventh sentence, seq is 7. The eighth call waits 500 ms, and update resets
		// seq to 0 and refreshes the stamps. An interrupted sleep simply ends the pause early.
		if (seq >= nmea.length) {
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			update();
		}
		String s = nmea[seq];
		// Only the GGA and RMC templates, at indices 0 and 1, contain placeholders.
		if (seq==0 || seq==1) {
			s = s.replace("time", time).replace("date", date).replace("latlon", latlon);
		}
		seq++;
		return s;
	}

	@Override
	protected void close() {
		super.close();
	}

	private void update() {
		Date now = new Date();
		time = TF.format(now);
		date = DF.format(now);
		double lon = loc.getLongitude();
		// One step of 1e-4 degrees is about 11 m of eastward motion at the equator.
		loc.setLongitude(lon + 1e-4);
		latlon = toLatLon(loc);
		seq = 0;
	}
	
	/**
	 * Converts degrees to NMEA ddmm.mmmm, dropping the sign. For example, 12.5 gives dd 12 and mm
	 * 30.0, so it formats 1230.0 as "1230.0000".
	 */
	private String toDDMM_MMMM(double val) {
		double abs = Math.abs(val);
		int dd = (int)abs;
		double mm = (abs-dd) * 60;
		return DDMMMMMM.format(dd*100+mm);
	}
	
	private String latlon;
	/**
	 * The hemisphere letters carry the sign that toDDMM_MMMM drops. For example, lat -33.5 and lon
	 * 151.25 yield "3330.0000,S,15115.0000,E".
	 */
	private String toLatLon(Location loc) {
		StringBuffer sb = new StringBuffer();
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		sb.append(toDDMM_MMMM(lat));
		sb.append(lat>=0 ? ",N," : ",S,");
		sb.append(toDDMM_MMMM(lon));
		sb.append(lon>=0 ? ",E" : ",W");
		return sb.toString();
	}
}
