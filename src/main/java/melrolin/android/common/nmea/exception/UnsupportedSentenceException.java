/*
 * Subclass of NMEAParserException that adds no state and forwards message and cause unchanged; a
 * catch of NMEAParserException also catches it, so a handler for this type must come first when
 * both are caught.
 */
package melrolin.android.common.nmea.exception;

public class UnsupportedSentenceException extends NMEAParserException{


	private static final long serialVersionUID = 1L;

	public UnsupportedSentenceException() {
		super();
	}

	public UnsupportedSentenceException(String detailMessage) {
		super(detailMessage);
	}

	public UnsupportedSentenceException(Throwable throwable) {
		super(throwable);
	}

	public UnsupportedSentenceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	
	
}
