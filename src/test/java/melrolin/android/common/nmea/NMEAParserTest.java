/*
 * Parses literal NMEA and MTK sentences with NMEAParser and checks the packet class and field
 * values. It covers coordinate conversion, the talker prefix and empty fields, which give null,
 * NaN or -1. It also covers optional trailing system or signal ids and a line that starts with the
 * tail of a cut sentence. assertFails requires the exact NMEAParserException subclass for empty,
 * unsupported and malformed input.
 */
package melrolin.android.common.nmea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import melrolin.android.common.nmea.exception.InvalidFormatException;
import melrolin.android.common.nmea.exception.NMEAParserException;
import melrolin.android.common.nmea.exception.UnsupportedSentenceException;
import melrolin.android.common.nmea.mtk.PacketPMTK001;
import melrolin.android.common.nmea.mtk.PacketPMTK010;
import melrolin.android.common.nmea.mtk.PacketPMTK011;
import melrolin.android.common.nmea.mtk.PacketPMTK501;
import melrolin.android.common.nmea.mtk.PacketPMTK513;

import java.util.Arrays;

public class NMEAParserTest {
	private final NMEAParser parser = new NMEAParser();

	/** 1994-03-23 00:00 UTC */
	private static final long MARCH_23_1994 = 764380800000L;

