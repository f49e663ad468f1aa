/*
 * Stores pages as versioned rows in ds__page. Each save inserts a new row with the next version
 * for its page number, and readers select the highest version. Deletion sets the deleted flag on
 * every version and removes menu rows whose link type is 'page@' followed by the number, the
 * format MenuService turns into URLs. readByUri resolves '/dashboard/...' paths first by slug,
 * then by numeric page number.
 */
package itx.dashie.db.service;

import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.Page;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class PageService extends ServiceBase {

	protected DashieConfig appConfig;

	public DashieConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}

	public Integer lastVersionNo(Integer pageNo) throws SQLException {
		// max(version) gives null when the page number has no rows.
		return connection.queryValue("select max(version) from ds__page where page_no = ?", Integer.class, pageNo);
	}

	public List<Page> readAllPages() throws SQLException, JTBException {
		// Counts only rows whose deleted flag is null or 0, giving one row per page number with
		// its highest version; each of those rows is then loaded by a separate query.
		List<BaseStringMap> recs = connection.queryList("select page_no, max(version) version from ds__page where ifnull(deleted, 0) = 0 group by page_no");

		List<Page> pages = new ArrayList<>();

		for (BaseStringMap rec : recs) {
			Integer pageNo = rec.getPropertyInt("page_no");
			Integer lastVersion = rec.getPropertyInt("version");

			Page p = queryToObject(Page.class, "select * from ds__page where page_no = ? and version = ?", pageNo, lastVersion);
			pages.add(p);
		}

		// Sorts ascending by sort, with null treated as 0: sorts 2, null, 1 come out as null, 1,
		// 2.
		pages.sort((p1, p2) -> {
			Integer s1 = p1.getSort();
			Integer s2 = p2.getSort();

			if (s1 == null)
				s1 = 0;
			if (s2 == null)
				s2 = 0;

			return s1 - s2;
		});

		return pages;
	}

	public Page readPage(Integer pageNo) throws SQLException, JTBException {
		Integer v = lastVersionNo(pageNo);
		// A page number with no rows, or a deleted page, throws ObjectNotFoundException.
		Page p = queryToObject(Page.class, "select * from ds__page where page_no = ? and version = ?", pageNo, v);

		if (p == null || Boolean.TRUE.equals(p.getDeleted())) {
			throw new ObjectNotFoundException("Requested Page not found");
		}

		return p;
	}

	/**
	 * Read last version of the page with given title
	 */
	public Page readByTitle(String title) throws SQLException, JTBException {
		if (StringUtil.isEmpty(title))
			return null;

		String sql = "select * from ds__page " + "where ifnull(deleted, 0) = 0 "
				+ "group by page_no " + "having version = max(version) and title = ?";

		return queryToObject(Page.class, sql, title);
	}

	/**
	 * Read the page that has given slug. Returns always last
	 * version of the page
	 */
	public Page readBySlug(String slug) throws SQLException, JTBException {
		if (StringUtil.isEmpty(slug))
			return null;

		String sql = "select * from ds__page " + "where ifnull(deleted, 0) = 0 " + "group by page_no "
				+ "having version = max(version) and slug = ?";

		return queryToObject(Page.class, sql, slug);
	}

	/**
	 * Try parse page number or slug and read the page from database if able
	 */
	public Page readByUri(String uri) throws SQLException, JTBException {
		int p = uri.indexOf("/dashboard/");
		if (p == -1)
			return null;

		// 11 is the length of '/dashboard/', so '/x/dashboard/about?a=1' yields 'about?a=1' before
		// the query string is cut off.
		String slug = uri.substring(p + 11);

		// cut off anything behind '?'
		p = slug.indexOf('?');
		if (p != -1) {
			slug = slug.substring(0, p);
		}

		Page pg = readBySlug(slug);
		if (pg != null)
			return pg;

		// readPage throws ObjectNotFoundException when a numeric slug matches no page, rather than
		// returning null.
		Integer pageNo = NumberUtil.tryParseInt(slug);
		if (pageNo != null) {
			pg = readPage(pageNo);
			if (pg != null)
				return pg;
		}

		return null;
	}

	public Integer newPageNo() throws SQLException {
		Integer pno = connection.queryValue("select max(page_no) from ds__page", Integer.class);
		// Numbering starts at 10 on an empty table; otherwise the new number is one above the
		// highest existing number, deleted pages included.
		if (pno == null) {
			pno = 10;
		} else {
			pno = pno + 1;
		}

		return pno;
	}

	/**
	 * synchronized, so concurrent saves on this instance cannot read the same last version; each
	 * call inserts a new row.
	 */
	public synchronized void save(Page p) throws IOException, SQLException {
		Integer vno = 1;

		if (p.getPageNo() != null) {
			vno = lastVersionNo(p.getPageNo()) + 1;
		}

		p.setVersion(vno);
		// Clears the id of the previous version; the new row's id is set after the insert.
		p.setPageId(null);

		if (p.getPageNo() == null) {
			p.setPageNo(newPageNo());
		}

		p.setEdited(new Date());
		p.setCreated(new Date());

		Integer newPageId = connection.insertRecord("ds__page", p.getBaseStringMap());
		p.setPageId(newPageId);
	}

	public void deletePage(Integer pageNo) throws SQLException, JTBException {
		// Called only for its check: it throws ObjectNotFoundException when the page number has no
		// rows.
		readPage(pageNo);
		connection.query("update ds__page set deleted=true where page_no=?", pageNo);
		
		// delete page from menu
		connection.query("delete from base__menu where link_type = ?", "page@" + pageNo);
	}

	/**
	 * Update page sort
	 *
	 * @param pageNos
	 *            sorted list of pageNo
	 */
	public void updatePageSort(List<Integer> pageNos) throws SQLException {
		for (int x = 0; x < pageNos.size(); x++) {
			// The list position becomes the sort value, so [14, 11] gives page 14 sort 0 and page
			// 11 sort 1.
			connection.query("update ds__page set sort = ? where page_no=?", x, pageNos.get(x));
		}
	}
}
