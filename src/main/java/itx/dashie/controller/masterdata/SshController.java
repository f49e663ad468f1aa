/*
 * Serves SSH tunnel entries as JSON through list, view, save, delete and connection-test actions,
 * each reached via the inherited executeAction. List and view blank the stored SSH password on the
 * returned entries and report only a passwordSet flag. Save and test both assemble the entry with
 * buildSshTunnelEntry, so they read the same request parameters. Save persists only after
 * SshTunnelEntryValidator accepts the entry, while test hands it to SshTunnelTask and never stores
 * it.
 */
package itx.dashie.controller.masterdata;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.SshTunnelEntry;
import itx.dashie.db.service.SshService;
import itx.dashie.task.SshTunnelTask;
import itx.dashie.validator.SshTunnelEntryValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.util.StringUtil;

public class SshController extends BaseController {

	protected SshService sshService;

	public SshService getSshService() {
		return sshService;
	}

	public void setSshService(SshService sshService) {
		this.sshService = sshService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException,
			SQLException, JTBException {
		
		List<SshTunnelEntry> tunnels = sshService.readAllTunnels();
		// Each entry first records whether a password exists and then has it cleared, so the JSON
		// carries the passwordSet flag but never the password itself.
		for(SshTunnelEntry ste : tunnels) {
			if(!StringUtil.isEmpty(ste.getSshPassword())) {
				ste.passwordSet = true;
			}
			ste.setSshPassword(null);
		}
		
		Map<String, Object> r = new HashMap<>();
		r.put("tunnels", tunnels);
		r.put("success", true);
		req.renderJson(r);
	}

	
	public void viewAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException,
			SQLException, JTBException {
		
		Integer id = req.getParamInt("id");
		SshTunnelEntry ste = sshService.readTunnel(id);
		// Same masking as in indexAction, applied to the single entry that readTunnel returned.
		if(!StringUtil.isEmpty(ste.getSshPassword())) {
			ste.passwordSet = true;
		}
		ste.setSshPassword(null);
		Map<String, Object> r = new HashMap<>();
		r.put("tunnel", ste);
		r.put("success", true);
		req.renderJson(r);
	}

	
	/**
	 * Starts from the stored entry when an "id" parameter is present, otherwise from a new one,
	 * and then overwrites its fields from the request. The password is replaced only when a
	 * non-empty one is sent, so an edit that leaves the field blank keeps the stored password.
	 * remotePort and localPort fall back to 3306 and 3304 when not given, while sshHostPort has no
	 * fallback.
	 */
	protected SshTunnelEntry buildSshTunnelEntry(WebRequest req) throws SQLException, JTBException {
		
		Integer id = req.getParamInt("id");
		SshTunnelEntry ste = null;
		if(id != null) {
			ste = sshService.readTunnel(id);
		} else {
			ste = new SshTunnelEntry();
		}
		ste.setTunnelName(req.getParameter("tunnelName"));
		ste.setSshHost(req.getParameter("sshHost"));
		ste.setSshPort(req.getParamInt("sshHostPort"));
		ste.setSshUsername(req.getParameter("sshUsername"));
		if(!StringUtil.isEmpty(req.getParameter("sshPassword"))) {
			ste.setSshPassword(req.getParameter("sshPassword"));
		}
		ste.setRemoteIp(req.getParameter("remoteIp"));
		ste.setRemotePort(req.getParamInt("remotePort", 3306));
		ste.setLocalPort(req.getParamInt("localPort", 3304));
		
		return ste;
	}
	
	public void saveAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException,
			SQLException, JTBException {
		
		SshTunnelEntry ste = buildSshTunnelEntry(req);
		
		Map<String, Object> r = new HashMap<>();
		SshTunnelEntryValidator v = new SshTunnelEntryValidator();
		
		// Nothing is saved when validation fails, and the response then carries the validator's
		// errors. On success the id is read after save, so it reflects any id the save assigned.
		if(v.validate(ste)) {
			sshService.save(ste);
			r.put("success", true);
			r.put("sshTunnelEntryId", ste.getId());
		} else {
			r.put("success", false);
			r.put("error", true);
			r.put("errors", v.getErrors());
			r.put("message", "Validation error");
		}
		req.renderJson(r);	
	}
	
	public void deleteAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException,
			SQLException, JTBException {
		
		Integer id = req.getParamInt("id");
		sshService.deleteTunnel(id);
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}
	
	public void testTunnelAction(WebRequest req) 
			throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		// The entry is built exactly as for saving, so an unsaved form can be tested. An existing
		// entry keeps its stored password unless a new one is typed.
		SshTunnelEntry e = buildSshTunnelEntry(req);
		SshTunnelTask t = new SshTunnelTask();
		
		Boolean success = false;
		String err = null;
		// Exceptions from the test are caught and their message goes into the response, so a
		// failed connection still renders JSON instead of propagating.
		try {
			success = t.test(e);
		} catch(Exception ex) {
			err = ex.getMessage();
			ex.printStackTrace();
		}
		
		Map<String, Object> result = new HashMap<>();
		if(success) {
			result.put("success", true);
			result.put("message", "Successfully connected");
		} else {
			result.put("success", false);
			result.put("message", "Error connecting: "+err);
		}
		req.renderJson(result);
	}
	
}
