/*
 * Reuses PacketGSA parsing as is, reporting only "GNGSA" as id and "GN" as talker, its parser
 * table key.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGNGSA extends PacketGSA {

	public PacketGNGSA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GNGSA";
	}
	
	@Override
	public String getTalker() {
		return "GN";
	}
	
}
