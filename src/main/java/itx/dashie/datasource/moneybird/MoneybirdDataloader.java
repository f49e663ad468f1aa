/*
 * Copies records from a remote JSON API into a SQL destination as a runnable task. execute loads
 * the dataloader if only its id was given and checks it with validate. It then connects source and
 * destination and runs each active action in list order. For each action, updateTable resolves and
 * prefixes a table model from an XML resource that is loaded once, and records are fetched either
 * page by page or, for synchronization endpoints, by comparing remote versions with local ones and
 * posting batches of outdated ids. saveRecords turns each JSON object into a column map, updates
 * or inserts it by its unique column, and recurses into child tables named in the model's meta;
 * the destination is closed in a finally block.
 */
package itx.dashie.datasource.moneybird;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.datasource.SqlBaseDatasource;
import itx.dashie.db.model.Dataloader;
import itx.dashie.db.model.DataloaderMoneybirdAction;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.model.WebconsoleMessage;
import itx.dashie.db.service.DataloaderService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import belnorix.db.model.ColumnModel;
import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;
import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.model.BaseStringMap;
import belnorix.model.ResourceLoader;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;
import belnorix.util.UrlBuilder;

import org.xml.sax.SAXException;

public class MoneybirdDataloader extends TaskBase {

	protected final String columnNameValidator = "^[0-9a-zA-Z _\\\\-]+$";

	/**
	 * Used only when no Dataloader was passed in; execute reads the Dataloader by this id on its
	 * first run.
	 */
	protected Integer dataloaderId;

	protected Dataloader dataloader;

	/**
	 * Filled by validate from the dataloader and read by execute afterwards, so validate must run
	 * before the datasource lookups.
	 */
	protected Integer datasourceId;

	protected Integer datadestinationId;

	/**
	 * Loaded once by initDatabaseModel; updateTable renames its table models in place, so a
	 * model's name carries the prefix applied last.
	 */
	protected DatabaseModel databaseModel;

	/**
	 * Endpoint to table model cache, built on the first lookupTableModel call; it needs
	 * databaseModel to be loaded already.
	 */
	protected Map<String, TableModel> mapEndpointTableModel = null;

	/**
	 * Cleared by stop; the action, page and record loops end at their next check.
	 */
	protected volatile boolean running = true;

	public MoneybirdDataloader(Integer dataloaderId, TaskUpdateListener taskUpdateListener,
			RunnableExceptionHandler exceptionHandler) throws SQLException, JTBException {
		super(taskUpdateListener, exceptionHandler);
		this.dataloaderId = dataloaderId;
	}

	/**
	 * Listener and exception handler are passed as null, so this form relies on the given
	 * Dataloader instead of an id.
	 */
	public MoneybirdDataloader(Dataloader dataloader) throws SQLException, JTBException {
		super(null, null);
		this.dataloader = dataloader;
	}

	public Dataloader getDataloader() {
		return dataloader;
	}

	public void setDataloader(Dataloader dataloader) {
		this.dataloader = dataloader;
	}

	@Override
	public String getTaskUid() {
		// The loaded dataloader's id takes precedence over the stored id; with neither known the
		// uid is null.
		if (dataloader != null && dataloader.getDataloaderId() != null) {
			return "dataloader-" + dataloader.getDataloaderId();
		}
		if (dataloaderId != null) {
			return "dataloader-" + dataloaderId;
		}
		return null;
	}

	@Override
	public void stop() throws Exception {
		running = false;
		printMessage("Stopping..");
	}

	/**
	 * Reports every missing piece instead of stopping at the first one and returns the count, so 0
	 * means ready; as a side effect it stores both ids for execute.
	 */
	public int validate() {
		int errorCount = 0;

		datasourceId = getDataloader().getDatasourceId();
		if (datasourceId == null) {
			printMessage("Error: No datasource set");
			errorCount++;
		}

		datadestinationId = getDataloader().getDatadestinationId();
		if (datadestinationId == null) {
			printMessage("Error: No destination set");
			errorCount++;
		}

		if (getDataloader().moneybirdActions == null || getDataloader().moneybirdActions.size() == 0) {
			printMessage("Error: No actions set");
			errorCount++;
		}

		return errorCount;
	}

