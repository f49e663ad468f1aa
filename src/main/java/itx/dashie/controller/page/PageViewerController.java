/*
 * Public page delivery: sends the configured front page, a page chosen by slug or number, and
 * records from a data adapter, all as JSON through writeJson. outputPage sends a narrower field
 * set than the builder's view, without active, frontPage or metaDescription. pageAction rejects
 * missing and inactive pages with ObjectNotFoundException. frontpageAction returns a success-false
 * JSON when no front page can be read and does not check the active flag.
 */
package itx.dashie.controller.page;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.Page;
import itx.dashie.db.service.DataAdapterService;
import itx.dashie.db.service.PageService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

public class PageViewerController extends BaseController {

	protected DashieConfig appConfig;
	protected PageService pageService;
	protected DataAdapterService dataAdapterService;
	
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}
	public PageService getPageService() {
		return pageService;
	}
	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}
	public DataAdapterService getDataAdapterService() {
		return dataAdapterService;
	}
	public void setDataAdapterService(DataAdapterService dataAdapterService) {
		this.dataAdapterService = dataAdapterService;
	}


	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	
	public void indexAction(WebRequest req) {

	}

	public void frontpageAction(WebRequest req) throws SQLException, IOException, JTBException {

		// When no front page number is configured, or readPage returns null for it, the response
		// is success false and error true rather than an exception.
		Integer pageno = appConfig.getFrontPageNo();
		
		Page p = null;
		if(pageno != null) {
			p = pageService.readPage(pageno);
		}

		// try to find the page configured as frontpage
		// if not present, return status false
		if(p == null) {
			Map<String, Object> result = new HashMap<>();
			result.put("success", false);
			result.put("error", true);
			writeJson(req, result);
			return;
		}
		
		outputPage(req, p);
	}

	
	public void pageAction(WebRequest req) throws SQLException, JTBException, IOException {
		
		String slug = req.getParamString("slug");
		if(slug != null) {
			// Anything from the first '?' onward is cut off, so "about?x=1" becomes "about".
			int p = slug.indexOf('?');
			if(p != -1) {
				slug = slug.substring(0, p);
			}			
		}
		
		Page p = null;
		
		// A numeric slug is treated as a page number, so "12" calls readPage(12). Any other value
		// goes to readBySlug, which means a slug made only of digits is always looked up as a
		// number.
		if(NumberUtil.isNumeric(slug)) {
			Integer pageno = NumberUtil.tryParseInt(slug);
			p = pageService.readPage(pageno);
		} else {
			p = pageService.readBySlug(slug);
		}
		
		// if not active or not found -> 404
		if(p == null) {
			throw new ObjectNotFoundException("Requested Page not found");
		}
		if(p != null && !p.getActive()) {
			throw new ObjectNotFoundException("Requested Page not active");
		}
		
		outputPage(req, p);
	}
	
	
	/**
	 * Writes only the fields the public viewer needs, wrapped with success true.
	 */
	protected void outputPage(WebRequest req, Page p) throws IOException {

		Map<String, Object> result = new HashMap<>();

		Map<String, Object> p2 = new HashMap<>();
		p2.put("pageNo", p.getPageNo());
		p2.put("version", p.getVersion());
		p2.put("title", p.getTitle());
		p2.put("slug", p.getSlug());
		p2.put("ogImage", p.getOgImage());
		p2.put("pageJson", p.getPageJson());
		
		result.put("page", p2);
		result.put("success", true);

		writeJson(req, result);		
	}
	
	
	public void dataAction(WebRequest req) throws Exception {
		// All request parameters from stringmap go to the adapter as options, including
		// dataAdapterId itself, and the returned records are sent unchanged.
		Map<String, String> opts = req.stringmap();
		Integer daId = req.getParamInt("dataAdapterId");
		
		List<BaseStringMap> recs = dataAdapterService.execute(daId, opts);

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("records", recs);

		writeJson(req, result);		
	}
	
	
	
}
