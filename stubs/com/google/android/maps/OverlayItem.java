/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), a system library and map
 * renderer that no registry serves. Only what the app calls; it draws no map.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
