/*
 * Holds one data endpoint record as named properties inside a BaseStringMap, with typed getters
 * and setters that read and write fixed snake_case keys such as "url" and "data_adapter_id". No
 * accessor keeps data in a field of its own, so a map passed to setBaseStringMap replaces every
 * value at once.
 */
package itx.dashie.db.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DataEndpoint implements BaseStringMapObject {

    /**
     * Starts as an empty map, and each getter reads whatever the current map holds under its key.
     */
    protected BaseStringMap bsm = new BaseStringMap();

    @Override
    public BaseStringMap getBaseStringMap() { return this.bsm; }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }


    public Integer getDataEndpointId() {
        return bsm.getPropertyInt("data_endpoint_id");
    }
    public void setDataEndpointId(Integer p) {
        bsm.setProperty("data_endpoint_id", p);
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }
    /**
     * Reads the same "active" key as getActive, so the two always return the same value.
     */
    public Boolean isActive() {
        return bsm.getPropertyBool("active");
    }
    public void setActive(Boolean p) {
        bsm.setProperty("active", p);
    }

    public String getName() {
        return bsm.getProperty("name");
    }
    public void setName(String p) {
        bsm.setProperty("name", p);
    }

    public String getUrl() { return bsm.getProperty("url"); }
    public void setUrl(String p) {
        bsm.setProperty("url", p);
    }

    public String getNote() { return bsm.getProperty("note"); }
    public void setNote(String p) {
        bsm.setProperty("note", p);
    }

    public Integer getDataAdapterId() {
        return bsm.getPropertyInt("data_adapter_id");
    }
    public void setDataAdapterId(Integer p) {
        bsm.setProperty("data_adapter_id", p);
    }

    public String getOutputMethod() { return bsm.getProperty("output_method"); }
    public void setOutputMethod(String p) {
        bsm.setProperty("output_method", p);
    }

    public String getFilters() { return bsm.getProperty("filters"); }
    public void setFilters(String p) {
        bsm.setProperty("filters", p);
    }

    /**
     * Dates are stored as given and read back through getPropertyDateTime under "edited" and
     * "created".
     */
    public java.util.Date getEdited() { return bsm.getPropertyDateTime("edited"); }
    public void setEdited(java.util.Date n) {
        bsm.setProperty("edited", n);
    }

    public java.util.Date getCreated() { return bsm.getPropertyDateTime("created"); }
    public void setCreated(java.util.Date n) {
        bsm.setProperty("created", n);
    }

}
