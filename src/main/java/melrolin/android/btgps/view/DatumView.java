/*
 * Builds a bordered vertical panel in code that pairs a bold title strip with a larger, centered
 * value below it, both plain TextViews. When highlighting is on, a touch listener swaps the title
 * background and the border drawable to their highlight versions on press, and back again on
 * release or cancel. Callers change the text through setTitle and setValue, or reach the TextViews
 * directly.
 */
package melrolin.android.btgps.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import melrolin.android.btgps.R;

/**
 * Customized view used to display GPS data value together with its title.
 * 
 */
public class DatumView extends LinearLayout {
	private TextView txtTitle;
	private TextView txtValue;

	private int borderColor;
	private int borderColorHighlight;

	/**
	 * A down event highlights the view and an up or cancel event restores it. Returning true for
	 * a down event keeps the rest of the gesture, including the up event, coming to this listener.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				return onTouchDown();
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				return onTouchUp();
			}
			return false;
		}
	};

	public DatumView(Context context, String title) {
		this(context);
		setTitle(title);
	}

	public DatumView(Context context) {
		super(context);
		initView(context);
		// Passing false clears the touch listener. The attribute constructor skips this call, but
		// it has no listener either until setHighlightable(true) is called.
		setHighlightable(false);
	}

	public DatumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context ctx) {
		setBackgroundResource(R.drawable.border);
		setOrientation(VERTICAL);

		txtTitle = new TextView(ctx);
		txtValue = new TextView(ctx);

		// Both colors are read once here, so onTouchDown and onTouchUp switch between these cached
		// values.
		borderColor = getResources().getColor(R.color.data_border);
		borderColorHighlight = getResources().getColor(
				R.color.data_border_highlight);

		txtTitle.setBackgroundColor(borderColor);
		txtTitle.setPadding(5, 0, 0, 0);

		// The title takes only its text height, and the value fills the rest of the panel.
		addView(txtTitle, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(txtValue, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
		txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		txtValue.setGravity(Gravity.CENTER);
	}

	public TextView getTitleView() {
		return txtTitle;
	}

	public TextView getValueView() {
		return txtValue;
	}

	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	public void setValue(String value) {
		txtValue.setText(value);
	}

	public void setHighlightable(boolean highlightable) {
		// A null listener turns highlighting off. Turning it off during a press can leave the
		// highlighted look in place, because the up event no longer reaches onTouchUp.
		setOnTouchListener(highlightable ? touchListener : null);
	}

	/**
	 * Subclasses can override this to change the pressed look. The returned value goes back
	 * through the touch listener, so returning false would stop the rest of the gesture, including
	 * the up event, from arriving.
	 */
	protected boolean onTouchDown() {
		txtTitle.setBackgroundColor(borderColorHighlight);
		setBackgroundResource(R.drawable.border_highlight);
		return true;
	}

	/**
	 * Restores the same title color and border drawable that initView set.
	 */
	protected boolean onTouchUp() {
		txtTitle.setBackgroundColor(borderColor);
		setBackgroundResource(R.drawable.border);
		return true;
	}
}
