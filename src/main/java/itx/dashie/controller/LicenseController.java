/*
 * Exposes license status to the UI. indexAction returns JavaScript that, when usage is not
 * allowed, removes toolbox links after each template update and shows an alert. It shows only an
 * alert when a message exists for an allowed license. The three settings actions are admin-only.
 * Each clears the cached "licenseResponse" and then checks again with a LicenseHandler built on
 * the user service's database connection. saveSettingsAction stores the trimmed code in appConfig,
 * while checkLicenseCodeAction tests a code without storing it.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.service.UserService;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.AuthorizationException;
import belnorix.license.LicenseHandler;
import belnorix.util.CacheUtil;
import belnorix.util.StringUtil;

/**
 * Controller for license-checking.<br/>
 * 
 */
public class LicenseController extends BaseController {

	/**
	 * Injected application config that holds the stored license code.
	 */
	protected DashieConfig appConfig;

	protected UserService userService;
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}

	/**
	 * @param appConfig
	 */
	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}

	public UserService getUserService() {
		return userService;
	}

	/**
	 * @param userService
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/* (non-Javadoc)
	 * @see itx.core.web.BaseController#handleRequest(itx.core.web.WebRequest)
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		this.executeAction(webRequest);
	}

	/**
	 * Index-action, check license and return javascript-code
	 * 
	 * @param req
	 */
	public void indexAction(WebRequest req) throws IOException {
		// A new handler is built on every request from the user service's connection.
		LicenseHandler licenseHandler = new LicenseHandler(this.userService.getConnection());
		
		req.getResponse().setContentType("application/javascript");
		// The PrintWriter buffers output, so the flush below is needed before the stream is
		// closed.
		PrintWriter writer = new PrintWriter(req.getResponse().getOutputStream());

		if (!licenseHandler.allowUsage(this.appConfig)) {
			// Not allowed to use the system.
			
			String appName = DashieObjectContainer.getInstance().getProperty("publicAppName");
			String licenseMessage = appName + " reached its end of free usage. Please see licensing.example for more information";
			// A message from the handler replaces the default end-of-usage text.
			if (licenseHandler.hasUserMessage()) {
				licenseMessage = licenseHandler.getUserMessage();
			}
			
			// Remove the toolbox-links from the page
			writer.println("var licenseCheckLoaded = true;");
			// Links are kept when they sit inside .page-no-license-check or carry the back or
			// close icon classes; every other toolbox link is removed after each template update.
			writer.println("""
window.addEventListener('EzTemplate.updated', function() {
	$('.toolbox a').each(function(index, node) {
		if ( $(node).closest('.page-no-license-check').length > 0 ) return;
		if ($(node).hasClass('fa-chevron-circle-left')) return;
		if ($(node).hasClass('fa-times-circle')) return;

		$(node).remove();
	});
});
""");
			// The message is escaped with escapeJson because it is placed inside a single-quoted
			// JavaScript string.
			writer.println("showAlert('License', '" + StringUtil.escapeJson(licenseMessage) + "');");
			
		}
		else {
			// Even when usage is allowed, any message from the handler is still shown.
			if (licenseHandler.hasUserMessage()) {
				writer.println("showAlert('License', '" + StringUtil.escapeJson(licenseHandler.getUserMessage()) + "');");
			}
		}

		writer.flush();
		writer.close();
	}
	
	/**
	 * Save settings-action
	 */
	public void saveSettingsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {
		// Non-admins are rejected before the cache or the config is touched.
		if (!userService.isAdmin(req.getUserId())) {
			throw new AuthorizationException("Only admin allowed");
		}
		
		// Removing the cache makes the following check work from the new code rather than a stored
		// result.
		CacheUtil.removeCache("licenseResponse");
		
		String licenseCode = req.getParameter("appLicenseCode");
		// A missing parameter is treated as an empty code, which is then stored as "".
		if (licenseCode == null) licenseCode = "";
		licenseCode = licenseCode.trim();
		this.appConfig.setLicenseCode(licenseCode);
		
		LicenseHandler licenseHandler = new LicenseHandler(this.userService.getConnection());
		Boolean validLicense = licenseHandler.checkLicense(this.appConfig, licenseCode);

		Map<String,Object> result = new HashMap<String,Object>();
		// success stays true even for an invalid code; validLicense carries the check's result.
		result.put("success", true);
		result.put("validLicense", validLicense);
		
		req.renderJson(result);
	}
	
	/**
	 * Settings-action (for ui)
	 */
	public void settingsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, AuthorizationException {
		if (!userService.isAdmin(req.getUserId())) {
			throw new AuthorizationException("Only admin allowed");
		}

		CacheUtil.removeCache("licenseResponse");
		
		LicenseHandler licenseHandler = new LicenseHandler(this.userService.getConnection());
		// The stored code is checked again so that the message and validity in the reply are
		// current.
		licenseHandler.checkLicense(appConfig, appConfig.getLicenseCode());
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("appLicenseCode", appConfig.getLicenseCode());
		result.put("licenseMessage", licenseHandler.getMessage());
		result.put("licenseValidLicense", licenseHandler.validLicense());
		
		req.renderJson(result);
	}
	
	/**
	 * Check license, without saving inside settings
	 */
	public void checkLicenseCodeAction(WebRequest req) throws AuthorizationException, SQLException, StreamWriteException, DatabindException, IOException {
		if (!userService.isAdmin(req.getUserId())) {
			throw new AuthorizationException("Only admin allowed");
		}

		CacheUtil.removeCache("licenseResponse");
		
		LicenseHandler licenseHandler = new LicenseHandler(this.userService.getConnection());
		// The code parameter is tested untrimmed and not stored; appLicenseCode in the reply is
		// still the stored code, not the tested one.
		licenseHandler.checkLicense(appConfig, req.getParameter("code"));
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("appLicenseCode", appConfig.getLicenseCode());
		result.put("userMessage", licenseHandler.getUserMessage());
		result.put("licenseMessage", licenseHandler.getMessage());
		result.put("licenseValidLicense", licenseHandler.validLicense());
		
		req.renderJson(result);
	}
	
}
