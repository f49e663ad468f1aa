/*
 * Unless the config marks a dev environment, starts a daemon thread that keeps walking the
 * container's loader scripts. It runs each script whose doUpdate accepts its stored status and
 * waits for it to finish. Scripts run one at a time with 5 seconds between them, and each full
 * pass is followed by an hour's sleep; when there are no scripts, the thread polls every 5
 * seconds.
 */
package itx.dashie.scripts;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.ScriptExecuteStatus;
import itx.dashie.db.service.ScriptService;

import java.util.List;

import belnorix.container.BeanEventListener;
import belnorix.exception.ContainerException;
import belnorix.util.AppLogger;

public class ScriptRunner implements BeanEventListener {

	protected DashieObjectContainer objectContainer;
	protected ScriptService scriptService;
	
	public DashieObjectContainer getObjectContainer() {
		return objectContainer;
	}

	public void setObjectContainer(DashieObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}
	
	public ScriptService getScriptService() {
		return scriptService;
	}

	public void setScriptService(ScriptService scriptService) {
		this.scriptService = scriptService;
	}

	@Override
	public void init() {
		try {
			start();
		} catch (ContainerException e) {
			e.printStackTrace();
		}
	}

	public void start() throws ContainerException{
		if( objectContainer.getAppConfig().isDev() ){
			AppLogger.log("Skipping ScriptRunner, dev environment..");	
			return;
		}
		
		Runnable r = new Runnable(){

			@Override
			public void run() {
				
				// An exception escaping a pass, such as an interrupted sleep, is printed and the
				// loop starts over with a fresh script list.
				for(;;){
					
					List<BaseLoaderScript> scripts = objectContainer.getLoaderScripts();
					if(scripts.size() == 0 ){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						continue;
					}
					try {
						for( int x = 0; x < scripts.size(); x++ ){
							BaseLoaderScript s = scripts.get(x);
							
							// A failing script is reported and the next one still runs.
							try {
								executeScript(s);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							Thread.sleep(5000);
						}
						
						// 1000 * 60 * 60 is 3,600,000 ms, one hour between passes.
						Thread.sleep(1000 * 60 * 60);
					} catch (Exception ex){
						ex.printStackTrace();
						continue;
					}
					
				}
				
			}
			
		};
		
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		
		
	}

	public void executeScript( BaseLoaderScript s ) throws Exception {
		ScriptExecuteStatus ses = getScriptService().getScriptStatus(s.getClass().getName());
		if( s.doUpdate(ses) ){
			AppLogger.log("Executing script: " + s.getClass().getName());	
			// Joining keeps scripts from overlapping, because execute returns right after starting
			// its thread.
			Thread t = s.execute();
			t.join();
		}
	}
	
}
