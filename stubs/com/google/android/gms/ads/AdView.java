/*
 * Stand-in for the Google Mobile Ads banner (com.google.android.gms.ads), an ad service that is
 * not rebuilt here: a plain box that says "Ad" and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Empty until an ad is asked for, as the real banner is. */
	public void loadAd(AdRequest request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void destroy() {
	}
}
