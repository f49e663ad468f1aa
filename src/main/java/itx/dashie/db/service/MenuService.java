/*
 * Reads, saves and prunes base__menu rows and builds the menu tree. readTree starts at rows with a
 * null parent_menu_id and recurses into each child. One list of fetched ids is shared across the
 * whole walk, so a menu seen twice is not expanded again. With the "active" option, inactive items
 * are dropped and each 'page@N' link type is turned into a URL, using PageService and the
 * configured front page number.
 */
package itx.dashie.db.service;

import itx.dashie.conf.DashieConfig;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.Menu;
import itx.dashie.db.model.Page;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class MenuService extends ServiceBase {

	protected DashieConfig appConfig;
	
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}


	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}


	public Menu readById(Integer menuId) throws SQLException, JTBException {
		return this.queryToObject(Menu.class, "select * from base__menu where menu_id = ?", menuId);
	}

	public void save(Menu menu) throws IOException, SQLException {
		// connection.save returns the row id, which is copied back so the caller's Menu carries it
		// after an insert.
		Integer id = connection.save("base__menu", "menu_id", menu);
		menu.setMenuId(id);
	}

	public void deleteUnusedMenus(List<Integer> menuIds) throws SQLException {
		// An empty keep-list means no menu is in use, so every row is deleted instead of building
		// an empty NOT IN list.
		if (menuIds.size() == 0) {
			connection.query("delete from base__menu");
			return;
		}

		// Builds a comma-separated id list, adding the separator only before the second and later
		// ids: [3, 7, 9] gives '3, 7, 9'.
		StringBuilder b = new StringBuilder();
		for (Integer mid : menuIds) {
			if (b.length() == 0) {
				b.append(mid);
			} else {
				b.append(", ").append(mid);
			}
		}

		connection.query("delete from base__menu where menu_id NOT IN (" + b.toString() + ")");
	}

	public List<Menu> readTreeActive() throws SQLException, JTBException {
		List<Integer> fetchedIds = new ArrayList<Integer>();	
		Map<String, Object> opts = new HashMap<>();
		opts.put("active", true);
		return readTree(null, fetchedIds, opts);
	}

	public List<Menu> readTree() throws SQLException, JTBException {
		List<Integer> fetchedIds = new ArrayList<Integer>();
		Map<String, Object> opts = new HashMap<>();
		return readTree(null, fetchedIds, opts);
	}
	
	/**
	 * @param opts
	 *            handle active/inactive
	 */
	public List<Menu> readTree(Integer parentMenuId, List<Integer> fetchedIds, Map<String, Object> opts) throws SQLException, JTBException {
		List<Menu> items = null;
		if (parentMenuId != null) {
			items = queryToList(Menu.class, "select * from base__menu where parent_menu_id = ? order by sort, menu_name", parentMenuId);
		} else {
			items = queryToList(Menu.class, "select * from base__menu where parent_menu_id is null order by sort, menu_name");
		}

		Integer frontPageNo = appConfig.getFrontPageNo();

		if (opts.containsKey("active") && ((Boolean) opts.get("active")) == true) {
			// filter only leave active items
			PageService pg = DashieObjectContainer.getInstance().getPageService();
			List<Menu> items2 = new ArrayList<>();
			for (int x = 0; x < items.size(); x++) {
				Menu mi = items.get(x);

				if (mi.getActive()) {
					if (mi.getLinkType().startsWith("page@")) {
						// swap link type - by default link is 'page@PAGENO'
						try {
							// The text after the 5-character 'page@' prefix is the page number, so
							// 'page@12' gives 12.
							Integer pageno = NumberUtil.tryParseInt(mi.getLinkType().substring(5));
							Page p = pg.readPage(pageno);

							// URLs are chosen in this order: the configured front page maps to
							// '/', then a non-empty slug gives '/dashboard/slug', otherwise the
							// number gives '/dashboard/12'.
							if (frontPageNo != null && frontPageNo.equals(pageno)) {// front page, dont use slug
								mi.setUrl("/");
							} else if (!StringUtil.isEmpty(p.getSlug())) {// use
																			// slug
								mi.setUrl("/dashboard/" + p.getSlug());
							} else {// use pageno in url
								mi.setUrl("/dashboard/" + p.getPageNo());
							}
						} catch (Exception ex) {
							// A failed parse or lookup is only printed, and the item is still kept
							// with its url unchanged.
							ex.printStackTrace();
						}
					}

					items2.add(items.get(x));
				}
			}

			items = items2;
		}

		for (int x = 0; x < items.size(); x++) {
			Menu c = items.get(x);

			// Because fetchedIds is shared by every recursion level, an id already seen is skipped
			// and never expanded again, which stops endless recursion on a cycle.
			if (!fetchedIds.contains(c.getMenuId())) {// circular reference
				fetchedIds.add(c.getMenuId());
			} else {
				continue;
			}

			// opts is passed down unchanged, so children get the same active filtering.
			List<Menu> childs = readTree(c.getMenuId(), fetchedIds, opts);
			c.setChildren(childs);
		}

		return items;
	}
}
