/*
 * Holds an MTK system text message: parse copies the single field after the tag as a string,
 * unconverted, and getMessage and toString hand that text back as it was split from the sentence.
 */
package melrolin.android.common.nmea.mtk;

import melrolin.android.common.nmea.ObjectToString;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.exception.NMEAParserException;

/**
 * <p>System message ASCII Text.</p>
 * <p>$PMTK011,MTKGPS*08</p>
 */
public class PacketPMTK011 extends Packet {

    private String message;

    public PacketPMTK011(String[] nmeaSentenceArray) throws NMEAParserException {
        super(nmeaSentenceArray);
    }

    @Override
    public String getId() {
        return "PMTK011";
    }

	@Override
	public String getTalker() {
		return "PMTK";
	}

	@Override
	public String getType() {
		return "011";
	}

	@Override
	protected void parse(String[] s) throws NMEAParserException {
        message = s[1];
	}

	public String getMessage() {
		return message;
	}
	
	@Override
    public String toString() {
        return ObjectToString.on(this)
        		.add("message", message)
        		.toString();
    }

}
