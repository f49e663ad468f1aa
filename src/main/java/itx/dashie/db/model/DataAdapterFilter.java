/*
 * Filter row of a data adapter: a field name, a comparison type and a variable spec, stored in a
 * BaseStringMap. buildWhere and buildIn turn the row into SQL fragments with "?" placeholders.
 * applyVarPatterns adds the matching "%" wildcards to the value that will be bound. The variable
 * spec may have the form "name?default", and the two getters split it at the first '?'. applyTags
 * replaces date tags in a text.
 */
package itx.dashie.db.model;

import java.util.Calendar;
import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

//-----------------------------------------------------------------------------
public class DataAdapterFilter implements BaseStringMapObject{
    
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
    public Integer getDataAdapterFilterId(){
        return bsm.getPropertyInt("data_adapter_filter_id");
    }
    
    //-------------------------------------------------------------------------    
    public void setDataAdapterFilterId(Integer dataAdapterFilterId){
        bsm.setProperty("data_adapter_filter_id", dataAdapterFilterId);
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
    public String getFilterField(){
        return bsm.getProperty("filter_field");
    }
    
    //-------------------------------------------------------------------------    
    public void setFilterField(String filterField){
        bsm.setProperty("filter_field", filterField);
    }
    
    //-------------------------------------------------------------------------    
    public String getFilterType(){
        return bsm.getProperty("filter_type");
    }
    
    //-------------------------------------------------------------------------    
    public void setFilterType(String filterType){
        bsm.setProperty("filter_type", filterType);
    }
    
    //-------------------------------------------------------------------------    
    public String getFilterVar(){
        return bsm.getProperty("filter_var");
    }
    
    //-------------------------------------------------------------------------    
    public void setFilterVar(String filterVar){
        bsm.setProperty("filter_var", filterVar);
    }
    
    //-------------------------------------------------------------------------
    public String getFilterVarParamName(){
        
        String v=bsm.getProperty("filter_var");        
        // Needs filter_var to be set. "customer?42" gives "customer". A '?' at position 0 is not
        // treated as a separator, so "?42" is returned whole.
        int markpos=v.indexOf('?');
        if (markpos>0){
            v=v.substring(0,markpos);
        }
        return v;
    }
    
    //-------------------------------------------------------------------------
    public String getFilterVarDefaultValue(){
        String v=bsm.getProperty("filter_var");
        // "customer?42" gives "42", "customer?" gives "", and "customer" with no '?' gives null.
        int markpos=v.indexOf('?');
        if (markpos==-1){return null;}
        v=v.substring(markpos+1);
        return v;        
    }
    
    //-------------------------------------------------------------------------
    public static String applyTags(String t){
    
        // The tag is replaced by the text form of DateUtil.date2ymd for the current date.
        if (t.contains("[[today]]")){
            t=t.replaceAll("\\[\\[today\\]\\]",DateUtil.date2ymd(new Date()).toString());
        }
        
        if (t.contains("[[curweek]]")){
            
            // Week and its week year come from a Calendar in the default time zone and locale.
            Calendar c=Calendar.getInstance();
            int wno=c.get(Calendar.WEEK_OF_YEAR);            
            int yno=c.getWeekYear();
            
            // The week number is padded to two digits, so week 7 of year Y gives "Y-07".
            String strweek=yno+"-"+(wno<10 ? ("0"+wno) : wno);
            t=t.replaceAll("\\[\\[curweek\\]\\]",strweek);
        }
        
        return t;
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
    public String buildWhere(){
        
        // The filter type must be non-null. Every LIKE variant yields the same clause; they differ
        // only in how applyVarPatterns wraps the bound value.
        String ft=this.getFilterType();
        
        if (ft.equals("eq")){
            return this.getFilterField()+" = ? ";
        }else if (ft.equals("lt")){
            return this.getFilterField()+" < ? ";
        }else if (ft.equals("gt")){
            return this.getFilterField()+" > ? ";
        }else if (ft.equals("le")){
            return this.getFilterField()+" <= ? ";
        }else if (ft.equals("ge")){
            return this.getFilterField()+" >= ? ";
        }else if (ft.equals("like")){
            return this.getFilterField()+" LIKE ? ";
        }else if (ft.equals("like*")){
            return this.getFilterField()+" LIKE ? ";
        }else if (ft.equals("*like")){
            return this.getFilterField()+" LIKE ? ";
        }else if (ft.equals("*like*")){
            return this.getFilterField()+" LIKE ? ";
        }else if (ft.equals("*like*like*")){
            return this.getFilterField()+" LIKE ? ";
        }
                
        // Any unknown or empty type falls back to an equality test.
        return this.getFilterField()+" = ? "; //filter_type=""
    }
    
    //-------------------------------------------------------------------------    
    public String buildIn(int markCount){
        
        // Builds one placeholder per value. markCount 3 gives "field IN ( ?, ?, ? )".
        String marks="";
        for (int x=0;x<markCount;x++){
            if (x>0){marks+=", ";}
            marks+="?";
        }
        
        return this.getFilterField()+" IN ( "+marks+" )";
    }
    
    //-------------------------------------------------------------------------    
    public String applyVarPatterns(String v){
        // Used alongside buildWhere, with the same type names. A plain "like" adds no wildcards,
        // so the caller's value is bound as given.
        String ft=this.getFilterType();    
        if (ft.equals("like*")){
            return v+"%";            
        }else if (ft.equals("*like")){
            return "%"+v;            
        }else if (ft.equals("*like*")){
            return "%"+v+"%";
        }else if (ft.equals("*like*like*")){
            //replaces all ' ' with '%' so words may match with anything between them
            return "%"+v.replace(' ', '%')+"%";
        }else{
            return v;
        }        
    }
    
}
