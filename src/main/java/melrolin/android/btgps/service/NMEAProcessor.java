/*
 * Merges a stream of parsed NMEA packets into one shared GPSData and reports which parts each
 * packet changed. A reader calls processNMEA for each packet, other threads take copies through
 * getGPSData, and reset starts over. All three are synchronized on this object, so a copy never
 * sees a packet half applied. Between calls it keeps active-satellite ids and satellites-in-view
 * helpers, both keyed by talker, plus the id of the previous packet, which decides whether a GSA
 * extends or replaces the stored list.
 */
package melrolin.android.btgps.service;

import android.content.Context;

import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.data.SatInViewHelper;
import melrolin.android.btgps.util.Configs;
import melrolin.android.common.nmea.Packet;
import melrolin.android.common.nmea.PacketGGA;
import melrolin.android.common.nmea.PacketGSA;
import melrolin.android.common.nmea.PacketGSV;
import melrolin.android.common.nmea.PacketRMC;
import melrolin.android.common.nmea.PacketVTG;
import melrolin.android.common.nmea.PacketZDA;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds parsed sentences into one {@link GPSData}. Satellites are kept per talker, so GPS and
 * GLONASS satellites show together. The update flags accumulate in the data and start again with
 * each new fix time.
 */
public class NMEAProcessor {
	/**
	 * Read on each GGA to choose which altitude is stored.
	 */
	private final Configs configs;
	private GPSData gpsData;
	/**
	 * One helper per talker, collecting GSV sentences until a set is complete.
	 */
	private Map<String, SatInViewHelper> satellitesInView;
	private Map<String, List<Integer>> activeSatellites;
	/** id of the packet processed last, to join the GSA sentences of one burst */
	private String lastId;

	public NMEAProcessor(Context ctx) {
		configs = Configs.getInstance(ctx);
		reset();
	}

	/**
	 * Also clears lastId, so the first GSA afterwards replaces rather than extends a list.
	 */
	public synchronized void reset() {
		gpsData = new GPSData();
		satellitesInView = new HashMap<String, SatInViewHelper>();
		activeSatellites = new HashMap<String, List<Integer>>();
		lastId = null;
	}

	/**
	 * @return a snapshot, which the reader thread no longer changes
	 */
	public synchronized GPSData getGPSData() {
		// The clone lets callers read outside the lock while later packets keep changing gpsData.
		try {
			return (GPSData) gpsData.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the {@link GPSData} flags that the packet changed
	 */
	public synchronized int processNMEA(Packet packet) {
		int updated = 0;
		if (packet instanceof PacketGGA) {
			final PacketGGA gga = (PacketGGA) packet;
			// updateTime runs first, so a new fix time clears the old flags before markUpdated
			// adds this packet's flags at the end; LOCATION and ALTITUDE are reported even when
			// the position is null.
			updated |= updateTime(gga.getTime()) | GPSData.LOCATION | GPSData.ALTITUDE;
			gpsData.setPosition(gga.getPosition());
			gpsData.setHdop(gga.getHdop());
			gpsData.setSatellitesInUse(gga.getNumberOfSatellites());
			gpsData.setGeoidSeparation(gga.getGeoidSeparation());
			gpsData.setAltitude(configs.isApplyGeoidCorrection() ? gga.getGeoidCorrectedAltitude()
					: gga.getAltitude());
			// STATUS is raised only on a change of quality, e.g. 1 to 2 but not 1 to 1.
			if (gga.getFixQuality() != gpsData.getFixQuality()) {
				gpsData.setFixQuality(gga.getFixQuality());
				updated |= GPSData.STATUS;
			}
		} else if (packet instanceof PacketRMC) {
			final PacketRMC rmc = (PacketRMC) packet;
			updated |= updateTime(rmc.getTime()) | GPSData.SPEED | GPSData.TRACK;
			// A sentence without a date or position leaves the previous values in place.
			if (rmc.getDate() != null) {
				gpsData.setDate(rmc.getDate());
			}
			if (rmc.getPosition() != null) {
				gpsData.setPosition(rmc.getPosition());
				updated |= GPSData.LOCATION;
			}
			gpsData.setFixStatus(rmc.getStatus());
			gpsData.setGroundSpeed(rmc.getGroundSpeed());
			gpsData.setBearing(rmc.getTrackAngle());
		} else if (packet instanceof PacketGSA) {
			final PacketGSA gsa = (PacketGSA) packet;
			final List<Integer> ids = new ArrayList<Integer>(gsa.getActiveSatellites());
			// a multi-system receiver sends one GSA a system in a row under the same talker
			if (gsa.getId().equals(lastId)) {
				ids.addAll(activeSatellites.get(gsa.getTalker()));
			}
			activeSatellites.put(gsa.getTalker(), ids);
			final List<Integer> all = new ArrayList<Integer>();
			for (List<Integer> l : activeSatellites.values()) {
				all.addAll(l);
			}
			gpsData.setActiveSatellites(all);
			gpsData.setFixMode(gsa.getFixMode());
			updated |= GPSData.FIX_MODE | GPSData.SATELLITE;
		} else if (packet instanceof PacketGSV) {
			final PacketGSV gsv = (PacketGSV) packet;
			SatInViewHelper helper = satellitesInView.get(gsv.getTalker());
			if (helper == null) {
				helper = new SatInViewHelper();
				satellitesInView.put(gsv.getTalker(), helper);
			}
			helper.addGSV(gsv);
			// The view is rebuilt only on the last sentence of a set; earlier sentences only feed
			// the helper.
			if (gsv.getSentenceNumber() == gsv.getNumberOfSentences() && helper.isReady()) {
				final List<PacketGSV.Satellite> satellites = gpsData.getSatellites();
				// The list held by gpsData is cleared and refilled in place from each talker's
				// last complete set.
				satellites.clear();
				for (SatInViewHelper h : satellitesInView.values()) {
					for (PacketGSV.Satellite s : h.getLastGSVSet()) {
						satellites.add(s);
					}
				}
				gpsData.setSatellitesInView(satellites.size());
				updated |= GPSData.SATELLITE;
			}
		} else if (packet instanceof PacketVTG) {
			final PacketVTG vtg = (PacketVTG) packet;
			// NaN marks a field the VTG left empty; it keeps the earlier value and raises no flag.
			if (!Double.isNaN(vtg.getGroundSpeedKnots())) {
				gpsData.setGroundSpeed(vtg.getGroundSpeedKnots());
				updated |= GPSData.SPEED;
			}
			if (!Double.isNaN(vtg.getTrueTrackMadeGood())) {
				gpsData.setBearing(vtg.getTrueTrackMadeGood());
				updated |= GPSData.TRACK;
			}
		} else if (packet instanceof PacketZDA) {
			final PacketZDA zda = (PacketZDA) packet;
			updated |= updateTime(zda.getTime());
			gpsData.setDate(zda.getDate());
		}
		// Stored after handling, so the GSA check above compares with the preceding packet.
		lastId = packet.getId();
		gpsData.markUpdated(updated);
		return updated;
	}

	/**
	 * A new fix time starts the accumulated flags again.
	 */
	private int updateTime(Date time) {
		// A packet without a time raises no TIME flag and clears nothing.
		if (time == null) {
			return 0;
		}
		// Same time as before: TIME is still returned, but the flags gathered for this fix are
		// kept.
		if (time.getTime() != gpsData.getTime()) {
			gpsData.setUpdateFlags(0);
			gpsData.setTime(time.getTime());
		}
		return GPSData.TIME;
	}
}
