/*
 * Validator for AdminContext records whose only rule reports an empty description as "required".
 * Returning null means the field passes and adds no result.
 */
package itx.dashie.validator;

import itx.dashie.db.model.AdminContext;

import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

//------------------------------------------------------------------------------------------------
public class AdminContextValidator extends BaseValidator<AdminContext> {
	
	public AdminContextValidator() {
		
		super.addValidator("description", (f) -> {
			if (StringUtil.isEmpty(f.getDescription()))
				return new ValidatorResult(false, "required");
			return null;
		});
		
	}
	
	
}
