/*
 * Loads, stores and runs data adapters, each an SQL query bound to a datasource with filters and
 * post-processors. Running an adapter reads its datasource and opens a SQL datasource of that
 * type. It then adds a WHERE condition for each filter that has a usable option value, runs the
 * query and closes the datasource. Finally it passes the rows through each post-processor in turn.
 * Of the two execute variants, one takes options as a plain Map and the other as a KeyValueList,
 * and only the KeyValueList one handles list values, filter defaults and date reformatting.
 */
package itx.dashie.db.service;

import itx.dashie.dataadapter.BaseProcessor;
import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.datasource.SqlBaseDatasource;
import itx.dashie.db.model.DataAdapter;
import itx.dashie.db.model.DataAdapterFilter;
import itx.dashie.db.model.DataAdapterProcessor;
import itx.dashie.db.model.Datasource;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.SelectSqlParser;
import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.model.BaseStringMap;
import belnorix.model.KeyValueList;
import belnorix.service.ServiceBase;

public class DataAdapterService extends ServiceBase {

	/**
	 * Must be set before any execute call, which reads the adapter's datasource through it.
	 */
	protected DatasourceService datasourceService = null;

	
	public DatasourceService getDatasourceService() {
		return datasourceService;
	}

	public void setDatasourceService(DatasourceService datasourceService) {
		this.datasourceService = datasourceService;
	}
	
	protected List<String> postprocessors;
	
	public List<String> getPostprocessors() {
		return postprocessors;
	}

	public void setPostprocessors(List<String> postprocessors) {
		this.postprocessors = postprocessors;
	}
	

