/*
 * Generic per-field validation: subclasses register functions under field names in their
 * constructor, and validate() runs them all against one object and collects the non-null results.
 * getValidatorResults() and getErrors() read the list built by the latest validate() call, so they
 * must come after it, since the list is null before the first call.
 */
package itx.dashie.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnorix.model.validator.ValidatorFunction;
import belnorix.model.validator.ValidatorResult;

//------------------------------------------------------------------------------------------------
public class BaseValidator<T> {

	protected String key;
	/**
	 * Several functions may share one field name and run in insertion order. The order of the
	 * fields themselves follows HashMap iteration.
	 */
	protected Map<String,List<ValidatorFunction>> validatorFuncs = new HashMap<String,List<ValidatorFunction>>();
	protected List<ValidatorResult> validatorResults;
	protected boolean containsError = false;
	
	public void addValidator(String fieldName, ValidatorFunction<T> vf) {
		if (!this.validatorFuncs.containsKey(fieldName)) {
			List<ValidatorFunction> l = new ArrayList<>();
			this.validatorFuncs.put(fieldName, l);
		}
		this.validatorFuncs.get(fieldName).add(vf);
	}
	
	public List<ValidatorResult> getValidatorResults() {
		return this.validatorResults;
	}

	public List<ValidatorResult> getErrors() {
		List<ValidatorResult> l = new ArrayList<>();
		for (ValidatorResult vr : this.validatorResults) {
			if (vr.getError())
				l.add(vr);
		}
		return l;
	}
	
	public boolean validate(T obj) {
		
		this.validatorResults = new ArrayList<>();
		this.containsError = false;
		
		//loop each field, and apply validator function if validator function is set
		Set<String> keys = this.validatorFuncs.keySet();
		for (String k : keys) {
			List<ValidatorFunction> funcs = this.validatorFuncs.get(k);
			for (ValidatorFunction f : funcs) {
				// A field registered with a null function is still listed by getFields() but is
				// never checked.
				if (f == null) // skip if null
					continue;
				ValidatorResult r = f.validate(obj);
				if (r != null) {
					r.setFieldName(k);
					this.validatorResults.add(r);
					if (r.getError())
						this.containsError = true;
				}
			}
		}
		
		// Returns false when any collected result reports getError() true.
		return !this.containsError;
		
	}
	
	public List<String> getFields() {
		return new ArrayList<String>(this.validatorFuncs.keySet());
	}
	
}
