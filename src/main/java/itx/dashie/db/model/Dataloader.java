/*
 * Models a data loader record whose scalar fields live in a BaseStringMap under snake_case keys,
 * while its key/value settings live in a separate map of DataloaderSetting objects keyed by
 * setting key. setSetting either updates an existing entry in place or creates a new one, and the
 * getters return settings as text or parse them into Integer, Long or Boolean. Options are a plain
 * string map kept only in memory, apart from the property map. asMap builds a small camelCase view
 * with the creation time in epoch milliseconds.
 */
package itx.dashie.db.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

public class Dataloader implements BaseStringMapObject {

    // Standard use of BaseStringMap.
    protected BaseStringMap bsm;

    // Settings, keyed by setting key.
    protected Map<String, DataloaderSetting> settings = null;

    // Options can be set using a map.
    protected Map<String,String> options = new HashMap<>();

    /**
     * Both maps start empty; setBaseStringMap later swaps the property map but leaves the settings
     * untouched.
     */
    public Dataloader() {
        bsm = new BaseStringMap();
        settings = new HashMap<>();
    }

    @Override
    public BaseStringMap getBaseStringMap() {
        return this.bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }

    public Integer getDataloaderId() {
        return bsm.getPropertyInt("dataloader_id");
    }
    public void setDataloaderId(Integer i) {
        bsm.setProperty("dataloader_id", i);
    }

    public Integer getDatasourceId() {
        return bsm.getPropertyInt("datasource_id");
    }
    public void setDatasourceId(Integer i) {
        bsm.setProperty("datasource_id", i);
    }

    public Integer getDatadestinationId() {
        return bsm.getPropertyInt("datadestination_id");
    }
    public void setDatadestinationId(Integer i) {
        bsm.setProperty("datadestination_id", i);
    }

    public String getType() {
        return bsm.getProperty("type");
    }
    public void setType(String i) {
        bsm.setProperty("type", i);
    }


    public String getDescription() { 
        return this.bsm.getProperty("description");
    }

    public void setDescription(String i) {
        this.bsm.setProperty("description", i);
    }

    public String getLastStatus() { 
        return this.bsm.getProperty("last_status");
    }

    public void setLastStatus(String i) {
        this.bsm.setProperty("last_status", i);
    }

    public String getLastMessage() { 
        return this.bsm.getProperty("last_message");
    }

    public void setLastMessage(String i) {
        this.bsm.setProperty("last_message", i);
    }


    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }
    public void setSort(Integer i) {
        bsm.setProperty("sort", i);
    }

    public java.util.Date getEdited() { return bsm.getPropertyDateTime("edited"); }
    public void setEdited(java.util.Date n) {
        bsm.setProperty("edited", n);
    }

    public java.util.Date getCreated() { return bsm.getPropertyDateTime("created"); }
    public void setCreated(java.util.Date n) {
        bsm.setProperty("created", n);
    }


    /**
     * Options are kept apart from both bsm and settings, so they appear in neither getSettingsList
     * nor asMap.
     */
    public void setOption(String key, String val) {
        this.options.put(key, val);
    }

    public String getOption(String key) {
        return this.options.get(key);
    }

    public Boolean getActive() {
        return this.bsm.getPropertyBool("active");
    }
    public void setActive(Boolean b) {
        this.bsm.setProperty("active", b);
    }



    /**
     * val.toString() is called directly, so a null Integer or Long throws NullPointerException;
     * otherwise the text goes through the String overload.
     */
    public void setSetting(String key, Integer val) {
        setSetting(key, val.toString());
    }

    public void setSetting(String key, Long val) {
        setSetting(key, val.toString());
    }

    /**
     * An existing setting keeps its object, and any ids it carries, and only its value changes; a
     * null value is stored as is and the entry stays present.
     */
    public void setSetting(String key, String val) {
        if(this.settings.containsKey(key)) {
            this.settings.get(key).setValue(val);
        } else {
            DataloaderSetting ds = new DataloaderSetting();
            ds.setKey(key);
            ds.setValue(val);
            this.settings.put(key, ds);
        }
    }

    /**
     * An absent key gives null, which is then passed on to the parsers below.
     */
    public String getSettingValue(String key) {
        if(this.settings.containsKey(key)) {
            return this.settings.get(key).getValue();
        }
        return null;
    }

    public Integer getSettingInt(String key) {
        String v = getSettingValue(key);
        return NumberUtil.tryParseInt(v);
    }

    public Long getSettingLong(String key) {
        String v = getSettingValue(key);
        return NumberUtil.tryParseLong(v);
    }

    public Boolean getSettingBool(String key) {
        return BooleanUtil.isTrue(getSettingValue(key));
    }

    /**
     * Returns the live map, so a caller's changes alter this loader's settings.
     */
    public Map<String, DataloaderSetting> getSettings() {
        return settings;
    }

    /**
     * Entries are merged in by key: a later entry with the same key replaces an earlier one, and
     * settings not in the list stay in the map.
     */
    public void setSettingsList(List<DataloaderSetting> l) {
        for(DataloaderSetting ds : l) {
            this.settings.put(ds.getKey(), ds);
        }
    }

    /**
     * Builds a new list on each call, in HashMap iteration order rather than insertion order.
     */
    public List<DataloaderSetting> getSettingsList() {
        return new ArrayList<>(this.settings.values());
    }

    // Moneybird actions to include.
    public List<DataloaderMoneybirdAction> moneybirdActions;

    /**
     * Example: a created Date 1000 ms past the epoch gives "created" = 1000L; with no created date
     * the key is left out rather than set to null.
     */
    public Map<String,Object> asMap() {
        Map<String,Object> r = new HashMap<>();
        r.put("dataloaderId", getDataloaderId());
        r.put("datasourceId", getDatasourceId());
        r.put("description", getDescription());
        if(getCreated()!=null) {
            r.put("created", getCreated().getTime());
        }
        return r;
    }

}
