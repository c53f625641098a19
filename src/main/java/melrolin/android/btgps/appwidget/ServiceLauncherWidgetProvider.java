/*
 * Drives a home-screen widget that toggles a service and shows satellite counts and accuracy.
 * Every widget instance and the receiver share one static WidgetState; broadcasts and updateData
 * change it, then updateWidget rebuilds one RemoteViews from it and pushes that to all instances
 * of this provider. buildUpdate applies the background, then the indicator image, then the status
 * texts, all read from that state. The receiver component is switched on with the first widget and
 * off with the last, so state broadcasts are handled only while a widget exists.
 */
package melrolin.android.btgps.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.R;
import melrolin.android.btgps.data.GPSData;
import melrolin.android.btgps.util.BTGPSUtils;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.UnitsConvertor;

public class ServiceLauncherWidgetProvider extends AppWidgetProvider {

	/**
	 * Indicator states: off, on, and an in-between image that a toggle tap sets until a started or
	 * stopped broadcast arrives.
	 */
	public static final int STATE_DISABLED = 0;
	public static final int STATE_ENABLED = 1;
	public static final int STATE_INTERMEDIATE = 2;
	
	/**
	 * Mutable holder for everything the widget draws; updateInterval is the minimum gap in
	 * milliseconds between data-driven redraws in updateData, measured from lastUpdate.
	 */
	public static class WidgetState {
		int state = STATE_DISABLED;
		String background; // "dark" selects the dark background
		long lastUpdate = 0;
		long updateInterval = 5000;
		float accuracy;
		int inUse = 0;    		
		int inView = 0;
		int fixType = 0;
		boolean showStatus = false;		
	}
	
	/**
	 * Static, so all widget instances and the receiver read and write the same object; it starts
	 * from the field defaults in each new process.
	 */
	private static WidgetState mState = new WidgetState();

    @Override
    public void onEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        // The first widget enables the broadcast receiver; DONT_KILL_APP keeps the running app
        // alive during the change.
        pm.setComponentEnabledSetting(new ComponentName(context, ServiceWidgetBroadcastReceiver.class),
                                       PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                       PackageManager.DONT_KILL_APP);
    	// Settings are loaded before the first draw so background and showStatus are not left at
    	// their defaults.
    	reloadSetting(context);
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Disable the receiver once the last widget is removed
        PackageManager pm = context.getPackageManager();
        // Mirrors onEnabled, so service broadcasts stop reaching the receiver once no widget is
        // left.
        pm.setComponentEnabledSetting(new ComponentName(context, ServiceWidgetBroadcastReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    }
    
    @Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	final int N = appWidgetIds.length;

        // Build the widget update
        RemoteViews views = buildUpdate(context, -1);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            	
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}
    
    public static void setServiceState(int state) {
    	mState.state = state;    	
    }
    
    public static void updateWidget(Context context) {    	
    	// Stamped before the redraw so updateData throttles from this moment.
    	mState.lastUpdate = System.currentTimeMillis();
    	RemoteViews views = buildUpdate(context, -1);
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // Updating by ComponentName sends the same views to every instance of this provider.
        gm.updateAppWidget(new ComponentName(context, ServiceLauncherWidgetProvider.class), views);
    }

