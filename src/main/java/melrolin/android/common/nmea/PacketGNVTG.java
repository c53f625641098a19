/*
 * Reuses PacketVTG field parsing and overrides only id and talker to "GNVTG" and "GN"; getType
 * stays inherited.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGNVTG extends PacketVTG {

	public PacketGNVTG(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GNVTG";
	}
	
	@Override
	public String getTalker() {
		return "GN";
	}
	
}
