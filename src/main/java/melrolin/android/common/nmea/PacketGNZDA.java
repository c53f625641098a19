/*
 * Inherits PacketZDA parsing unchanged and reports "GNZDA" as id and "GN" as talker; getType is
 * inherited.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGNZDA extends PacketZDA {

	public PacketGNZDA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GNZDA";
	}
	
	@Override
	public String getTalker() {
		return "GN";
	}
}
