/*
 * Runs a preferences version check once when the process starts, before the app's activities,
 * services or receivers are created.
 */
package melrolin.android.btgps;

import android.app.Application;

import melrolin.android.common.Utils;

/**
 * Customized application class. <br>
 * 
 */
public class BluetoothGPSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.checkPreferencesVersion(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
