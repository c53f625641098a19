/*
 * Reuses PacketVTG field parsing and overrides only id and talker to "GLVTG" and "GL"; getType
 * stays inherited.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGLVTG extends PacketVTG {

	public PacketGLVTG(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GLVTG";
	}
	
	@Override
	public String getTalker() {
		return "GL";
	}
	
}
