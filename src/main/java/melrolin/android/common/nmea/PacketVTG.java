/*
 * Holds the course and speed carried by a VTG sentence. NMEAParser passes the token array, whose
 * index 0 is the type name, to the constructor. parse reads the four numeric values from the odd
 * indices, and the getters return them as stored. The GL and GN variants subclass it and change
 * only id and talker.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.NMEAParserException;

public class PacketVTG extends Packet {

	private double trueTrackMadeGood;
	private double magneticTrackMadeGood;
	private double groundSpeedKnots;
	private double groundSpeedKmh;
	
	public PacketVTG(String[] tokens) throws NMEAParserException {
		super(tokens);
	}
	
	/**
	 * PacketGLVTG and PacketGNVTG override this and getTalker but not getType, so all three report
	 * "VTG".
	 */
	@Override
	public String getId() {
		return "GPVTG";
	}
	
	@Override
	public String getTalker() {
		return "GP";
	}
	
	@Override
	public String getType() {
		return "VTG";
	}
	
	@Override
	protected void parse(String[] s) throws NMEAParserException {
		try
		{	
			/**
			 *-----------------------------------------------------    
			 * Tab  Description  Example
			 *-----------------------------------------------------    
			 * 1    Heading track made good  54.7
			 *-----------------------------------------------------    
			 * 2    True T
			 *-----------------------------------------------------    
			 * 3    Heading track made good  
			 *-----------------------------------------------------    
			 * 4    Magnetic M
			 *-----------------------------------------------------    
			 * 5    Speed over ground to knots  3.3   
			 *-----------------------------------------------------    
			 * 6    N
			 *-----------------------------------------------------    
			 * 7    Speed over ground to km/h 6.1
			 *-----------------------------------------------------    
			 * 8    K
			 *-----------------------------------------------------    
			 */
			this.trueTrackMadeGood = ParserHelper.toDouble(s[1], Double.NaN);
			// Even indices hold the unit letters T, M, N and K and are never read. For
			// "$GPVTG,54.7,T,,M,3.3,N,6.1,K" the values read are 54.7, the empty s[3], 3.3 and
			// 6.1.
			this.magneticTrackMadeGood = ParserHelper.toDouble(s[3], Double.NaN);
			this.groundSpeedKnots = ParserHelper.toDouble(s[5], Double.NaN);
			this.groundSpeedKmh = ParserHelper.toDouble(s[7], Double.NaN);
		} catch (Exception e) {
			// A sentence with fewer than eight tokens fails with ArrayIndexOutOfBoundsException
			// above and reaches the caller wrapped as NMEAParserException.
			throw new NMEAParserException(e);
		}
	}
	
	public double getGroundSpeedKnots() {
		return groundSpeedKnots;
	}

	public double getGroundSpeedKmh() {
		return groundSpeedKmh;
	}

	public double getTrueTrackMadeGood() {
		return trueTrackMadeGood;
	}

	public double getMagneticTrackMadeGood() {
		return magneticTrackMadeGood;
	}

	@Override
	public String toString() {
		return ObjectToString.on(this)
				.add("trueTrackMadeGood", trueTrackMadeGood)
				.add("magneticTrackMadeGood", magneticTrackMadeGood)
				.add("groundSpeedKnots", groundSpeedKnots)
				.add("groundSpeedKmh", groundSpeedKmh)
				.toString();
	}
	
}
