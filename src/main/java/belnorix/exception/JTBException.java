package belnorix.exception;

/**
 * Base of the application's checked exceptions; callers catch it to report any of them.
 */
public class JTBException extends Exception {

	private static final long serialVersionUID = 1L;

	public JTBException(String message) {
		super(message);
	}

	public JTBException(String message, Throwable cause) {
		super(message, cause);
	}
}
