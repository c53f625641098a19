/*
 * Parses the fields of a GSA sentence into a fix mode, up to twelve active satellite ids and three
 * dilution values. Packet's constructor calls parse with the split tokens, so the fields are set
 * before the subclass constructor body runs. Any failure while reading the tokens, including too
 * few of them, leaves as NMEAParserException.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

import java.util.ArrayList;
import java.util.List;

/**
 * Active satellites and dilution of precision. Token 0 is the address, so s[n] is field n. An
 * NMEA 4.1 system id may follow VDOP.
 */
public class PacketGSA extends Packet {

	/**
	 * These fields have no initializers, because an initializer would run after parse and
	 * overwrite the parsed value.
	 */
	private String mode;
	private int fixMode;
	private List<Integer> activeSatellites;
	private double pdop;
	private double hdop;
	private double vdop;

	public PacketGSA(String[] tokens) throws NMEAParserException {
		super(tokens);
	}

	@Override
	public String getId() {
		return "GPGSA";
	}

	@Override
	public String getTalker() {
		return "GP";
	}

	@Override
	public String getType() {
		return "GSA";
	}

	/**
	 * $GPGSA,A,3,id1,...,id12,pdop,hdop,vdop*cc
	 */
	@Override
	protected void parse(String[] s) throws NMEAParserException {
		try {
			this.mode = s[1];
			this.fixMode = ParserHelper.toInt(s[2]);
			this.activeSatellites = new ArrayList<Integer>();
			// Tokens 3 to 14 are the twelve id slots; empty slots are skipped, so 3 ids and 9
			// blanks give a list of 3.
			for (int i = 3; i < 15; i++) {
				if (s[i].length() > 0) {
					activeSatellites.add(ParserHelper.toInt(s[i]));
				}
			}
			this.pdop = ParserHelper.toDouble(s[15], Double.NaN);
			this.hdop = ParserHelper.toDouble(s[16], Double.NaN);
			// A system id after VDOP, at index 18, is not read.
			this.vdop = ParserHelper.toDouble(s[17], Double.NaN);
		} catch (Exception e) {
			throw new NMEAParserException(e);
		}
	}

	/**
	 * @return "A" for automatic, "M" for manual 2D/3D selection
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @return 1 no fix, 2 2D, 3 3D
	 */
	public int getFixMode() {
		return fixMode;
	}

	public List<Integer> getActiveSatellites() {
		return activeSatellites;
	}

	public double getPdop() {
		return pdop;
	}

	public double getHdop() {
		return hdop;
	}

	public double getVdop() {
		return vdop;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("mode", mode)
				.add("fixMode", fixMode)
				.add("activeSatellites", activeSatellites)
				.add("pdop", pdop)
				.add("hdop", hdop)
				.add("vdop", vdop)
				.toString();
	}
}
