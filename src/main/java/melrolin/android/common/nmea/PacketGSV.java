/*
 * Parses one sentence of a multi-sentence GSV set: the size of the set, this sentence's place in
 * it, the total in view, and the satellites this sentence lists. Each satellite takes the packet's
 * talker, so satellites from several sentences can be gathered by talker. Any failure while
 * reading the tokens leaves as NMEAParserException.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

import java.util.ArrayList;
import java.util.List;

/**
 * Satellites in view, up to four a sentence. Token 0 is the address, so s[n] is field n. An NMEA
 * 4.1 signal id may follow the last satellite.
 */
public class PacketGSV extends Packet {

	private int numberOfSentences;
	private int sentenceNumber;
	private int satellitesInView;
	/**
	 * Holds only the slots that carry an id, so it may have fewer than four entries.
	 */
	private Satellite[] satellites;

	public PacketGSV(String[] tokens) throws NMEAParserException {
		super(tokens);
	}

	@Override
	public String getId() {
		return "GPGSV";
	}

	@Override
	public String getTalker() {
		return "GP";
	}

	@Override
	public String getType() {
		return "GSV";
	}

	/**
	 * $GPGSV,sentences,number,inview,id,elevation,azimuth,snr,...*cc. Empty satellite slots are
	 * skipped; an empty elevation or azimuth is -1, and so is an empty SNR (not tracking).
	 */
	@Override
	protected void parse(String[] s) throws NMEAParserException {
		try {
			this.numberOfSentences = ParserHelper.toInt(s[1]);
			this.sentenceNumber = ParserHelper.toInt(s[2]);
			this.satellitesInView = ParserHelper.toInt(s[3]);
			final List<Satellite> sats = new ArrayList<Satellite>();
			// Reads whole groups of four starting at token 4; e.g. 20 tokens give groups at 4, 8,
			// 12 and 16, while a trailing 21st token, the signal id, starts no group because 24
			// exceeds 21.
			for (int i = 4; i + 4 <= s.length; i += 4) {
				// A blank id marks an empty slot and adds no satellite, so the count in view comes
				// from token 3 and not from the length of this array.
				if (s[i].length() > 0) {
					sats.add(new Satellite(getTalker(), ParserHelper.toInt(s[i]),
							ParserHelper.toInt(s[i + 1], -1), ParserHelper.toInt(s[i + 2], -1),
							ParserHelper.toInt(s[i + 3], -1)));
				}
			}
			this.satellites = sats.toArray(new Satellite[sats.size()]);
		} catch (Exception e) {
			throw new NMEAParserException(e);
		}
	}

	public int getNumberOfSentences() {
		return numberOfSentences;
	}

	public int getSentenceNumber() {
		return sentenceNumber;
	}

	public int getSatellitesInView() {
		return satellitesInView;
	}

	public Satellite[] getSatellites() {
		return satellites;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("numberOfSentences", numberOfSentences)
				.add("sentenceNumber", sentenceNumber)
				.add("satellitesInView", satellitesInView)
				.add("satellites", satellites)
				.toString();
	}

	public static class Satellite {
		/**
		 * Copied from the packet, so each satellite keeps its talker after satellites from several
		 * packets are merged.
		 */
		private final String talker;
		private final int nmeaId;
		private final int elevation;
		private final int azimuth;
		private final int snr;

		public Satellite(String talker, int nmeaId, int elevation, int azimuth, int snr) {
			this.talker = talker;
			this.nmeaId = nmeaId;
			// Elevation and azimuth are -1 when the sentence left them blank.
			this.elevation = elevation;
			this.azimuth = azimuth;
			this.snr = snr;
		}

		public String getTalker() {
			return talker;
		}

		public int getNmeaId() {
			return nmeaId;
		}

		public int getElevation() {
			return elevation;
		}

		public int getAzimuth() {
			return azimuth;
		}

		/**
		 * @return signal to noise ratio in dB, -1 while not tracking
		 */
		public int getSnr() {
			return snr;
		}

		@Override
		public String toString() {
			return ObjectToString.on(this)
					.add("talker", talker)
					.add("nmeaId", nmeaId)
					.add("elevation", elevation)
					.add("azimuth", azimuth)
					.add("snr", snr)
					.toString();
		}
	}
}
