/*
 * Draws a bar chart of satellite SNR values, with one column per satellite, its id below the bar
 * and its SNR above it, over horizontal grid lines every gridInterval from minValue to maxValue.
 * onMeasure stores a base width and widens the view when there are more satellites than numOfCols,
 * so the extra columns get room. setValues calls requestLayout so that measuring runs again for
 * the new count. With horizontal set, onDraw turns the canvas a quarter turn and drawGraph swaps
 * width and height.
 */
package melrolin.android.btgps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import melrolin.android.btgps.data.SatelliteData;

/**
 * View used to draw a bar graph showing current strength of all visible
 * satellites.
 * 
 */
public class SignalView extends View {
	private SatelliteData[] values;
	private Paint paint;
	private Paint barPaint;
	private Paint labelPaint;
	/**
	 * Columns that fit in the base width; bars past this index land in the space onMeasure adds.
	 */
	private int numOfCols = 20;
	private float minValue = 0;
	private float maxValue = 100;
	private float colSpacing = 4;
	private int measuredWidth;
	/** show grid line for every gridInterval. 0 means no grid lines */
	private float gridInterval = 25;

	/**
	 * Set from the digit bounds in initView, it reserves room for the SNR labels above the bars
	 * and the ids below them.
	 */
	private float labelHeight = 0;
	private boolean autoResize = true;
	private float density = 160;
	private boolean horizontal;

	public SignalView(Context context) {
		super(context);
		initView();
	}

	public SignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		density = getResources().getDisplayMetrics().scaledDensity;

		values = new SatelliteData[0];

		paint = new Paint();
		barPaint = new Paint();
		labelPaint = new Paint();

		barPaint.setStrokeWidth(2);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(10 * density);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(Color.WHITE);

		Rect r = new Rect();
		labelPaint.getTextBounds("0123456789", 0, 10, r);
		labelHeight = r.height();
	}

	public void setMinValue(float min) {
		this.minValue = min;
	}

	public void setMaxValue(float max) {
		this.maxValue = max;
	}

	public void setGridInterval(float hgrid) {
		this.gridInterval = hgrid;
	}

	public void setColSpacing(float spacing) {
		this.colSpacing = spacing;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The preferred width is at least 300 pixels, but getMeasurement still caps it under
		// AT_MOST and ignores it under EXACTLY.
		if (preferWidth < 300) {
			preferWidth = 300;
		}

		int measuredWidth = getMeasurement(widthMeasureSpec, preferWidth);
		int measuredHeight = getMeasurement(heightMeasureSpec, 80);
		// Upright, drawGraph takes its column width from this stored value, not from the final
		// measured width.
		this.measuredWidth = measuredWidth;

		// Integer division comes first. For example, a base of 400 with 25 satellites gives 400 /
		// 20 * 25 = 500, so all 25 columns stay 20 pixels wide.
		if (autoResize && values != null && values.length > numOfCols) {
			measuredWidth = measuredWidth / numOfCols * values.length;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * The parent's spec picks the size: AT_MOST gives the smaller of preferred and the limit,
	 * EXACTLY gives the limit, and UNSPECIFIED or any other mode gives preferred.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 0;

		switch (specMode) {
		case MeasureSpec.AT_MOST:
			result = Math.min(preferred, specSize);
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			result = preferred;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (horizontal) {
			canvas.save();
			// When rotated 90 degrees, drawGraph swaps width and height. Turning about (w/2, w/2)
			// puts the graph's top left corner at the view's top right one.
			canvas.rotate(90, getWidth() / 2, getWidth() / 2);
			drawGraph(canvas);
			canvas.restore();
		} else {
			drawGraph(canvas);
		}
	}

	private void drawGraph(Canvas canvas) {
		float x0 = 0;

		// The top margin holds the SNR labels over the tallest bar. The bottom keeps labelHeight
		// plus 5 density units for the ids, whose baseline is height - 1.
		float topmargin = labelHeight + 6 * density;
		float height = horizontal ? getWidth() : getHeight();
		float width = horizontal ? getHeight() : getWidth();
		float diff = maxValue - minValue;
		float graphheight = height - labelHeight - 5 * density - topmargin;
		// A horizontal graph spans the full rotated width. An upright one uses the stored base
		// width, so its column width does not grow when onMeasure widens the view.
		float graphwidth = horizontal ? width : measuredWidth;

		paint.setColor(Color.DKGRAY);
		// A gridInterval of 0 draws no grid lines. With the defaults 0..100 and 25, lines go at 0,
		// 25, 50, 75 and 100, with 0 at the bottom of the graph area and 100 at topmargin.
		for (float hgrid = minValue; gridInterval != 0
				&& hgrid <= maxValue; hgrid += gridInterval) {
			float y = topmargin + graphheight - (hgrid - minValue) / diff
					* graphheight;
			canvas.drawLine(x0, y, graphwidth, y, paint);
		}

		float colwidth = graphwidth / numOfCols;
		float barwidth = colwidth - colSpacing;
		for (int i = 0; i < values.length; i++) {
			SatelliteData signalData = values[i];

			// Filled bars mark satellites in use, and outlined bars the rest.
			barPaint.setStyle(signalData.inUse ? Paint.Style.FILL : Paint.Style.STROKE);
			barPaint.setColor(getColor(signalData.snr));

			// An SNR equal to minValue gives a zero-height bar, and maxValue gives the full
			// graphheight. For example, SNR 40 in 0..100 gives 0.4 of graphheight.
			float h = (signalData.snr - minValue) / diff * graphheight;
			int col = i;

			canvas.drawRect(col * colwidth + x0, topmargin + graphheight - h,
					(col + 1) * colwidth - colSpacing + x0, topmargin
							+ graphheight - 1, barPaint);
			labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText("" + signalData.nmeaId, col * colwidth + x0 + barwidth
					/ 2f, height - 1f, labelPaint);

			labelPaint.setTypeface(Typeface.DEFAULT);
			// The number is drawn only above minValue, so an empty bar has no SNR label.
			if (signalData.snr > minValue) {
				canvas.drawText("" + (int) signalData.snr, col * colwidth
						+ x0 + barwidth / 2, topmargin + graphheight - h - 6
						* density, labelPaint);
			}

		}
	}

	public void setValues(SatelliteData[] v) {
		this.values = v;
		if (values == null) {
			values = new SatelliteData[0];
		}
		// Measuring runs again so that the width grows or shrinks with the satellite count.
		requestLayout();
	}

	/**
	 * Uses the same SNR bands as SatelliteView, but shows the lowest band in plain red.
	 */
	public int getColor(float snr) {
		if (snr <= 10) {
			return Color.RED;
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
