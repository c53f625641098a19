/*
 * Checked exception type for NMEA parsing failures; its four constructors pass the message and
 * cause straight to Exception, and UnsupportedSentenceException extends it.
 */
package melrolin.android.common.nmea.exception;

public class NMEAParserException extends Exception{


	private static final long serialVersionUID = 1L;

	public NMEAParserException() {
		super();
	}

	public NMEAParserException(String detailMessage) {
		super(detailMessage);
	}

	public NMEAParserException(Throwable throwable) {
		super(throwable);
	}

	public NMEAParserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	
	
}
