/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), a system library and map
 * renderer that no registry serves. Only what the app calls; it draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view that keeps its centre, satellite flag and overlays: it fills itself with one
 * colour a mode, lets the overlays draw at one pixel a 1E-5 degree from the centre, and hands
 * touches to them.
 */
public class MapView extends View {
	GeoPoint center;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	Point toPixels(GeoPoint p) {
		final GeoPoint c = center != null ? center : p;
		return new Point(getWidth() / 2 + (p.getLongitudeE6() - c.getLongitudeE6()) / 10,
				getHeight() / 2 - (p.getLatitudeE6() - c.getLatitudeE6()) / 10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(46, 74, 46) : Color.rgb(236, 232, 220));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		return true;
	}
}
