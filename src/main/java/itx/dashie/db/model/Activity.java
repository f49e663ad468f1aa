/*
 * Records one activity: its scalar columns are stored in a BaseStringMap keyed by column name,
 * plus a list of per-field ActivityValue rows. logNew, logDelete and logChange turn objects into
 * maps with ObjectToMapUtil, limited to the given field names. They order the keys with sortKeys
 * and then append one value row per non-blank or changed field. getChangeCount later recounts the
 * rows whose old and new values differ after normalising.
 */
package itx.dashie.db.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.ArrayUtil;
import belnorix.util.ObjectToMapUtil;

//-----------------------------------------------------------------------------
public class Activity implements BaseStringMapObject{
    
    /**
     * Holds every scalar column. Replacing it through setBaseStringMap swaps all those properties
     * at once.
     */
    protected BaseStringMap bsm;
    /**
     * Per-field value rows. setValues keeps the caller's list, so later add and log calls append
     * to that same list.
     */
    protected List<ActivityValue> values=new ArrayList<>();
    
    //-------------------------------------------------------------------------
    public Activity(){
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
    public Integer getActivityId(){
        return bsm.getPropertyInt("activity_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setActivityId(Integer activityId){
        bsm.setProperty("activity_id", activityId);
    }
    
    //-------------------------------------------------------------------------    
    public Integer getUserId(){
        return bsm.getPropertyInt("user_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setUserId(Integer userId){
        bsm.setProperty("user_id", userId);
    }
    
    //-------------------------------------------------------------------------    
    public String getUsername(){
        return bsm.getProperty("username");
    }
    
    //-------------------------------------------------------------------------    
    public void setUsername(String username){
        bsm.setProperty("username", username);
    }
    
    //-------------------------------------------------------------------------    
    public Integer getCustomerId(){
        return bsm.getPropertyInt("customer_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setCustomerId(Integer customerId){
        bsm.setProperty("customer_id", customerId);
    }
    
    //-------------------------------------------------------------------------    
    public String getRefObject(){
        return bsm.getProperty("ref_object");
    }
    
    //-------------------------------------------------------------------------    
    public void setRefObject(String refObject){
        bsm.setProperty("ref_object", refObject);
    }
    
    //-------------------------------------------------------------------------    
    public Integer getRefId(){
        return bsm.getPropertyInt("ref_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setRefId(Integer refId){
        bsm.setProperty("ref_id", refId);
    }
    
    //-------------------------------------------------------------------------    
    public String getCode(){
        return bsm.getProperty("code");
    }
    
    //-------------------------------------------------------------------------    
    public void setCode(String code){
        bsm.setProperty("code", code);
    }
    
    //-------------------------------------------------------------------------    
    public String getShortDescription(){
        return bsm.getProperty("short_description");
    }
    
    //-------------------------------------------------------------------------    
    public void setShortDescription(String shortDescription){
        bsm.setProperty("short_description", shortDescription);
    }

    //-------------------------------------------------------------------------    
    public String getLongDescription(){
        return bsm.getProperty("long_description");
    }
    
    //-------------------------------------------------------------------------    
    public void setLongDescription(String longDescription){
        bsm.setProperty("long_description", longDescription);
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
    public List<ActivityValue> getValues() {
        return values;
    }

    //-------------------------------------------------------------------------
    public void setValues(List<ActivityValue> values) {
        this.values = values;
    }
    
    //-------------------------------------------------------------------------
    public void addValue(String refField, String oldValue, Integer newValue){
        // The Integer becomes its decimal text; null stays null.
        String nv=(newValue==null ? null : newValue.toString());
        this.addValue(refField,oldValue, nv);
    }

    //-------------------------------------------------------------------------
    public void addValue(String refField, String oldValue, String newValue){
        ActivityValue av=new ActivityValue();
        av.setRefField(refField);
        av.setOldValue(oldValue);
        av.setNewValue(newValue);
        values.add(av);
    }
    
    //-------------------------------------------------------------------------
    public void logNew(Object obj, String ...fields){
        // Only the named fields are converted. The map keys are copied into a list so that
        // sortKeys can reorder them.
        Map<String,Object> map=ObjectToMapUtil.convert2map(obj, fields);
        List<String> allKeys=new ArrayList<>();
        for (String k : map.keySet()){
            allKeys.add(k);
        }
        this.sortKeys(allKeys, fields);
        for (String k : allKeys){
            ActivityValue av=new ActivityValue();
            av.setRefField(k);
            Object nv=map.get(k);
            // Null or blank values add no row, so a new object logs only fields that have content,
            // trimmed.
            if (nv==null){continue;}
            String strnv=nv.toString().trim();
            if (strnv.length()==0){continue;}
            av.setNewValue(strnv);
            this.values.add(av);
        }
    }

    //-------------------------------------------------------------------------
    public void logDelete(Object obj, String ...fields){
        // Mirror of logNew that fills the old value instead of the new one.
        Map<String,Object> map=ObjectToMapUtil.convert2map(obj, fields);
        List<String> allKeys=new ArrayList<>();
        for (String k : map.keySet()){
            allKeys.add(k);
        }
        this.sortKeys(allKeys, fields);
        for (String k : allKeys){
            ActivityValue av=new ActivityValue();
            av.setRefField(k);
            Object ov=map.get(k);
            // Null or blank values are skipped here too, so only fields that had content are
            // logged as removed.
            if (ov==null){continue;}
            String strov=ov.toString().trim();
            if (strov.length()==0){continue;}
            av.setOldValue(strov);
            this.values.add(av);
        }
    }

    
    //-------------------------------------------------------------------------
    protected void sortKeys(List<String> allKeys, String[] fields){
        
        // Matches a numeric segment between dots, such as ".2." in "lines.2.price".
        final Pattern p=Pattern.compile("\\.\\d+\\.");

        
        allKeys.sort(new Comparator<String>(){
            
            public int compare(String key1, String key2){
                
                // Removing the index turns "lines.2.price" into "lines.price", so that indexed
                // keys can be ranked by their position among the given field names.
                String v0=key1.replaceAll("\\.\\d+\\.",".");
                String v1=key2.replaceAll("\\.\\d+\\.",".");
                
                int p1=ArrayUtil.positionString(v0, fields);
                int p2=ArrayUtil.positionString(v1, fields);
                
                
                // When either key has no dot, the order depends only on the field positions.
                if (v0.indexOf('.')==-1 || v1.indexOf('.')==-1){
                    return p1-p2;
                }

                String part0=v0.substring(0,v0.indexOf('.'));
                String part1=v1.substring(0,v1.indexOf('.'));
                // Keys under different top-level names are also ordered only by field position.
                if (part0.equals(part1)==false){
                    return p1-p2;
                }
                
                String arpos1=null; //array position in key1
                String arpos2=null; //array position in key2
                
                // Under the same top-level name, index segments are compared first, so all fields
                // of item 0 come before those of item 1. The comparison is on text, so ".10."
                // sorts before ".2.".
                Matcher matcher=p.matcher(key1);
                if (matcher.find()){
                    arpos1=matcher.group();
                }

                matcher=p.matcher(key2);
                if (matcher.find()){
                    arpos2=matcher.group();
                }
                
                if (arpos1!=null && arpos2!=null){
                    int p3=arpos1.compareTo(arpos2);
                    if (p3!=0){return p3;}
                }
                
                // Same index, or an index missing in either key: fall back to field position.
                return p1-p2;
                
            }
            
        });        
    }
    
    //-------------------------------------------------------------------------
    public Integer logChange(Object objOld, Object objNew, String ...fields){
        
        // Counts only the rows added by this call, not the total held in values.
        int changeCount=0;
        
        Map<String,Object> mapOld=ObjectToMapUtil.convert2map(objOld, fields);
        Map<String,Object> mapNew=ObjectToMapUtil.convert2map(objNew, fields);

        // Union of the keys of both maps: old keys first, then new keys not seen yet, with no
        // duplicates.
        List<String> allKeys=new ArrayList<>();
        for (String k : mapOld.keySet()){
            allKeys.add(k);
        }
        for (String k : mapNew.keySet()){
            if (allKeys.contains(k)==false){allKeys.add(k);}
        }
        this.sortKeys(allKeys, fields);
        
        for (String k : allKeys){
            ActivityValue av=new ActivityValue();
            av.setRefField(k);
            Object o1=mapOld.get(k);
            Object o2=mapNew.get(k);
            // Trimmed before comparing, so "a " against "a" is not logged.
            String s1=(o1==null ? "" : o1.toString().trim());
            String s2=(o2==null ? "" : o2.toString().trim());
            //null and empty values are treated as equal
            if (s1.equals(s2)){continue;}
            // The untrimmed objects are stored through the Object setters, which store null as "".
            av.setOldValue(o1);
            av.setNewValue(o2);
            this.values.add(av);
            changeCount++;
        }
        return changeCount;
    }
    
    
    
    //-------------------------------------------------------------------------
    public Integer getChangeCount(){
        // Counts every row, including rows added by addValue or logNew, using
        // ActivityValue.isChanged. A logNew row with a non-empty new value therefore counts as
        // changed.
        int c=0;
        for (ActivityValue av : this.getValues()){
            if (av.isChanged()){c++;}
        }
        return c;
    }
    
}
