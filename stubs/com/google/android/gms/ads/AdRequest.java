/*
 * Stand-in for the Google Mobile Ads banner (com.google.android.gms.ads), an ad service that is
 * not rebuilt here: a plain box that says "Ad" and fetches nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
