/*
 * Describes a page as keyed values in a BaseStringMap, with defaults for deleted and sort and a
 * derived page code. Whether a page is the front page is not stored on it: getFrontPage compares
 * its page number with the number held in the application config, reached through
 * DashieObjectContainer. That call can throw ContainerException or SQLException, which callers
 * must handle.
 */
package itx.dashie.db.model;

import itx.dashie.container.DashieObjectContainer;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.ContainerException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Page implements BaseStringMapObject {

	protected BaseStringMap bsm;
	protected Map<String, DatasourceSetting> settings = null;
	protected Boolean frontPage = false;
	
	public Page() {
		bsm = new BaseStringMap();
		settings = new HashMap<String, DatasourceSetting>();
		// Writes deleted=false explicitly, so a new page carries the flag rather than leaving it
		// unset.
		setDeleted(false);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	
	/**
	 * Built from the page number, e.g. page_no 7 gives "page@7"; with no page number the
	 * concatenation yields "page@null".
	 */
	public String getPageCode() {
		return "page@" + getPageNo();
	}
	

	public Integer getPageId() {
		return bsm.getPropertyInt("page_id");
	}

	public void setPageId(Integer pageId) {
		bsm.setProperty("page_id", pageId);
	}

	
	public Boolean getActive() {
		return bsm.getPropertyBool("active");
	}

	public void setActive(Boolean active) {
		bsm.setProperty("active", active);
	}


	public Integer getPageNo() {
		return bsm.getPropertyInt("page_no");
	}

	public void setPageNo(Integer pageNo) {
		bsm.setProperty("page_no", pageNo);
	}

	
	public Integer getVersion() {
		return bsm.getPropertyInt("version");
	}

	public void setVersion(Integer version) {
		bsm.setProperty("version", version);
	}

	
	public Integer getSort() {
		// A missing sort reads as 0, so callers comparing pages by sort never get null back.
		Integer sort = bsm.getPropertyInt("sort");
		if (sort != null) {
			return sort;
		}
		return 0;
	}

	public void setSort(Integer sort) {
		bsm.setProperty("sort", sort);
	}

	
	public String getTitle() {
		return bsm.getProperty("title");
	}

	public void setTitle(String title) {
		bsm.setProperty("title", title);
	}

	
	public String getMetaDescription() {
		return bsm.getProperty("meta_description");
	}

	public void setMetaDescription(String metaDescription) {
		bsm.setProperty("meta_description", metaDescription);
	}

	
	public String getOgImage() {
		return bsm.getProperty("og_image");
	}

	public void setOgImage(String ogImage) {
		bsm.setProperty("og_image", ogImage);
	}

	
	public String getSlug() {
		return bsm.getProperty("slug");
	}

	public void setSlug(String slug) {
		bsm.setProperty("slug", slug);
	}

	
	public String getPageJson() {
		return bsm.getProperty("page_json");
	}

	public void setPageJson(String pageJson) {
		bsm.setProperty("page_json", pageJson);
	}


	public Boolean getDeleted() {
		return bsm.getPropertyBool("deleted");
	}

	public void setDeleted(Boolean deleted) {
		bsm.setProperty("deleted", deleted);
	}
	
	
	public Boolean getFrontPage() throws ContainerException, SQLException {

		Integer pno = getPageNo();
		// A page without a number can never match the configured front page, so it returns false
		// before touching the container.
		if (pno == null) {
			return false;
		}

		// check if page is the front page in the config
		Integer fpno = DashieObjectContainer.getInstance().getAppConfig().getFrontPageNo();
		// equals compares Integer values, so page 3 matches a configured 3 even when they are
		// different boxed objects; an unset config value means no page counts as front.
		if (fpno != null && fpno.equals(pno)) {
			return true;
		}
		return false;
	}

	
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date edited) {
		bsm.setProperty("edited", edited);
	}

	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date created) {
		bsm.setProperty("created", created);
	}
	
}
