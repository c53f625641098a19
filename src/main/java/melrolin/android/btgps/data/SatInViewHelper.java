/*
 * Rebuilds the satellites-in-view list from a group of GSV sentences and keeps the last GSA packet
 * beside it. The first sentence of a group starts a new list, and the sentence whose number equals
 * the group's total publishes the list as lastGSVSet and sets ready.
 */
package melrolin.android.btgps.data;

import melrolin.android.common.nmea.PacketGSA;
import melrolin.android.common.nmea.PacketGSV;

import java.util.ArrayList;
import java.util.Arrays;

public class SatInViewHelper {
	int numOfSentences = 0;
	ArrayList<PacketGSV.Satellite> gsv = new ArrayList<PacketGSV.Satellite>();
	PacketGSV.Satellite[] lastGSVSet = new PacketGSV.Satellite[0];
	PacketGSA lastGSA = null;
	boolean ready = false;

	public PacketGSA getGSA() {
		return lastGSA;
	}
	public void setGSA(PacketGSA gsa) {
		lastGSA = gsa;
	}
	
	public void addGSV(PacketGSV pgsv) {
		int num = pgsv.getNumberOfSentences();
		int index = pgsv.getSentenceNumber();
		//is the first sentence?
		if(  index == 1 ) {
			// A new first sentence throws away any unfinished group.
			ready = false;
			gsv.clear();
			this.numOfSentences = num;
		}
		PacketGSV.Satellite[] sats = pgsv.getSatellites();
		if( sats != null && sats.length > 0 ) {
			gsv.addAll( Arrays.asList(sats) );
		}
		//last sentence completes the set
		if(  index == numOfSentences ) {
			// Until a group completes, getLastGSVSet keeps returning the previous set, which is
			// empty at first. A one-sentence group both starts and finishes in the same call.
			lastGSVSet = gsv.toArray( new PacketGSV.Satellite[0] );
			gsv.clear();
			this.numOfSentences = 0;
			ready = true;
		}
	}
	
	public PacketGSV.Satellite[] getLastGSVSet() {
		return lastGSVSet;
	}
	
	public boolean isReady() {
		return ready;
	}
}
