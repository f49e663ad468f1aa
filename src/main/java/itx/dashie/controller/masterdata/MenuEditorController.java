/*
 * Loads and saves the menu tree and lists pages as link targets. loadAction returns the tree from
 * MenuService. saveAction parses JSON with a "menus" list and walks it recursively, saving each
 * item with its parent and its position among its siblings while collecting every saved id. Once
 * the whole tree is saved, it passes those ids to deleteUnusedMenus.
 */
package itx.dashie.controller.masterdata;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.Menu;
import itx.dashie.db.model.Page;
import itx.dashie.db.service.MenuService;
import itx.dashie.db.service.PageService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;

public class MenuEditorController extends BaseController {
	protected DashieConfig appConfig;
	protected MenuService menuService;
	protected PageService pageService;
	
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}


	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}


	public MenuService getMenuService() {
		return menuService;
	}


	public void setMenuService(MenuService menuService) {
		this.menuService = menuService;
	}


	public PageService getPageService() {
		return pageService;
	}


	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}


	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}
	
	/**
	 * Has an empty body; it writes no output for the request.
	 */
	public void indexAction(WebRequest req) {
		
	}

	public void loadAction(WebRequest req) throws SQLException, JTBException, IOException {
		List<Menu> menuitems = menuService.readTree();
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("menuitems", menuitems);
		writeJson(req, r);
	}
	

	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		String s = req.getParamString("menudata");
		
		saveMenudata(s);
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		writeJson(req, r);
	}
	
	protected void saveMenudata(String menudata) throws SQLException, JTBException, IOException {
		// The expected shape is {"menus":[{"menuId", "active", "linkType", "menuName", "url",
		// "children":[...]}]}, where each child has the same shape.
		KeyValueList kvl = KeyValueList.fromJson(menudata);
		List<KeyValueList> root = kvl.getList("menus");
		List<Integer> menuids = new ArrayList<>();
		
		for (int x=0;x<root.size();x++) {
			KeyValueList mi = root.get(x);
			// x is the position among siblings, so sort numbers restart at 0 on each level of the
			// tree.
			saveMenuitem(mi, null, menuids, x);
		}
		
		// Runs only after the whole tree is saved, so the list holds the id of every item in the
		// payload, newly created ones included.
		menuService.deleteUnusedMenus(menuids);
	}
	
	protected Menu saveMenuitem(KeyValueList kvlMi, Menu parent, List<Integer> menuids, int sortno) throws SQLException, JTBException, IOException {
		Integer menuId = kvlMi.getValueInt("menuId");
		Menu m = null;
		// A missing menuId, or one that readById does not find, produces a new Menu instead of an
		// error.
		if (menuId != null) m = menuService.readById(menuId);
		if (m == null) m = new Menu();
		
		m.setActive(kvlMi.getValueBool("active"));
		m.setLinkType(kvlMi.getValue("linkType"));
		m.setMenuName(kvlMi.getValue("menuName"));
		m.setUrl(kvlMi.getValue("url"));
		m.setSort(sortno);
		m.setParentMenuId(parent != null ? parent.getMenuId() : null);
		
		// The parent is saved before its children so that parent.getMenuId() has a value when each
		// child is saved. For example, a new parent with two children is saved first, and then its
		// children are saved with sort 0 and 1 under the parent's id.
		menuService.save(m);
		menuids.add(m.getMenuId());
		

		if (kvlMi.hasList("children")) {
			// Submenues
			List<KeyValueList> childItems = kvlMi.getList("children");
			for (int x=0;x<childItems.size();x++) {
				saveMenuitem(childItems.get(x), m, menuids, x);
			}
			// Both branches return the same saved item; the recursive callers ignore the return
			// value.
			return m;
		}
		
		return m;
	}


	public void listLinksAction(WebRequest req) throws SQLException, JTBException, IOException {
		List<Map<String, String>> links = new ArrayList<>();
		
		// Pages
		List<Page> pages = pageService.readAllPages();
		for (Page p : pages) {
			Map<String, String> l = new HashMap<>();
			// Each link pairs a page code with the page title, which is offered as the menu name.
			l.put("code", p.getPageCode());
			l.put("menuName", p.getTitle());

			links.add(l);
		}
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("links", links);
		
		writeJson(req, result);
	}

}
