/*
 * Checked exception under JTBException that carries a message and optional cause.
 */
package belnorix.exception;

public class FileException extends JTBException {

	private static final long serialVersionUID = 1L;

	public FileException(String message) {
		super(message);
	}

	public FileException(String message, Throwable cause) {
		super(message, cause);
	}
}
