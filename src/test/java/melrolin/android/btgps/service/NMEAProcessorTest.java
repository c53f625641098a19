/*
 * Feeds single NMEA sentences to NMEAProcessor and checks which GPSData flags each one returns and
 * what the shared GPSData holds afterwards. The flags from sentences with the same fix time
 * accumulate. A new fix time begins a new GPSData, and the object returned earlier keeps its
 * values. The tests also cover the status flag on fix-quality changes, how satellites from several
 * talkers are merged, the geoid setting, and the accuracy derived from HDOP.
 */
package melrolin.android.btgps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.Host;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.common.nmea.PacketGSV;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NMEAProcessorTest {
	/**
	 * %d is the fix-quality field, filled in by each test.
	 */
	static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,%d,08,0.9,545.4,M,46.9,M,,*47";
	static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";

	NMEAProcessor processor;

	@Before
	public void setUp() {
		Host.newProcess();
		// A fresh process and processor per test, so no flags or satellites carry over.
		processor = new NMEAProcessor(Host.app());
	}

	int process(String nmea) {
		return processor.processNMEA(BTGPSUtils.fromNMEA(nmea));
	}

	@Test
	public void flagsAccumulateUntilTheNextFixTime() {
		assertEquals(GPSData.TIME | GPSData.STATUS | GPSData.LOCATION | GPSData.ALTITUDE,
				process(String.format(GGA, 1)));
		assertEquals(GPSData.TIME | GPSData.LOCATION | GPSData.SPEED | GPSData.TRACK, process(RMC));
		assertEquals(GPSData.FIX_MODE | GPSData.SATELLITE, process("$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39"));
		assertEquals(GPSData.SPEED | GPSData.TRACK, process("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48"));
		// The eight flags seen so far together make 0xff.
		assertEquals(0xff, processor.getGPSData().getUpdateFlags());
		GPSData first = processor.getGPSData();
		// RMC's date at midnight plus 123519 from the time field, which is (12*3600 + 35*60 + 19)
		// * 1000 = 45319000 ms.
		assertEquals(764380800000L + 45319000, first.getDateTime().getTime());

		// A new time, 123520, starts over, so only GGA's own flags remain.
		assertEquals(GPSData.TIME | GPSData.LOCATION | GPSData.ALTITUDE,
				process(String.format(GGA, 1).replace("123519", "123520")));
		assertEquals(GPSData.TIME | GPSData.LOCATION | GPSData.ALTITUDE, processor.getGPSData().getUpdateFlags());
		// The object fetched before the new time still holds 12:35:19.
		assertEquals(45319000, first.getTime());
	}

	@Test
	public void statusFlagFollowsFixQualityChanges() {
		// STATUS is set only when fix quality changes: 0 to 0 no, 0 to 1 yes, 1 to 1 no, 1 to 2
		// yes, 2 to 0 yes.
		assertEquals(0, process(String.format(GGA, 0)) & GPSData.STATUS);
		assertEquals(GPSData.STATUS, process(String.format(GGA, 1)) & GPSData.STATUS);
		assertEquals(0, process(String.format(GGA, 1)) & GPSData.STATUS);
		assertEquals(GPSData.STATUS, process(String.format(GGA, 2)) & GPSData.STATUS);
		assertEquals(GPSData.STATUS, process(String.format(GGA, 0)) & GPSData.STATUS);
		assertEquals(0, processor.getGPSData().getFixQuality());
	}

	@Test
	public void satellitesOfAllTalkersShowTogether() {
		// The first of two GPGSV parts returns no flag; SATELLITE comes only when the set is
		// complete.
		assertEquals(0, process("$GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,*75"));
		assertEquals(GPSData.SATELLITE, process("$GPGSV,2,2,05,15,40,083,46*75"));
		assertEquals(GPSData.SATELLITE, process("$GLGSV,1,1,02,65,40,083,46,66,17,308,41*75"));
		process("$GNGSA,A,3,01,02,,,,,,,,,,,2.5,1.3,2.1,1*39");
		process("$GNGSA,A,3,65,,,,,,,,,,,,2.5,1.3,2.1,2*39");
		GPSData gd = processor.getGPSData();
		// Five GP satellites and two GL satellites are shown together.
		assertEquals(7, gd.getSatellitesInView());
		assertEquals(7, gd.getSatellites().size());
		for (PacketGSV.Satellite s : gd.getSatellites()) {
			// Satellite 14 has an empty SNR field, which gives a negative value.
			assertEquals(s.getNmeaId() == 14 ? -1 : 1, Integer.signum(s.getSnr()));
		}
		// The trailing 1 and 2 on the GNGSA lines select the system, and their active lists are
		// merged.
		assertTrue(gd.getActiveSatellites().containsAll(Arrays.asList(1, 2, 65)));
		assertEquals(3, gd.getActiveSatellites().size());

		process(RMC);
		// After RMC, the next GSA replaces the earlier active lists instead of adding to them.
		process("$GNGSA,A,3,12,,,,,,,,,,,,2.5,1.3,2.1,1*39");
		assertEquals(Arrays.asList(12), processor.getGPSData().getActiveSatellites());
	}

	@Test
	public void geoidCorrectionAsTheSettingSays() {
		process(String.format(GGA, 1));
		assertEquals(545.4, processor.getGPSData().getAltitude(), 1e-9);
		Host.setting(Constants.PREF_APPLY_GEOID_CORRECTION, true);
		process(String.format(GGA, 1));
		// Geoid correction adds 46.9 to 545.4, giving 592.3.
		assertEquals(592.3, processor.getGPSData().getAltitude(), 1e-9);
	}

	@Test
	public void accuracyFromHdopAndFixQuality() {
		assertEquals(0f, BTGPSUtils.getAccuracy(0.9, GPSData.FIX_QUALITY_INVALID), 0);
		// The expected values are five times the HDOP for a GPS fix and three times for DGPS. An
		// invalid fix or a NaN HDOP gives 0.
		assertEquals(4.5f, BTGPSUtils.getAccuracy(0.9, GPSData.FIX_QUALITY_GPS), 1e-6);
		assertEquals(2.7f, BTGPSUtils.getAccuracy(0.9, GPSData.FIX_QUALITY_DGPS), 1e-6);
		assertEquals(0f, BTGPSUtils.getAccuracy(Double.NaN, GPSData.FIX_QUALITY_GPS), 0);
	}
}
