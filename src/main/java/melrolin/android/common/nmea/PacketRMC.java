package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

import java.util.Date;

/**
 * Recommended minimum data. Token 0 is the address, so s[n] is field n.
 */
public class PacketRMC extends Packet {

	private Date time;
	private String status;
	private Geopoint position;
	private double groundSpeed;
	private double trackAngle;
	private Date date;
	private Date dateTime;

	public PacketRMC(String[] tokens) throws NMEAParserException {
		super(tokens);
	}

	@Override
	public String getId() {
		return "GPRMC";
	}

	@Override
	public String getTalker() {
		return "GP";
	}

	@Override
	public String getType() {
		return "RMC";
	}

	/**
	 * $GPRMC,hhmmss.ss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,track,ddmmyy,variation,E,mode,status*cc
	 */
	@Override
	protected void parse(String[] s) throws NMEAParserException {
		try {
			this.time = ParserHelper.toTime(s[1]);
			this.status = s[2];
			this.position = ParserHelper.toGeopoint(s[3], s[4], s[5], s[6]);
			this.groundSpeed = ParserHelper.toDouble(s[7], -1);
			this.trackAngle = ParserHelper.toDouble(s[8], -1);
			this.date = ParserHelper.toDate(s[9]);
			this.dateTime = date != null && time != null ? new Date(date.getTime() + time.getTime()) : null;
		} catch (Exception e) {
			throw new NMEAParserException(e);
		}
	}

	public Date getTime() {
		return time;
	}

	/**
	 * @return "A" for valid data, "V" for a warning
	 */
	public String getStatus() {
		return status;
	}

	public Geopoint getPosition() {
		return position;
	}

	/**
	 * @return speed over ground in knots, -1 when not given
	 */
	public double getGroundSpeed() {
		return groundSpeed;
	}

	/**
	 * @return track made good in degrees true, -1 when not given
	 */
	public double getTrackAngle() {
		return trackAngle;
	}

	public Date getDate() {
		return date;
	}

	public Date getDateTime() {
		return dateTime;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("dateTime", dateTime)
				.add("status", status)
				.add("position", position)
				.add("groundSpeed", groundSpeed)
				.add("trackAngle", trackAngle)
				.toString();
	}
}
