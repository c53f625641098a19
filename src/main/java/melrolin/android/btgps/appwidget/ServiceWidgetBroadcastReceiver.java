/*
 * Maps four broadcast actions onto the shared widget state, each branch changing state or settings
 * and then calling updateWidget to redraw. The toggle action is what the widget button sends; it
 * sets the in-between state, which stays until the service reports started or stopped. A
 * preference change only reloads settings and redraws; any other action is ignored.
 */
package melrolin.android.btgps.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import melrolin.android.btgps.Constants;

public class ServiceWidgetBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
		if (Constants.ACTION_SERVICE_STARTED.equals(action)) {
			ServiceLauncherWidgetProvider.setServiceState(ServiceLauncherWidgetProvider.STATE_ENABLED);
			ServiceLauncherWidgetProvider.updateWidget(context);
		} else if (Constants.ACTION_SERVICE_STOPPED.equals(action)) {
			ServiceLauncherWidgetProvider.setServiceState(ServiceLauncherWidgetProvider.STATE_DISABLED);
			ServiceLauncherWidgetProvider.updateWidget(context);
		} else if (Constants.ACTION_SERVICE_TOGGLE.equals(action)) {
			// Settings are reloaded here too so a tap also picks up changed options.
			ServiceLauncherWidgetProvider.reloadSetting(context);
			ServiceLauncherWidgetProvider.setServiceState(ServiceLauncherWidgetProvider.STATE_INTERMEDIATE);
			ServiceLauncherWidgetProvider.updateWidget(context);
		} else if (Constants.ACTION_PREF_CHANGED.equals(action)) {
			ServiceLauncherWidgetProvider.reloadSetting(context);
			ServiceLauncherWidgetProvider.updateWidget(context);
		}
	}
}
