/*
 * Command-line maintenance task that initialises the application, deletes ds__page rows based on
 * each page read through the page service, and then vacuums the database. run() must set the
 * container before cleanupPages() uses it.
 */
package itx.dashie.tools;

import itx.dashie.StartApp;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.Page;

import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.SqlConnection;
import belnorix.exception.ContainerException;
import belnorix.exception.JTBException;

public class CleanupStuff {

	DashieObjectContainer oc;
	
	public void run() throws Exception {
		
		this.oc = DashieObjectContainer.getInstance();
		
		this.cleanupPages();

	}
	
	public void cleanupPages() throws ContainerException, SQLException, JTBException {
		
		SqlConnection con = this.oc.getSqlConnection();
		
		List<Page> pages = this.oc.getPageService().readAllPages();
		for (Page p : pages) {
			// Each pass deletes every ds__page row with this page's number except the row with
			// this page's id.
			con.query("delete from ds__page where page_no = ? and page_id <> ?", p.getPageNo(), p.getPageId());
		}
		
		// Vacuum runs after all the deletes so that it covers the removed rows.
		con.query("vacuum");
		
	}
	
    public static void main(String args[]) {
    	
        try {
			StartApp.initApp();
            CleanupStuff c = new CleanupStuff();
            c.run();
        	
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }	
	
}
