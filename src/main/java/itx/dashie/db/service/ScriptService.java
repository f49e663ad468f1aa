/*
 * Looks up the execution status stored for a script class name in ds__script_execute_status,
 * returning null when no row matches. It keeps its own SqlConnection field and overrides the base
 * getter and setter to use it, so its query goes through getConnection().
 */
package itx.dashie.db.service;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.ScriptExecuteStatus;

import java.sql.SQLException;

import belnorix.db.common.SqlConnection;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class ScriptService extends ServiceBase {

	protected DashieObjectContainer objectContainer;

	public DashieObjectContainer getObjectContainer() {
		return objectContainer;
	}

	public void setObjectContainer(DashieObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}

	protected SqlConnection sqlConnection;
	
	@Override
	public SqlConnection getConnection() {
		return this.sqlConnection;
	}

	@Override
	public void setConnection(SqlConnection sqlConnection) {
		this.sqlConnection = sqlConnection;
	}

	public ScriptExecuteStatus getScriptStatus(String clazzName) throws SQLException {
		String sql = "select * from ds__script_execute_status where clazz_name = ?";
		BaseStringMap bsm = getConnection().queryBsm(sql, clazzName);
		if(bsm == null) return null;
		
		// The matched row map is handed to a new status object through setBaseStringMap.
		ScriptExecuteStatus s = new ScriptExecuteStatus();
		s.setBaseStringMap(bsm);
		return s;
	}
	
}
