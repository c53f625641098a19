/*
 * Runs a GGA and a southern, western RMC through a fresh NMEAProcessor and reads every value view
 * of DataItemHelper, then checks that reset empties them all. The metric values are 22.4 knots =
 * 41.5 km/h and accuracy 4.5 m. Their imperial forms are 545.4 m = 1789.4 ft, 25.8 mph and 14.8
 * ft.
 */
package melrolin.android.btgps.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.Host;
import melrolin.android.btgps.service.NMEAProcessor;
import melrolin.android.btgps.view.DatumView;

@RunWith(RobolectricTestRunner.class)
public class DataItemHelperTest {

	String[] show(boolean imperial) {
		Host.newProcess();
		Host.setting(Constants.PREF_IMPERIAL_UNITS, imperial);
		NMEAProcessor processor = new NMEAProcessor(Host.app());
		// The flags from both sentences are OR-ed, so updateData redraws every field either
		// sentence set.
		int updated = processor.processNMEA(BTGPSUtils.fromNMEA(Host.GGA.trim()))
				| processor.processNMEA(BTGPSUtils.fromNMEA("$GPRMC,123519,A,4807.038,S,01131.000,W,022.4,,230394,003.1,W*6A"));
		DataItemHelper grid = new DataItemHelper(Host.app());
		grid.updateData(processor.getGPSData(), updated);
		String[] values = new String[grid.getViews().length];
		for (int i = 0; i < values.length; i++) {
			values[i] = grid.getViews()[i].getValueView().getText().toString();
		}
		grid.reset();
		for (DatumView v : grid.getViews()) {
			assertEquals("", v.getValueView().getText().toString());
		}
		return values;
	}

	@Test
	public void metricValues() {
		String[] v = show(false);
		assertEquals("-48.117300", v[1]);
		assertEquals("-11.516667", v[2]);
		assertEquals("545.4 m", v[3]);
		assertEquals("41.5 km/h", v[4]);
		assertEquals("-", v[5]);
		assertEquals("4.5 m", v[8]);
	}

	@Test
	public void imperialValues() {
		String[] v = show(true);
		assertEquals("1789.4 ft", v[3]);
		assertEquals("25.8 mph", v[4]);
		assertEquals("14.8 ft", v[8]);
	}
}
