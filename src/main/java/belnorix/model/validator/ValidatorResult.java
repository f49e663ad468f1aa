package belnorix.model.validator;

/**
 * Outcome of one ValidatorFunction; valid false marks an error with its message.
 */
public class ValidatorResult {

	protected boolean valid;
	protected String message;
	protected String fieldName;

	public ValidatorResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean getError() {
		return !valid;
	}

	public String getMessage() {
		return message;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
