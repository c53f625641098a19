/*
 * Arranges child views in a grid three cells wide, with all cells the same size. onMeasure
 * measures every child twice: first freely, to find the tallest, then at the final cell size.
 * onLayout places the children row by row using those measured sizes.
 */
package melrolin.android.btgps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of equal cells, COLUMNS a row. A cell is as high as the highest
 * child wants, or an equal share of an exact height.
 */
public class GridLayout extends ViewGroup {
	private static final int COLUMNS = 3;

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Rounds up, e.g. 7 children make 3 rows and 0 children make 0.
		final int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		final int cellWidth = MeasureSpec.makeMeasureSpec(width / COLUMNS, MeasureSpec.EXACTLY);
		int cellHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellWidth, MeasureSpec.UNSPECIFIED);
			cellHeight = Math.max(cellHeight, getChildAt(i).getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && rows > 0) {
			// With an exact height the rows share it evenly, e.g. 300 px over 3 rows gives 100 px
			// cells, whatever the tallest child wanted.
			cellHeight = MeasureSpec.getSize(heightMeasureSpec) / rows;
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellWidth,
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, resolveSize(cellHeight * rows, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Every child was measured to the same size, so its own width and height give the cell
			// spacing.
			final int left = (i % COLUMNS) * child.getMeasuredWidth();
			final int top = (i / COLUMNS) * child.getMeasuredHeight();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
