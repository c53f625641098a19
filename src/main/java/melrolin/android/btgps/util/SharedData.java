package melrolin.android.btgps.util;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

/**
 * Hands an object to this process's receivers with an intent. The object rides in a local
 * Binder, which stays the same object inside the process, and lives as long as the intent.
 */
public class SharedData {
	private static final String KEY = "melrolin.android.btgps.SHARED_DATA";

	public static Intent createIntent(String action, Object data) {
		final Bundle bundle = new Bundle();
		bundle.putBinder(KEY, new Holder(data));
		return new Intent(action).putExtra(KEY, bundle);
	}

	/**
	 * @return the object given to {@link #createIntent(String, Object)}, null if there is none
	 */
	public static Object get(Intent intent) {
		final Bundle bundle = intent.getBundleExtra(KEY);
		return bundle == null ? null : ((Holder) bundle.getBinder(KEY)).data;
	}

	private static class Holder extends Binder {
		final Object data;

		Holder(Object data) {
			this.data = data;
		}
	}
}
