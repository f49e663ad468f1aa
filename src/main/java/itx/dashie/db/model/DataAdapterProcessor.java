/*
 * Processor row that links a data adapter to a class name, with a type and a sort value, all
 * stored in a BaseStringMap. DataAdapter reads type and refClass: rows typed "post" are
 * instantiated from refClass by reflection, and their class names are listed in DataAdapter.asMap.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

//-----------------------------------------------------------------------------
public class DataAdapterProcessor implements BaseStringMapObject{
    
    /**
     * Created per instance; setBaseStringMap replaces it entirely.
     */
    protected BaseStringMap bsm=new BaseStringMap();
    
    //-------------------------------------------------------------------------
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }
    
    //-------------------------------------------------------------------------
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm=bsm;
    }

    //-------------------------------------------------------------------------    
    public Integer getDataAdapterProcessorId(){
        return bsm.getPropertyInt("data_adapter_processor_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setDataAdapterProcessorId(Integer dataAdapterProcessorId){
        bsm.setProperty("data_adapter_processor_id", dataAdapterProcessorId);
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
    public String getType(){
        // DataAdapter matches this exactly against "post"; any other value keeps the row out of
        // the post-processor list.
        return bsm.getProperty("type");
    }
    
    //-------------------------------------------------------------------------    
    public void setType(String type){
        bsm.setProperty("type", type);
    }
    
    //-------------------------------------------------------------------------    
    public String getRefClass(){
        // Fully qualified class name. For a "post" row it must load with Class.forName, have a
        // no-argument constructor and extend BaseProcessor. It also becomes the processor's name.
        return bsm.getProperty("ref_class");
    }
    
    //-------------------------------------------------------------------------    
    public void setRefClass(String refClass){
        bsm.setProperty("ref_class", refClass);
    }
    
    //-------------------------------------------------------------------------    
    public Integer getSort(){
        return bsm.getPropertyInt("sort");
    }
    
    //-------------------------------------------------------------------------    
    public void setSort(Integer sort){
        bsm.setProperty("sort", sort);
    }
    
}
