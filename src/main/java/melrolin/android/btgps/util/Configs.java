/*
 * Caches the app's settings from the default SharedPreferences in one process-wide instance. The
 * constructor and reload copy every value into fields, and the getters return those copies. The
 * three setters update both the field and the stored value with a synchronous commit. A change
 * stored by other code reaches the getters only after reload; getBoolean is the one read that goes
 * to the preferences each time.
 */
package melrolin.android.btgps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import melrolin.android.btgps.Constants;

/**
 * The app's settings over the default SharedPreferences, with the defaults of xml/preferences.
 * Values are read once and again on {@link #reload()}; setters write through.
 */
public class Configs implements Constants {
	/**
	 * Created on the first getInstance call; later calls ignore the context they pass.
	 */
	private static Configs instance;

	private final SharedPreferences prefs;

	private boolean reconnect;
	private int reconnectInterval;
	private boolean devMode;
	private boolean notificationLed;
	private int rfcommChannel;
	private boolean workaround;
	private boolean applyGeoidCorrection;
	private boolean svSorting;
	private boolean enableMockProvider;
	private boolean useFusedProvider;
	private boolean powerSave;
	private boolean hideMap;
	private boolean useInternal;
	private boolean insecure;
	private String widgetBackground;
	private boolean widgetShowStatus;
	private String lastAddress;

	private Configs(Context ctx) {
		// Uses the application context, so the long-lived singleton keeps no reference to the
		// caller, such as an activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		reload();
	}

	public static synchronized Configs getInstance(Context ctx) {
		if (instance == null) {
			instance = new Configs(ctx);
		}
		return instance;
	}

	public void reload() {
		reconnect = prefs.getBoolean(PREF_RECONNECT, true);
		// Numeric settings are stored as strings, e.g. "5" parses to 5 seconds; a non-numeric
		// stored value makes parseInt throw NumberFormatException out of reload and the
		// constructor.
		reconnectInterval = Integer.parseInt(prefs.getString(PREF_RECONNECT_INTERVAL, "5"));
		devMode = prefs.getBoolean(PREF_DEV_MODE, false);
		notificationLed = prefs.getBoolean(PREF_NOTIFICATION_LED, false);
		rfcommChannel = Integer.parseInt(prefs.getString(PREF_RFCOMM_CHANNEL, "1"));
		workaround = prefs.getBoolean(PREF_WORKAROUND, false);
		applyGeoidCorrection = prefs.getBoolean(PREF_APPLY_GEOID_CORRECTION, false);
		svSorting = prefs.getBoolean(PREF_SV_SORTING, false);
		enableMockProvider = prefs.getBoolean(PREF_ENABLE_MOCK_PROVIDER, true);
		useFusedProvider = prefs.getBoolean(PREF_USE_FUSED_PROVIDER, false);
		powerSave = prefs.getBoolean(PREF_POWER_SAVE, false);
		hideMap = prefs.getBoolean(PREF_HIDE_MAP, false);
		useInternal = prefs.getBoolean(PREF_USE_INTERNAL, false);
		insecure = prefs.getBoolean(PREF_USE_INSECURE, false);
		widgetBackground = prefs.getString(PREF_WIDGET_BACKGROUND, "dark");
		widgetShowStatus = prefs.getBoolean(PREF_WIDGET_SHOW_STATUS, true);
		// The null default means no device has been saved yet.
		lastAddress = prefs.getString(PREF_LAST_ADDRESS, null);
	}

	/**
	 * Reads the store directly, for keys without a cached field.
	 */
	public boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public boolean isReconnect() {
		return reconnect;
	}

	/**
	 * @return seconds to wait before reconnecting
	 */
	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public boolean isDevMode() {
		return devMode;
	}

	public boolean isNotificationLed() {
		return notificationLed;
	}

	public int getRfcommChannel() {
		return rfcommChannel;
	}

	public boolean isWorkaround() {
		return workaround;
	}

	public boolean isApplyGeoidCorrection() {
		return applyGeoidCorrection;
	}

	public boolean isSvSorting() {
		return svSorting;
	}

	public void setSvSorting(boolean svSorting) {
		this.svSorting = svSorting;
		// commit writes synchronously on the calling thread; the field is set first, so the getter
		// returns the new value even if the write fails.
		prefs.edit().putBoolean(PREF_SV_SORTING, svSorting).commit();
	}

	public boolean isEnableMockProvider() {
		return enableMockProvider;
	}

	public void setEnableMockProvider(boolean enableMockProvider) {
		this.enableMockProvider = enableMockProvider;
		prefs.edit().putBoolean(PREF_ENABLE_MOCK_PROVIDER, enableMockProvider).commit();
	}

	public boolean isUseFusedProvider() {
		return useFusedProvider;
	}

	public boolean isPowerSave() {
		return powerSave;
	}

	public boolean isHideMap() {
		return hideMap;
	}

	public boolean isUseInternal() {
		return useInternal;
	}

	public boolean isInsecure() {
		return insecure;
	}

	/**
	 * @return "dark" or "light"
	 */
	public String getWidgetBackground() {
		return widgetBackground;
	}

	public boolean isWidgetShowStatus() {
		return widgetShowStatus;
	}

	/**
	 * @return the address of the device last connected to, null while none was saved
	 */
	public String getLastAddress() {
		return lastAddress;
	}

	public void setLastAddress(String lastAddress) {
		this.lastAddress = lastAddress;
		// Passing null saves no address, so after a reload getLastAddress returns null.
		prefs.edit().putString(PREF_LAST_ADDRESS, lastAddress).commit();
	}
}
