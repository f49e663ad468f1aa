/*
 * Separate JTBException subtype; a catch of JTBException also takes it, message and cause
 * included.
 */
package belnorix.exception;

public class AuthorizationException extends JTBException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
