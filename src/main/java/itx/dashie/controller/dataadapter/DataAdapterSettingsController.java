/*
 * Backs the data adapter settings screens with JSON actions for listing, viewing, saving and
 * deleting adapters. The view action bundles the adapter with the choices an editor needs:
 * datasources limited to four SQL types and the available postprocessors. Saving maps the request
 * onto an adapter and runs DataAdapterValidator first, storing the adapter only when validation
 * passes; failures come back as an error list rather than an exception.
 */
package itx.dashie.controller.dataadapter;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.dataadapter.BaseProcessor;
import itx.dashie.dataadapter.DataAdapterMapper;
import itx.dashie.db.model.DataAdapter;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.service.DataAdapterService;
import itx.dashie.db.service.DatasourceService;
import itx.dashie.validator.DataAdapterValidator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.SqlConnection;
import belnorix.exception.JTBException;

public class DataAdapterSettingsController extends BaseController {

	protected SqlConnection connection;
	protected DatasourceService datasourceService;
	protected DataAdapterService dataAdapterService;

	public DataAdapterSettingsController() {

	}

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public DatasourceService getDatasourceService() {
		return datasourceService;
	}

	public void setDatasourceService(DatasourceService datasourceService) {
		this.datasourceService = datasourceService;
	}

	public DataAdapterService getDataAdapterService() {
		return dataAdapterService;
	}

	public void setDataAdapterService(DataAdapterService dataAdapterService) {
		this.dataAdapterService = dataAdapterService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Returns one summary row per adapter; datasourceDescription is read from the adapter's raw
	 * string map under datasource_description rather than from a typed getter.
	 */
	public void indexAction(WebRequest request) throws SQLException, JTBException, IOException {
		List<DataAdapter> list = dataAdapterService.readAllAdapters();
		List<Map> response = new ArrayList<Map>();
		for (DataAdapter da : list) {
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("dataAdapterId", da.getDataAdapterId());
			r.put("group", da.getGroup());
			r.put("name", da.getName());
			r.put("datasourceDescription", da.getBaseStringMap().getProperty("datasource_description"));

			response.add(r);
		}

		writeJson(request, response);
	}

	/**
	 * Without an id the adapter key is left out, and only the datasource and postprocessor lists
	 * are returned.
	 */
	public void viewAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer id = req.getParamInt("id");
		Map<String, Object> result = new HashMap<String, Object>();
		if (id != null) {
			DataAdapter da = getDataAdapterService().readAdapter(id);
			Map<String, Object> adapter = da.asMap();
			result.put("adapter", adapter);
		}

		List<Datasource> listDatasources = getDatasourceService().readDatasources();
		List<Map> datasources = new ArrayList<Map>();
		for (Datasource ds : listDatasources) {
			// Only mysql, mssql, postgresql and sqlite datasources are offered; any other type,
			// including a null type, is skipped.
			if (!("mysql".equals(ds.getType()) || "mssql".equals(ds.getType()) || "postgresql".equals(ds.getType())
					|| "sqlite".equals(ds.getType()))) {
				continue;
			}

			datasources.add(ds.asMap());
		}
		result.put("datasources", datasources);

		// Each postprocessor instance is sent as the map its asMap produces, in the order the
		// service returns them.
		List<BaseProcessor> postprocessorsInstances = getDataAdapterService().getPostprocessorsInstances();
		List<Map> postprocessors = new ArrayList<Map>();
		for (int x = 0; x < postprocessorsInstances.size(); x++) {
			BaseProcessor bp = postprocessorsInstances.get(x);
			Map<String, Object> pp = bp.asMap();
			postprocessors.add(pp);
		}

		result.put("postprocessors", postprocessors);

		writeJson(req, result);
	}

	/**
	 * Saves a data adapter
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		// The id in the success response is read from the object that save returns rather than
		// from this request parameter.
		Integer id = req.getParamInt("id");

		DataAdapter da = DataAdapterMapper.map(id, req);

		DataAdapterValidator validator = new DataAdapterValidator();
		if (!validator.validate(da)) {
			// Validation failures answer with success false, error true and the validator's
			// errors, and nothing is saved.
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("success", false);
			result.put("error", true);
			result.put("errors", validator.getErrors());
			writeJson(req, result);
			return;
		}

		da = getDataAdapterService().save(da);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("id", da.getDataAdapterId());
		writeJson(req, result);
	}

	/**
	 * Deletes a DataAdapter
	 * 
	 * @param req
	 * @throws SQLException
	 * @throws IOException
	 * @throws JTBException
	 */
	public void deleteAction(WebRequest req) throws SQLException, IOException, JTBException {
		Integer id = req.getParamInt("id");
		// The response reports success as soon as deleteAdapter returns; failures surface as the
		// declared exceptions instead of a JSON error.
		getDataAdapterService().deleteAdapter(id);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		writeJson(req, result);
	}
}
