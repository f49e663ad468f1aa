/*
 * Collects field-level validation errors in the order they are added; a form handler calls
 * setError for each failed field and then asks getError whether any were recorded.
 */
package itx.core.web;

import java.util.ArrayList;
import java.util.List;

public class FormValidation {

	public static class FormError {
		public String fieldName;
		public String message;

		public FormError(String fieldName, String message) {
			this.fieldName = fieldName;
			this.message = message;
		}
	}

	protected List<FormError> errors;

	public FormValidation() {
		errors = new ArrayList<FormValidation.FormError>();
	}

	/**
	 * Repeated field names are kept as separate entries.
	 */
	public void setError(String fieldName, String message) {
		errors.add(new FormError(fieldName, message));
	}

	public List<FormError> getErrors() {
		return errors;
	}

	public boolean getError() {
		if (errors.size() > 0) {
			return true;
		}
		return false;
	}
}
