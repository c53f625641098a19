/*
 * A checked exception for Bluetooth GPS failures; connecting code wraps the underlying cause with
 * a message.
 */
package melrolin.android.btgps.exception;

public class BTGPSException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public BTGPSException() {
		super();
	}

	public BTGPSException(String message) {
		super(message);
	}

	public BTGPSException(Throwable cause) {
		super(cause);
	}

	public BTGPSException(String message, Throwable cause) {
		super(message, cause);
	}

}
