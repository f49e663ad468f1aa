/*
 * Records the outcome of a script run as keyed values in a BaseStringMap: a class name, the time
 * of the last run, and the last status and error text. Readers and writers share the one map, and
 * setBaseStringMap replaces all of these values together.
 */
package itx.dashie.db.model;

import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ScriptExecuteStatus implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	protected List<Menu> children;
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	/**
	 * Identifier of this status record, kept apart from the class name it describes.
	 */
	public Integer getScriptStatusId() {
		return bsm.getPropertyInt("script_status_id");
	}

	public void setScriptStatusId(Integer scriptStatusId) {
		bsm.setProperty("script_status_id", scriptStatusId);
	}

	
	public String getClazzName() {
		return bsm.getProperty("clazz_name");
	}

	public void setClazzName(String clazzName) {
		bsm.setProperty("clazz_name", clazzName);
	}
	
	
	public Date getLastRunTime() {
		// Read through the map's date-time accessor; the setter stores the Date as given.
		return bsm.getPropertyDateTime("last_run_time");
	}

	public void setLastRunTime(Date lastRunTime) {
		bsm.setProperty("last_run_time", lastRunTime);
	}
	
	
	public String getLastStatus() {
		return bsm.getProperty("last_status");
	}

	public void setLastStatus(String lastStatus) {
		bsm.setProperty("last_status", lastStatus);
	}

	
	public String getLastError() {
		// Error text is a separate key from status, so a caller can set one without clearing the
		// other.
		return bsm.getProperty("last_error");
	}

	public void setLastError(String lastError) {
		bsm.setProperty("last_error", lastError);
	}
	

}