    private static RemoteViews buildUpdate(Context context, int appWidgetId) {
        RemoteViews updateViews = getRemoteViews(context, appWidgetId);
        // The constant is compared first, so a null background before reloadSetting falls to the
        // light drawable.
        if ("dark".equals(mState.background)) {
        	updateViews.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.appwidget_dark_bg);
        } else {
        	updateViews.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.appwidget_bg);
        }
        updateButtons(context, updateViews);
        updateStatus(context, updateViews);
        return updateViews;
    }

    private static RemoteViews getRemoteViews(Context context, int appWidgetId) {
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.service_launcher_widget);
    	views.setOnClickPendingIntent(R.id.btn_launcher, getLaunchPendingIntent(context, appWidgetId));
    	return views;
    }
    
    private static PendingIntent getLaunchPendingIntent(Context context, int appWidgetId) {
        // The widget id is not used; every tap sends the same toggle broadcast with request code
        // 0, so all instances share one PendingIntent.
        Intent launchIntent = new Intent(Constants.ACTION_SERVICE_TOGGLE);

        return PendingIntent.getBroadcast(context, 0,
                launchIntent, 0);
    }
       
    private static void updateButtons(Context context, RemoteViews views) {
    	updateButtons(context, views, mState.state);
    }
    
    private static void updateButtons(Context context, RemoteViews views, int status) {
    	// An unknown status sets no image and leaves whatever the layout shows.
    	switch(status) {
    	case STATE_DISABLED:
    		views.setImageViewResource(R.id.ind_launcher, R.drawable.appwidget_settings_ind_off_c);    		
    		break;
    	case STATE_ENABLED:
    		views.setImageViewResource(R.id.ind_launcher, R.drawable.appwidget_settings_ind_on_c);    		        
    		break;
    	case STATE_INTERMEDIATE:
    		views.setImageViewResource(R.id.ind_launcher, R.drawable.appwidget_settings_ind_mid_c);    		        
    		break;    		
    	}
    }
    
    private static void updateStatus(Context context, RemoteViews views) {    	
    	// Texts appear only when the service is on and the setting allows; INVISIBLE hides them
    	// but keeps their space in the layout.
    	if (mState.state == STATE_ENABLED && mState.showStatus) {
    		views.setViewVisibility(R.id.txtInView, View.VISIBLE);
    		views.setViewVisibility(R.id.txtInUse, View.VISIBLE);    		
    		views.setViewVisibility(R.id.txtAccuracy, View.VISIBLE);    		
        	views.setTextViewText(R.id.txtInView, mState.inView + "");        	        	
        	views.setTextViewText(R.id.txtInUse, mState.inUse + "");
			// Accuracy is held in meters and converted to the configured unit before formatting.
			views.setTextViewText(R.id.txtAccuracy, Constants.DEC_FORMAT.format(UnitsConvertor.get(context).fromMeter(mState.accuracy)));        	
        	
			int color;
        	// A 3D fix, a 2D fix, and anything else, including FIX_MODE_NO_FIX and the initial 0,
        	// each get their own colour.
        	if (mState.fixType == GPSData.FIX_MODE_3D) {
        		color = context.getResources().getColor(R.color.widget_text_fix3d);
        	} else if (mState.fixType == GPSData.FIX_MODE_2D) {
        		color = context.getResources().getColor(R.color.widget_text_fix2d);
        	} else {
        		color = context.getResources().getColor(R.color.widget_text_nofix);
        	}
        	
        	views.setTextColor(R.id.txtInView, color);        		
        	views.setTextColor(R.id.txtInUse, color);        	
        	views.setTextColor(R.id.txtAccuracy, color);        	
    		    		    		
    	} else {    		
    		views.setViewVisibility(R.id.txtInView, View.INVISIBLE);
    		views.setViewVisibility(R.id.txtInUse, View.INVISIBLE);    		
    		views.setViewVisibility(R.id.txtAccuracy, View.INVISIBLE);
    	}    	
    }
    
	public static void reloadSetting(Context context) {
		Configs configs = Configs.getInstance(context);		
		mState.background = configs.getWidgetBackground();
		mState.showStatus = configs.isWidgetShowStatus();
	}
	
	public static WidgetState getWidgetState() {
		return mState;
	}
	
	/**
	 * Copies only the fields whose bits are set in updated, then redraws at most once per
	 * updateInterval. Example: lastUpdate 10000 and now 14000 gives 4000, not over 5000, so no
	 * redraw, yet the values stay cached and show at the next redraw after 15000. Settings are
	 * reloaded on each call so a showStatus change takes effect; while status is hidden or the
	 * service is not enabled nothing is cached.
	 */
	public static void updateData(Context context, GPSData data, int updated) {
		WidgetState state = ServiceLauncherWidgetProvider.getWidgetState();
		ServiceLauncherWidgetProvider.reloadSetting(context);
		
		if (state.showStatus && state.state == ServiceLauncherWidgetProvider.STATE_ENABLED) {
			if (GPSData.isSet(updated, GPSData.LOCATION)) {
				// Accuracy comes from HDOP combined with the fix quality.
				state.accuracy = BTGPSUtils.getAccuracy(data.getHdop(), data.getFixQuality());
				state.inUse = data.getSatellitesInUse();
			}							
			if (GPSData.isSet(updated, GPSData.FIX_MODE)) {
				state.fixType = data.getFixMode();
			}
			if (GPSData.isSet(updated, GPSData.SATELLITE)) {						
				state.inView = data.getSatellitesInView();
			}  		
			if (System.currentTimeMillis() - state.lastUpdate > state.updateInterval) {					
				ServiceLauncherWidgetProvider.updateWidget(context);
			}			
		} // if state
	}
}
