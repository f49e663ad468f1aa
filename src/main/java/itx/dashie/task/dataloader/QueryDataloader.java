/*
 * Copies the result of an SQL query from one configured datasource into a table of another, as a
 * task. execute loads the record if only an id was given, then validate copies the settings into
 * fields. updateTable then creates or extends the target table from the result-set metadata. After
 * that, an INSERT statement, and for the "update" strategy also an UPDATE keyed by the primary-key
 * columns, is built from the columns the table really has, and rows are streamed through them.
 * Progress and errors are printed to the web console channel "task-<taskNo>"; both connections are
 * closed in a finally block.
 */
package itx.dashie.task.dataloader;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.datasource.SqlBaseDatasource;
import itx.dashie.db.model.Dataloader;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.model.WebconsoleMessage;
import itx.dashie.db.service.DataloaderService;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import belnorix.db.model.ColumnModel;
import belnorix.db.model.IndexModel;
import belnorix.db.model.TableModel;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.util.StringUtil;

public class QueryDataloader extends TaskBase{

	/**
	 * Names with any character outside this class (letters, digits, space, underscore, backslash,
	 * hyphen) are not added as columns in updateTable.
	 */
	protected final String columnNameValidator = "^[0-9a-zA-Z _\\\\-]+$";
	
	/**
	 * The fields below are filled by validate, which must run before execute uses them; pks is set
	 * only for the "update" strategy.
	 */
	protected Integer dataloaderId;
	protected Dataloader dataloader;
	protected Integer datasourceId;
	protected Integer datadestinationId;
	protected String sqlQuery;
	protected String targetTable;
	protected String loaderStrategy;
	protected List<String> pks;

	/**
	 * Cleared by stop; the row loop in execute ends at the next row.
	 */
	protected volatile boolean running = true;

	/**
	 * Id-only form: the record itself is read from the database in execute.
	 */
	public QueryDataloader(Integer dataloaderId, TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) throws SQLException, JTBException {
		super(taskUpdateListener, exceptionHandler);
		this.dataloaderId = dataloaderId;
	}

	public QueryDataloader(Dataloader dataloader) throws SQLException, JTBException {
		super(null, null);
		this.dataloader = dataloader;
	}

	public Dataloader getDataloader() {
		return dataloader;
	}

	public void setDataloader(Dataloader dataloader) {
		this.dataloader = dataloader;
	}
	
	/**
	 * "dataloader-<id>" lets TaskContainer.startTask refuse a second run of the same loader; a
	 * null uid disables that check.
	 */
	@Override
	public String getTaskUid() {
		if(dataloader != null && dataloader.getDataloaderId() != null)
			return "dataloader-" + dataloader.getDataloaderId();
		else if(dataloaderId != null)
			return "dataloader-" + dataloaderId;
		else
			return null;
	}

	@Override
	public void stop() throws Exception {
		running = false;
		printMessage("Stopping..");
	}

	/**
	 * Returns the number of problems found, each also printed; for example a missing query and a
	 * missing target table give 2.
	 */
	public int validate() {
		
		int errorCount = 0;
		
		datasourceId = getDataloader().getDatasourceId();
		if(datasourceId == null) {
			printMessage("Error: No datasource set");
			errorCount++;
		}
		datadestinationId = getDataloader().getDatadestinationId();
		if(datadestinationId == null) {
			printMessage("Error: No destination set");
			errorCount++;
		}
		
		sqlQuery = getDataloader().getSettingValue("query");
		if(StringUtil.isEmpty(sqlQuery)) {
			printMessage("Error: No query set");
			errorCount++;
		}

		targetTable = getDataloader().getSettingValue("target_table");
		if(StringUtil.isEmpty(targetTable)) {
			printMessage("Error: No destination table set");
			errorCount++;
		}

		// Only "update" needs primary keys, given as a comma-separated list of column names;
		// "truncate" and any other value need nothing more.
		loaderStrategy = getDataloader().getSettingValue("ql_strategy");
		if("update".equals(loaderStrategy)) {
			pks = StringUtil.splitUnique(",", getDataloader().getSettingValue("ql_strategy_pk"));
			if(pks.size() == 0) {
				printMessage("Error: Update-strategy, but no primary keys set");
				errorCount++;
			}
		}
		
		return errorCount;
		
	}
	
