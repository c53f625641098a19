/*
 * Parsing comes entirely from PacketRMC; this subclass only changes the id to "GLRMC" and the
 * talker to "GL".
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGLRMC extends PacketRMC {

	public PacketGLRMC(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GLRMC";
	}
	
	@Override
	public String getTalker() {
		return "GL";
	}
	
}
