/*
 * Checked JTBException subtype carrying a message and optional underlying cause.
 */
package belnorix.exception;

public class RemoteApiException extends JTBException {

	private static final long serialVersionUID = 1L;

	public RemoteApiException(String message) {
		super(message);
	}

	public RemoteApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
