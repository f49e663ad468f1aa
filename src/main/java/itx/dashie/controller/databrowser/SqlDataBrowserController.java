/*
 * Runs queries against a stored SQL datasource and returns the rows as JSON. Each action reads the
 * Datasource by datasourceId, asks DatasourceFactory for an implementation of its type, casts it
 * to SqlBaseDatasource and connects. It closes the datasource in a finally block, so the
 * connection is released even when the query throws. writeStringMap shapes every result into field
 * names plus record maps.
 */
package itx.dashie.controller.databrowser;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.datasource.SqlBaseDatasource;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.service.DatasourceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;

public class SqlDataBrowserController extends BaseController {
	protected DatasourceService datasourceService;
	
	public DatasourceService getDatasourceService() {return datasourceService;}
	public void setDatasourceService(DatasourceService datasourceService) {this.datasourceService = datasourceService;}
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("datasourceId");
		Datasource ds = getDatasourceService().readDatasource(id);
		// A datasource whose type yields a non-SQL implementation fails here with a
		// ClassCastException before any connection is opened.
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(ds.getType());
		sqlds.init(ds);
		
		try {
			sqlds.connect();
			
			// Executes the SQL text from the sql parameter exactly as given and returns every row
			// it yields.
			List<BaseStringMap> recs = sqlds.queryList(req.getParamString("sql"));
			
			writeStringMap(req, recs);
		} finally {
			sqlds.close();
		}
	}
	
	public void tablesAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("datasourceId");
		Datasource ds = getDatasourceService().readDatasource(id);
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(ds.getType());
		sqlds.init(ds);
		
		try {
			sqlds.connect();
			
			List<BaseStringMap> recs = sqlds.listTables();
			
			writeStringMap(req, recs);
		} finally {
			sqlds.close();
		}
	}
	
	public void columnsAction(WebRequest req) throws Exception {
		Integer id = req.getParamInt("datasourceId");
		Datasource ds = getDatasourceService().readDatasource(id);
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(ds.getType());
		sqlds.init(ds);
		
		try {
			sqlds.connect();
			
			List<BaseStringMap> recs = sqlds.listColumns(req.getParamString("tableName"));
			
			writeStringMap(req, recs);
		} finally {
			sqlds.close();
		}
	}
	
	/**
	 * Field names come from the first row's keys only, so rows with other keys do not extend the
	 * header. An empty list gives empty fields and records but still reports success true.
	 * Example: two rows with keys id and name produce fields [id, name] and two record maps.
	 */
	public void writeStringMap(WebRequest req, List<BaseStringMap> list) throws IOException {
		List<String> fields = new ArrayList<String>();
		List<Map> records = new ArrayList<Map>();
		for (int x=0; x<list.size(); x++) {
			if (x == 0) {
				for (String h:list.get(0).getKeys()) {
					fields.add(h);
				}
			}
			
			records.add(list.get(x).getMap());
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("fields", fields);
		result.put("records", records);
		
		writeJson(req, result);
	}
}
