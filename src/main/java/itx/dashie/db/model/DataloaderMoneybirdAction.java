/*
 * Represents one action attached to a data loader, stored as properties in a BaseStringMap: an
 * endpoint template, an administration id, a table prefix, loading flags and a period selection.
 * buildActions turns a submitted KeyValueList into a list of these actions and numbers them by
 * position. validatePeriodSelection checks the period text against a fixed set of forms, and
 * getEndpointWithAdministrationId fills the administration id into the endpoint template.
 */
package itx.dashie.db.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.model.KeyValueList;
import belnorix.util.StringUtil;

public class DataloaderMoneybirdAction implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();

    /**
     * New actions start active; buildActions then overwrites this with the submitted value.
     */
    public DataloaderMoneybirdAction() {
        setActive(true);
    }

    @Override
    public BaseStringMap getBaseStringMap() { return this.bsm; }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }

    public Integer getDataloaderMoneybirdActionId() {
        return bsm.getPropertyInt("dataloader_moneybird_action_id"); 
    }
    public void setDataloaderMoneybirdActionId(Integer i) {
        bsm.setProperty("dataloader_moneybird_action_id", i);
    }

    public Integer getDataloaderId() {
        return bsm.getPropertyInt("dataloader_id"); 
    }
    public void setDataloaderId(Integer i) {
        bsm.setProperty("dataloader_id", i);
    }

    public String getAdministrationId() { return bsm.getProperty("administration_id"); }
    public void setAdministrationId(String i) {
        bsm.setProperty("administration_id", i);
    }

    public String getEndpoint() { return bsm.getProperty("endpoint"); }
    public void setEndpoint(String n) {
        bsm.setProperty("endpoint", n);
    }

    /**
     * Every "{administration_id}" in the endpoint is replaced, so "/{administration_id}/contacts"
     * with id "123" gives "/123/contacts". The endpoint and the id must be set; the id is inserted
     * as it is.
     */
    public String getEndpointWithAdministrationId() { 
        String u = this.bsm.getProperty("endpoint");
        return u.replace("{administration_id}", getAdministrationId());
    }

    public String getTablePrefix() { return bsm.getProperty("table_prefix"); }
    public void setTablePrefix(String n) {
        bsm.setProperty("table_prefix", n);
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }
    public void setActive(Boolean b) {
        bsm.setProperty("active", b);
    }

    public Boolean getTruncateBeforeLoading() {
        return bsm.getPropertyBool("truncate_before_loading");
    }
    public void setTruncateBeforeLoading(Boolean b) {
        bsm.setProperty("truncate_before_loading", b);
    }

    public Boolean getIncrementalUpdate() {
        return bsm.getPropertyBool("incremental_update");
    }
    public void setIncrementalUpdate(Boolean b) {
        bsm.setProperty("incremental_update", b);
    }

    public String getPeriodSelection() { return bsm.getProperty("period_selection"); }
    public void setPeriodSelection(String n) {
        bsm.setProperty("period_selection", n);
    }
    /**
     * True when StringUtil.isEmpty reports the period text as non-empty.
     */
    public boolean hasPeriodSelection() {
        String p = getPeriodSelection();
        if(StringUtil.isEmpty(p)) return false;
        return true;
    }
    /**
     * An absent or blank selection counts as valid. Otherwise the trimmed text must equal one of
     * twelve keywords, made from this, prev or next combined with week, month, quarter or year.
     * Matching is case-sensitive, so " this_month " passes but "This_Month" fails.
     */
    public boolean validatePeriodSelection() {
        String p = getPeriodSelection();
        if(p==null || p.trim().length()==0) { return true; }
        p = p.trim();
        if ("this_week".equals(p))    { return true; }
        if ("prev_week".equals(p))    { return true; }
        if ("next_week".equals(p))    { return true; }
        if ("this_month".equals(p))   { return true; }
        if ("prev_month".equals(p))   { return true; }
        if ("next_month".equals(p))   { return true; }
        if ("this_quarter".equals(p)) { return true; }
        if ("prev_quarter".equals(p)) { return true; }
        if ("next_quarter".equals(p)) { return true; }
        if ("this_year".equals(p))    { return true; }
        if ("prev_year".equals(p))    { return true; }
        if ("next_year".equals(p))    { return true; }
        // The text must be exactly two six-digit groups joined by ".." with nothing else:
        // "202301..202312" passes and "2023..2024" does not.
        if(p.matches("^\\d{6}\\.\\.\\d{6}$")) { return true; }
        return false;
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort"); 
    }
    public void setSort(Integer i) {
        bsm.setProperty("sort", i);
    }

    /**
     * Reads the "moneybirdActions" list and builds one action per entry, leaving the dataloader id
     * and the action id unset. Each action's sort value is its entry's index, so three submitted
     * actions get 0, 1 and 2 in submission order.
     */
    public static List<DataloaderMoneybirdAction> buildActions(KeyValueList kvl) {
        List<DataloaderMoneybirdAction> l = new ArrayList<>();
        List<KeyValueList> actions = kvl.getList("moneybirdActions");
        for(int x=0; x<actions.size(); x++) {
            DataloaderMoneybirdAction dma = new DataloaderMoneybirdAction();
            dma.setActive(actions.get(x).getValueBool("active"));
            dma.setAdministrationId(actions.get(x).getValue("administrationId"));
            dma.setTablePrefix(actions.get(x).getValue("tablePrefix"));
            dma.setEndpoint(actions.get(x).getValue("endpoint"));
            dma.setTruncateBeforeLoading(actions.get(x).getValueBool("truncateBeforeLoading"));
            dma.setIncrementalUpdate(actions.get(x).getValueBool("incrementalUpdate"));
            dma.setPeriodSelection(actions.get(x).getValue("periodSelection"));
            dma.setSort(x);
            l.add(dma);
        }
        return l;
    }

}
