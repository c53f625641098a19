package melrolin.android.common.nmea.exception;

/**
 * Thrown for input that is no NMEA sentence at all, such as null or empty text.
 */
public class InvalidFormatException extends NMEAParserException {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String detailMessage) {
		super(detailMessage);
	}
}
