/*
 * Edits, saves, deletes and launches dataloaders from JSON requests. buildDataloader is the shared
 * step: it loads the loader named by id or starts a new one, then overlays the request's fields,
 * settings and options. Both saveAction and startEditTaskAction work on that result. Tasks are
 * made by DataloaderTaskFactory, tagged with the requesting user and handed to the TaskContainer;
 * startEditTaskAction runs the edited state as sent, while startTaskAction runs the stored one.
 */
package itx.dashie.controller.dataloader;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.Dataloader;
import itx.dashie.db.model.DataloaderMoneybirdAction;
import itx.dashie.db.service.DataloaderService;
import itx.dashie.task.TaskContainer;
import itx.dashie.task.dataloader.DataloaderTaskFactory;
import itx.dashie.validator.DataloaderValidator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.jobs.TaskBase;
import belnorix.model.KeyValueList;

public class DataloaderEditController extends BaseController {
	protected DataloaderService dataloaderService;
	protected TaskContainer taskContainer;
	
	public DataloaderService getDataloaderService() {return dataloaderService;}
	public void setDataloaderService(DataloaderService dataloaderService) {this.dataloaderService = dataloaderService;}
	public TaskContainer getTaskContainer() {return taskContainer;}
	public void setTaskContainer(TaskContainer taskContainer) {this.taskContainer = taskContainer;}
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("id");
		Dataloader dl = dataloaderService.readDataloader(id);
		
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("dataloader", dl);
		
		req.renderJson(r);
	}
	
	/**
	 * Request values are applied on top of the loaded record in memory only; nothing is persisted
	 * here.
	 */
	protected Dataloader buildDataloader(WebRequest req) throws SQLException, JTBException {
		Integer id = req.getParamInt("id");
		Dataloader dl = null;
		
		if (id != null) {
			dl = dataloaderService.readDataloader(id);
		} else {
			dl = new Dataloader();
		}
		
		dl.setActive(req.getParamBool("active"));
		dl.setDescription(req.getParamTrim("description"));
		dl.setType(req.getParamTrim("type"));
		dl.setDatasourceId(req.getParamInt("datasourceId"));
		dl.setDatadestinationId(req.getParamInt("datadestinationId"));
		
		// Each entry of the props object becomes a setting. With props absent, the loaded settings
		// are left as they were.
		if (req.getKvl().hasObject("props")) {
			KeyValueList kvlProps = req.getKvl().getObject("props");
			Map<String, String> props = kvlProps.getKeyValueMap();
			for (String propName:props.keySet()) {
				dl.setSetting(propName, props.get(propName));
			}
			
			// The type checked here is the one just set from the request, so switching a loader to
			// moneybird in the same request rebuilds its actions from these props.
			if ("moneybird".equals(dl.getType())) {
				dl.moneybirdActions = DataloaderMoneybirdAction.buildActions(kvlProps);
			}
		}
		
		if (req.getKvl().hasObject("options")) {
			Map<String, String> options = req.getKvl().getObject("options").getKeyValueMap();
			for (String key:options.keySet()) {
				dl.setOption(key, options.get(key));
			}
		}
		
		return dl;
	}
	
	public void saveAction(WebRequest req) throws Exception {
		Dataloader dl = buildDataloader(req);

		Map<String, Object> r = new HashMap<String, Object>();
		
		DataloaderValidator v = new DataloaderValidator();
		// Only a loader that passes validation is saved; otherwise the validator's errors are
		// returned with success false. The id is read after save, so any id the save assigns is
		// reported.
		if (v.validate(dl)) {
			dataloaderService.save(dl);

			r.put("success", true);
			r.put("dataloaderId", dl.getDataloaderId());
		} else {
			r.put("success", false);
			r.put("error", true);
			r.put("errors", v.getErrors());
		}
		
		req.renderJson(r);
	}
	
	public void deleteAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("id");
		dataloaderService.deleteDataloader(id);
		
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		
		req.renderJson(r);
	}
	
	public void startEditTaskAction(WebRequest req) throws Exception {
		Dataloader dl = buildDataloader(req);
		
		Map<String, Object> r = new HashMap<String, Object>();
		
		// A loader without an id has never been saved, so no task is started for it.
		if (dl.getDataloaderId() == null) {
			r.put("success", false);
			r.put("message", "Save before starting");
			
			req.renderJson(r);
			return;
		}
		
		long whenLong = System.currentTimeMillis();
		TaskBase t = DataloaderTaskFactory.createDataloaderTask(dl);
		t.setRequestUserId(req.getUserId());
		taskContainer.startTask(t);
		
		r.put("success", true);
		r.put("message", "Task started");
		
		req.renderJson(r);
	}
	
	/**
	 * Unlike startEditTaskAction, this runs the loader as stored and ignores any edits carried by
	 * the request.
	 */
	public void startTaskAction(WebRequest req) throws Exception {
		Dataloader dl = dataloaderService.readDataloader(req.getParamInt("dataloaderId"));
		
		TaskBase t = DataloaderTaskFactory.createDataloaderTask(dl);
		t.setRequestUserId(req.getUserId());
		taskContainer.startTask(t);

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("message", "Task started");
				
		req.renderJson(r);
	}
}
