/*
 * JTBException subtype with no behaviour beyond message and optional cause.
 */
package belnorix.exception;

public class ContainerException extends JTBException {

	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
