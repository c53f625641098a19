package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

/**
 * One parsed NMEA sentence. The constructor hands the tokens to {@link #parse(String[])}, so
 * fields set there must carry no initializer in subclasses.
 */
public abstract class Packet {

	public Packet(String[] tokens) throws NMEAParserException {
		parse(tokens);
	}

	/**
	 * @return talker and type, e.g. "GPGGA"
	 */
	public abstract String getId();

	public abstract String getTalker();

	public abstract String getType();

	/**
	 * @param tokens token 0 is the address field, the fields follow in order
	 */
	protected abstract void parse(String[] tokens) throws NMEAParserException;
}
