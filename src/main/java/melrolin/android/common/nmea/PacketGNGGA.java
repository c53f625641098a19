/*
 * Keeps PacketGGA parsing unchanged; only the id "GNGGA" and the talker "GN" differ, as keyed in
 * NMEAParser.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGNGGA extends PacketGGA {

	public PacketGNGGA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}

	@Override
	public String getId() {
		return "GNGGA";
	}
	
	@Override
	public String getTalker() {
		return "GN";
	}

}