	@Override
	public void execute() throws Exception {

		DashieObjectContainer oc = DashieObjectContainer.getInstance();
		DataloaderService dlservice = oc.getDataloaderService();

		if(dataloader == null)
			dataloader = dlservice.readDataloader(dataloaderId);

		// The record may come from the id, so its type is checked here.
		if(!"query".equals(dataloader.getType())) {
			throw new InvalidStateException("Task not a query");
		}

		// On validation errors execute returns normally, so the task counts as finished and only
		// the printed messages show the errors.
		if(validate() > 0) return;
				
		Datasource datasource = oc.getDatasourceService().readDatasource(datasourceId);
		Datasource datadestination = oc.getDatasourceService().readDatasource(datadestinationId);
		
		SqlBaseDatasource sqlds = (SqlBaseDatasource)DatasourceFactory.generateDatasource(datasource.getType());
		sqlds.init(datasource);
		SqlBaseDatasource sqldd = (SqlBaseDatasource)DatasourceFactory.generateDatasource(datadestination.getType());
		sqldd.init(datadestination);
				
		try {
			
			printMessage("Connecting to datasource..");
			sqlds.connect();
			
			printMessage("Connecting to datadestination..");
			sqldd.connect();
			sqldd.getConnection().setAutoTruncate(true);
			
			printMessage("Executing query..");
			ResultSet rs = sqlds.queryResultSet(sqlQuery);
			// Runs before any row is read, using only metadata, so the target table has its
			// columns before the statements are built.
			updateTable(sqldd, rs);
			
			ResultSetMetaData rsMetaData = rs.getMetaData();
			int colcount = rsMetaData.getColumnCount();
			
			// Statements use column labels, as updateTable does for the columns it creates.
			List<String> columns = new ArrayList<String>();
			for(int colno = 1; colno <= colcount; colno++) {
				String colName = rsMetaData.getColumnLabel(colno);
				columns.add(colName);
			}
			
			// Every key must be among the result columns; any missing key aborts before anything
			// is written.
			if("update".equals(loaderStrategy)) {
				boolean pkError = false;
				for(int x=0; x < pks.size(); x++) {
					if(!columns.contains(pks.get(x))) {
						printMessage("Error: primary key not found in resultset: " + pks.get(x));
						pkError = true;
					}
				}
				if(pkError) return;
			}
			
			long startTime = System.currentTimeMillis();
			int rowCount = 0; 
						
			// Read after updateTable reset the cached database, so it reflects newly added
			// columns; the local shadows the field, which still holds the table name.
			SqlTable targetTable = sqldd.getConnection().getSqlDatabase().getTable(this.targetTable);
			
			if(targetTable == null) {
				printMessage("Error: Target table not created");
				return;
			}

			String sqlUpdate = null;
			List<String> updateFields = new ArrayList<>();
			String sqlInsert = null;
			List<String> insertFields = new ArrayList<>();
			
			boolean tryUpdate = ("update".equals(loaderStrategy));
			
			if(tryUpdate) {
				// Example: labels id, name, qty with key id and all present in the table give "SET
				// name = ?, qty = ? WHERE id = ?" and updateFields [name, qty, id], so parameter
				// order matches the placeholders.
				sqlUpdate = "update " +  sqldd.getConnection().encloseCol(this.targetTable) + "\n\tSET ";
				int fieldCount = 0;
				for(int x = 1; x <= colcount; x++){
					String lbl = rsMetaData.getColumnLabel(x);
					// Keys go only into the WHERE clause.
					if(pks != null && pks.contains(lbl)) continue;	// Skip PK field on update 
					if(!targetTable.hasColumn(lbl)) {
						printMessage("Warning: Skipping column update query: " + lbl);
						continue;
					}
					if(fieldCount > 0)
						sqlUpdate = sqlUpdate + ", ";
					sqlUpdate = sqlUpdate + sqldd.getConnection().encloseCol(lbl) + " = ?";
					updateFields.add(lbl);
					fieldCount++;
				}
				sqlUpdate = sqlUpdate + "\n\tWHERE ";
				for(int x=0; x < pks.size(); x++) {
					if(x > 0) 
						sqlUpdate = sqlUpdate + " AND ";
					sqlUpdate = sqlUpdate + sqldd.getConnection().encloseCol(pks.get(x)) + " = ? ";
					updateFields.add(pks.get(x));
				}
			}
			
			// The insert takes every label the table has, keys included; for the example above,
			// "(id, name, qty) VALUES (?, ?, ?)".
			sqlInsert = "INSERT INTO " + sqldd.getConnection().encloseCol(this.targetTable) + " (";
			int fieldCount = 0;
			for(int x = 1; x <= colcount; x++){
				String lbl = rsMetaData.getColumnLabel(x);
				if(!targetTable.hasColumn(lbl)) {
					printMessage("Warning: Skipping column insert query: " + lbl);
					continue;
				}
				if(fieldCount > 0)
					sqlInsert = sqlInsert + ", ";
				sqlInsert = sqlInsert + sqldd.getConnection().encloseCol(lbl);
				insertFields.add(lbl);
				fieldCount++;
			}
			sqlInsert = sqlInsert + " ) VALUES (";
			for(int x=0; x < insertFields.size(); x++) {
				if(x > 0)
					sqlInsert = sqlInsert + ", ";
				sqlInsert = sqlInsert + "?";
			}
			sqlInsert = sqlInsert + ")";
			
			PreparedStatement psUpdate = null;
			PreparedStatement psInsert = null;
			
			if(tryUpdate) 
				psUpdate = sqldd.getConnection().prepareStatement(sqlUpdate);
				
			psInsert = sqldd.getConnection().prepareStatement(sqlInsert);
					
			// Truncation happens after both statements are prepared and before loading; other
			// strategies add to the existing rows.
			if("truncate".equals(loaderStrategy)) {
				printMessage("Truncating table..");
				sqldd.getConnection().truncateTable(this.targetTable);
			}

			long lastPrintTime = System.currentTimeMillis();
			printMessage("Start loading data..");
			
			int updateCount = 0;
			
			while(running && rs.next()){
				
				 // Try update first...
				 
				 if(tryUpdate) {
					 for(int x=0; x < updateFields.size(); x++) {
						 Object o = rs.getObject(updateFields.get(x));
						 psUpdate.setObject(x + 1, o);
					 }
					 
					 // One updated row is the normal case; two or more are still counted, with a
					 // warning listing the key values; zero falls through to an insert.
					 int recordsUpdated = psUpdate.executeUpdate(); 
					 if(recordsUpdated == 1) {
						 updateCount++;
						 continue; // Success: Only 1 record expected to be updated
					 }
					 if(recordsUpdated >= 2) {
						 // TODO: This may be considered an error, but is allowed in current implementation
						 updateCount++;
						 String pkinfo = "";
						 for(int x=0; x < pks.size(); x++) {
							 if(x > 0) pkinfo = pkinfo + ",";
							 pkinfo = pkinfo + rs.getObject(pks.get(x));
						 }
						 printMessage("Warning, multiple records updated, pk: " + pkinfo);
						 continue;
					 }
					 // No record updated: record wasn't found, perform insert
				 }
				
				for(int x=0; x < insertFields.size(); x++) {
					
					// A value that cannot be read is inserted as null.
					Object o = null;
					try {
						o = rs.getObject(insertFields.get(x));
					}catch(Exception ex) {
						System.err.println("QueryDataLoader, getObject err: " + ex.getMessage());
					}
					psInsert.setObject(x + 1, o);
							
				}
				
				psInsert.execute();
				// updateCount counts updated and inserted rows together.
				updateCount++;
				
			    // Progress is printed at most once every 2 seconds.
			    if(System.currentTimeMillis() - lastPrintTime > 2000L) {
			    	lastPrintTime = System.currentTimeMillis();
			    	printMessage("Records updated: " + updateCount);
			    }
			    
			 }

			printMessage("Data loaded..");

		}finally {
			// Each close has its own try, so a failure closing the source still closes the
			// destination; this also runs on the early returns.
			try {
				sqlds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sqldd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Builds a table model holding only the columns the target lacks, or all columns when the
	 * table does not exist, and maps each JDBC type to a column type.
	 */
	protected void updateTable(SqlBaseDatasource sqldd, ResultSet resultSet) throws SQLException, IOException {
		
		ResultSetMetaData metaData = resultSet.getMetaData();

		SqlDatabase db = sqldd.getConnection().getSqlDatabase();
		db.hasTable(targetTable);

		SqlTable tbl = db.getTable(targetTable);
		TableModel tm = new TableModel();
		tm.setName(targetTable);
		  
		for(int colno = 1; colno <= metaData.getColumnCount(); colno++) {
			  
			String colName = metaData.getColumnLabel(colno);
			Integer colType = metaData.getColumnType(colno);
    		
			// Existing columns are skipped, so the table is only extended and never altered.
			if(tbl != null && tbl.hasColumn(colName)) continue;
			if(!colName.matches(columnNameValidator)) {
				printMessage("Skipping column, invalid characters: " + colName);
				continue;
			}			
			ColumnModel cm = new ColumnModel();
			cm.setName(colName);
    		
			if(colType == Types.VARCHAR
				|| colType == Types.NVARCHAR
				|| colType == Types.CHAR 
				|| colType == Types.NCHAR
				|| colType == Types.LONGVARCHAR
				|| colType == Types.LONGNVARCHAR) {
    			// Example: display size 255 gives VARCHAR(255), 4000 gives TEXT, 20000 gives
    			// MEDIUMTEXT.
    			int colDisplaySize = metaData.getColumnDisplaySize(colno);
    			if(colDisplaySize < 1024)
    				cm.setType("VARCHAR(" + colDisplaySize + ")");
    			else if(colDisplaySize < 16000) 
    				cm.setType("TEXT");
    			else
    				cm.setType("MEDIUMTEXT");
    		}else if(colType == Types.CLOB 
    				|| colType == Types.NCLOB) {
    			cm.setType("MEDIUMTEXT");
    		}else if(colType == Types.INTEGER 
    				|| colType == Types.SMALLINT) {
    			cm.setType("int");
    		}else if(colType == Types.BIGINT) {
    			cm.setType("bigint");
    		}else if(colType == Types.TINYINT
    				|| colType == Types.BIT
    				|| colType == Types.BOOLEAN) {
    			cm.setType("bool");
    		}else if(colType == Types.DOUBLE
    				|| colType == Types.NUMERIC) {
    			cm.setType("double");
    		}else if(colType == Types.FLOAT) { 
    			cm.setType("float");
    		}else if(colType == Types.DATE) {
    			cm.setType("date");
    		}else if(colType == Types.BLOB
    				|| colType == Types.BINARY
    				|| colType == Types.VARBINARY) {
    			cm.setType("blob");
    		}else if(colType == Types.TIMESTAMP) {
    			cm.setType("datetime");
    		}else {
    			cm.setType("TEXT");
    		}
    		tm.getColumns().add(cm);
		}
		  
		// An index named ix_update_keys over the key columns is added whenever keys are set.
		if(pks != null && pks.size() > 0) {
			IndexModel im = new IndexModel("ix_update_keys");
			for(String pk : pks)
				im.getFields().add(pk);
			tm.getIndexes().add(im);
		}
		
		// With no new columns nothing is changed, and the index is not added either.
		if(tm.getColumns().size() == 0) return;
		  
		// The cached database is reset afterwards so execute's getTable sees the new columns.
		sqldd.getConnection().updateTable(tm);
		
		// Refresh cached tables
		sqldd.getConnection().resetSqlDatabase();

	}
	
	/**
	 * Uses the same channel that TaskContainer's start and finish messages use.
	 */
	public void printMessage(String msg) {
		WebconsoleMessage.sendMessage("task-"+taskNo, msg);
	}

}
