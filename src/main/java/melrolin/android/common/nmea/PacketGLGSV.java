/*
 * Keeps all PacketGSV parsing and only reports "GLGSV" as id and "GL" as talker, the key
 * NMEAParser maps here.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGLGSV extends PacketGSV {

	public PacketGLGSV(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GLGSV";
	}
	
	@Override
	public String getTalker() {
		return "GL";
	}
	
}
