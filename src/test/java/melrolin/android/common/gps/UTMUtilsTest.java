/*
 * Checks UTMUtils.latlonE6ToUTM against one known point in each north/south and east/west pairing,
 * with coordinates given in millionths of a degree.
 */
package melrolin.android.common.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UTMUtilsTest {

	@Test
	public void knownPointsInBothHemispheres() {
		assertEquals("31U 448251 5411952", UTMUtils.latlonE6ToUTM(48858370, 2294481));
		assertEquals("18T 580736 4504700", UTMUtils.latlonE6ToUTM(40689247, -74044502));
		assertEquals("56H 334900 6252291", UTMUtils.latlonE6ToUTM(-33856784, 151215297));
		assertEquals("23K 683478 7460686", UTMUtils.latlonE6ToUTM(-22951916, -43210487));
	}
}
