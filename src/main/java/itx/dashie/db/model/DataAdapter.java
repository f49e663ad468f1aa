/*
 * A data adapter record: its columns are stored in a BaseStringMap, next to separate lists of
 * filter rows and processor rows. getPostProcessors turns the processor rows typed "post" into
 * live BaseProcessor objects by reflection. asMap flattens the adapter, its filters and the class
 * names of its post processors into a map of plain values keyed in camelCase.
 */
package itx.dashie.db.model;

import itx.dashie.dataadapter.BaseProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

//-----------------------------------------------------------------------------
public class DataAdapter implements BaseStringMapObject{

    protected BaseStringMap bsm;
    /**
     * Filter rows, kept in insertion order; asMap reads them in that order.
     */
    protected List<DataAdapterFilter> filters=new ArrayList<>();
    /**
     * Processor rows of any type. Only those typed "post" are used by getPostProcessors and asMap.
     */
    protected List<DataAdapterProcessor> processors=new ArrayList<>();

    //-------------------------------------------------------------------------
    public DataAdapter(){
        bsm=new BaseStringMap();
    }

    //-------------------------------------------------------------------------
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    //-------------------------------------------------------------------------
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm=bsm;
    }

    
    //-------------------------------------------------------------------------
    public List<DataAdapterFilter> getFilters() {
        return filters;
    }

    //-------------------------------------------------------------------------
    public void setFilters(List<DataAdapterFilter> filters) {
        this.filters = filters;
    }
    
    //-------------------------------------------------------------------------
    public List<DataAdapterProcessor> getProcessors() {
        return processors;
    }

    //-------------------------------------------------------------------------
    public void setProcessors(List<DataAdapterProcessor> processors) {
        this.processors = processors;
    }

    //-------------------------------------------------------------------------
    //get post processors as instantiated objects
    public List<BaseProcessor> getPostProcessors() {

        List<BaseProcessor> p=new ArrayList<>();
        // A list cleared to null through setProcessors gives an empty result instead of an error.
        if (processors==null){return p;}

        for (int x=0;x<processors.size();x++){
            DataAdapterProcessor dap=processors.get(x);
            // Exact match on "post"; rows of other types are passed over. The result keeps the
            // order of the list.
            if ("post".equals(dap.getType())){
                String strclass=dap.getRefClass();
                try{
                    // The class must be loadable by name, have a no-argument constructor and
                    // extend BaseProcessor. Any failure, including a failed cast, is printed and
                    // only that row is dropped, so the result can be shorter than the number of
                    // "post" rows.
                    Class clazz=Class.forName(strclass);
                    Object o=clazz.newInstance();
                    BaseProcessor bp=(BaseProcessor)o;
                    bp.setName(strclass); //full qualified class name is also name
                    p.add(bp);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

        }

        return p;
    }


    //-------------------------------------------------------------------------
    public Integer getDataAdapterId(){
        return bsm.getPropertyInt("data_adapter_id");
    }

    //-------------------------------------------------------------------------
    public void setDataAdapterId(Integer dataAdapterId){
        bsm.setProperty("data_adapter_id", dataAdapterId);
    }

    //-------------------------------------------------------------------------
    public String getGroup(){
        return bsm.getProperty("group");
    }

    //-------------------------------------------------------------------------
    public void setGroup(String group){
        bsm.setProperty("group", group);
    }

    //-------------------------------------------------------------------------
    public String getName(){
        return bsm.getProperty("name");
    }

    //-------------------------------------------------------------------------
    public void setName(String name){
        bsm.setProperty("name", name);
    }

    //-------------------------------------------------------------------------
    public Integer getDatasourceId(){
        return bsm.getPropertyInt("datasource_id");
    }

    //-------------------------------------------------------------------------
    public void setDatasourceId(Integer datasourceId){
        bsm.setProperty("datasource_id", datasourceId);
    }

    //-------------------------------------------------------------------------
    public String getSql(){
        return bsm.getProperty("sql");
    }

    //-------------------------------------------------------------------------
    public void setSql(String sql){
        bsm.setProperty("sql", sql);
    }

    //-------------------------------------------------------------------------
    public String getNote(){
        return bsm.getProperty("note");
    }

    //-------------------------------------------------------------------------
    public void setNote(String note){
        bsm.setProperty("note", note);
    }

    //-------------------------------------------------------------------------
    public Date getEdited(){
        return bsm.getPropertyDateTime("edited");
    }

    //-------------------------------------------------------------------------
    public void setEdited(Date edited){
        bsm.setProperty("edited", edited);
    }

    //-------------------------------------------------------------------------
    public Date getCreated(){
        return bsm.getPropertyDateTime("created");
    }

    //-------------------------------------------------------------------------
    public void setCreated(Date created){
        bsm.setProperty("created", created);
    }


    //-------------------------------------------------------------------------
    public Map<String,Object> asMap(){
        // Expects the filter and processor lists to be non-null, since they are iterated directly.
        Map<String,Object> adapter=new HashMap<>();
        adapter.put("dataAdapterId", this.getDataAdapterId());
        adapter.put("group", this.getGroup());
        adapter.put("name", this.getName());
        adapter.put("datasourceId", this.getDatasourceId());
        adapter.put("sql", this.getSql());
        adapter.put("note", this.getNote());

        // Each filter becomes a map of field, type and var only; ids and sort are left out.
        List<Map> filters=new ArrayList<>();
        for (DataAdapterFilter daf : this.getFilters()){
            Map<String,Object> m=new HashMap<>();
            m.put("filterField", daf.getFilterField());
            m.put("filterType", daf.getFilterType());
            m.put("filterVar", daf.getFilterVar());
            filters.add(m);
        }
        adapter.put("filters", filters);

        // Only class names are listed here; no instances are created, unlike in getPostProcessors.
        List<String> postprocessors=new ArrayList<>();
        for (DataAdapterProcessor dap : this.getProcessors()){
            if ("post".equals(dap.getType())){
                postprocessors.add(dap.getRefClass());
            }
        }
        adapter.put("postprocessors", postprocessors);

        return adapter;
    }


}