	@Test
	public void gga() throws Exception {
		PacketGGA gga = (PacketGGA) parser.parse("$GPGGA,123519.25,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
		// Fractional seconds are kept: 123519.25 is (12*3600 + 35*60 + 19) * 1000 + 250 ms.
		assertEquals((12 * 3600 + 35 * 60 + 19) * 1000L + 250, gga.getTime().getTime());
		// 4807.038 is degrees and minutes, 48 + 7.038/60 = 48.1173. Longitude 01131.000 gives 11 +
		// 31/60.
		assertEquals(48.1173, gga.getPosition().getLatitude(), 1e-9);
		assertEquals(11.516667, gga.getPosition().getLongitude(), 1e-6);
		assertEquals(48117300, gga.getPosition().getLatitudeE6());
		assertEquals(1, gga.getFixQuality());
		assertEquals(8, gga.getNumberOfSatellites());
		assertEquals(0.9, gga.getHdop(), 1e-9);
		assertEquals(545.4, gga.getAltitude(), 1e-9);
		// The geoid-corrected altitude adds the separation field: 545.4 + 46.9 = 592.3.
		assertEquals(592.3, gga.getGeoidCorrectedAltitude(), 1e-9);

		Packet gn = parser.parse("$GNGGA,001043.00,4404.14036,N,12118.85961,W,1,12,0.98,1113.0,M,-21.3,M,,*47");
		// A GN talker gives the GN packet subclass and keeps GN as its talker.
		assertTrue(gn instanceof PacketGNGGA);
		assertEquals("GN", gn.getTalker());

		// the line starts with the tail of a cut sentence
		gga = (PacketGGA) parser.parse("0.9,545.4,M,46.9,M,,*47$GPGGA,123519,4807.038,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*47");
		// Parsing starts at the $, so the result holds the complete sentence's seven satellites,
		// not the eight from the tail before it.
		assertEquals(7, gga.getNumberOfSatellites());
	}

	@Test
	public void rmc() throws Exception {
		PacketRMC rmc = (PacketRMC) parser.parse("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
		assertEquals("A", rmc.getStatus());
		assertEquals(22.4, rmc.getGroundSpeed(), 1e-9);
		assertEquals(84.4, rmc.getTrackAngle(), 1e-9);
		// getDate is midnight UTC of 230394, and getDateTime adds the 12:35:19 from the time
		// field.
		assertEquals(MARCH_23_1994, rmc.getDate().getTime());
		assertEquals(MARCH_23_1994 + 45319000, rmc.getDateTime().getTime());
		assertTrue(parser.parse("$GNRMC,123519,A,4807.038,N,01131.000,E,,,230394,,,A,V*6A") instanceof PacketGNRMC);
	}

	@Test
	public void southernAndWesternHemispheresAreNegative() throws Exception {
		PacketRMC rmc = (PacketRMC) parser.parse("$GLRMC,081836,A,3751.65,S,14507.36,W,000.0,360.0,130998,011.3,E*62");
		// S and W make the values negative: 37 + 51.65/60 = 37.860833 and 145 + 7.36/60 =
		// 145.122667.
		assertEquals(-37.860833, rmc.getPosition().getLatitude(), 1e-6);
		assertEquals(-145.122667, rmc.getPosition().getLongitude(), 1e-6);
	}

	@Test
	public void emptyFieldsGiveNoValue() throws Exception {
		// Empty fields give null for time and position, NaN for altitude, and -1 for RMC speed and
		// track.
		PacketGGA gga = (PacketGGA) parser.parse("$GPGGA,,,,,,0,00,,,M,,M,,*66");
		assertNull(gga.getTime());
		assertNull(gga.getPosition());
		assertEquals(0, gga.getFixQuality());
		assertTrue(Double.isNaN(gga.getAltitude()));
		PacketRMC rmc = (PacketRMC) parser.parse("$GPRMC,,V,,,,,,,,,,N*53");
		assertEquals("V", rmc.getStatus());
		assertNull(rmc.getPosition());
		assertNull(rmc.getDateTime());
		assertEquals(-1, rmc.getGroundSpeed(), 0);
		assertEquals(-1, rmc.getTrackAngle(), 0);
	}

	@Test
	public void gsaWithAndWithoutTheSystemId() throws Exception {
		PacketGSA gsa = (PacketGSA) parser.parse("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		assertEquals("A", gsa.getMode());
		assertEquals(3, gsa.getFixMode());
		// Empty satellite slots are skipped, and leading zeros are dropped.
		assertEquals(Arrays.asList(4, 5, 9, 12, 24), gsa.getActiveSatellites());
		assertEquals(2.5, gsa.getPdop(), 1e-9);
		assertEquals(1.3, gsa.getHdop(), 1e-9);
		assertEquals(2.1, gsa.getVdop(), 1e-9);
		// The trailing system id, 2, is accepted as an extra field.
		PacketGSA gn = (PacketGSA) parser.parse("$GNGSA,A,2,80,71,,,,,,,,,,,1.83,1.09,1.47,2*0E");
		assertEquals("GN", gn.getTalker());
		assertEquals(2, gn.getFixMode());
		assertEquals(1.47, gn.getVdop(), 1e-9);
	}

	@Test
	public void gsvWithAndWithoutTheSignalId() throws Exception {
		PacketGSV gsv = (PacketGSV) parser.parse("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75");
		assertEquals(2, gsv.getNumberOfSentences());
		assertEquals(1, gsv.getSentenceNumber());
		assertEquals(8, gsv.getSatellitesInView());
		// Part 1 of 2 carries four satellites, and each one takes its talker from the sentence.
		assertEquals(4, gsv.getSatellites().length);
		PacketGSV.Satellite s = gsv.getSatellites()[3];
		assertEquals("GP", s.getTalker());
		assertArrayEquals(new int[] { 14, 22, 228, 45 },
				new int[] { s.getNmeaId(), s.getElevation(), s.getAzimuth(), s.getSnr() });

		// In the GL sentence, an empty SNR or elevation gives -1. The trailing 1 after the empty
		// slots is accepted.
		PacketGSV gl = (PacketGSV) parser.parse("$GLGSV,3,3,09,81,42,067,,82,,,35,,,,,,,,,1*4D");
		assertEquals("GL", gl.getTalker());
		assertEquals(2, gl.getSatellites().length);
		assertEquals("GL", gl.getSatellites()[0].getTalker());
		assertEquals(-1, gl.getSatellites()[0].getSnr());
		assertEquals(-1, gl.getSatellites()[1].getElevation());
	}

	@Test
	public void zdaAndVtg() throws Exception {
		PacketZDA zda = (PacketZDA) parser.parse("$GPZDA,201530.00,04,07,2002,-1,30*60");
		// ZDA's date and time fields give the epoch value. The local offset fields are returned
		// separately and are not applied.
		assertEquals(1025813730000L, zda.getDateTime().getTime());
		assertEquals(-1, zda.getLocalOffsetHours());
		assertEquals(30, zda.getLocalOffsetMinutes());
		PacketVTG vtg = (PacketVTG) parser.parse("$GNVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
		assertEquals("GN", vtg.getTalker());
		assertEquals(54.7, vtg.getTrueTrackMadeGood(), 1e-9);
		assertEquals(5.5, vtg.getGroundSpeedKnots(), 1e-9);
		assertEquals(10.2, vtg.getGroundSpeedKmh(), 1e-9);
	}

	@Test
	public void mtkSentences() throws Exception {
		PacketPMTK001 ack = (PacketPMTK001) parser.parse("$PMTK001,604,3*32");
		assertEquals(604, ack.getCommand());
		assertEquals(3, ack.getFlag());
		assertEquals("001", ((PacketPMTK010) parser.parse("$PMTK010,001*2E")).getMessage());
		assertEquals("MTKGPS", ((PacketPMTK011) parser.parse("$PMTK011,MTKGPS*08")).getMessage());
		assertEquals(2, ((PacketPMTK501) parser.parse("$PMTK501,2*28")).getDgpsMode());
		assertTrue(((PacketPMTK513) parser.parse("$PMTK513,1*28")).isSBASEnabled());
		assertFalse(((PacketPMTK513) parser.parse("$PMTK513,0*29")).isSBASEnabled());
	}

	@Test
	public void failures() throws Exception {
		// Empty and null input are format errors. GLL and GN-talker GSV are unsupported. A bad
		// digit in the time, too few GSA fields, day 33 and a non-numeric ack field are plain
		// parser errors.
		assertFails("", InvalidFormatException.class);
		assertFails(null, InvalidFormatException.class);
		assertFails("$GPGLL,4916.45,N,12311.12,W,225444,A*31", UnsupportedSentenceException.class);
		assertFails("$GNGSV,1,1,01,05,40,083,46*75", UnsupportedSentenceException.class);
		assertFails("$GPGGA,12a519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", NMEAParserException.class);
		assertFails("$GPGSA,A,3,04*39", NMEAParserException.class);
		assertFails("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,233394,003.1,W*6A", NMEAParserException.class);
		assertFails("$PMTK001,ack*32", NMEAParserException.class);
	}

	/**
	 * The exact class is compared, so a subclass thrown where the base class is expected fails.
	 * Exceptions outside NMEAParserException escape the catch and fail the test as errors.
	 */
	private void assertFails(String nmea, Class<? extends NMEAParserException> expected) {
		try {
			parser.parse(nmea);
			fail(nmea);
		} catch (NMEAParserException e) {
			assertEquals(nmea, expected, e.getClass());
		}
	}
}
