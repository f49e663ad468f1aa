/*
 * Reads and writes application settings held in DashieConfig. viewAction returns the company name,
 * eight graph colours and a list of pages shaped for a picker. saveAction writes the company name,
 * the front page number and any colours that pass a hex format check. Both actions reply through
 * the inherited writeJson.
 */
package itx.dashie.controller.masterdata;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.Page;
import itx.dashie.db.service.PageService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;

/**
 * Application specific settings can be set here.
 */
public class AppSettingsController extends BaseController {
	/**
	 * A single config instance is shared by both actions, so values written by saveAction are what
	 * later viewAction calls read.
	 */
	protected DashieConfig appConfig;
	protected PageService pageService;
	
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

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void viewAction(WebRequest req) throws SQLException, IOException, JTBException {
		Map<String, Object> result = new HashMap<>();
		
		Map<String, Object> settings = new HashMap<>();
		settings.put("companyName", appConfig.getCompanyName());
		settings.put("graphColor1", appConfig.getGraphColor1());
		settings.put("graphColor2", appConfig.getGraphColor2());
		settings.put("graphColor3", appConfig.getGraphColor3());
		settings.put("graphColor4", appConfig.getGraphColor4());
		settings.put("graphColor5", appConfig.getGraphColor5());
		settings.put("graphColor6", appConfig.getGraphColor6());
		settings.put("graphColor7", appConfig.getGraphColor7());
		settings.put("graphColor8", appConfig.getGraphColor8());
		
		result.put("settings", settings);
		
		List<Page> pages = pageService.readAllPages();
		// Each page map holds its number under both pageNo and value, and its title under both
		// title and description.
		List<Map> mapPages = new ArrayList<Map>();
		
		for (Page p : pages) {
			Map rec = new HashMap<>();
			rec.put("pageNo", p.getPageNo());
			rec.put("title", p.getTitle());
			rec.put("value", p.getPageNo());
			rec.put("description", p.getTitle());			
			mapPages.add(rec);
		}
		result.put("pages", mapPages);
		result.put("success", true);
		super.writeJson(req, result);
	}
	
	public void saveAction(WebRequest req) throws SQLException, IOException {
		// The company name and front page number are written without any check, unlike the colours
		// below.
		appConfig.setCompanyName(req.getParamString("companyName"));
		appConfig.setFrontPageNo(req.getParamInt("frontPageNo"));
		
		// Covers the parameters graphColor1 through graphColor8, matching the eight colours
		// viewAction returns.
		for (int graphColorNo = 1; graphColorNo <= 8; graphColorNo++) {
			String c = req.getParamTrim("graphColor"+graphColorNo);
			// Only "#" followed by exactly six or three hex digits is accepted, for example
			// "#1a2B3c" or "#fff". A value such as "#ffff" or "red" fails both patterns, the
			// stored colour stays unchanged, and the reply still says success true.
			if (c != null && (c.matches("^#[a-fA-F0-9]{6}$") || c.matches("^#[a-fA-F0-9]{3}$"))) {
				appConfig.setSetting("graphColor"+graphColorNo, c);
			}
		}
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);		
		super.writeJson(req, result);
	}
}
