/*
 * Plain holder of page settings in public fields. desktopMode starts at 1, embeddedRequest at
 * false and graphColors as an empty map.
 */
package itx.dashie.db.model;

import java.util.HashMap;
import java.util.Map;

//-----------------------------------------------------------------------------
public class DashiePageConfig {

    public String contextPath;
    public String servicePath;

    public Integer desktopMode=1;   //default 1
    public Boolean embeddedRequest=false;

    public Map<String,String> graphColors=new HashMap<>();

}
