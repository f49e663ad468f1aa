/*
 * Admin context record whose columns live in a BaseStringMap. The constructor gives each new
 * instance a sort value of 999. The edited and created timestamps have getters only, so their
 * values can arrive only through a map set with setBaseStringMap.
 */
package itx.dashie.db.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

//-----------------------------------------------------------------------------
public class AdminContext implements BaseStringMapObject{
    
    /**
     * Created per instance. The constructor writes the default sort into it.
     */
    protected BaseStringMap bsm=new BaseStringMap();
    
    public AdminContext(){
        // The default applies only until setBaseStringMap swaps in another map, which then
        // supplies its own sort value or none.
        this.setSort(999);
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
    public Integer getAdminContextId(){
        return bsm.getPropertyInt("admin_context_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setAdminContextId(Integer adminContextId){
        bsm.setProperty("admin_context_id", adminContextId);
    }
    
    //-------------------------------------------------------------------------    
    public String getDescription(){
        return bsm.getProperty("description");
    }
    
    //-------------------------------------------------------------------------    
    public void setDescription(String description){
        bsm.setProperty("description", description);
    }

    //-------------------------------------------------------------------------    
    public Integer getSort(){
        return bsm.getPropertyInt("sort");
    }
    
    //-------------------------------------------------------------------------    
    public void setSort(Integer sort){
        bsm.setProperty("sort", sort);
    }
    
    //-------------------------------------------------------------------------    
    public Boolean getDefaultSelected(){
        // Read with the map's boolean conversion; both flags are stored under snake_case column
        // names.
        return bsm.getPropertyBool("default_selected");
    }
    
    //-------------------------------------------------------------------------    
    public void setDefaultSelected(Boolean defaultSelected){
        bsm.setProperty("default_selected", defaultSelected);
    }
    
    //-------------------------------------------------------------------------    
    public Boolean getActive(){
        return bsm.getPropertyBool("active");
    }
    
    //-------------------------------------------------------------------------    
    public void setActive(Boolean active){
        bsm.setProperty("active", active);
    }
    
    //-------------------------------------------------------------------------    
    public Date getEdited(){
        // No setter exists, so this reads only what the current map already holds.
        return bsm.getPropertyDateTime("edited");
    }
    
    //-------------------------------------------------------------------------    
    public Date getCreated(){
        return bsm.getPropertyDateTime("created");
    }
    
}
