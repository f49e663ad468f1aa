/*
 * Holds a login session as keyed values in a BaseStringMap: id, session code, type, user id,
 * expiry and timestamp. A new session is typed "web" unless changed, and the cookie value is built
 * from the id and code.
 */
package itx.dashie.db.model;

import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class WebSession implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	protected List<UserPermission> permissions;
	
	public WebSession() {
		// Default type for every new session; setBaseStringMap replaces it along with the rest of
		// the map.
		setSessionType("web");
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	
	public Integer getWebSessionId() {
		return bsm.getPropertyInt("web_session_id");
	}

	public void setWebSessionId(Integer id) {
		bsm.setProperty("web_session_id", id);
	}

	
	public String getSessionCode() {
		return bsm.getProperty("session_code");
	}

	public void setSessionCode(String sessionCode) {
		bsm.setProperty("session_code", sessionCode);
	}

	
	public String getSessionType() {
		return bsm.getProperty("session_type");
	}

	public void setSessionType(String sessionType) {
		bsm.setProperty("session_type", sessionType);
	}

	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	
	public Integer getExpiry() {
		// Stored as a plain Integer; nothing here compares it with the timestamp or the current
		// time.
		return bsm.getPropertyInt("expiry");
	}

	public void setExpiry(Integer expiry) {
		bsm.setProperty("expiry", expiry);
	}

	
	public Integer getTimestamp() {
		return bsm.getPropertyInt("timestamp");
	}

	public void setTimestamp(Integer timestamp) {
		bsm.setProperty("timestamp", timestamp);
	}
	
	public String getCookieValue() {
		// Joins id and code with a dot, e.g. id 42 and code "abc" give "42.abc"; an unset part
		// shows as "null".
		return getWebSessionId() + "." + getSessionCode();
	}
	
	/**
	 * There is no setter, so a username is only present when a map supplied through
	 * setBaseStringMap already holds one.
	 */
	public String getUsername() {
		return bsm.getProperty("username");
	}
	
	
	
	
}
