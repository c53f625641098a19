package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

import java.util.Date;

/**
 * Fix data. Token 0 is the address, so s[n] is field n.
 */
public class PacketGGA extends Packet {

	private Date time;
	private Geopoint position;
	private int fixQuality;
	private int numberOfSatellites;
	private double hdop;
	private double altitude;
	private double geoidSeparation;

	public PacketGGA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}

	@Override
	public String getId() {
		return "GPGGA";
	}

	@Override
	public String getTalker() {
		return "GP";
	}

	@Override
	public String getType() {
		return "GGA";
	}

	/**
	 * $GPGGA,hhmmss.ss,ddmm.mmmm,N,dddmm.mmmm,E,quality,satellites,hdop,altitude,M,separation,M,
	 * age,station*cc
	 */
	@Override
	protected void parse(String[] s) throws NMEAParserException {
		try {
			this.time = ParserHelper.toTime(s[1]);
			this.position = ParserHelper.toGeopoint(s[2], s[3], s[4], s[5]);
			this.fixQuality = ParserHelper.toInt(s[6]);
			this.numberOfSatellites = ParserHelper.toInt(s[7]);
			this.hdop = ParserHelper.toDouble(s[8], Double.NaN);
			this.altitude = ParserHelper.toDouble(s[9], Double.NaN);
			this.geoidSeparation = ParserHelper.toDouble(s[11], Double.NaN);
		} catch (Exception e) {
			throw new NMEAParserException(e);
		}
	}

	public Date getTime() {
		return time;
	}

	/**
	 * @return null while the receiver reports no position
	 */
	public Geopoint getPosition() {
		return position;
	}

	public int getFixQuality() {
		return fixQuality;
	}

	public int getNumberOfSatellites() {
		return numberOfSatellites;
	}

	public double getHdop() {
		return hdop;
	}

	/**
	 * @return height above mean sea level (the geoid) in meters
	 */
	public double getAltitude() {
		return altitude;
	}

	public double getGeoidSeparation() {
		return geoidSeparation;
	}

	/**
	 * @return height above the WGS84 ellipsoid: the altitude plus the geoid separation, when the
	 * receiver gives one
	 */
	public double getGeoidCorrectedAltitude() {
		return Double.isNaN(geoidSeparation) ? altitude : altitude + geoidSeparation;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("time", time)
				.add("position", position)
				.add("fixQuality", fixQuality)
				.add("numberOfSatellites", numberOfSatellites)
				.add("hdop", hdop)
				.add("altitude", altitude)
				.add("geoidSeparation", geoidSeparation)
				.toString();
	}
}
