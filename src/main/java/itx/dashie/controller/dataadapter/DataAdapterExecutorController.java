/*
 * Runs a data adapter for the current request and writes its records as JSON. The adapter is
 * either built from the request parameters when method is test, or loaded by name or by id; it is
 * then executed with the request's key/value list, and the resulting records are wrapped with
 * their field names and the adapter itself.
 */
package itx.dashie.controller.dataadapter;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.dataadapter.DataAdapterMapper;
import itx.dashie.db.model.DataAdapter;
import itx.dashie.db.service.DataAdapterService;
import itx.dashie.db.service.DatasourceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.SqlConnection;
import belnorix.model.BaseStringMap;

/**
 * Controller that executes a DataAdapter
 *
 */
public class DataAdapterExecutorController extends BaseController {

	protected SqlConnection connection;
	protected DatasourceService datasourceService;
	protected DataAdapterService dataAdapterService;

	public DataAdapterExecutorController() {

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

	public void indexAction(WebRequest req) throws Exception {
		DataAdapter da = null;
		if ("test".equals(req.getParamString("method"))) {
			da = new DataAdapter();
			DataAdapterMapper.map(da, req);
		} else {

			if (req.hasParameter("name")) {
				String name = req.getParameter("name");
				// A name may match several adapters; only the first match is used, and it is
				// reloaded by id through readAdapter rather than taken from the name lookup
				// directly.
				List<DataAdapter> das = getDataAdapterService().readByName(name);
				if (das.size() > 0) {
					da = getDataAdapterService().readAdapter(das.get(0).getDataAdapterId());
				}
			} else {
				Integer id = req.getParamInt("id");
				da = getDataAdapterService().readAdapter(id);
			}
		}

		req.stringmap();

		List<BaseStringMap> recs = getDataAdapterService().execute(da, req.getKvl());
		writeStringMap(req, da, recs);
	}

	public void writeStringMap(WebRequest req, DataAdapter da, List<BaseStringMap> list) throws IOException {

		List<String> fields = new ArrayList<String>();
		List<Map> records = new ArrayList<Map>();

		// Field names are taken from the first record only; an empty list leaves both fields and
		// records empty while success stays true.
		for (int x = 0; x < list.size(); x++) {
			if (x == 0) {
				for (String h : list.get(0).getKeys()) {
					fields.add(h);
				}
			}

			records.add(list.get(x).getMap());
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("fields", fields);
		result.put("records", records);
		// The adapter object is returned alongside the data, so a test run echoes the settings
		// that produced the records.
		result.put("dataAdapter", da);

		writeJson(req, result);
	}

}
