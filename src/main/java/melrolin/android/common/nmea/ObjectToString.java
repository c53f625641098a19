package melrolin.android.common.nmea;

import java.util.Arrays;

/**
 * Utility class to convert object to string.
 */
public class ObjectToString {
	
    /**
     * Stays empty for a null object, so the output starts with "{".
     */
    private String className = "";
    private StringBuffer values = new StringBuffer();
    private int count = 0;
	private Object object;

	/**
	 * Create a instance of the class from which toString() will be called.
	 * @param o
	 */
	public ObjectToString(Object o) {
		className = o != null ? o.getClass().getName() : "";
		this.object = o;
	}

	/**
	 * Initialize by passing in an instance
	 * @param o
	 * @return
	 */
	public static ObjectToString on(Object o) {
		return new ObjectToString(o);
	}

    /**
     * Adds an property to the {@link ObjectToString}
     *
     * @param name
     * @param val
     * @return
     */
    public ObjectToString add(String name, Object val) {
        // The separator goes before every entry except the first.
        if (count != 0) {
            values.append(", "); //$NON-NLS-1$
        }
        if (name != null) {
            values.append(name + "=" + val); //$NON-NLS-1$
        } else {
            // A null name appends the value alone, and a null value prints as "null".
            values.append(val + ""); //$NON-NLS-1$
        }
        count++;
        return this;
    }

    
    /**
     * Helper method to print Arrays
     * @param name
     * @param val
     * @return
     */
    public ObjectToString add(String name, Object[] val) {
    	return add(name, Arrays.toString(val));
    }
    
    /**
     * Helper method to print Arrays
     * @param name
     * @param val
     * @return
     */
    public ObjectToString add(String name, int[] val) {
    	// Without this overload the array would go to add(String, Object) and print as a type and
    	// hash code, not its elements.
    	return add(name, Arrays.toString(val));
    }
    
    /**
     * Helper method to print Arrays
     * @param name
     * @param val
     * @return
     */
    public ObjectToString add(String name, double[] val) {
    	return add(name, Arrays.toString(val));
    }

	@Override
	public String toString() {
		// Example: "pkg.Cls{a=1, b=2}".
		return className + "{" + values + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
