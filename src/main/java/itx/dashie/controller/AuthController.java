/*
 * Handles login, logoff and authentication probes, chosen by the "a" parameter. authAction checks
 * the username and password, creates a stored web session and sets the "jtbauth" cookie with its
 * expiry. logoffAction destroys either the current session or all of the user's sessions. Any
 * other "a" value answers with 401 JSON when the request has no web session. checkAuthAction
 * throws instead of writing a 401.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.User;
import itx.dashie.db.model.WebSession;
import itx.dashie.db.service.UserService;
import itx.dashie.db.service.WebSessionService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthenticationException;
import belnorix.exception.ContainerException;
import belnorix.exception.JTBException;
import belnorix.util.DateUtil;

/**
 * AuthController
 * 
 */
public class AuthController extends BaseController {

	protected UserService userService;
	
	protected WebSessionService webSessionService;

	public UserService getUserService() {
		return userService;
	}

	/**
	 * @param userService
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
	public WebSessionService getWebSessionService() {
		return webSessionService;
	}

	/**
	 * @param webSessionService
	 */
	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}

	/* (non-Javadoc)
	 * @see itx.core.web.BaseController#handleRequest(itx.core.web.WebRequest)
	 */
	@Override
	public void handleRequest(WebRequest req) throws Exception {
		// A missing "a" parameter matches neither action and falls through to the session check.
		if ("auth".equals(req.getParameter("a"))) {
			authAction(req);
		}
		else if ("logoff".equals(req.getParameter("a"))) {
			logoffAction(req);
		}
		else {
			// This is *NOT* an authentication/logoff-action, so a value is returned when the user is *NOT* authenticated.
			if (req.getWebSession() == null) {
				// User not authenticated
				// Return 401 error
				req.getResponse().setStatus(401);
				
				// The authenticationError flag lets the client tell this apart from other errors;
				// when a session exists, nothing is written here.
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("authenticationError", true);
				result.put("message", "User not authenticated");
				req.renderJson(result);
			}
		}
	}

	/**
	 * Check authentication
	 */
	public void authAction(WebRequest req) throws SQLException, IOException, ContainerException, JTBException {
		String username = req.getParameter("username");
		// Only the username is trimmed, so spaces around the password still count.
		if (username != null) username = username.trim();
		String password = req.getParameter("password");
		
		Map<String,Object> result = new HashMap<String,Object>();
		User user = userService.readUser(username);
		// A missing user and a wrong password give the same failure reply.
		if (user != null && user.checkPassword(password) ) {
			Boolean rememberMe = req.getParamBool("rememberme");
			
			// New session
			WebSession webSession = webSessionService.createSession(user, (rememberMe ? Integer.valueOf(-1) : null));
			// Create cookie
			req.setCookie("jtbauth", webSession.getCookieValue(), (DateUtil.unixTimestamp().intValue() + webSession.getExpiry().intValue()));
			result.put("success", true);
		}
		else {
			result.put("message", "Ongeldige gebruikersnaam/wachtwoord");
			result.put("success", false);
		}
		
		req.renderJson(result);
	}
	
	/**
	 * Returns an AuthenticationException when user is not authenticated
	 */
	public void checkAuthAction(WebRequest req) throws AuthenticationException, StreamWriteException, DatabindException, IOException {
		// Failure is raised as an exception for the caller to handle; success writes a small JSON
		// body.
		if (!req.isAuthenticated()) {
			throw new AuthenticationException("Not authenticated");
		}
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	/**
	 * Log off
	 */
	public void logoffAction(WebRequest req) throws SQLException, IOException {
		WebSession webSession = req.getWebSession();
		// With allsessions set and a known user id, every session of that user is removed;
		// otherwise only the current one is.
		if (req.getParamBool("allsessions") && webSession != null && webSession.getUserId() != null) {
			webSessionService.destroySessionsForUser(webSession.getUserId());
		}
		else {
			webSessionService.destroySession(webSession);
		}
		// Clearing the request's session makes the rest of this request treat the user as logged
		// off.
		req.setWebSession(null);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
	}
	
}
