package melrolin.android.btgps;

import java.text.DecimalFormat;
import java.util.UUID;

/**
 * hold constants.
 * 
 */
public interface Constants {

	static final String TAG = "BluetoothGPS";
	
	/**
	 * Bluetooth SPP UUID.
	 */
	static final String BT_SPP = "00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * UUID instance of bluetooth SPP profile.
	 */
	static final UUID SPP_UUID = UUID.fromString(BT_SPP);

	/**
	 * application id used by various cases.
	 */
	static final String APPLICATION_ID = "melrolin.android.btgps";

	/**
	 * broadcast action for GPS data update.
	 */
	static final String ACTION_GPS_DATA_UPDATE = APPLICATION_ID
			+ ".ACTION_GPS_DATA_UPDATE";

	/**
	 * broadcast action for raw NMEA log.
	 */
	static final String ACTION_RAW_LOG = APPLICATION_ID + ".ACTION_RAW_LOG";

	/**
	 * broadcast action for starting service.
	 */
	static final String ACTION_SERVICE_START = APPLICATION_ID
			+ ".action.SERVICE_START";

	/**
	 * broadcast action for stopping service.
	 */
	static final String ACTION_SERVICE_STOP = APPLICATION_ID
			+ ".action.SERVICE_STOP";

	/**
	 * broadcast action for toggle service. to start or stop.
	 */
	static final String ACTION_SERVICE_TOGGLE = APPLICATION_ID
			+ ".action.SERVICE_TOGGLE";

	/**
	 * broadcast action for BTGPS service started.
	 */
	static final String ACTION_SERVICE_STARTED = APPLICATION_ID
			+ ".ACTION_SERVICE_STARTED";

	/**
	 * broadcast action for BTGPS service stopped.
	 */
	static final String ACTION_SERVICE_STOPPED = APPLICATION_ID
			+ ".ACTION_SERVICE_STOPPED";

	/**
	 * broadcast action for BTGPS service failure.
	 */
	static final String ACTION_SERVICE_FAILURE = APPLICATION_ID
			+ ".ACTION_SERVICE_FAILURE";

	/**
	 * broadcast action for GPS status.
	 */
	static final String ACTION_GPS_STATUS = APPLICATION_ID
			+ ".ACTION_GPS_STATUS";

	/**
	 * broadcast action for preference change.
	 * "melrolin.android.btgps.ACTION_PREF_CHANGED"
	 */
	static final String ACTION_PREF_CHANGED = APPLICATION_ID
			+ ".ACTION_PREF_CHANGED";

	/**
	 * extra key : status. value is GPS status.
	 */
	static final String KEY_STATUS = "status";

	/**
	 * extra key : name. usually it's preference name.
	 */
	static final String KEY_NAME = "name";

	/**
	 * extra key : address. value is bluetooth device address.
	 */
	static final String KEY_ADDRESS = "address";

	/**
	 * extra key : exception.
	 */
	static final String KEY_EXCEPTION = "exception";

	/**
	 * extra key : command.
	 */
	static final String KEY_COMMAND = "command";

	/**
	 * extra key : message. auxiliary info.
	 */
	static final String KEY_MESSAGE = "message";

	/**
	 * extra key : log. value is raw NMEA.
	 */
	static final String KEY_LOG = "log";

	/**
	 * extra key : more infomation.
	 */
	static final String KEY_MORE = "more";

	// GUI preferences
	/**
	 * preference key : reconnect, "reconnect"
	 */
	static final String PREF_RECONNECT = "reconnect";

	/**
	 * preference key : reconnect interval, "reconnect_interval"
	 */
	static final String PREF_RECONNECT_INTERVAL = "reconnect_interval";

	/**
	 * preference key : dev mode, "dev_mode"
	 */
	static final String PREF_DEV_MODE = "dev_mode";

	/**
	 * preference key : notification led. "notification_led"
	 */
	static final String PREF_NOTIFICATION_LED = "notification_led";

	/**
	 * preference key : rfcomm channel. "rfcomm_channel"
	 */
	static final String PREF_RFCOMM_CHANNEL = "rfcomm_channel";

	/**
	 * preference key : workaround. "workaround"
	 */
	static final String PREF_WORKAROUND = "workaround";

	/**
	 * preference key : imperial units. "imperial_units"
	 */
	static final String PREF_IMPERIAL_UNITS = "imperial_units";

	/**
	 * preference key : apply geoid correction. "apply_geoid_correction"
	 */
	static final String PREF_APPLY_GEOID_CORRECTION = "apply_geoid_correction";

	/**
	 * preference key : sort by ID. "sv_sorting"
	 */
	static final String PREF_SV_SORTING = "sv_sorting";

	/**
	 * preference key : enable mock provider. "enable_mock_provider"
	 */
	static final String PREF_ENABLE_MOCK_PROVIDER = "enable_mock_provider";

	/**
	 * preference key : use fused location provider. "use_fused_provider"
	 */
	static final String PREF_USE_FUSED_PROVIDER = "use_fused_provider";

	/**
	 * preference key : power save. "power_save"
	 */
	static final String PREF_POWER_SAVE = "power_save";

	/**
	 * preference key : MTK DGPS. "mtk_dgps"
	 */
	static final String PREF_MTK_DGPS = "mtk_dgps";

	/**
	 * preference key : MTK SBAS. "mtk_sbas"
	 */
	static final String PREF_MTK_SBAS = "mtk_sbas";

	/**
	 * preference key : MTK SBAS test. "mtk_sbas_test"
	 */
	static final String PREF_MTK_SBAS_TEST = "mtk_sbas_test";

	/**
	 * preference key : MTK hot start. "mtk_hot_start"
	 */
	static final String PREF_MTK_HOT_START = "mtk_hot_start";

	/**
	 * preference key : MTK warm start. "mtk_warm_start"
	 */
	static final String PREF_MTK_WARM_START = "mtk_warm_start";

	/**
	 * preference key : MTK cold start. "mtk_cold_start"
	 */
	static final String PREF_MTK_COLD_START = "mtk_cold_start";

	/**
	 * preference key : hide map view. "hide_map"
	 */
	static final String PREF_HIDE_MAP = "hide_map";

	/**
	 * preference key : use internal GPS. "use_internal"
	 */
	static final String PREF_USE_INTERNAL = "use_internal";

	/**
	 * preference key : about. "about"
	 */
	static final String PREF_ABOUT = "about";

	/**
	 * preference key : donated key. "donated"
	 */
	static final String PREF_DONATED = "donated";

	/**
	 * preference key : donate key. "donate"
	 */
	static final String PREF_DONATE = "donate";

	/**
	 * preference key : widget background. "widget_bg"
	 */
	static final String PREF_WIDGET_BACKGROUND = "widget_bg";

	/**
	 * preference key : widget to show status too. "widget_show_status"
	 */
	static final String PREF_WIDGET_SHOW_STATUS = "widget_show_status";

	/**
	 * preference key : last address. "last_address"
	 */
	static final String PREF_LAST_ADDRESS = "last_address";

	/**
	 * preference key : use insecure. "use_insecure"
	 */
	static final String PREF_USE_INSECURE = "use_insecure";

	/**
	 * preference item : donation. "donation"
	 */
	static final String ITEM_DONATE = "donation";

	/**
	 * formatter with one decimal place.
	 */
	static final DecimalFormat DEC_FORMAT = new DecimalFormat("0.0");
}