	/**
	 * Builds one new instance per configured class name through its no-arg constructor, in list
	 * order. A name that fails to load, construct or cast to BaseProcessor is printed and skipped,
	 * so the result can be shorter than the list. postprocessors must be set first.
	 */
	public List<BaseProcessor> getPostprocessorsInstances() {
		List<BaseProcessor> p = new ArrayList();
		
		for (int x=0; x < postprocessors.size(); x++) {
			String strclass = postprocessors.get(x);
			try {
				Class clazz = Class.forName(strclass);
				Object o = clazz.newInstance();
				BaseProcessor bp = (BaseProcessor)o;
				bp.setName(strclass); 
				p.add(bp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return p;
	}
	
	public List<DataAdapter> readAllAdapters() throws SQLException, JTBException {
		// The left join keeps adapters whose datasource is missing, with a null description, and
		// group is back-quoted because it is an SQL keyword.
		String sql = "select da.*, ds.description datasource_description"
				+ "\n"
				+ "from ds__data_adapter da\n"
				+ "left join ds__datasource ds on (da.datasource_id = ds.datasource_id)"
				+ "order by ds.description, da.`group`, da.name";
		return queryToList(DataAdapter.class, sql);
	}
	
	public List<DataAdapter> readByName(String adapterName) throws SQLException, JTBException {
		return queryToList(DataAdapter.class, "select * from ds__data_adapter where name = ?", adapterName);
	}
	
	
	public DataAdapter readAdapter(Integer id) throws SQLException, JTBException {
		DataAdapter a = queryToObject(DataAdapter.class, "select * from ds__data_adapter where data_adapter_id = ?", id);
		// An unknown id throws ObjectNotFoundException; otherwise filters and processors are
		// attached, each ordered by sort.
		if (a == null) {
			throw new ObjectNotFoundException("Requested DataAdapter not found, " + id);
		}
		
		List<DataAdapterFilter> filters = queryToList(DataAdapterFilter.class, "select * from ds__data_adapter_filter where data_adapter_id = ? order by sort", id);
		a.setFilters(filters);
		List<DataAdapterProcessor> processors = queryToList(DataAdapterProcessor.class, "select * from ds__data_adapter_processor where data_adapter_id = ? order by sort", id);
		a.setProcessors(processors);
		
		return a;
	}

	
	public DataAdapter save(DataAdapter dap) throws IOException, SQLException, JTBException {
		Integer id = connection.save("ds__data_adapter", "data_adapter_id", dap);
		// Child rows are written against the id returned by the adapter save, and the adapter is
		// then re-read so the caller gets what was stored.
		connection.saveOTM("ds__data_adapter_filter", "data_adapter_id", id, dap.getFilters());
		connection.saveOTM("ds__data_adapter_processor", "data_adapter_id", id, dap.getProcessors());
		return readAdapter(id);
	}
	
	public void deleteAdapter(Integer id) throws SQLException, JTBException {
		//	throws if the adapter does not exist
		readAdapter(id);
		// Child rows are removed before the adapter row.
		connection.query("delete from ds__data_adapter_filter where data_adapter_id = ?", id);
		connection.query("delete from ds__data_adapter_processor where data_adapter_id = ?", id);
		connection.query("delete from ds__data_adapter where data_adapter_id = ?", id);
	}
	
	
	public List<BaseStringMap> execute(Integer dataAdapterId, Map<String, String> opts) throws Exception {
		DataAdapter da = readAdapter(dataAdapterId);
		return execute(da, opts);
	}

	public List<BaseStringMap> execute(DataAdapter da) throws Exception {
		// An empty HashMap selects the Map overload, where every filter lookup finds nothing, so
		// no filter applies.
		return execute(da, new HashMap());
	}

	public List<BaseStringMap> execute(DataAdapter da, KeyValueList opts) throws Exception {
		Datasource ds = getDatasourceService().readDatasource(da.getDatasourceId());
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(ds.getType());
		sqlds.init(ds);
		// The datasource is connected before the try, so the close in the finally runs on any
		// failure from parsing, filtering or querying.
		sqlds.connect();
		
		List<BaseStringMap> recs = null;
		
		try {
			SelectSqlParser p = new SelectSqlParser();
			p.parseSql(da.getSql());

			//	apply filters
			for (DataAdapterFilter f : da.getFilters()) {
				String fParamName = f.getFilterVarParamName();
				String fDefaultVal = f.getFilterVarDefaultValue();
				// Each filter parameter is handled one way. A scalar value adds a WHERE clause and
				// a list adds an IN clause. Only when neither is present does a non-null default
				// apply. A blank scalar adds nothing and does not fall back to the default.
				if (opts.hasValue(fParamName)) {
					String val = opts.getValue(fParamName);
					if (val == null || val.trim().length() == 0) {
						//	do nothing
					} else {
						String where = f.buildWhere();
						val = f.applyVarPatterns(val);
						//	transform dates from dd-mm-yyyy to yyyy-mm-dd
						if (val != null && val.matches("^\\d{2}-\\d{2}-\\d{4}$")) {
							String[] toks = val.split("-");
							val = toks[2]+"-"+toks[1]+"-"+toks[0];
						}
						// A date followed by an hh:mm time is split at the space, its date part is
						// reordered the same way, and the time is kept.
						if (val != null && val.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}$")) {
							String[] dateTime = val.split(" ");
							String[] toks = dateTime[0].split("-");
							val = toks[2]+"-"+toks[1]+"-"+toks[0] + " " + dateTime[1];
						}
						p.addWhere(where, val);
					}
				} else if (opts.hasArrayList(fParamName)) {
					List<String> vals = opts.getArrayList(fParamName);
					if (vals != null && vals.size()>0) {
						// buildIn receives the element count, and the values are passed on as one
						// parameter array.
						String whereIn = f.buildIn(vals.size());
						p.addWhere(whereIn, vals.toArray());
					}
				}else if (fDefaultVal != null) {
					String where = f.buildWhere();
					String val = f.applyVarPatterns(fDefaultVal);
					p.addWhere(where, val);
				}
			}
			
			String sql = p.toSql();
			Object[] params = p.getParams();
			recs = sqlds.queryList(sql, params);
			
		} finally {
			sqlds.close();
		}

		//	process records if needed
		List<BaseProcessor> bps = da.getPostProcessors();
		// Each post-processor receives the previous one's output, so their order matters; with
		// none, the query rows are returned as they are.
		for (int x=0; x < bps.size(); x++) {
			recs = bps.get(x).processRecords(recs);
		}
		
		return recs;
	}	
		
	public List<BaseStringMap> execute(DataAdapter da, Map<String, String> opts) throws Exception {
		Datasource ds = getDatasourceService().readDatasource(da.getDatasourceId());
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(ds.getType());
		sqlds.init(ds);
		sqlds.connect();
		
		List<BaseStringMap> recs = null;
		
		try {
			SelectSqlParser p = new SelectSqlParser();
			p.parseSql(da.getSql());

			//	apply filters
			for (DataAdapterFilter f : da.getFilters()) {
				String fvar = f.getFilterVar();
				// This variant looks filters up by filter variable rather than parameter name, and
				// a missing or blank value simply skips the filter.
				String val = opts.get(fvar);
				if (val == null || val.trim().length() == 0) {
					//	do nothing
				} else {
					String where = f.buildWhere();
					val = f.applyVarPatterns(val);
					p.addWhere(where, val);
				}
			}
			
			String sql = p.toSql();
			Object[] params = p.getParams();
			recs = sqlds.queryList(sql, params);
			
		} finally {
			sqlds.close();
		}

		//	process records if needed
		List<BaseProcessor> bps = da.getPostProcessors();
		for (int x=0; x < bps.size(); x++) {
			recs = bps.get(x).processRecords(recs);
		}
		
		return recs;
	}

}
