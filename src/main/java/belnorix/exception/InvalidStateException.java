/*
 * A distinct JTBException subtype; it adds nothing beyond the message and cause constructors.
 */
package belnorix.exception;

public class InvalidStateException extends JTBException {

	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}

	public InvalidStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
