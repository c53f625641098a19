/*
 * Holds the MTK boot notification: parse keeps the first field after the tag as raw text with no
 * numeric conversion, so leading zeros in a value like 001 survive in getMessage and toString.
 */
package melrolin.android.common.nmea.mtk;

import melrolin.android.common.nmea.ObjectToString;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.exception.NMEAParserException;

/**
 * <p>Module booted.</p>
 * <p>$PMTK010,001*2E</p>
 */
public class PacketPMTK010 extends Packet {

	private String message;

	public PacketPMTK010(String[] nmeaSentenceArray) throws NMEAParserException {
		super(nmeaSentenceArray);
	}

	@Override
	public String getId() {
		return "PMTK010";
	}

	@Override
	public String getTalker() {
		return "PMTK";
	}

	@Override
	public String getType() {
		return "010";
	}

	@Override
	protected void parse(String[] s) throws NMEAParserException {
		message = s[1];
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
        		.add("message", message)
        		.toString();
	}

}
