/*
 * Lists and deletes stored web sessions as JSON through the web session service, with action
 * dispatch left to the base class's executeAction. Searching first runs the service's session
 * cleanup, then pages through the results using the configured limit as the page size.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.WebSession;
import itx.dashie.db.service.WebSessionService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.db.common.QueryResult;

public class WebSessionsController extends BaseController {
	
	protected DashieConfig appConfig;
	protected WebSessionService webSessionService;
	
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}
	public WebSessionService getWebSessionService() {
		return webSessionService;
	}
	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}




	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);	
	}
	
	
	
	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		getWebSessionService().cleanupSessions();
		

		// pageNo defaults to 0 and is zero-based: with a limit of 20, page 2 starts at row 40.
		Integer pageNo = req.getParamInt("pageNo",0);
		


		Map<String,Object> opts = new HashMap<>();		
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		// q is null when the parameter is absent and is passed to the search as is.
		opts.put("q", req.getParameter("q"));
		QueryResult<WebSession> qrs = getWebSessionService().searchSession(opts);
		
		
		Map<String,Object> result = new HashMap<>();
		result.put("success", true);
		result.put("websessions", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		
		// Lets the client tell which listed session belongs to the caller; omitted when the
		// request has no session.
		if(req.getWebSession() != null)
			result.put("currentWebSessionId", req.getWebSession().getWebSessionId());
		
		req.renderJson(result);
		
	}
	public void deleteAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
		Integer sessionId = req.getParamInt("webSessionId");
		// Reports success whenever destroySession returns without throwing; the id comes from the
		// webSessionId parameter.
		getWebSessionService().destroySession(sessionId);
		
		Map<String,Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
		

	}

}
