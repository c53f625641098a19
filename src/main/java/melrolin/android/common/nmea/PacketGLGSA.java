/*
 * Reuses PacketGSA parsing unchanged; only the id "GLGSA" and the talker "GL" differ, matching its
 * parser table key.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGLGSA extends PacketGSA {

	public PacketGLGSA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GLGSA";
	}
	
	@Override
	public String getTalker() {
		return "GL";
	}
	
}
