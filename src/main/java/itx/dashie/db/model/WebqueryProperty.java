/*
 * Holds one key/value property row of a web query in a BaseStringMap, with typed getters and
 * setters that read and write its columns by name.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class WebqueryProperty implements BaseStringMapObject {

	/**
	 * Every accessor goes through this map, so replacing it with setBaseStringMap swaps all
	 * property values at once.
	 */
	protected BaseStringMap bsm = new BaseStringMap();
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	public Integer getWebqueryPropertyId() { return bsm.getPropertyInt("webquery_property_id"); }
	public void setWebqueryPropertyId(Integer id) { bsm.setProperty("webquery_property_id", id); }
	
	public Integer getWebqueryId() { return bsm.getPropertyInt("webquery_id"); }
	public void setWebqueryId(Integer id) { bsm.setProperty("webquery_id", id); }

	public String getPropKey() { return bsm.getProperty("prop_key"); }
	public void setPropKey(String p) { bsm.setProperty("prop_key", p); }

	public String getPropVal() { return bsm.getProperty("prop_val"); }
	public void setPropVal(String p) { bsm.setProperty("prop_val", p); }

}
