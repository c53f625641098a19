/*
 * Holds one snapshot of GPS fix values: position, altitude, ground speed in knots, bearing, HDOP,
 * fix mode and quality, and satellite lists. Producers record which groups changed with
 * markUpdated, and consumers test a flags value with isSet. getLocation turns the snapshot into an
 * Android Location with fallbacks for missing values, and clone gives a copy whose lists are
 * separate from the original's.
 */
package melrolin.android.btgps.data;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.common.nmea.Geopoint;
import melrolin.android.common.nmea.PacketGSV;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GPSData implements Cloneable {
	
	// active satellite FIX mode
	public static final int FIX_MODE_NO_FIX = 1;
	public static final int FIX_MODE_2D = 2;
	public static final int FIX_MODE_3D = 3;
	
	// FIX quality
	public static final int FIX_QUALITY_INVALID = 0;
	public static final int FIX_QUALITY_GPS = 1;
	public static final int FIX_QUALITY_DGPS = 2;
	
	// updated flags 	
	public static final int TIME 		= 0x01;
	public static final int STATUS 		= 0x02;
	public static final int FIX_MODE 	= 0x04;
	public static final int LOCATION 	= 0x08;
	public static final int ALTITUDE 	= 0x10;
	public static final int SPEED 		= 0x20;
	public static final int TRACK 		= 0x40;
	public static final int SATELLITE 	= 0x80;
	
	private double altitude;
	private double geoidSeparation;
	private double groundSpeed;
	
	private double bearing;
	private double hdop;
	
	private int fixQuality;
	private String fixStatus;
	private int fixMode;
	
	private long time;
	private Date date;
	private Geopoint position;
	private int satellitesInUse;	
	
	private List<PacketGSV.Satellite> satellites = null;
	private List<Integer> activeSatellites = null;
	private int satellitesInView = 0;
	
	private int updateFlags = 0;
	
	public GPSData() {		
		satellites = new ArrayList<PacketGSV.Satellite>();
		activeSatellites = new ArrayList<Integer>(); 
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Date getDateTime() {
		// time is added as a millisecond offset to date, so a date at midnight plus time 3600000
		// gives 01:00; without a date the result is null even if time is set.
		return date != null ? new Date(date.getTime()+time) : null;
	}
	
	public Geopoint getPosition() {
		return position;
	}
	
	public void setPosition(Geopoint position) {
		this.position = position;
	}
		
	public int getSatellitesInUse() {
		return satellitesInUse;
	}

	public void setSatellitesInUse(int satellitesInUse) {
		this.satellitesInUse = satellitesInUse;
	}
	
	public double getAltitude() {
		return altitude;
	}
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	public double getGeoidSeparation() {
		return geoidSeparation;
	}

	public void setGeoidSeparation(double geoidSeparation) {
		this.geoidSeparation = geoidSeparation;
	}

	public double getGroundSpeed() {
		return groundSpeed;
	}
	
	public void setGroundSpeed(double groundSpeed) {
		this.groundSpeed = groundSpeed;
	}
	
	public double getBearing() {
		return bearing;
	}
	
	public void setBearing(double bearing) {
		this.bearing = bearing;
	}
	
	public double getHdop() {
		return hdop;
	}
	
	public void setHdop(double hdop) {
		this.hdop = hdop;
	}
	
	public int getFixQuality() {
		return fixQuality;
	}
	
	public void setFixQuality(int fixQuality) {
		this.fixQuality = fixQuality;
	}
	
	public String getFixStatus() {
		return fixStatus;
	}
	
	public void setFixStatus(String fixStatus) {
		this.fixStatus = fixStatus;
	}
	
	public int getFixMode() {
		return fixMode;
	}
	
	public void setFixMode(int fixMode) {
		this.fixMode = fixMode;
	}
	
	public List<PacketGSV.Satellite> getSatellites() {
		return satellites;
	}

	public int getSatellitesInView() {
		return satellitesInView;
	}
	
	public void setSatellitesInView(int satellitesInView) {
		this.satellitesInView = satellitesInView;
	}
	
	public List<Integer> getActiveSatellites() {
		return activeSatellites;
	}

	
	public void setActiveSatellites(List<Integer> activeSatellites) {
		this.activeSatellites = activeSatellites;
	}
	
	// knots to meters per second
	public double getSpeedMPS() {
		// One knot is 0.5144 m/s, so 10 knots gives about 5.14 m/s.
		return groundSpeed * 0.5144444444444445;
	}
	
	public int getUpdateFlags() {
		return updateFlags;
	}

	public void setUpdateFlags(int updateFlags) {
		this.updateFlags = updateFlags;
	}

	public void markUpdated(int bits) {
		// OR keeps earlier bits; only setUpdateFlags clears them.
		this.updateFlags |= bits;
	}
	
	public static boolean isSet(int updated, int flag) {
		// Every bit of flag must be present, so isSet(0x08, 0x88) is false while isSet(0x88, 0x08)
		// is true.
		return (updated & flag) == flag;
	}
		
	public Location getLocation(String provider) {
		// Without a position no Location is built and callers get null.
		if (position == null) {
			return null;
		}
		
		Location loc = new Location(provider);
		if (position != null) {
			loc.setLatitude(position.getLatitude());
			loc.setLongitude(position.getLongitude());
		}
		Date dt = getDateTime();
		if (dt != null) {
			loc.setTime(dt.getTime());
		} else {			
			// With no date the fix is stamped with the current wall clock.
			loc.setTime(System.currentTimeMillis());
		}    		
		Bundle bundle = new Bundle(); 			
		bundle.putInt("satellites", getSatellitesInUse());    		
		loc.setExtras(bundle);
					
		// A NaN altitude is left unset rather than written.
		if (!Double.isNaN(altitude)) {
			loc.setAltitude(altitude);
		}
		
		float accuracy = BTGPSUtils.getAccuracy(getHdop(), getFixQuality());
		
		// A non-positive accuracy is replaced with 100 meters, so the Location always carries an
		// accuracy.
		if (accuracy > 0) {
			loc.setAccuracy(accuracy);
		} else {
			loc.setAccuracy(100);
		}
		
		// Negative speed or bearing is taken as unknown and left unset.
		if (getGroundSpeed() >= 0) {
			loc.setSpeed((float)getSpeedMPS());						
		}
		
		if (getBearing() >= 0) {
			loc.setBearing((float)getBearing());
		}
		
		// The elapsed-realtime stamp exists only from API 17, and the call sits in a nested class
		// marked for that level so it runs only after the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			LocationFixJB_MR1.makeComplete(loc);
		}
		return loc;		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly; the lists are rebuilt so adding or removing entries
		// in one object does not touch the other, while the Satellite entries, Geopoint and Date
		// are still shared.
		GPSData snapshot = (GPSData)super.clone();
		snapshot.satellites = new ArrayList<PacketGSV.Satellite>(this.satellites);
		snapshot.activeSatellites = new ArrayList<Integer>(this.activeSatellites);
		return snapshot;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static class LocationFixJB_MR1 {
		static void makeComplete(Location loc) {
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
	}
	
}
