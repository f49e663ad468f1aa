/*
 * Serves admin contexts to the client as JSON: list, read one, delete, save and reorder. Each
 * action reads its request parameters, calls AdminContextService and renders a map with a success
 * flag. handleRequest passes every request to the inherited executeAction. The service must be set
 * through its setter before any action runs.
 */
package itx.dashie.controller.masterdata;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.AdminContext;
import itx.dashie.db.service.AdminContextService;
import itx.dashie.validator.AdminContextValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.NumberUtil;

public class AdminContextController extends BaseController {
	/**
	 * Injected through the setter; while it is null every action throws a NullPointerException on
	 * its first service call.
	 */
	protected AdminContextService adminContextService;
	
	public AdminContextService getAdminContextService() {
		return adminContextService;
	}
	public void setAdminContextService(AdminContextService adminContextService) {
		this.adminContextService = adminContextService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	/**
	 * Get admin contexts
	 */
	public void indexAction(WebRequest req) throws Exception { 
		List<AdminContext> adminContexts = adminContextService.readAdminContexts();
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("adminContexts", adminContexts);
		req.renderJson(r);
	}
	
	/**
	 * Read an admin context
	 */
	public void viewAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("id");
		AdminContext adminContext = adminContextService.readAdminContext(id);
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("adminContext", adminContext);
		req.renderJson(r);
	}
	
	/**
	 * Delete an admin context
	 */
	public void deleteAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("id");
		adminContextService.deleteAdminContext(id);
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}
	
	/**
	 * Save an admin context
	 */
	public void saveAction(WebRequest req) throws Exception {
		// A missing id yields null and creates a new record. A given id loads the stored record,
		// and only active, defaultSelected and description are overwritten; its other fields keep
		// their stored values.
		Integer id = req.getParamInt("id");
		AdminContext adminContext;
		if (id!=null) {
			adminContext = adminContextService.readAdminContext(id);
		} else {
			adminContext = new AdminContext();
		}
		adminContext.setActive(req.getParamBool("active"));
		adminContext.setDefaultSelected(req.getParamBool("defaultSelected"));
		adminContext.setDescription(req.getParamTrim("description"));
		
		Map<String, Object> r = new HashMap<>();
		AdminContextValidator validator = new AdminContextValidator();
		// When validation fails nothing is saved, and the reply carries success false, error true
		// and the validator's errors.
		if (validator.validate(adminContext)) {
			adminContextService.save(adminContext);
			r.put("success", true);
			// The id is read after save, so the reply carries whatever id the entity holds once it
			// has been saved.
			r.put("adminContextId", adminContext.getAdminContextId());
		} else {
			r.put("success", false);
			r.put("error", true);
			r.put("errors", validator.getErrors());
		}
		req.renderJson(r);
	}
	
	/**
	 * Update the sort order
	 */
	public void updateSortAction(WebRequest req) throws Exception {
		String strIds = req.getParamTrim("ids");
		// The trimmed ids parameter, for example "3,1,2", becomes an integer list in the same
		// order, and that order is handed to updateAdminContextOrder.
		List<Integer> ids = NumberUtil.csl2int(strIds);
		adminContextService.updateAdminContextOrder(ids);
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}
}
