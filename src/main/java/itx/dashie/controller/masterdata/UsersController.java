/*
 * Handles user listing, viewing, saving and deletion as JSON actions backed by UserService. View
 * and save replace the password with a passwordSet flag before rendering. Save loads the existing
 * user when user_id is sent and otherwise starts from a new User. It applies request fields, hashes a
 * new password only when one is given, and persists only after UserValidator accepts the result.
 * View and delete take the id from "userId", while save reads "user_id".
 */
package itx.dashie.controller.masterdata;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.User;
import itx.dashie.db.service.UserService;
import itx.dashie.validator.UserValidator;

import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.ObjectNotFoundException;

import org.eclipse.jetty.util.StringUtil;

public class UsersController extends BaseController {
	
	protected DashieConfig appConfig;
	protected UserService userService;
	
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}


	@Override
	public void handleRequest(WebRequest req) throws Exception {
		super.executeAction(req);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		QueryResult<User> r = userService.searchUsers(null);
		req.renderJson(r);
	}
	
	public void viewAction(WebRequest req) throws Exception {
		// A missing userId gives null here. When readUser finds no user, an
		// ObjectNotFoundException is thrown instead of rendering an empty result.
		Integer userId = req.getParamInt("userId", null);
		
		User user = userService.readUser(userId);
		if(user == null) {
			throw new ObjectNotFoundException("User not found");
		}
		
		user.passwordSet = !StringUtil.isEmpty(user.getPassword());
		user.setPassword(null);
		
		Map response = new HashMap<>();
		response.put("user", user);
		req.renderJson(response);
	}
	
	
	public void saveAction(WebRequest req) throws Exception {
		
		Integer userId = req.getParamInt("user_id");
		
		// new user
		User u = new User();
		
		if(userId != null) {
			u = userService.readUser(userId);
			if(u == null) {
				throw new ObjectNotFoundException("User not found");
			}
		}
		
		UserValidator v = new UserValidator();
		
		// Activation, type and username are skipped only in desktop mode for the user with id 1.
		// Outside desktop mode, or for a new user whose id is still null, they are always taken
		// from the request. For example, editing user 1 in desktop mode updates only password,
		// email and names.
		if(!appConfig.isDesktopMode() || u.getUserId() == null || u.getUserId().intValue() != 1) {
			u.setActivated(req.getParamBool("activated"));
			u.setUserType(req.getParameter("userType"));
			u.setUsername(req.getParameter("username"));
		}
		
		// An absent or empty password leaves the current one untouched. Any other value is stored
		// through setPasswordHashed.
		if(req.hasParameter("password") && req.getParameter("password").length() > 0) {
			u.setPasswordHashed(req.getParameter("password"));
		}
		
		u.setEmail(req.getParameter("email"));
		u.setFirstname(req.getParameter("firstname"));
		u.setLastname(req.getParameter("lastname"));
		
		Map<String, Object> result = new HashMap<>();
		if(v.validate(u)) {
			userService.saveUser(u);
			// As in view, the stored password goes back only as the passwordSet flag.
			u.passwordSet = !StringUtil.isEmpty(u.getPassword());
			u.setPassword(null);
			result.put("success", true);
			result.put("user", u);
		} else {
			// The failure response sets error and errors but has no success key.
			result.put("errors", v.getErrors());
			result.put("error", true);
		}
		req.renderJson(result);	
	}
	
	
	public void deleteAction(WebRequest req) throws Exception {
		
		Integer userId = req.getParamInt("userId");
		// The user is loaded first because deleteUser takes the entity rather than the id.
		User u = userService.readUser(userId);
		if(u == null) {
			throw new ObjectNotFoundException("User not found");
		}
		userService.deleteUser(u);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);	
	}


}
