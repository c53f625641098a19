package melrolin.android.btgps;

/**
 * holds the LICENSE_RESPONSE permission name.
 * 
 */
public final class Manifest {
	public static final class permission {
		public static final String LICENSE_RESPONSE = "melrolin.android.permission.LICENSE_RESPONSE";
	}
}
