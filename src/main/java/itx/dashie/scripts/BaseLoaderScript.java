/*
 * Base for background loader scripts: subclasses supply run and the descriptions, and execute
 * calls run on a new thread while recording its outcome in ds__script_execute_status under the
 * subclass's class name. The row passes through RUNNING and then OK or ERROR, and running stays
 * true from execute until that thread ends.
 */
package itx.dashie.scripts;

import itx.core.web.WebRequest;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.ScriptExecuteStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import belnorix.db.common.SqlConnection;

public abstract class BaseLoaderScript {

	protected Boolean running = false;
		
	protected Boolean hasExecuteButton = true;
	protected Boolean hasSettingsPage = false;
	
	public abstract String getShortDescription();
	public abstract String getLongDescription();
	public abstract void run() throws Exception;
	
	public boolean getExecuteButton(){
		return hasExecuteButton; 
	}
	
	public boolean getSettingsPage(){
		return hasSettingsPage;
	}
	/**
	 * ScriptRunner runs a script only when this returns true, so subclasses that keep this default
	 * are never run by it.
	 */
	public boolean doUpdate(ScriptExecuteStatus ses){
		return false;
	}
	
	public synchronized Thread execute() throws Exception {
		
		running = true;
		final BaseLoaderScript s = this;
		Runnable r = new Runnable(){
			
			@Override
			public void run() {
				try {
					updateStatus("RUNNING", null);
					s.run();
					updateStatus("OK", null);
				} catch (Exception ex){
					ex.printStackTrace();
					updateStatus("ERROR", ex);
				} finally {
					s.running = false;
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		
		return t;
	}
	
	protected void updateStatus( String status, Throwable ex ){
		String clazz = getClass().getName();
		try {
			SqlConnection con = DashieObjectContainer.getInstance().getSqlConnection();
			// Looks up the existing status row for this class, so save targets it by
			// script_status_id.
			Integer id = con.queryInteger("select script_status_id from ds__script_execute_status where clazz_name = ?", clazz);
			
			ScriptExecuteStatus ses  = new ScriptExecuteStatus();
			ses.setScriptStatusId(id);
			ses.setClazzName(clazz);
			ses.setLastRunTime(new Date());
			ses.setLastStatus(status);
			if( ex != null ){
				// The stored error is the exception message, followed by one stack frame per line.
				StringBuilder err = new StringBuilder();
				err.append( ex.getMessage() );
				err.append("\n");
				for(StackTraceElement ste: ex.getStackTrace() ){
					err.append( ste.toString() ).append("\n");
				}
				ses.setLastError( err.toString() );	
			}
			
			con.save("ds__script_execute_status", "script_status_id", ses);
		} catch (Exception ex2 ){
			ex2.printStackTrace();
		}
	}
	
	public void handleRequest( WebRequest req ) throws IOException {
		PrintWriter pw = req.getResponse().getWriter(); 
		pw.print("Not implemented");
	}
	
	
}
