/*
 * Describes a stored query tied to a datasource id, with a description, an endpoint name and the
 * query text, each kept under its own key in a BaseStringMap. All accessors share the map, so
 * setBaseStringMap replaces every value together.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Webquery implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public Integer getWebqueryId() {
		return bsm.getPropertyInt("webquery_id");
	}

	public void setWebqueryId(Integer id) {
		bsm.setProperty("webquery_id", id);
	}

	/**
	 * Refers to a datasource by id only; nothing here checks that it exists.
	 */
	public Integer getDatasourceId() {
		return bsm.getPropertyInt("datasource_id");
	}

	public void setDatasourceId(Integer id) {
		bsm.setProperty("datasource_id", id);
	}

	public String getDescription() {
		return bsm.getProperty("description");
	}

	public void setDescription(String description) {
		bsm.setProperty("description", description);
	}

	public String getEndpointName() {
		return bsm.getProperty("endpoint_name");
	}

	public void setEndpointName(String endpointName) {
		bsm.setProperty("endpoint_name", endpointName);
	}

	/**
	 * Held as plain text; nothing here parses or runs it.
	 */
	public String getQuery() {
		return bsm.getProperty("query");
	}

	public void setQuery(String query) {
		bsm.setProperty("query", query);
	}
}
