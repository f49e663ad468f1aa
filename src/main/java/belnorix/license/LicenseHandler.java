/*
 * Decides whether the app may be used by posting the licence code and app name as JSON to the
 * configured licence server and reading valid, message and userMessage from its JSON answer. The
 * parsed answer is cached for an hour together with the code it answered, so repeated checks with
 * the same code skip the request. Results of the last check stay in fields, so callers run a check
 * first and then read validLicense, getMessage or getUserMessage.
 */
package belnorix.license;

import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import belnorix.app.DbAppConfig;
import belnorix.db.common.SqlConnection;
import belnorix.util.CacheUtil;
import belnorix.util.RequestUrl;
import belnorix.util.StringUtil;

/**
 * Checks the licence code with the licence server (settings.ini [urls] licenseServer). The server
 * answers JSON {"valid": bool, "message": text, "userMessage": text}; the answer is cached for an
 * hour under "licenseResponse". Usage is allowed only with a licence the server calls valid.
 */
public class LicenseHandler {

	/**
	 * Passed to getServerUrl as the fallback for the licenseServer setting.
	 */
	public static final String DEFAULT_SERVER_URL = "http://localhost:49368/license/check";

	protected SqlConnection connection;
	protected Boolean valid = false;
	protected String message = null;
	protected String userMessage = null;

	public LicenseHandler() {
	}

	public LicenseHandler(SqlConnection connection) {
		this.connection = connection;
	}

	/**
	 * Any exception here, e.g. while reading the code from the config, becomes a false result with
	 * its message stored.
	 */
	public boolean allowUsage(DbAppConfig appConfig) {
		try {
			return checkLicense(appConfig, appConfig.getLicenseCode());
		} catch (Exception e) {
			message = e.getMessage();
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public Boolean checkLicense(DbAppConfig appConfig, String code) {
		// Reset first so that an empty code or a failed request cannot leave a previous true
		// behind.
		valid = false;
		if (StringUtil.isEmpty(code)) {
			message = "No license code";
			return false;
		}
		try {
			Map<String, Object> response = (Map<String, Object>) CacheUtil.getCache("licenseResponse");
			// Only one answer is cached; an answer stored for another code is ignored and
			// replaced.
			if (response == null || !code.equals(response.get("code"))) {
				RequestUrl ru = new RequestUrl(appConfig.getServerUrl("licenseServer", DEFAULT_SERVER_URL));
				ru.setRequestData(new ObjectMapper().writeValueAsString(Map.of("code", code, "app", String.valueOf(appConfig.getAppName()))));
				ru.setRequestHeader("Content-Type", "application/json");
				ru.post();
				response = new ObjectMapper().readValue(ru.getResponseData(), Map.class);
				// Storing the code inside the answer lets the next check tell whether the cached
				// answer fits.
				response.put("code", code);
				CacheUtil.putCache("licenseResponse", response, 3600);
			}
			// Only a JSON boolean true counts; a missing field or the text "true" leaves it false.
			valid = Boolean.TRUE.equals(response.get("valid"));
			message = (String) response.get("message");
			userMessage = (String) response.get("userMessage");
		} catch (Exception e) {
			message = "License check failed: " + e.getMessage();
		}
		return valid;
	}

	public Boolean validLicense() {
		return valid;
	}

	public String getMessage() {
		return message;
	}

	public boolean hasUserMessage() {
		return !StringUtil.isEmpty(userMessage);
	}

	public String getUserMessage() {
		return userMessage;
	}
}
