/*
 * Holds the MTK SBAS status: parse stores the field after the tag as an int, isSBASEnabled reduces
 * it to a boolean, and toString shows the raw number.
 */
package melrolin.android.common.nmea.mtk;

import melrolin.android.common.nmea.ObjectToString;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.ParserHelper;
import melrolin.android.common.nmea.exception.NMEAParserException;

/**
 * <p>SBAS Status.</p>
 * <p>$PMTK513,1*28</p>
 */
public class PacketPMTK513 extends Packet {

    private int sbas;

    public PacketPMTK513(String[] nmeaSentenceArray) throws NMEAParserException {
        super(nmeaSentenceArray);
    }

    @Override
    public String getId() {
        return "PMTK513";
    }

	@Override
	public String getTalker() {
		return "PMTK";
	}

	@Override
	public String getType() {
		return "513";
	}

	@Override
	protected void parse(String[] s) throws NMEAParserException {
        sbas = ParserHelper.toInt(s[1]);
	}

	/**
	 * Only the exact value 1 counts as enabled, so the class comment's example field of 1 gives
	 * true, while 0, 2 or any other integer gives false.
	 */
	public boolean isSBASEnabled() {
		return sbas == 1;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("sbas", sbas)
				.toString();
	}

}
