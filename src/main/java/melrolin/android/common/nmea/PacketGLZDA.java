/*
 * Inherits PacketZDA parsing unchanged and reports "GLZDA" as id and "GL" as talker; getType is
 * inherited.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketGLZDA extends PacketZDA {

	public PacketGLZDA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	@Override
	public String getId() {
		return "GLZDA";
	}
	
	@Override
	public String getTalker() {
		return "GL";
	}
	
}
