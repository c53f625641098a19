package melrolin.android.btgps;

/**
 * most simple build config util.
 * 
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
