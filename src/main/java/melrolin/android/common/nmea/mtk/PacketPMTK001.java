/*
 * Holds an MTK acknowledge packet. The Packet base receives the split sentence, and parse turns
 * the command and flag fields into integers through ParserHelper. The getters and toString then
 * expose those two numbers.
 */
package melrolin.android.common.nmea.mtk;

import melrolin.android.common.nmea.ObjectToString;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.ParserHelper;
import melrolin.android.common.nmea.exception.NMEAParserException;

/**
 * <p>Acknowledge.</p>
 * <p>$PMTK001,wCmd,wFlag*hh<CR><LF></p>
 */
public class PacketPMTK001 extends Packet {

    private int command;
    private int flag;

    public PacketPMTK001(String[] nmeaSentenceArray) throws NMEAParserException {
        super(nmeaSentenceArray);
    }

    @Override
    public String getId() {
        return "PMTK001";
    }

    @Override
    public String getTalker() {
        return "PMTK";
    }

    @Override
    public String getType() {
        return "001";
    }

    @Override
    protected void parse(String[] s) throws NMEAParserException {
        command = ParserHelper.toInt(s[1]);
        flag = ParserHelper.toInt(s[2]);
    }
    
    public int getCommand() {
		return command;
	}

	public int getFlag() {
		return flag;
	}

	@Override
    public String toString() {
        return ObjectToString.on(this)
        		.add("command", command)
        		.add("flag", flag)
        		.toString();
    }

}
