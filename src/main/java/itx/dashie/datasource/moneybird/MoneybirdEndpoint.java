/*
 * Builds the list of remote API endpoints from a database model XML file. The file is loaded
 * through the container's "dashieResourceLoader" bean, and each table that carries an "endpoint"
 * meta entry becomes one MoneybirdEndpoint whose public fields mirror that table's meta entries.
 * When sync entries are requested, each sync-flagged endpoint also gets a copy, made with clone,
 * that points at a synchronization path. The finished list is sorted by endpoint path.
 */
package itx.dashie.datasource.moneybird;

import itx.dashie.container.DashieObjectContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;
import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.model.ResourceLoader;

import org.xml.sax.SAXException;

//-----------------------------------------------------------------------------
public class MoneybirdEndpoint {

    /**
     * Name of the model table the endpoint was read from.
     */
    public String tableName;
    public String endpoint;
    public String manpage;
    public Boolean updateAfter=false;
    public Boolean multipage=false;
    public Boolean periodSelection=false;
    public Boolean sync=false;
    /**
     * Values of the meta entries child1, child2 and so on, in number order.
     */
    public List<String> child=new ArrayList<>();
        
    //-------------------------------------------------------------------------
    public static List<MoneybirdEndpoint> listEndpoints(boolean includeSync)
    throws ContainerException, IOException, InvalidStateException, ParserConfigurationException, SAXException{
        List<MoneybirdEndpoint> list=new ArrayList<>();
        ResourceLoader rl=(ResourceLoader)DashieObjectContainer.getInstance().getBean("dashieResourceLoader");
        DatabaseModel dm=new DatabaseModel();
        dm.setResourceLoader(rl);
        dm.setPath("/itx/dashie/datasource/moneybird/db-moneybird.xml");
        dm.loadModel();
        Map<String,TableModel> tables=dm.getTables();
        for (TableModel tm : tables.values()){
            // Tables without an endpoint meta entry are skipped, so every listed endpoint has a
            // non-null path.
            if (tm.getMeta("endpoint")==null){continue;}
            MoneybirdEndpoint e=new MoneybirdEndpoint();
            e.tableName=tm.getName();
            e.endpoint=tm.getMeta("endpoint");
            e.manpage=tm.getMeta("manpage");
            // A flag is true only for the exact text "1". A missing meta entry gives false, since
            // "1".equals(null) is false.
            e.updateAfter="1".equals(tm.getMeta("update_after"));
            e.multipage="1".equals(tm.getMeta("multipage"));
            e.periodSelection="1".equals(tm.getMeta("period_selection"));
            e.sync="1".equals(tm.getMeta("sync"));
            // Reading stops at the first missing number. With child1, child2 and child4 present,
            // only child1 and child2 are added.
            for (int x=1;;x++){
                if (tm.getMeta("child"+x)==null){break;}
                e.child.add(tm.getMeta("child"+x));
            }
            list.add(e);
            // The plain endpoint is always added, and a sync copy is added after it only when both
            // includeSync and the sync flag are set.
            if (includeSync && e.sync==true){
                MoneybirdEndpoint esync=e.clone();
                // Drops the last five characters, the length of ".json". So "contacts.json"
                // becomes "contacts/synchronization.json".
                esync.endpoint=e.endpoint.substring(0,e.endpoint.length()-5);
                esync.endpoint+="/synchronization.json";
                list.add(esync);
            }
        }
        // Plain text ordering. '.' comes before '/', so "contacts.json" sorts ahead of its copy
        // "contacts/synchronization.json".
        list.sort((e1,e2)->e1.endpoint.compareTo(e2.endpoint));
        return list;
    }
    
    //-------------------------------------------------------------------------
    @Override
    public MoneybirdEndpoint clone(){
        // Copies field by field into a new instance. The child list is rebuilt with the same
        // strings, so adding to or removing from the copy's list leaves the original's list
        // unchanged.
        MoneybirdEndpoint e2=new MoneybirdEndpoint();
        e2.tableName=this.tableName;
        e2.endpoint=this.endpoint;
        e2.manpage=this.manpage;
        e2.updateAfter=this.updateAfter;
        e2.multipage=this.multipage;
        e2.periodSelection=this.periodSelection;
        e2.sync=this.sync;
        if (this.child==null){
            e2.child=null;
        }else{
            e2.child=new ArrayList<>();
            for (int x=0;x<this.child.size();x++){
                e2.child.add(this.child.get(x));
            }
        }
        return e2;
    }
    
}
