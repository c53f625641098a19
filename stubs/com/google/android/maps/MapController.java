/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), a system library and map
 * renderer that no registry serves. Only what the app calls; it draws no map.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
