/*
 * Serves JSON for browsing a Moneybird account through a stored datasource. Every action reads the
 * Datasource named by the datasourceId parameter and initializes a new MoneybirdDatasource from it
 * before any call, so no connection state is carried between requests. The administration actions
 * return the administrations with the endpoint list. The raw GET and POST actions return the
 * response text, its headers and a beautified copy, and buildError turns their failures into
 * readable text.
 */
package itx.dashie.controller.databrowser;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.datasource.moneybird.MoneybirdDatasource;
import itx.dashie.datasource.moneybird.MoneybirdEndpoint;
import itx.dashie.datasource.moneybird.MoneybirdSyncRequest;
import itx.dashie.db.model.DataloaderMoneybirdAction;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.service.DataloaderService;
import itx.dashie.db.service.DatasourceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.JsonUtil;
import belnorix.util.NumberUtil;

public class MoneybirdBrowserController extends BaseController {
	
	/**
	 * Both services are set through the setters and used by the actions without a null check.
	 */
	protected DatasourceService datasourceService;
	protected DataloaderService dataloaderService;
	
	public DatasourceService getDatasourceService() {return datasourceService;}
	public void setDatasourceService(DatasourceService datasourceService) {this.datasourceService = datasourceService;}
	public DataloaderService getDataloaderService() {return dataloaderService;}
	public void setDataloaderService(DataloaderService dataloaderService) {this.dataloaderService = dataloaderService;}
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws Exception {}
	
	/**
	 * Returns the administrations reachable with the datasource's credentials together with the
	 * endpoint list, so a client gets both from one call.
	 */
	public void requestAdministrationsAction(WebRequest req) throws Exception {
		Integer datasourceId = req.getParamInt("datasourceId");
		Datasource ds = datasourceService.readDatasource(datasourceId);
		MoneybirdDatasource md = new MoneybirdDatasource();
		md.init(ds);
		List<Map<String, String>> administrations = md.requestAdministrations();
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("endpoints", MoneybirdEndpoint.listEndpoints(true));
		result.put("administrations", administrations);
		
		req.renderJson(result);
	}

	/**
	 * Sends a request to the url parameter through the initialized datasource and reports the
	 * outcome. Failures do not propagate: success stays true and the error text goes into output,
	 * so clients must inspect output rather than the success flag.
	 */
	public void requestApiAction(WebRequest req) throws Exception {
		Integer datasourceId = req.getParamInt("datasourceId");
		Datasource ds = datasourceService.readDatasource(datasourceId);
		MoneybirdDatasource md = new MoneybirdDatasource();
		md.init(ds);
		
		String url = req.getParamTrim("url");
		
		String output = null;
		String responseHeaders = null;
		String jsonBeautified = null;
		try {
			output = md.request(url);
			// Headers come from the last request made on this datasource instance, which is the
			// one just sent because the instance is new.
			responseHeaders = md.getLastRequest().getHeadersAsText();
			jsonBeautified = JsonUtil.beautifyJson(output);
		} catch (Exception ex) {
			output = "Error: " + buildError(ex);
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("responseHeaders", responseHeaders);
		result.put("output", output);
		result.put("jsonBeautified", jsonBeautified);
		
		req.renderJson(result);
	}
	
	/**
	 * Same flow as requestApiAction, but posts a MoneybirdSyncRequest to the url. Its ids come
	 * from the raw ids parameter, read as a comma-separated list of longs.
	 */
	public void requestApiSyncAction(WebRequest req) throws Exception {
		Integer datasourceId = req.getParamInt("datasourceId");
		Datasource ds = datasourceService.readDatasource(datasourceId);
		
		MoneybirdSyncRequest msr = new MoneybirdSyncRequest();
		msr.ids = NumberUtil.csl2long(req.getParameter("ids"));
		
		MoneybirdDatasource md = new MoneybirdDatasource();
		md.init(ds);
		
		String url = req.getParamTrim("url");
		
		String output = null;
		String responseHeaders = null;
		String jsonBeautified = null;
		try {
			output = md.postJson(url, msr);
			responseHeaders = md.getLastRequest().getHeadersAsText();
			jsonBeautified = JsonUtil.beautifyJson(output);
		} catch (Exception ex) {
			output = "Error: " + buildError(ex);
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("responseHeaders", responseHeaders);
		result.put("output", output);
		result.put("jsonBeautified", jsonBeautified);
		
		req.renderJson(result);
	}

	/**
	 * Uses the exception message as the error text and prefixes a hint when it contains "code:
	 * 403": for example, "... code: 403" becomes "Insufficient rights? ... code: 403". A null
	 * message is returned as null, which the callers' concatenation renders as "Error: null".
	 */
	protected String buildError(Exception ex) {
		String err = ex.getMessage();
		
		if (err != null &&
				err.indexOf("code: 403") != -1) {
			err = "Insufficient rights? " + ex.getMessage();
		}
		
		return err;
	}
	
	/**
	 * Combines the saved Moneybird actions of the dataloaderId loader with the administrations and
	 * endpoints of the datasourceId datasource. Both ids come from separate parameters and are not
	 * checked against each other.
	 */
	public void moneybirdEndpointsAction(WebRequest req) throws Exception {
		Integer dataloaderId = req.getParamInt("dataloaderId");
		List<DataloaderMoneybirdAction> moneybirdActions = dataloaderService.loadMoneybirdActions(dataloaderId);
		
		Integer datasourceId = req.getParamInt("datasourceId");
		Datasource ds = datasourceService.readDatasource(datasourceId);
		MoneybirdDatasource md = new MoneybirdDatasource();
		md.init(ds);
		List<Map<String, String>> administrations = md.requestAdministrations();
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("endpoints", MoneybirdEndpoint.listEndpoints(true));
		result.put("administrations", administrations);
		result.put("moneybirdActions", moneybirdActions);
		
		req.renderJson(result);
	}
}
