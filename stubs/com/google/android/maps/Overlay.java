/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), a system library and map
 * renderer that no registry serves. Only what the app calls; it draws no map.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
