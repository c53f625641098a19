/*
 * Map overlay holding at most one marker, drawn with its bottom center on the point. Each change
 * of the item is followed by populate, which makes the base class read size and createItem again;
 * without it the map keeps showing the old marker.
 */
package melrolin.android.btgps.util;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

/**
 * Shows one marker at a location on the map, or none.
 */
public class DefaultItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private OverlayItem item;

	public DefaultItemizedOverlay(Drawable marker) {
		super(boundCenterBottom(marker));
		populate();
	}

	public void setLocation(GeoPoint point) {
		item = new OverlayItem(point, "", "");
		populate();
	}

	public void clear() {
		item = null;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return item;
	}

	@Override
	public int size() {
		return item == null ? 0 : 1;
	}
}
