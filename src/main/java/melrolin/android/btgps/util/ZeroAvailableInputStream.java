package melrolin.android.btgps.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Workaround for Bluetooth streams whose available() misbehaves: it always answers 0, so readers
 * block in read() instead, while reads pass through.
 */
public class ZeroAvailableInputStream extends FilterInputStream {

	public ZeroAvailableInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int available() {
		return 0;
	}
}