	protected void initDatabaseModel() throws ContainerException, IOException, InvalidStateException,
			ParserConfigurationException, SAXException {
		// Later calls reuse the loaded model, so the XML resource is parsed once per instance.
		if (databaseModel == null) {
			ResourceLoader rl = (ResourceLoader) DashieObjectContainer.getInstance()
					.getBean("dashieResourceLoader");
			databaseModel = new DatabaseModel();
			databaseModel.setResourceLoader(rl);
			databaseModel.setPath("/itx/dashie/datasource/moneybird/db-moneybird.xml");
			databaseModel.loadModel();

			// keep track of org name, instead of mapped-name
			Map<String, TableModel> mapTables = databaseModel.getTables();
			// Records each table's name before any prefixing, because updateTable overwrites names
			// and later finds tables by this originalTableName meta.
			for (String k : mapTables.keySet()) {
				String tableName = mapTables.get(k).getName();
				mapTables.get(k).setMeta("originalTableName", tableName);
			}
		}
	}

	@Override
	public void execute() throws Exception {

		DashieObjectContainer oc = DashieObjectContainer.getInstance();
		DataloaderService dlservice = oc.getDataloaderService();

		if (dataloader == null) {
			dataloader = dlservice.readDataloader(dataloaderId);
		}

		if (!"moneybird".equals(dataloader.getType())) {
			throw new InvalidStateException("Task not a moneybird-type");
		}

		// Validation errors were already printed, so the task ends quietly without loading
		// anything.
		if (validate() > 0) {
			return;
		}

		Datasource datasource = oc.getDatasourceService().readDatasource(datasourceId);
		Datasource datadestination = oc.getDatasourceService().readDatasource(datadestinationId);
		MoneybirdDatasource mbds = (MoneybirdDatasource) DatasourceFactory
				.generateDatasource(datasource.getType());
		mbds.init(datasource);
		SqlBaseDatasource sqldd = (SqlBaseDatasource) DatasourceFactory
				.generateDatasource(datadestination.getType());
		sqldd.init(datadestination);

		// A parsable option selects a single action by zero-based index, e.g. "2" runs only the
		// third action; a missing or unparsable value gives null and every action runs.
		Integer moneybirdActionNo = NumberUtil.tryParseInt(dataloader.getOption("moneybirdActionNo"));

		try {

			printMessage("Connecting to datadestination..");
			sqldd.connect();
			sqldd.getConnection().setAutoTruncate(true);

			List<DataloaderMoneybirdAction> moneybirdActions = dataloader.moneybirdActions;
			for (int macnt = 0; macnt < moneybirdActions.size() && running && !Thread.currentThread().isInterrupted(); macnt++) {

				if (moneybirdActionNo != null && moneybirdActionNo.intValue() != macnt) {
					continue; // single action requested, not this one = next!
				}

				DataloaderMoneybirdAction ma = moneybirdActions.get(macnt);

				if (!ma.getActive()) {
					printMessage("Skipping, inactive... " + ma.getEndpoint());
					continue;
				}
				printMessage("Loading data from " + ma.getEndpoint());

				// Must run before lookupTableModel is used elsewhere, since it loads the database
				// model and applies the action's table prefix.
				TableModel targetTableModel = updateTable(sqldd, ma);

				if (ma.getTruncateBeforeLoading()) {
					printMessage("Truncating table: " + targetTableModel.getName());
					sqldd.getConnection().truncateTable(targetTableModel.getName());
				}

				// Unless this meta is "1", the page loop below runs for page 1 only.
				boolean multipage = "1".equals(targetTableModel.getMeta("multipage"));

				UrlBuilder b = UrlBuilder.create(ma.getEndpointWithAdministrationId());
				b.setParam("per_page", 100);

				// incremental update?
				if (ma.getIncrementalUpdate()
						&& "1".equals(targetTableModel.getMeta("update_after"))) {
					Date lastUpdatedAt = sqldd.getConnection()
							.queryValue("select max(updated_at) from " + targetTableModel.getName(),
									Date.class);
					if (lastUpdatedAt != null) {
						b.setParam("updated_after", DateUtil.date2utc(lastUpdatedAt));
					}
				}

				// some queries accept a period parameter
				if ("1".equals(targetTableModel.getMeta("period_selection"))
						&& ma.hasPeriodSelection()) {
					b.setParam("period", ma.getPeriodSelection());
				}

				// Synchronization endpoints list id/version pairs instead of records, so records
				// are fetched by id in batches and the page loop is skipped.
				if (ma.getEndpoint().endsWith("/synchronization.json")) {

					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					// The id listing is requested without the page size parameter set above.
					b.unsetParam("per_page");

					// request id's
					String url = b.buildUrl();
					printMessage("Requesting id's.. " + url);
					JsonNode jnresponse = mbds.requestJson(url);

					// no data! stop
					if (jnresponse == null || !jnresponse.isArray() || jnresponse.size() <= 0) {
						printMessage("Invalid or empty response: "
								+ mbds.getLastRequest().getResponseData());
						// Nothing to synchronize for this action; the remaining actions still run.
						continue;
					}

					int recordCount = 0;

					MoneybirdSyncRequest msr = new MoneybirdSyncRequest();
					for (int x = 0; x < jnresponse.size() && !Thread.currentThread().isInterrupted() && running; x++) {
						JsonNode jnIdVersion = jnresponse.get(x);
						// Entries lacking an id or a version cannot be compared and are skipped.
						if (!jnIdVersion.has("id") || !jnIdVersion.has("version")) {
							continue;
						}

						Long recid = jnIdVersion.get("id").asLong();
						Long version = jnIdVersion.get("version").asLong();

						// get/check local version
						if (!localOutdated(sqldd, targetTableModel, recid, version)) {
							continue;
						}

						msr.ids.add(recid);

						// max reached?
						if (msr.ids.size() >= 50) {
							recordCount += updateSync(sqldd, mbds, ma, msr);
							msr = new MoneybirdSyncRequest();
						}
					} // next recid

					// Sends the remaining partial batch; updateSync returns 0 when it is empty.
					recordCount += updateSync(sqldd, mbds, ma, msr);
					printMessage("Records saved: " + recordCount);

					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					continue;
				}

				// Page 1 is always requested; further pages follow only for multipage tables,
				// until a page saves no records, the thread is interrupted or the task is stopped.
				for (int pageno = 1; pageno == 1 || multipage; pageno++) {
					if (Thread.currentThread().isInterrupted() || !running) {
						break;
					}
					b.setParam("page", pageno);
					String url = b.buildUrl();

					printMessage("Requesting url.. " + url);
					JsonNode jnresponse = mbds.requestJson(url);
					int recordCount = saveRecords(ma, sqldd, targetTableModel, jnresponse, null);
					printMessage("Records saved: " + recordCount);
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					if (recordCount <= 0) {
						break;
					}
					// Pauses between pages on top of the per-request rate limit in
					// MoneybirdDatasource.
					Thread.sleep(1000);
				}
			}
			printMessage("Data loaded..");
		} finally {
			try {
				sqldd.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * True when no local row has this id, when its version is null, or when the stored version is
	 * lower; e.g. stored 3 with remote 5 is outdated, stored 5 is not.
	 */
	protected boolean localOutdated(final SqlBaseDatasource sqldd, final TableModel tm, Long recid,
			Long version) throws SQLException, ObjectNotFoundException {
		try (ResultSet rs = sqldd.queryResultSet("select version from " + tm.getName() + " where id = ?",
				recid)) {
			if (rs.next()) {
				if (rs.getObject("version") == null) {
					return true;
				}
				Long dbversion = rs.getLong("version");
				if (dbversion < version) {
					return true;
				}
				return false;
			}
		}
		return true; // no record = outdated record
	}

	/**
	 * Posts one batch of ids to the synchronization endpoint and saves the returned records into
	 * the same table model used for that action; an empty batch sends nothing and returns 0.
	 */
	protected int updateSync(SqlBaseDatasource sqldd, MoneybirdDatasource mbds,
			DataloaderMoneybirdAction ma, MoneybirdSyncRequest msr)
			throws InvalidStateException,
			ObjectNotFoundException,
			ContainerException,
			IOException,
			SQLException,
			ParserConfigurationException,
			SAXException, URISyntaxException,
			InterruptedException {
		if (msr.ids == null || msr.ids.size() == 0) {
			return 0;
		}

		TableModel targetTableModel = lookupTableModel(ma);

		String response = mbds.postJson(ma.getEndpointWithAdministrationId(), msr);

		ObjectMapper om = new ObjectMapper();
		JsonNode jnresponse = om.readTree(response);
		return saveRecords(ma, sqldd, targetTableModel, jnresponse, null);
	}

	/**
	 * Maps an action to its table model through each table's "endpoint" meta; a synchronization
	 * endpoint is rewritten to its plain form first, e.g. "x/synchronization.json" becomes
	 * "x.json", and an unknown endpoint throws ObjectNotFoundException.
	 */
	public TableModel lookupTableModel(DataloaderMoneybirdAction ma) throws ObjectNotFoundException {
		if (mapEndpointTableModel == null) {
			mapEndpointTableModel = new HashMap<String, TableModel>();
			for (TableModel tm : databaseModel.getTables().values()) {
				String endpoint = tm.getMeta("endpoint");
				mapEndpointTableModel.put(endpoint, tm);
			}
		}

		String endpoint = ma.getEndpoint();
		if (endpoint.endsWith("/synchronization.json")) {
			endpoint = endpoint.replace("/synchronization.json", ".json");
		}

		// lookup endpoint
		TableModel tm = mapEndpointTableModel.get(endpoint);
		if (tm == null) {
			throw new ObjectNotFoundException("TableModel not found, " + ma.getEndpoint());
		}
		return tm;
	}

	/**
	 * Passes the model's original name on to the name-based overload, which matches it against the
	 * recorded original names.
	 */
	protected TableModel updateTable(SqlBaseDatasource sqldd, DataloaderMoneybirdAction ma)
			throws SQLException,
			IOException,
			InvalidStateException,
			ParserConfigurationException,
			SAXException, ObjectNotFoundException,
			ContainerException {
		initDatabaseModel();
		TableModel tm = lookupTableModel(ma);

		return updateTable(sqldd, getOriginalTableName(tm), ma.getTablePrefix());
	}

	public String getOriginalTableName(TableModel tm) {
		return tm.getMeta("originalTableName");
	}

	/**
	 * Finds the model whose original name equals tableName, replaces the first "mb__" in that name
	 * with the prefix, e.g. "mb__contacts" with prefix "x" becomes "x__contacts", and applies the
	 * model to the destination; a name without "mb__" stays as it is.
	 */
	protected TableModel updateTable(SqlBaseDatasource sqldd, String tableName, String newPrefix)
			throws SQLException,
			IOException,
			InvalidStateException,
			ParserConfigurationException,
			SAXException, ObjectNotFoundException,
			ContainerException {
		initDatabaseModel();

		Map<String, TableModel> tables = databaseModel.getTables();
		TableModel tm = null;
		for (String key : tables.keySet()) {

			String originalTableName = getOriginalTableName(tables.get(key));
			if (originalTableName.equals(tableName)) {
				tm = tables.get(key);
				break;
			}

		}
		if (tm == null) {
			throw new ObjectNotFoundException("TableModel not found: " + tableName);
		}

		String newName = tableName.replaceFirst("mb__", newPrefix + "__");
		tm.setName(newName);
		sqldd.getConnection().updateTable(tm);
		return tm;
	}

	/**
	 * Accepts either an array of objects or a single object, which the abortLoop flag limits to
	 * one pass; the returned count covers only records at this level, not child rows.
	 */
	public int saveRecords(DataloaderMoneybirdAction ma, SqlBaseDatasource sqldd,
			TableModel targetTableModel, JsonNode jn, String refId)
			throws IOException,
			SQLException,
			InvalidStateException,
			ObjectNotFoundException,
			ContainerException,
			ParserConfigurationException,
			SAXException {
		int cnt = 0;
		boolean abortLoop = false;

		for (int x = 0; (x < jn.size() || jn.isObject()) && !abortLoop && running; x++) {
			JsonNode rec = null;

			if (jn.isObject()) {
				rec = jn;
				abortLoop = true;
			} else {
				rec = jn.get(x);
			}

			// primary key
			String pk = null;
			// The last unique column in the model is used as the key.
			for (ColumnModel cm : targetTableModel.getColumns()) {
				if (cm.isUnique()) {
					pk = cm.getName();
				}
			}

			BaseStringMap record = new BaseStringMap();
			// Every row gets administration_id and ref_id; ref_id is null for top-level rows and
			// the parent's key value for child rows.
			record.setProperty("administration_id", ma.getAdministrationId());
			record.setProperty("ref_id", refId);
			for (ColumnModel cm : targetTableModel.getColumns()) {
				String colname = cm.getName();
				// Only columns present in the JSON are set; values are tried as boolean, array,
				// date, datetime and finally text, in that order.
				if (rec.has(colname)) {
					String val = rec.get(colname).asText();
					if (rec.get(colname).isBoolean()) {
						record.setProperty(colname, rec.get(colname).asBoolean());
					} else if (rec.get(colname).isArray()) {
						JsonNode jnlist = rec.get(colname);
						List<String> strlist = new ArrayList<String>();
						for (int listcnt = 0; listcnt < jnlist.size(); listcnt++) {
							String val2 = jnlist.get(listcnt).asText();
							if (!StringUtil.isEmpty(val2)) {
								strlist.add(val2);
							}
						}
						// Array items are joined after dropping empty ones, e.g. ["a", "", "b"] is
						// stored as "a,b".
						record.setProperty(colname, StringUtil.join(",", strlist)); // store as CSV
					} else if (DateUtil.isDate(val)) {
						record.setProperty(colname, DateUtil.string2date(val));
					} else if (DateUtil.isDateTime(val)) {
						record.setProperty(colname, DateUtil.string2datetime(val));
					} else {
						record.setProperty(colname, val);
					}
				}
			}

			// check if exists
			Integer exists = sqldd.getConnection().queryValue(
					"select count(*) from " + targetTableModel.getName() + " where " + pk + " = ?",
					Integer.class, record.getProperty(pk));
			if (exists > 0) {
				sqldd.getConnection().updateRecord(targetTableModel.getName(),
						pk + " = " + numericKeyValue(record.getProperty(pk)), record);
			} else {
				sqldd.getConnection().insertRecord(targetTableModel.getName(), record);
			}

			// Child tables are read from meta "child1", "child2" and so on until the first missing
			// number; each value splits at its first comma into a JSON field and a table name,
			// e.g. "lines,t" saves the "lines" node into table t.
			for (int childno = 1; targetTableModel.getMeta("child" + childno) != null; childno++) {
				String nodeTable = targetTableModel.getMeta("child" + childno);

				String[] arrNodeTable = nodeTable.split(",", 2);
				if (rec.has(arrNodeTable[0])) {
					JsonNode subnode = rec.get(arrNodeTable[0]);
					TableModel subTableModel = updateTable(sqldd, arrNodeTable[1], ma.getTablePrefix());
					saveRecords(ma, sqldd, subTableModel, subnode, record.getProperty(pk));
				}
			}

			cnt++;
		}
		return cnt;
	}

	/**
	 * Normalizes a key through Long parsing, e.g. " 42 " gives "42"; a null or non-numeric value
	 * throws InvalidStateException.
	 */
	private static String numericKeyValue(Object value) throws InvalidStateException {
		try {
			return Long.toString(Long.parseLong(String.valueOf(value).trim()));
		} catch (NumberFormatException ex) {
			throw new InvalidStateException("Invalid key value: " + value);
		}
	}

	/**
	 * Messages go to the web console channel of this task number, which TaskBase provides.
	 */
	public void printMessage(String msg) {
		WebconsoleMessage.sendMessage("task-" + taskNo, msg);
	}
}
