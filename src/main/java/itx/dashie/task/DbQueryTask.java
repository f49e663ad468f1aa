/*
 * Runs one SQL query against a user-defined datasource and keeps up to limit rows as string maps
 * in result. connect builds a driver-specific connection from the datasource's type and settings,
 * and reuses one that is already held. disconnect closes it and clears the field, so the next
 * connect opens a new one. execute wraps connect, query and disconnect with start and finish
 * progress updates, while query leaves the connection open for the caller.
 */
package itx.dashie.task;

import itx.dashie.db.model.Datasource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.SqlConnection;
import belnorix.db.mssql.MSSqlConnection;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.postgresql.PostgresqlConnection;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.InvalidStateException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskUpdate;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.model.BaseStringMap;

public class DbQueryTask extends TaskBase {

	protected Datasource datasourceEntry = null;
	protected String query = null;
	protected SqlConnection connection = null;
	
	protected String message = null;
	/**
	 * Maximum number of rows execute keeps in result.
	 */
	protected Integer limit = 50;
	protected List<BaseStringMap> result;
	
	/**
	 * Builds the task with no update listener and no exception handler.
	 */
	public DbQueryTask( Datasource e ){
		super(null, null);
		datasourceEntry = e;
	}
	
	public DbQueryTask(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
		super(taskUpdateListener, exceptionHandler);
	}

	
	
	public DbQueryTask(Datasource e,
			TaskUpdateListener taskUpdateListener,
			RunnableExceptionHandler exceptionHandler) {
		super(taskUpdateListener, exceptionHandler);
		datasourceEntry = e;
	}

	public Datasource getDatasourceEntry() {
		return datasourceEntry;
	}

	public void setDatasourceEntry(Datasource datasourceEntry) {
		this.datasourceEntry = datasourceEntry;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public List<BaseStringMap> getResult() {
		return result;
	}

	public void setResult(List<BaseStringMap> result) {
		this.result = result;
	}

	/**
	 * If a connection is already held, connect keeps it and disconnect then closes that held
	 * connection. On failure the exception message is left in message and false is returned.
	 */
	public boolean testConnection(){
		try {
			connect();
			disconnect();
			return true;	
		} catch (Exception ex ){
			message = ex.getMessage();
		}
		return false;
	}
	
	public void connect() throws InvalidStateException, SQLException {
		if( connection != null ) return;
		
		Datasource e = datasourceEntry;
		
		// Type matching is exact and case-sensitive; sqlite needs only a path setting, while the
		// other three read dbname, username, password and host.
		if( "sqlite".equals( e.getType() )) {
			SqlLiteConnection slcon = new SqlLiteConnection();
			slcon.setAutoTruncate(false);
			slcon.setPath( e.getSettingValue("path") );
			slcon.connect();
			
			connection = slcon;
		} else if( "mssql".equals( e.getType() )) {
			MSSqlConnection con = new MSSqlConnection();
			con.setAutoTruncate(true);
			con.setDatabaseName( e.getSettingValue("dbname") );
			con.setUsername( e.getSettingValue("username") );
			con.setPassword( e.getSettingValue("password") );
			con.setHost( e.getSettingValue("host") );
			// Only the mssql and mysql branches read the integratedSecurity flag.
			con.setIntegratedSecurity( e.getSettingBool("integratedSecurity"));
			
			con.connect();
			connection = con;
			
		} else if( "mysql".equals( e.getType() )) {
			MysqlConnection mycon = new MysqlConnection();
			mycon.setAutoTruncate(true);
			mycon.setDatabaseName( e.getSettingValue("dbname") );
			mycon.setUsername( e.getSettingValue("username") );
			mycon.setPassword( e.getSettingValue("password") );
			mycon.setHost( e.getSettingValue("host") );
			mycon.setIntegratedSecurity( e.getSettingBool("integratedSecurity"));
			mycon.setAutoReconnect( false );
			
			mycon.connect();
			connection = mycon;
		} else if( "postgresql".equals( e.getType() )) {
			PostgresqlConnection pgcon = new PostgresqlConnection();
			pgcon.setAutoTruncate(true);
			pgcon.setDatabaseName( e.getSettingValue("dbname") );
			pgcon.setUsername( e.getSettingValue("username") );
			pgcon.setPassword( e.getSettingValue("password") );
			pgcon.setHost( e.getSettingValue("host") );
			
			pgcon.connect();
			connection = pgcon;
		} else {
			// Any other type, including null, ends here without opening a connection.
			throw new InvalidStateException("Uknown database type");
		}
		
		
	}
	
	public void cancelQuery() throws InvalidStateException, SQLException {
		if( connection == null ) {
			throw new InvalidStateException("Connection not opened");	
		}
		connection.cancelLastStatement();
	}
	
	public void disconnect() throws InvalidStateException, SQLException {
		if( connection == null ) {
			throw new InvalidStateException("Connection not opened");	
		}
		connection.close();
		connection = null;
	}
	
	/**
	 * The finally block closes the connection even when the query fails, so each execute starts
	 * from a fresh connection.
	 */
	@Override
	public void execute() throws Exception {
		update("Query...", TaskUpdate.MessageType.STARTED, 0, 0d);
		try {
			connect();
			result = connection.queryBsmListLimit(limit, query, null);
			// Progress goes from 0 at the start to 100 once the rows are in result.
			update("Query done...", TaskUpdate.MessageType.FINISHED, 0, 100d);
		} finally {
			if( connection != null ) disconnect();
		}
		
	}
	
	/**
	 * The connection stays open after this returns, since the ResultSet reads through it; the
	 * caller must call disconnect when done.
	 */
	public ResultSet query( String sql, Object ...args ) throws InvalidStateException, SQLException {
		connect();
		return connection.queryResultSet(sql, args);
	}
	
	
	/**
	 * Cancels a running statement on the held connection; when none is open, the
	 * InvalidStateException is ignored, so stopping an idle task does nothing.
	 */
	@Override
	public void stop() throws Exception {
		try {
			cancelQuery();	
		} catch (Exception e){
			
		}
		
	}
	

}
