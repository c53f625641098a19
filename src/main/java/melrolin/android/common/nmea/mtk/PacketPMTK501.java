/*
 * Holds the MTK DGPS mode status: parse converts the single field after the tag to an int through
 * ParserHelper, and getDgpsMode and toString report that number as is, without mapping it to named
 * modes.
 */
package melrolin.android.common.nmea.mtk;

import melrolin.android.common.nmea.ObjectToString;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.ParserHelper;
import melrolin.android.common.nmea.exception.NMEAParserException;

/**
 * <p>DGPS mode Status.</p>
 * <p>$PMTK501,0*2E</p>
 */
public class PacketPMTK501 extends Packet {

    private int dgpsMode;
    
    public PacketPMTK501(String[] nmeaSentenceArray) throws NMEAParserException {
        super(nmeaSentenceArray);
    }

    @Override
    public String getId() {
        return "PMTK501";
    }

	@Override
	public String getTalker() {
		return "PMTK";
	}

	@Override
	public String getType() {
		return "501";
	}

	@Override
	protected void parse(String[] s) throws NMEAParserException {
        dgpsMode = ParserHelper.toInt(s[1]);
	}

	public int getDgpsMode() {
		return dgpsMode;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("dgpsMode", dgpsMode)
				.toString();
	}
	
	

}
