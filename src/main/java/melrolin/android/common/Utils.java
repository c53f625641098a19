package melrolin.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Small helpers shared by the screens and the service.
 */
public class Utils {
	private static final Logger log = new Logger("Utils");

	private static final String PREF_VERSION = "preferences_version";

	/**
	 * When the app's version code differs from the one the preferences were last written by, the
	 * defaults of xml/preferences are applied to every key not set yet and the version is saved.
	 */
	public static void checkPreferencesVersion(Context ctx) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int version;
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			log.e("Cannot read the package version", e);
			return;
		}
		if (prefs.getInt(PREF_VERSION, -1) != version) {
			log.i("Preferences version changed to " + version);
			final int xml = ctx.getResources().getIdentifier("preferences", "xml", ctx.getPackageName());
			if (xml != 0) {
				PreferenceManager.setDefaultValues(ctx, xml, true);
			}
			prefs.edit().putInt(PREF_VERSION, version).commit();
		}
	}

	public static void info(Context ctx, String msg) {
		info(ctx, msg, false);
	}

	public static void info(Context ctx, String msg, boolean longDuration) {
		Toast.makeText(ctx, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void alert(Context ctx, int msgId) {
		alert(ctx, null, ctx.getString(msgId));
	}

	public static void alert(Context ctx, String title, String msg) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static boolean isActivityExists(Intent intent, Context ctx) {
		return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Runs the task on the thread pool, so several readers do not wait for each other.
	 */
	public static <P, G, R> void executeParallel(AsyncTask<P, G, R> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
