/*
 * Parsing comes from PacketRMC unchanged; this subclass only changes the id to "GNRMC" and the
 * talker to "GN".
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGNRMC extends PacketRMC {

	public PacketGNRMC(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GNRMC";
	}
	
	@Override
	public String getTalker() {
		return "GN";
	}
	
}
