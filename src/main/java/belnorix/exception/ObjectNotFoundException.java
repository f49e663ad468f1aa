/*
 * JTBException subtype, catchable on its own or through its base class.
 */
package belnorix.exception;

public class ObjectNotFoundException extends JTBException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}

	public ObjectNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
