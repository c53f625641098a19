/*
 * Holds the UTC time, date and local zone offset from a ZDA sentence. parse reads the tokens
 * NMEAParser produced, with index 0 being the type name. It builds separate date and time values
 * with ParserHelper and combines them into dateTime, and the getters return these stored values.
 * The GL and GN variants change only id and talker.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

import java.util.Date;

public class PacketZDA extends Packet {

	private Date dateTime;
	private Date date;
	private Date time;
	private int localOffsetHours;
	private int localOffsetMinutes;
	
	public PacketZDA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GPZDA";
	}
	
	@Override
	public String getTalker() {
		return "GP";
	}
	
	@Override
	public String getType() {
		return "ZDA";
	}
	
	@Override
	protected void parse(String[] s) throws NMEAParserException {
		try
		{
			/**
			 * $GPZDA,hhmmss.ss,dd,mm,yyyy, xx, yy*cc<CR><LF>
			 *-------------------------------------------------------   
			 *   <1>  <2> <3> <4> <5> <6> <7>
			 *-------------------------------------------------------   
			 *   <1> Time (UTC) hhmmss.ss
			 *-------------------------------------------------------   
			 *   <2> Day, ranging between 01 and 31
			 *-------------------------------------------------------   
			 *   <3> Month, ranging between 01 and 12
			 *-------------------------------------------------------   
			 *   <4> Year
			 *-------------------------------------------------------   
			 *   <5> Local time zone offset from UTC in hours
			 *-------------------------------------------------------   
			 *   <6> Local time zone offset from UTC, ranging between 0 and 59 in minutes
			 *-------------------------------------------------------   
			 *   <7> *cc Mandatory checksum
			 *-------------------------------------------------------
			 */
			
			this.time = ParserHelper.toTime(s[1]);
			// Day, month and year arrive as three tokens and are joined into one ddmmyyyy string
			// for toDateFull. A two-digit day and month plus a four-digit year give eight
			// characters.
			String ddmmyyyy = s[2] + s[3] + s[4];
	    	this.date = ParserHelper.toDateFull(ddmmyyyy);
			// Adds the two millisecond values, so date and time must both be parsed first. A null
			// from either helper would throw here and be wrapped below.
			this.dateTime = new Date(date.getTime() + time.getTime());
			this.localOffsetHours = ParserHelper.toInt(s[5]);
			// tokenize has already stripped the '*' checksum, so s[6], the minute offset, is the
			// last token read. Fewer than seven tokens raise an index error, which is wrapped as
			// NMEAParserException.
			this.localOffsetMinutes = ParserHelper.toInt(s[6]);
		} catch (Exception e) {
			throw new NMEAParserException(e);
		}
	}
	
	public Date getDateTime() {
		return dateTime;
	}

	public Date getDate() {
		return date;
	}

	public Date getTime() {
		return time;
	}

	public int getLocalOffsetHours() {
		return localOffsetHours;
	}

	public int getLocalOffsetMinutes() {
		return localOffsetMinutes;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("dateTime", dateTime)
				.add("localOffsetHours", localOffsetHours)
				.add("localOffsetMinutes", localOffsetMinutes)
				.toString();
	}
	
}
