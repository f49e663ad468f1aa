/*
 * Forwards the request to the loader script whose class name equals the "c" parameter and lets
 * that script handle it, instead of using executeAction. If no script matches,
 * ObjectNotFoundException is thrown.
 */
package itx.dashie.controller.masterdata;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.service.ScriptService;
import itx.dashie.scripts.BaseLoaderScript;

import belnorix.exception.ObjectNotFoundException;

/**
 * Used to manage scripts
 */
public class ScriptSettingsController extends BaseController {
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
		String clazz = webRequest.getParamString("c"); // "c" holds the class name of the script
		
		for(BaseLoaderScript s : objectContainer.getLoaderScripts()) {
			// The name is compared exactly against the fully qualified class name, and only the
			// first match handles the request.
			if (s.getClass().getName().equals(clazz)) {
				s.handleRequest(webRequest);
				return;
			}
		}
		
		throw new ObjectNotFoundException("Requested script not found");
	}
}
