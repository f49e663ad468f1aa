/*
 * One field-level row of an activity. The activity id, field name and old and new values are
 * stored in a BaseStringMap. The old and new setters come in String and Object overloads, and
 * isChanged compares the two values after normalising them.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

//-----------------------------------------------------------------------------
public class ActivityValue implements BaseStringMapObject{
    
    /**
     * Starts as an empty map; setBaseStringMap replaces it entirely.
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
    public Integer getActivityValueId(){
        return bsm.getPropertyInt("activity_value_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setActivityValueId(Integer activityValueId){
        bsm.setProperty("activity_value_id", activityValueId);
    }
    
    //-------------------------------------------------------------------------    
    public Integer getActivityId(){
        return bsm.getPropertyInt("activity_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setActivityId(Integer activityId){
        bsm.setProperty("activity_id", activityId);
    }
    
    //-------------------------------------------------------------------------    
    public String getRefField(){
        return bsm.getProperty("ref_field");
    }
    
    //-------------------------------------------------------------------------    
    public void setRefField(String refField){
        bsm.setProperty("ref_field", refField);
    }
    
    //-------------------------------------------------------------------------    
    public String getOldValue(){
        return bsm.getProperty("old_value");
    }
    
    //-------------------------------------------------------------------------    
    public void setOldValue(String oldValue){
        bsm.setProperty("old_value", oldValue);
    }
    
    //-------------------------------------------------------------------------    
    public void setOldValue(Object oldValue){
        // Unlike the String overload, null is stored as "". Which overload runs is decided by the
        // static type of the argument, so Activity.logChange, which passes Object values, always
        // goes through this one.
        bsm.setProperty("old_value", (oldValue==null ? "" : oldValue.toString()));
    }
    
    //-------------------------------------------------------------------------    
    public String getNewValue(){
        return bsm.getProperty("new_value");
    }
    
    //-------------------------------------------------------------------------    
    public void setNewValue(String newValue){
        bsm.setProperty("new_value", newValue);
    }
    
    //-------------------------------------------------------------------------    
    public void setNewValue(Object newValue){
        bsm.setProperty("new_value", (newValue==null ? "" : newValue.toString()));
    }

    //-------------------------------------------------------------------------
    public boolean isChanged(){
        String v1=this.getOldValue();
        // Null, whitespace-only text and the literal text "null" all normalise to "". So an old
        // value of "null" against a new value of " " is not a change.
        if (v1==null){v1="";}else{v1=v1.trim();}
        if ("null".equals(v1)){v1="";}

        String v2=this.getNewValue();
        if (v2==null){v2="";}else{v2=v2.trim();}
        if ("null".equals(v2)){v2="";}

        // True only when the two normalised values differ.
        return (v1.equals(v2)==false);
    }
    
    
}
