/*
 * Records a successful donation check: when the "licensed" extra is true it commits PREF_DONATED
 * as true and shows a thank-you message, otherwise it only logs the failure. That stored flag
 * turns off the ad in the settings screen.
 */
package melrolin.android.btgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import melrolin.android.common.Utils;

public class DonationCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A missing extra counts as false.
		boolean licensed = intent.getBooleanExtra("licensed", false);
		if (licensed) {
			Log.i(Constants.TAG, "Donation check successful. Thank you.");
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx.getApplicationContext());
			prefs.edit().putBoolean(Constants.PREF_DONATED, true).commit();
			Utils.info(ctx, "It is donated. Thank you !", true);
		} else {
			Log.i(Constants.TAG, "Donation check FAILED.");
		}
	}

}
