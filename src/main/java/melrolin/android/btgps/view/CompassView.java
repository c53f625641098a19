package melrolin.android.btgps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view turned to a compass bearing: degrees clockwise from north, 0 for north up.
 */
public class CompassView extends View {
	private float bearing = 0;

	public CompassView(Context context) {
		super(context);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}
}
