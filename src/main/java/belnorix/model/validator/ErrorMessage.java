/*
 * Holds one message text, fixed by the constructor; there is no setter.
 */
package belnorix.model.validator;

public class ErrorMessage {

	protected String message;

	public ErrorMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
