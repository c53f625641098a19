/*
 * Collects values from NMEA GGA and RMC packets into one shared state and turns it into an Android
 * Location for a mock provider. processPacket routes each packet by its type: GGA fills position,
 * altitude, accuracy and satellite count, while RMC fills date, bearing and speed, and both
 * overwrite time. isReady compares the timestamps the two packet types last set to decide when a
 * fix is complete. getLocation returns null until a GGA position has arrived, and clear resets
 * everything between fixes.
 */
package melrolin.android.btgps.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.btgps.util.Configs;
import melrolin.android.common.nmea.Geopoint;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.PacketGGA;
import melrolin.android.common.nmea.PacketRMC;

import java.util.Date;

public class MockGPSDataHolder {
	private long time; 
	private Date date;
	private Date dateTime;
	private Geopoint position;
	private int satellites;
	private double altitude;
	private double speed;
	private double bearing;
	private double accuracy;
	private boolean hasRMC = false;
	private Configs configs;
	
	
	public MockGPSDataHolder(Context ctx) {
		configs = Configs.getInstance(ctx);
		this.clear();
	}
	
	public void clear() {
		time = 0; 
		date = null;
		dateTime = null;
		position = null;
		satellites = 0;
		// A value of -1 marks "not received": getLocation skips speed and bearing below 0 and
		// replaces an accuracy that is not above 0 with 100.
		altitude = -1;
		speed = -1;
		bearing = -1;
		accuracy = -1;
		ggaTime = 0;
		rmcTime = 0;
		hasRMC = false;
	}
	
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}

	public Date getDateTime() {
		return dateTime;
	}
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Geopoint getPosition() {
		return position;
	}
	public void setPosition(Geopoint position) {
		this.position = position;
	}

	public int getSatellites() {
		return satellites;
	}
	public void setSatellites(int satellites) {
		this.satellites = satellites;
	}
	
	public double getAltitude() {
		return altitude;
	}
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getBearing() {
		return bearing;
	}
	public void setBearing(double bearing) {
		this.bearing = bearing;
	}
	
	public double getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	private long ggaTime;
	private long rmcTime;
	public void setGGATime(long time) {
		ggaTime = time;
	}
	public void setRMCTime(long time) {
		rmcTime = time;
	}
	/**
	 * Ready when GGA and RMC carry the same nonzero time, or when GGA is more than 2000 ms newer
	 * than a received RMC (gga 5000, rmc 2500 gives 2500 > 2000), or when no RMC has been seen and
	 * a GGA has.
	 */
	public boolean isReady() {
		return (ggaTime == rmcTime && ggaTime != 0) 
				|| (ggaTime - rmcTime > 2000 && rmcTime != 0)
				|| (!hasRMC && ggaTime > 0) ;
	}

	public boolean processPacket(Packet packet) {
		boolean processed = false;
	    if( packet instanceof PacketGGA ) {
	    	PacketGGA pgga = (PacketGGA) packet;
	    	this.setTime( pgga.getTime().getTime() );
	    	this.setPosition(pgga.getPosition());
	    	// The configuration chooses between the geoid-corrected altitude and the raw GGA
	    	// altitude.
	    	this.setAltitude(configs.isApplyGeoidCorrection()? 
	    			pgga.getGeoidCorrectedAltitude() : pgga.getAltitude());
	    	float accuracy = BTGPSUtils.getAccuracy(pgga);
	    	this.setAccuracy(accuracy);
	    	this.setSatellites(pgga.getNumberOfSatellites());
	        this.setGGATime(pgga.getTime().getTime());
	        processed = true;
	    }
	    else if(packet instanceof PacketRMC ) {
	    	hasRMC = true;
	        PacketRMC prmc = (PacketRMC) packet;
	        this.setTime(prmc.getTime().getTime());
	        this.setDate(prmc.getDate());
	        this.setDateTime(prmc.getDateTime());
	        this.setBearing(prmc.getTrackAngle());
	        // For example, 10 knots gives 18.52 km/h, which times 10/36 is about 5.14 m/s.
	        this.setSpeed((prmc.getGroundSpeed())*1.852*10.0/36);  //knots to km/h, then km/h to m/s
	        this.setRMCTime(prmc.getTime().getTime());
	        processed = true;
	    }
	    return processed;
	}
	
	public Location getLocation(String providerName) {
		Location location = null;
		if( this.position == null ) {
			//valid data not found
		}
		else {
			location = new Location(providerName);
			if( this.position != null ) {
				location.setLatitude(this.position.getLatitude());
				location.setLongitude(this.position.getLongitude());
			}
			// The RMC date-time gives the fix time; without an RMC, the device wall clock is used
			// instead.
			if( this.dateTime != null ) {
				location.setTime(this.dateTime.getTime());
			}
			else {
				location.setTime(System.currentTimeMillis());
			}
			Bundle bundle = new Bundle();
			// The satellite count travels in the extras bundle under the key "satellites", which
			// the Location setters do not cover.
			bundle.putInt("satellites", this.satellites);
			location.setExtras(bundle);
			location.setAltitude(this.altitude);
			if( this.accuracy > 0 )
				location.setAccuracy( (float)this.accuracy );
			else
				location.setAccuracy( 100.f );
			// Speed and bearing are only set once an RMC has been seen, and only when they are not
			// the -1 marker.
			if( this.hasRMC ) {
				if( this.speed >= 0 )
					location.setSpeed( (float)this.speed );
				if( this.bearing >= 0 )
					location.setBearing( (float)this.bearing );
			}
			// The elapsed-realtime timestamp is set only on API 17 and up, and the call sits in
			// its own nested class reached only behind this check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			   LocationFixJB_MR1.makeComplete(location);
			}
		}
		return location;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) 
	private static class LocationFixJB_MR1 {
		  static void makeComplete(Location location) {
		    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		  }
	}
}
