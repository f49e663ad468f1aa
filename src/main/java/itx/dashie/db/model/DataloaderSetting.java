/*
 * Holds one key/value setting of a data loader in a BaseStringMap, together with its own id and
 * the owning loader's id. Dataloader keeps these in a map keyed by getKey, so changing the key of
 * a stored setting does not move its map entry.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DataloaderSetting implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();

    @Override
    public BaseStringMap getBaseStringMap() { return this.bsm; }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }

    public Integer getDataloaderSettingId() {
        return bsm.getPropertyInt("dataloader_setting_id"); 
    }
    public void setDataloaderSettingId(Integer i) {
        bsm.setProperty("dataloader_setting_id", i);
    }

    public Integer getDataloaderId() {
        return bsm.getPropertyInt("dataloader_id");
    }
    public void setDataloaderId(Integer i) {
        bsm.setProperty("dataloader_id", i);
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
