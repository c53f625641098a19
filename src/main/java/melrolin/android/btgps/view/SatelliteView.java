/*
 * Draws a sky plot: elevation rings and cross hairs turned by the compass bearing from
 * CompassView, then each satellite and the sun placed by azimuth and elevation. Elevation 90 maps
 * to the center and 0 to the outer ring; azimuth is measured clockwise from north and offset by
 * the bearing. Callers push data through setValues and setSolarPosition, and whatever was last set
 * is drawn on the next onDraw. Satellites in use are filled and the others outlined, colored by
 * SNR, round for the "GP" talker and square otherwise.
 */
package melrolin.android.btgps.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import melrolin.android.btgps.R;
import melrolin.android.btgps.data.SatelliteData;
import melrolin.android.btgps.util.SolarCalculator;

/**
 * View used to draw a satellite map showing the current satellites in use &
 * visible sky, and current compass bearing if available.
 * 
 */
public class SatelliteView extends CompassView {
	private static double PI_OVER_180 = Math.PI / 180;

	private SatelliteData[] values = null;
	private SolarCalculator.SolarPosition solarPos = null;

	private Paint satPaint;
	private Paint satPaintLock;
	private Paint satIdPaint;
	private Paint circlePaint;
	private Paint elevPaint;
	private Paint sunPaint;
	private int textHeight;
	private float textWidth;
	private float density;

	public SatelliteView(Context context) {
		super(context);
		initSatelliteView();
	}

