/*
 * Reads, saves and deletes datasource rows with their key/value settings and SSH tunnel entries.
 * It also turns a stored datasource into an initialised SqlBaseDatasource of its type. A
 * per-datasource "retryToken" setting serves as a counter that can be reset to 0 or incremented.
 */
package itx.dashie.db.service;

import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.datasource.SqlBaseDatasource;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.model.DatasourceSetting;
import itx.dashie.db.model.SshTunnelEntry;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.service.ServiceBase;
import belnorix.util.NumberUtil;

public class DatasourceService extends ServiceBase {
	
	public List<Datasource> readDatasources() throws SQLException, JTBException {
		List<Datasource> list = queryToList(Datasource.class, "select * from ds__datasource order by type, description");
		
		//	database datasources first, then by description
		list.sort(new Comparator<Datasource>() {
			@Override
			public int compare(Datasource d1, Datasource d2) {
				if (d1.isDb() && !d2.isDb()) 
					return -1;
				else if (!d1.isDb() && d2.isDb()) 
					return 1;
				else {
					return d1.getDescription().compareTo(d2.getDescription());
				}
			}
		});
		
		return list;
	}

	public Datasource readDatasource(Integer id) throws SQLException, JTBException {
		Datasource ds = queryToObject(Datasource.class, "select * from ds__datasource where datasource_id = ?", id);
		if (ds == null) {
			throw new ObjectNotFoundException("Datasource not found");
		}
		List<DatasourceSetting> sets = queryToList(DatasourceSetting.class, "select * from ds__datasource_setting where datasource_id = ?", id);
		ds.setSettingsList(sets);
		return ds;
	}

	public Datasource readDatasource(String description) throws SQLException, JTBException {
		Datasource ds = queryToObject(Datasource.class, "select * from ds__datasource where description = ?", description);
		if (ds == null) {
			throw new ObjectNotFoundException("Datasource not found");
		}
		// The lookup by description only resolves the id, and reading again by id attaches the
		// settings.
		return readDatasource(ds.getDatasourceId());
	}
	
	public SqlBaseDatasource generateDatasource(String description) throws SQLException, JTBException {
		Datasource ds = readDatasource(description);
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(ds.getType());
		// The returned datasource is initialised but not connected, so the caller must connect and
		// close it, as DataAdapterService.execute does.
		sqlds.init(ds);
		return sqlds;
	}
	
	public List<DatasourceSetting> readSettingsByDatasource(Integer datasourceId) throws SQLException, JTBException {
		Map<String, String> m = new HashMap();
		return queryToList(DatasourceSetting.class, "select * from ds__datasource_setting where datasource_id = ?", datasourceId);
	}

	public Map<String, String> mapByDatasource(Integer datasourceId) throws SQLException, JTBException {
		Map<String, String> m = new HashMap();
		List<DatasourceSetting> list = queryToList(DatasourceSetting.class, "select * from ds__datasource_setting where datasource_id = ?", datasourceId);
		for (DatasourceSetting ds : list) {
			// Rows with a null key are skipped, and when a key occurs twice the later row in query
			// order overwrites the earlier one.
			if (ds.getKey() != null) {
				m.put(ds.getKey(), ds.getValue());
			}
		}
		return m;
	}

	public void delete(Datasource s) throws SQLException {
		getConnection().query("delete from ds__datasource where datasource_id = ?", s.getDatasourceId());
		getConnection().query("delete from ds__datasource_setting where datasource_id = ?", s.getDatasourceId());
	}

	
	public SshTunnelEntry readTunnel(Integer id) throws SQLException, JTBException {
		SshTunnelEntry e = queryToObject(SshTunnelEntry.class, "select * from ds__ssh_tunnel_entry where ssh_tunnel_entry_id = ?", id);
		// An unknown id throws ObjectNotFoundException rather than returning null.
		if (e == null) {
			throw new ObjectNotFoundException("SshTunnelEntry not found");
		}
		return e;
	}
		
	
	public void save(Datasource s) throws IOException, SQLException {
		getConnection().save("ds__datasource", "datasource_id", s);
		
		//	save settings
		List<DatasourceSetting> settings = s.getSettingsList();
		for (DatasourceSetting set : settings) {
			// Each setting gets the datasource's current id before it is saved.
			set.setDatasourceId(s.getDatasourceId());
			getConnection().save("ds__datasource_setting", "datasource_setting_id", set);
		}
	}
	
	public void resetRetryToken(Integer datasourceId) throws SQLException {
		// Only an existing retryToken row is updated; nothing is created if the datasource has
		// none.
		getConnection().queryUpdate("update ds__datasource_setting set value='0' where datasource_id = ? and key = 'retryToken'", datasourceId);
	}
	
	public void incRetryToken(Integer datasourceId) {
		try {
			DatasourceSetting ds = queryToObject(DatasourceSetting.class, "select * from ds__datasource_setting where datasource_id = ? and key = ?", datasourceId, "retryToken");
			// A missing setting is created with "0", so the first call stores "1", and a stored
			// "2" becomes "3". Any exception is printed and swallowed, so callers never see a
			// failure.
			if (ds == null) {
				ds = new DatasourceSetting();
				ds.setDatasourceId(datasourceId);
				ds.setKey("retryToken");
				ds.setValue("0");
			}
			Integer retryToken = NumberUtil.tryParseInt(ds.getValue());
			retryToken += 1;
			ds.setValue(retryToken.toString());
			getConnection().save("ds__datasource_setting", "datasource_setting_id", ds);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

}
