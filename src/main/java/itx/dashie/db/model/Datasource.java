/*
 * Models a data source whose scalar fields live in a BaseStringMap and whose settings live in a
 * map of DatasourceSetting objects keyed by setting key. The type decides the kind of source: four
 * SQL database types count as databases, and every other value, null included, counts as an API.
 * validate collects form errors for the type, the description and, for sqlite outside desktop
 * mode, the "path" setting. asMap gives a small camelCase summary.
 */
package itx.dashie.db.model;

import itx.core.web.FormValidation;
import itx.dashie.container.DashieObjectContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

public class Datasource implements BaseStringMapObject {

    // Standard use of BaseStringMap.
    protected BaseStringMap bsm;

    // Settings, keyed by setting key.
    protected Map<String, DatasourceSetting> settings = null;

    /**
     * Both maps start empty; setBaseStringMap later swaps only the property map, not the settings.
     */
    public Datasource() {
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

    public Integer getDatasourceId() {
        return bsm.getPropertyInt("datasource_id");
    }
    public void setDatasourceId(Integer i) {
        bsm.setProperty("datasource_id", i);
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

    public Integer getSshTunnelEntryId() {
        return bsm.getPropertyInt("ssh_tunnel_entry_id");
    }
    public void setSshTunnelEntryId(Integer i) {
        bsm.setProperty("ssh_tunnel_entry_id", i);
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
     * Matching is exact and case-sensitive, so "MySQL" is not treated as a database type.
     */
    public boolean isDb() {
        if("mysql".equals(getType())
                || "mssql".equals(getType())
                || "postgresql".equals(getType())
                || "sqlite".equals(getType())
                ) {
            return true;
        }
        return false;
    }
    /**
     * Any type outside the database list, including a null or unknown type, is treated as an API.
     */
    public boolean isApi() {
        return !isDb();
    }


    /**
     * toString is called on val directly, so a null Integer or Long throws NullPointerException
     * instead of reaching the removal branch below.
     */
    public void setSetting(String key, Integer val) {
        setSetting(key, val.toString());
    }

    public void setSetting(String key, Long val) {
        setSetting(key, val.toString());
    }

    /**
     * A null value removes the setting, so getSettingValue then returns null. A non-null value
     * updates the existing object in place or adds a new one.
     */
    public void setSetting(String key, String val) {
        if(val==null) {
            if(this.settings.containsKey(key)) {
                this.settings.remove(key);
            }
        }
        else {
            if(this.settings.containsKey(key)) {
                this.settings.get(key).setValue(val);
            } else {
                DatasourceSetting ds = new DatasourceSetting();
                ds.setKey(key);
                ds.setValue(val);
                this.settings.put(key, ds);
            }
        }
    }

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
     * Returns the live map, so a caller's changes alter this source's settings directly.
     */
    public Map<String, DatasourceSetting> getSettings() {
        return settings;
    }

    /**
     * Entries are merged by key: a later duplicate wins, and settings missing from the list stay
     * in the map.
     */
    public void setSettingsList(List<DatasourceSetting> l) {
        for(DatasourceSetting ds : l) {
            this.settings.put(ds.getKey(), ds);
        }
    }

    public List<DatasourceSetting> getSettingsList() {
        return new ArrayList<>(this.settings.values());
    }


    /**
     * Errors are keyed by form field name. The type check does not trim, so a type of only spaces
     * passes, while a description of only spaces is rejected.
     */
    public FormValidation validate() {
        FormValidation v =  new FormValidation();
        if (this.getType()==null || this.getType().length()==0) {
            v.setError("datasourceType","mandatory");
        }
        if (this.getDescription()==null || this.getDescription().trim().length()==0) {
            v.setError("description","mandatory");
        }
        // Any exception in this block is printed and swallowed, and the errors found so far are
        // still returned. A missing "path" setting is a path error.
        try {
            if("sqlite".equals(this.getType())) {
                if(!DashieObjectContainer.getInstance().getAppConfig().isDesktopMode()) { // <-- disallow relative and absolute paths in production
                    String p = getSettingValue("path");
                    // Only letters, digits, dot, underscore and hyphen are allowed, so "data.db"
                    // passes while "dir/data.db" and "../data.db" fail on the slash.
                    if(p == null || !p.matches("^[a-zA-Z0-9\\._\\-]+$")) {
                        v.setError("path","Invalid character(s)");
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }


    /**
     * created is given in epoch milliseconds and is left out when not set.
     */
    public Map<String,Object> asMap() {
        Map<String,Object> r = new HashMap<>();
        r.put("datasourceId", getDatasourceId());
        r.put("type", getType());
        r.put("description", getDescription());
        if(getCreated()!=null) {
            r.put("created", getCreated().getTime());
        }
        return r;
    }

}
