/*
 * Provides JSON CRUD actions for Webquery records through WebdataService. Save builds a record
 * from request fields and persists it only after WebqueryValidator accepts it. Save takes its key
 * from "webqueryId", while view and delete use "id".
 */
package itx.dashie.controller.masterdata;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.Webquery;
import itx.dashie.db.service.WebdataService;
import itx.dashie.validator.WebqueryValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebdataController extends BaseController {
	
	protected WebdataService webdataService;

	public WebdataService getWebdataService() {
		return webdataService;
	}

	public void setWebdataService(WebdataService webdataService) {
		this.webdataService = webdataService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	
	public void indexAction(WebRequest req) throws Exception {
		
		List<Webquery> webqueries = webdataService.readAllWebqueries();
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("webqueries", webqueries);
		req.renderJson(r);
	}

	public void viewAction(WebRequest req) throws Exception {

		Integer id = req.getParamInt("id");
		Webquery q = webdataService.readWebquery(id);
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("webquery", q);
		req.renderJson(r);
	}

	
	public void saveAction(WebRequest req) throws Exception {
		
		// The default of 0 makes a missing webqueryId mean a new record. Both null and 0 lead to a
		// fresh Webquery, and any other value loads the stored one.
		Integer id = req.getParamInt("webqueryId", 0);
		Webquery q = null;
		
		if(id == null || id == 0) {
			q = new Webquery();
		} else {
			q = webdataService.readWebquery(id);
		}
		
		q.setDatasourceId(req.getParamInt("datasourceId"));
		// Description and endpoint name are trimmed, but the query text is taken exactly as sent.
		q.setDescription(req.getParamTrim("description"));
		q.setEndpointName(req.getParamTrim("endpointName"));
		q.setQuery(req.getParameter("query"));
		
		WebqueryValidator v = new WebqueryValidator();
		
		Map<String, Object> r = new HashMap<>();
		// On validation failure nothing is saved, and the response has success false together with
		// the validator's errors.
		if(v.validate(q)) {
			webdataService.save(q);
			
			r.put("success", true);
			r.put("webquery", q);
			
		} else {
			r.put("success", false);
			r.put("errors", v.getErrors());
		}
		req.renderJson(r);
	}

	
	public void deleteAction(WebRequest req) throws Exception {
		
		Integer id = req.getParamInt("id");
		webdataService.deleteWebquery(id);
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}

}
