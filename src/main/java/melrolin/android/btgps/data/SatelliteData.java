/*
 * Plain record of one satellite's id, signal strength, sky position and use in the fix. The
 * shorter constructor defaults the talker to "GP"; neither constructor sets tracking, so it stays
 * false.
 */
package melrolin.android.btgps.data;

public class SatelliteData {
	public int nmeaId = 0;
	public float snr = 0;
	public boolean inUse = false;
	public String talker;
	public int azimuth;
	public int elevation;
	public boolean tracking; 
	
	public SatelliteData(String talker, int nmeaId, float snr, boolean inUse, int azimuth, int elevation) {
		this.talker = talker;
		this.nmeaId = nmeaId;
		this.snr = snr;
		this.inUse = inUse;
		this.azimuth = azimuth;
		this.elevation = elevation;
	}
	
	public SatelliteData(int nmeaId, float snr, boolean inUse, int azimuth, int elevation) {
		this("GP", nmeaId, snr, inUse, azimuth, elevation);
	}
}
