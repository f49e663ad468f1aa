/*
 * Validates User records with the library base validator. The username must be non-blank and
 * unique, and the email, when given, must look like an address. Both rules trim their value and
 * write it back onto the user only when it passes, so validate() also changes the object.
 */
package itx.dashie.validator;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.User;
import itx.dashie.db.service.UserService;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

//------------------------------------------------------------------------------------------------
public class UserValidator extends BaseValidator<User> {
	
	protected UserService userService;
	
	public UserValidator() throws ContainerException {
		
		this.userService = DashieObjectContainer.getInstance().getUserService();
		
		super.addValidator("userId", null);
		super.addValidator("firstname", null);
		super.addValidator("lastname", null);
		super.addValidator("activated", null); 
		super.addValidator("password", null);
		super.addValidator("userType", null);
		
		super.addValidator("username", (u) -> {
			
			String n = u.getUsername();
			if (n == null) 
				return new ValidatorResult(false, "required");
				
			n = n.trim();
			if (n.length() == 0)
				return new ValidatorResult(false, "required");
			
			try {
				// The search uses the trimmed name, the value stored afterwards.
				QueryResult<User> qr = this.userService.searchUsers(MapUtil.createStringObjectMap("username", n));
				for (User u2 : qr.getObjects()) {
					// With no user id, any match is a clash. Otherwise only a match with a
					// different id is.
					if (u.getUserId() == null) // we are running NEW
						return new ValidatorResult(false, "username in use (1)");
					else if (!u.getUserId().equals(u2.getUserId()))
						return new ValidatorResult(false, "username in use (2)");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
			
			u.setUsername(n);
			return null;
			
		});

		super.addValidator("email", (u) -> {
			
			String e = u.getEmail();
			if (e == null)
				return null;
			
			e = e.trim();

			if (e.length() == 0)
				return null;
			
			if (!e.matches("^[^@ ]+@[^@ ]+\\.[^@ ]+$"))
				return new ValidatorResult(false, "invalid address");
			
			u.setEmail(e);
			return null;
			
		});
		
	}

}
