/*
 * Wraps android.util.Log so callers give the tag once, at construction; each method passes the
 * message, and any throwable, to the Log call of the same level.
 */
package melrolin.android.common;

import android.util.Log;

/**
 * Logs under one tag through android.util.Log.
 */
public class Logger {
	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}

	public void w(String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}

	public void e(String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
