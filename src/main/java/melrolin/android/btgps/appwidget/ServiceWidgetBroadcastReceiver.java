package melrolin.android.btgps.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps service and preference broadcasts to widget state. The provider enables it while widgets
 * exist and disables it after the last one is removed.
 */
public class ServiceWidgetBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
		if ("melrolin.android.btgps.ACTION_SERVICE_STARTED".equals(action)) {
			ServiceLauncherWidgetProvider.setServiceState(ServiceLauncherWidgetProvider.STATE_ENABLED);
			ServiceLauncherWidgetProvider.updateWidget(context);
		} else if ("melrolin.android.btgps.ACTION_SERVICE_STOPPED".equals(action)) {
			ServiceLauncherWidgetProvider.setServiceState(ServiceLauncherWidgetProvider.STATE_DISABLED);
			ServiceLauncherWidgetProvider.updateWidget(context);
		} else if ("melrolin.android.btgps.action.SERVICE_TOGGLE".equals(action)) {
			ServiceLauncherWidgetProvider.reloadSetting(context);
			// Nothing here starts or stops anything; the indicator stays intermediate until
			// STARTED or STOPPED arrives.
			ServiceLauncherWidgetProvider.setServiceState(ServiceLauncherWidgetProvider.STATE_INTERMEDIATE);
			ServiceLauncherWidgetProvider.updateWidget(context);
		} else if ("melrolin.android.btgps.ACTION_PREF_CHANGED".equals(action)) {
			ServiceLauncherWidgetProvider.reloadSetting(context);
			ServiceLauncherWidgetProvider.updateWidget(context);
		}
	}
}