	public SatelliteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSatelliteView();
	}

	public SatelliteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSatelliteView();
	}

	private void initSatelliteView() {
		values = null;
		solarPos = null;

		Resources r = getResources();
		// Text sizes use scaledDensity, so the labels follow the user's font scale as well as
		// screen density.
		density = r.getDisplayMetrics().scaledDensity;

		satIdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		satIdPaint.setColor(Color.LTGRAY);
		satIdPaint.setTypeface(Typeface.DEFAULT_BOLD);
		satIdPaint.setTextSize(12 * density);
		satIdPaint.setTextAlign(Paint.Align.CENTER);
		Rect tb = new Rect();
		// The height of the digit "8" is used to center ids vertically, and the width of "WW" sets
		// the marker size so that a two-character id fits inside it.
		satIdPaint.getTextBounds("8", 0, 1, tb);
		textHeight = tb.height();
		textWidth = satIdPaint.measureText("WW");

		satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		satPaint.setColor(Color.RED);
		satPaint.setStrokeWidth(2);
		satPaint.setStyle(Paint.Style.STROKE);

		satPaintLock = new Paint(Paint.ANTI_ALIAS_FLAG);
		// This is only a starting color, because drawSatellites recolors this paint for each
		// satellite.
		satPaintLock.setColor(0xffff8040);
		satPaintLock.setStrokeWidth(1);
		satPaintLock.setStyle(Paint.Style.FILL_AND_STROKE);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(r.getColor(R.color.compass_marker_color));
		circlePaint.setStrokeWidth(2);
		circlePaint.setStyle(Paint.Style.STROKE);

		elevPaint = new Paint(circlePaint);
		elevPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 1));

		sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sunPaint.setColor(Color.parseColor("#ffbb00"));
		sunPaint.setStrokeWidth(1);
		sunPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float px = getMeasuredWidth() / 2; // x-axis value of center point
		float py = getMeasuredHeight() / 2; // y-axis value of center point
		// Subtracting 1 keeps the outer ring's 2-pixel stroke inside the view.
		float radius = Math.min(px, py) - 1;

		// Rotate to have north up.
		canvas.save();
		// The rings are round, so only the cross hairs visibly turn with the bearing.
		canvas.rotate(-getBearing(), px, py);
		// The radius scales as (90 - elevation) / 90, so the rings at one third and two thirds of
		// the radius mark elevations 60 and 30 degrees.
		canvas.drawCircle(px, py, radius / 3, elevPaint);
		canvas.drawCircle(px, py, radius / 1.5F, elevPaint);
		canvas.drawCircle(px, py, radius, circlePaint);
		float l = (float) (radius / 1.25);
		canvas.drawLine(px - l, py, px + l, py, elevPaint);
		canvas.drawLine(px, py - l, px, py + l, elevPaint);
		canvas.restore();

		// These are drawn after restore, in unrotated coordinates, so they apply the bearing in
		// their own angle math.
		drawSatellites(canvas, px, py, radius);
		drawSun(canvas, px, py, radius);
	}

	private void drawSatellites(Canvas canvas, float cx, float cy, float radius) {
		if (values == null || values.length == 0) {
			return;
		}

		for (SatelliteData val : values) {
			// Entries outside azimuth 0..359 or elevation 0..90 are skipped, not clamped.
			if (val.azimuth < 0 || val.azimuth > 359 || val.elevation < 0
					|| val.elevation > 90) {
				continue;
			}

			// For example, elevation 45 gives radius/2, and elevation 90 gives 0, the center.
			float r = radius * ((90 - val.elevation) / 90F);

			// The angle 90 - azimuth + bearing turns a compass azimuth into a screen angle, and y
			// is subtracted because screen y grows downward. With bearing 0, azimuth 90 gives
			// angle 0, right of center, and azimuth 0 gives angle 90, straight up.
			float sx = cx
					+ (float) (r * Math.cos((90 - val.azimuth + getBearing())
							* PI_OVER_180));
			float sy = cy
					- (float) (r * Math.sin((90 - val.azimuth + getBearing())
							* PI_OVER_180));

			boolean inuse = val.inUse;
			if (inuse) {
				// The paints are shared between satellites and recolored each time, so each branch
				// sets both colors before it draws.
				satPaintLock.setColor(getColor(val.snr));
				satIdPaint.setColor(Color.DKGRAY);
				if ("GP".equals(val.talker)) {
					canvas.drawCircle(sx, sy, textWidth / 2, satPaintLock);
				} else {
					canvas.drawRect(sx - textWidth / 2, sy - textWidth / 2, sx + textWidth / 2,
							sy + textWidth / 2, satPaintLock);
				}
				// Text is drawn from its baseline, so adding half the digit height centers the id
				// on the marker.
				canvas.drawText("" + val.nmeaId, sx, textHeight / 2 + sy,
						satIdPaint);
			} else {
				satPaint.setColor(getColor(val.snr));
				satIdPaint.setColor(Color.LTGRAY);
				if ("GP".equals(val.talker)) {
					canvas.drawCircle(sx, sy, textWidth / 2, satPaint);
				} else {
					canvas.drawRect(sx - textWidth / 2, sy - textWidth / 2, sx + textWidth / 2,
							sy + textWidth / 2, satPaint);
				}
				canvas.drawText("" + val.nmeaId, sx, textHeight / 2 + sy,
						satIdPaint);
			}
		}
	}

	private void drawSun(Canvas canvas, float cx, float cy, float radius) {
		if (solarPos == null) {
			return;
		}
		// A sun below the horizon has negative elevation and is not drawn.
		if (solarPos.getAzimuth() < 0 || solarPos.getElevation() < 0
				|| solarPos.getAzimuth() > 359 || solarPos.getElevation() > 90) {
			return;
		}

		float r = (float) (radius * ((90 - solarPos.getElevation()) / 90));

		float sx = cx
				+ (float) (r * Math.cos((90 - solarPos.getAzimuth() + getBearing())
						* PI_OVER_180));
		float sy = cy
				- (float) (r * Math.sin((90 - solarPos.getAzimuth() + getBearing())
						* PI_OVER_180));

		// The sun is a filled dot with half the radius of a satellite marker.
		canvas.drawCircle(sx, sy, textWidth/4, sunPaint);
	}

	public void setValues(SatelliteData[] v) {
		this.values = v;
		if (values == null) {
			// Null becomes an empty array, which drawSatellites treats as nothing to draw.
			values = new SatelliteData[0];
		}
	}

	public void setSolarPosition(SolarCalculator.SolarPosition pos) {
		this.solarPos = pos;
	}

	private int getColor(float snr) {
		// SNR bands are at most 10, at most 20, at most 30, at most 40, and above 40. This differs
		// from SignalView's getColor only in the lowest band's color.
		if (snr <= 10) {
			return Color.rgb(128, 0, 0);
		}
		if (snr <= 20) {
			return Color.rgb(255, 128, 64);
		}
		if (snr <= 30) {
			return Color.YELLOW;
		}
		if (snr <= 40) {
			return Color.rgb(128, 255, 0);
		}
		return Color.GREEN;
	}
}
