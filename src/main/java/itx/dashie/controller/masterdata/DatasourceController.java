/*
 * Manages datasource records as JSON and also offers connection tests and a desktop-mode file
 * picker. The create, read, update and delete actions go through DatasourceService.
 * testConnectionAction builds an unsaved BaseDatasource straight from the request parameters. File
 * selection takes two calls: selectFileAction queues a JavaFX dialog under a uuid supplied by the
 * client and returns at once, and the client then polls selectFileResultAction with the same uuid
 * until inprogress is false. The map of pending selections and the last chosen file are fields
 * shared by request threads and the JavaFX thread.
 */
package itx.dashie.controller.masterdata;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.FormValidation;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.datasource.BaseDatasource;
import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.model.SelectFileResult;
import itx.dashie.db.service.DatasourceService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;

public class DatasourceController extends BaseController {
	protected DashieConfig appConfig;
	protected DatasourceService datasourceService;
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}
	public DatasourceService getDatasourceService() {
		return datasourceService;
	}
	public void setDatasourceService(DatasourceService datasourceService) {
		this.datasourceService = datasourceService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		List<Datasource> sources = datasourceService.readDatasources();
		
		List<Map> datasources = new ArrayList<>();
		for (Datasource ds : sources) {
			Map<String, Object> r = ds.asMap();
			datasources.add(r);
		}
		
		Map<String, Object> response = new HashMap<>();
		response.put("success", true);
		response.put("datasources", datasources);
		
		req.renderJson(response);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer id = req.getParamInt("id");
		
		Datasource ds = datasourceService.readDatasource(id);
		Map<String, Object> r = new HashMap<>();
		
		r.put("datasourceId", ds.getDatasourceId());
		r.put("type", ds.getType());
		r.put("description", ds.getDescription());
		r.put("sshTunnelEntryId", ds.getSshTunnelEntryId());
		// The created value is left out when it is null; otherwise it is sent as the value
		// getTime() returns.
		if (ds.getCreated()!=null) r.put("created", ds.getCreated().getTime());
		r.put("settings", ds.getSettingsList());
		writeJson(req, r);
	}
	
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer id = req.getParamInt("id");
		Datasource ds = null;
		if (id!=null) {
			ds = datasourceService.readDatasource(id);
		} else {
			ds = new Datasource();
		}
		
		ds.setType(req.getParamString("datasourceType"));
		ds.setDescription(req.getParamString("description"));
		ds.setSshTunnelEntryId(req.getParamInt("sshTunnelEntryId"));
		
		// Every key in this list is written on each save, whatever the datasource type. A key
		// missing from the request therefore replaces the stored value with whatever
		// getParamString returns for it.
		String[] keys = "host,dbname,username,password,integratedSecurity,path,clientId,clientSecret,webhookSecret,redirectUri,apiToken".split(",");
		for(String k:keys) {
			String val = req.getParamString(k);
			// A missing integratedSecurity is stored as "0" instead of null.
			if ("integratedSecurity".equals(k) && val==null) val = "0"; // Hack!
			// Every occurrence of the text "Authorization: Bearer" is removed and the result is
			// trimmed, so "Authorization: Bearer abc123" is stored as "abc123".
			if ("apiToken".equals(k) && val!=null) val = val.replace("Authorization: Bearer", "").trim(); // Hack!
			ds.setSetting(k, val);
		}
		
		FormValidation v = ds.validate();
		// When validation fails, the FormValidation object itself becomes the reply and nothing is
		// saved.
		if (v.getError()) {
			writeJson(req, v);
			return;
		}

		datasourceService.save(ds);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("id", ds.getDatasourceId());
		
		writeJson(req, result);
	}
	
	public void deleteAction(WebRequest req) throws IOException, SQLException, JTBException {
		Integer id = req.getParamInt("id");
		Datasource ds = datasourceService.readDatasource(id);
		datasourceService.delete(ds);
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		writeJson(req, result);
	}
	
	public void testConnectionAction(WebRequest req) throws IOException {
		String dt = req.getParamString("datasourceType");
		// The settings come from the whole request parameter map, so they include every parameter
		// and not only the keys saveAction stores. The id may be null when a new datasource is
		// being tested.
		BaseDatasource d = DatasourceFactory.generateDatasource(dt);
		d.setDatasourceId(req.getParamInt("id"));
		d.setSettings(req.stringmap());
		d.setSshTunnelEntryId(req.getParamInt("sshTunnelEntryId"));
		
		try {
			boolean r = d.testConnection();
			
			Map<String, Object> result = new HashMap<>();
			result.put("success", r);
			result.put("error", !r);
			result.put("message", d.getLastMessage());

			writeJson(req, result);
			
		} catch (Exception ex) {
			System.err.println("Error: DatasourceController.testConnectionAction: "+ex.getMessage());
			
			Map<String, Object> result = new HashMap<>();
			result.put("success", false);
			result.put("error", true);
			result.put("message", d.getLastMessage());
			
			writeJson(req, result);
		}
	}
	
	/**
	 * Written on the JavaFX thread each time a dialog closes; the next dialog opens in that file's
	 * folder.
	 */
	protected File lastSelectedFile = null;
	/**
	 * Keyed by the client's uuid. A ConcurrentHashMap is used because request threads write it and
	 * the JavaFX lambda reads it.
	 */
	protected Map<String, SelectFileResult> selectFileActions = new ConcurrentHashMap<>();
	
	public void selectFileAction(WebRequest req) throws Exception {
		if (! appConfig.isDesktopMode()) {
			throw new InvalidStateException("Not in desktop mode");
		}
		
		String uuid = req.getParamTrim("uuid");
		// Once the map holds more than ten entries, all of them are dropped, unfinished ones
		// included. A dropped uuid is then polled as if it had finished with no path.
		if (selectFileActions.size()>10) selectFileActions.clear();
		selectFileActions.put(uuid, new SelectFileResult(uuid));
		
		// runLater only queues the dialog on the JavaFX application thread, so this action replies
		// before the user has picked anything.
		Platform.runLater(() -> {
			FileChooser fc = new FileChooser();
			
			if (lastSelectedFile!=null) {
				if (lastSelectedFile.getParentFile().isDirectory()) {
					fc.setInitialDirectory(lastSelectedFile.getParentFile());
				}
			}
			
			// A cancelled dialog returns null. That null is stored, so the next dialog opens
			// without an initial directory.
			lastSelectedFile = fc.showOpenDialog(null);
			
			SelectFileResult sfr = selectFileActions.get(uuid);
			// The entry may have been cleared while the dialog was open; in that case the chosen
			// path is dropped.
			if (sfr!=null) {
				sfr.path = lastSelectedFile!=null? lastSelectedFile.getAbsolutePath() : null;
				sfr.inprogress = false;
			}
		});
		
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}
	
	public void selectFileResultAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		String uuid = req.getParameter("uuid");
		
		SelectFileResult sfr = selectFileActions.get(uuid);
		// An unknown uuid is answered as finished with a null path rather than as an error.
		if (sfr==null) {
			sfr = new SelectFileResult(uuid);
			sfr.inprogress = false;
		}
		// A finished entry is removed once it has been read, so polling the same uuid again
		// returns a fresh finished result with no path.
		if (! sfr.inprogress) selectFileActions.remove(uuid);
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("result", sfr);
		req.renderJson(result);
	}
}
