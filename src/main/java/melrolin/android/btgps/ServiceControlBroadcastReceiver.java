/*
 * Relays start, stop and toggle broadcasts to BTGPSService by starting it with an Intent carrying
 * the same action, leaving the service to act on it; any other action is ignored. Each branch
 * builds an identical Intent, differing only in the action copied.
 */
package melrolin.android.btgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import melrolin.android.btgps.service.BTGPSService;

/**
 * service control.
 * 
 */
public class ServiceControlBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();

		if (Constants.ACTION_SERVICE_START.equals(action)) {
			final Intent si = new Intent(ctx, BTGPSService.class);
			si.setAction(action);
			ctx.startService(si);
		} else if (Constants.ACTION_SERVICE_STOP.equals(action)) {
			final Intent si = new Intent(ctx, BTGPSService.class);
			si.setAction(action);
			ctx.startService(si);
		} else if (Constants.ACTION_SERVICE_TOGGLE.equals(action)) {
			final Intent si = new Intent(ctx, BTGPSService.class);
			si.setAction(action);
			ctx.startService(si);
		}
	}
}
