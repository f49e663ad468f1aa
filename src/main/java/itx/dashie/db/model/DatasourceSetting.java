/*
 * Holds one key/value setting of a data source in a BaseStringMap, together with its own id and
 * the owning source's id. Datasource keeps these in a map keyed by getKey, so changing the key of
 * a stored setting does not move its map entry.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DatasourceSetting implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();

    @Override
    public BaseStringMap getBaseStringMap() { return this.bsm; }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }

    public Integer getDatasourceSettingId() {
        return bsm.getPropertyInt("datasource_setting_id"); 
    }
    public void setDatasourceSettingId(Integer i) {
        bsm.setProperty("datasource_setting_id", i);
    }

    public Integer getDatasourceId() {
        return bsm.getPropertyInt("datasource_id");
    }
    public void setDatasourceId(Integer i) {
        bsm.setProperty("datasource_id", i);
    }

    public String getKey() {
        return bsm.getProperty("key"); 
    }
    public void setKey(String i) {
        bsm.setProperty("key", i);
    }

    public String getValue() {
        return bsm.getProperty("value");
    }
    public void setValue(String i) {
        bsm.setProperty("value", i);
    }

}
