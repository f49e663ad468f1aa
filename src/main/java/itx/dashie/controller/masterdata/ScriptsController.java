/*
 * Lists the loader scripts from the object container with their last run status, and runs a chosen
 * script on demand. A script is identified by its fully qualified class name, which is also the
 * key used with ScriptService.getScriptStatus.
 */
package itx.dashie.controller.masterdata;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.ScriptExecuteStatus;
import itx.dashie.db.service.ScriptService;
import itx.dashie.scripts.BaseLoaderScript;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the script list
 */
public class ScriptsController extends BaseController {
	protected DashieObjectContainer objectContainer;
	protected ScriptService scriptService;
	
	public DashieObjectContainer getObjectContainer() {
		return objectContainer;
	}

	public void setObjectContainer(DashieObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}

	public ScriptService getScriptService() {
		return scriptService;
	}

	public void setScriptService(ScriptService scriptService) {
		this.scriptService = scriptService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}

	public void viewAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException { 
		Map<String, Object> result = new HashMap<>();
		List<Map<String, Object>> scripts = new ArrayList<>();
		
		for(BaseLoaderScript s : objectContainer.getLoaderScripts()) {
			Map<String, Object> r = new HashMap<>();
			r.put("className", s.getClass().getName());
			r.put("shortDescription", s.getShortDescription());
			r.put("executeButton", s.getExecuteButton());
			r.put("settingsPage", s.getSettingsPage());
			
			// Additional information
			ScriptExecuteStatus ses = scriptService.getScriptStatus(s.getClass().getName());
			if (ses!=null) {
				r.put("lastRunTime", ses.getLastRunTime());
				r.put("lastStatus", ses.getLastStatus());
			}
			
			scripts.add(r);
		}
		
		result.put("scripts", scripts);
		result.put("success", true);
		
		req.renderJson(result);
	}
	
	public void executeScriptAction(WebRequest req) throws Exception {
		String cn = req.getParameter("className");
		
		// Look for the class and execute
		for(BaseLoaderScript s : objectContainer.getLoaderScripts()) {
			// There is no early return, so every script instance with a matching class name runs.
			// An unknown name runs nothing, and the reply still says success true.
			if (s.getClass().getName().equals(cn)) {
				// The reply is written only after execute returns; an exception from execute
				// propagates and no reply is rendered here.
				s.execute();
			}
		}
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		
		req.renderJson(result);
	}
}
