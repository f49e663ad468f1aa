/*
 * Admin actions for pages: list summaries, reorder, load one for editing, save from a JSON form
 * and delete. Save parses the submitted form JSON for individual fields and also stores the whole
 * string as the page's pageJson. The form's frontPage flag is not kept on the page; it updates the
 * front page number in DashieConfig after a successful save. Every response goes out through
 * writeJson.
 */
package itx.dashie.controller.page;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.Page;
import itx.dashie.db.service.PageService;
import itx.dashie.validator.PageValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.NumberUtil;

public class PageBuilderController extends BaseController {
	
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

	
	public void indexAction(WebRequest req) throws SQLException, JTBException, IOException {

		List<Page> pages = pageService.readAllPages();
		// Plain maps are built so that only the listed fields are sent. Edited and created are
		// sent as the numeric value of getTime() and left out entirely when null.
		List<Map> pageMaps = new ArrayList<>();
		for(Page p : pages) {
			Map<String, Object> m = new HashMap<>();
			m.put("active", p.getActive());
			m.put("pageNo", p.getPageNo());
			m.put("pageId", p.getPageId());
			m.put("title",  p.getTitle());
			m.put("metaDescription",  p.getMetaDescription());
			m.put("slug", p.getSlug());

			if(p.getEdited() != null) {
				m.put("edited", p.getEdited().getTime());
			}
			
			if(p.getCreated() != null) {
				m.put("created", p.getCreated().getTime());
			}

			pageMaps.add(m);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("pages", pageMaps);		
		writeJson(req, result);
	}

	public void saveSortAction(WebRequest req) throws IOException, SQLException {

		String strPagenos = req.getParamString("pageNos");
		// The pageNos string is parsed into integers by NumberUtil.csl2int, and the resulting list
		// is handed unchanged to updatePageSort.
		List<Integer> pageNos = NumberUtil.csl2int(strPagenos);
		pageService.updatePageSort(pageNos);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		writeJson(req, result);
	}

	
	public void viewAction(WebRequest req) throws SQLException, JTBException, IOException {

		Integer pageNo = req.getParamInt("pageNo");
		Page p = pageService.readPage(pageNo);
	
		Map<String, Object> result = new HashMap<>();
		
		// Unlike the public viewer's output, this map also carries active, frontPage and
		// metaDescription, which the editor needs.
		Map<String, Object> p2 = new HashMap<>();
		
		p2.put("pageNo", p.getPageNo());
		p2.put("active", p.getActive());
		p2.put("version", p.getVersion());
		p2.put("frontPage", p.getFrontPage());
		p2.put("title", p.getTitle());
		p2.put("metaDescription", p.getMetaDescription());
		p2.put("ogImage", p.getOgImage());
		p2.put("slug", p.getSlug());
		p2.put("pageJson", p.getPageJson());
		
		result.put("page", p2);
		result.put("success", true);
		
		writeJson(req, result);		
	}

	
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
	
		// The raw formdata string is needed twice: it is parsed into a KeyValueList for individual
		// fields and also stored as pageJson.
		String jsonform = req.getParamString("formdata");
		Integer pageNo = req.getParamInt("pageNo");
		
		Page p = null;
		// A null pageNo means a new page. setPageNo below then sets null on it as well.
		if(pageNo != null) {
			p = pageService.readPage(pageNo);
		} else {
			p = new Page();
		}
		
		KeyValueList kvl = KeyValueList.fromJson(jsonform);
		
		p.setActive(kvl.getValueBool("active"));
		p.setTitle(kvl.getValueTrim("title"));
		p.setSlug(kvl.getValueTrim("slug"));
		p.setMetaDescription(kvl.getValue("metaDescription"));
		p.setOgImage(kvl.getValue("ogImage"));
		p.setPageJson(jsonform);
		p.setPageNo(pageNo);
		
		PageValidator validator = new PageValidator();
		// A validation failure returns before save, so neither the page nor the front page setting
		// changes.
		if(!validator.validate(p)) {
			Map<String, Object> result = new HashMap<>();
			result.put("success", false);
			result.put("error", true);
			result.put("errors", validator.getErrors());
			
			writeJson(req, result);
			return;
		}
		
		getPageService().save(p);
		
		// A checked flag makes this page the front page. An unchecked flag clears the setting only
		// when it currently points at this page. For example, if the front page is 4, saving page
		// 7 unchecked leaves it at 4, while saving page 4 unchecked sets it to null. p.getPageNo()
		// is read after save, so it reflects any number the save assigned.
		if(kvl.getValueBool("frontPage")) {
			appConfig.setFrontPageNo(p.getPageNo());
		} else {
			if(p.getPageNo() != null && p.getPageNo().equals(appConfig.getFrontPageNo())) {
				appConfig.setFrontPageNo(null);
			}
		}
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("pageNo", p.getPageNo());
		writeJson(req, result);		
		
	}
	
	
	public void deleteAction(WebRequest req) throws SQLException, IOException, JTBException {

		Integer pageNo = req.getParamInt("pageNo");
		pageService.deletePage(pageNo);

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		writeJson(req, result);
	}
	
	
}
