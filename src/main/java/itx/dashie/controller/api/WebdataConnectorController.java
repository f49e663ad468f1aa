/*
 * Serves the result of a stored SQL query as an HTML table, chosen by the ep request parameter.
 * The endpoint name leads to a Webquery, whose datasource id leads to a Datasource record; a
 * datasource object for that record's type is built, connected, queried and closed within a single
 * request. A lookup miss, an empty result or a query failure is answered with a short plain-text
 * message instead of a table.
 */
package itx.dashie.controller.api;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.datasource.DatasourceFactory;
import itx.dashie.datasource.SqlBaseDatasource;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.model.Webquery;
import itx.dashie.db.service.DatasourceService;
import itx.dashie.db.service.WebdataService;

import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import belnorix.model.BaseStringMap;
import belnorix.util.AppLogger;
import belnorix.util.StringTokenizer;
import belnorix.util.StringUtil;

/**
 * Base controller for the web data connector endpoints, such as:
 * 
 * http://localhost/webconnector/example1
 * 
 *
 */
public class WebdataConnectorController extends BaseController {

	protected WebdataService webdataService;
	protected DatasourceService datasourceService;

	public WebdataConnectorController() {

	}

	public WebdataService getWebdataService() {
		return webdataService;
	}

	public void setWebdataService(WebdataService webdataService) {
		this.webdataService = webdataService;
	}

	public DatasourceService getDatasourceService() {
		return datasourceService;
	}

	public void setDatasourceService(DatasourceService datasourceService) {
		this.datasourceService = datasourceService;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws Exception {
		String url = req.getRequestUrl();
		StringTokenizer st = new StringTokenizer(url, "/");
		st.tokenCount();

		String endpointName = req.getParameter("ep");

		PrintWriter pw = req.getResponse().getWriter();
		Webquery wq = webdataService.readByEndpointName(endpointName);
		// Unknown endpoints and datasources close the writer and return before any connection is
		// opened.
		if (wq == null) {
			pw.print("Endpoint not found");
			pw.close();
			return;
		}

		Datasource ds = getDatasourceService().readDatasource(wq.getDatasourceId());
		if (ds == null) {
			pw.print("Datasource not found");
			pw.close();
			return;
		}

		// The factory builds the object from the record's type string, and init hands it the
		// stored record before connect is called.
		SqlBaseDatasource sqlds = (SqlBaseDatasource) DatasourceFactory.generateDatasource(ds.getType());
		sqlds.init(ds);

		try {
			sqlds.connect();
			List<BaseStringMap> recs = sqlds.queryList(wq.getQuery());
			// An empty result returns from inside the try, so the finally block still closes the
			// datasource.
			if (recs.size() == 0) {
				pw.print("No records found");
				pw.close();
				return;
			}

			// Column headers come from the first record's keys, and every row is written by
			// looking up that same key set, which keeps cells aligned with headers; null values
			// become empty cells.
			Set<String> keys = recs.get(0).getKeys();

			pw.println("<table>");
			pw.println("  <thead>");
			pw.println("    <tr>");
			for (String k : keys) {
				pw.println("    <th>" + StringUtil.escapeHtml(k) + "</th>");
			}
			pw.println("    </tr>");
			pw.println("  </thead>");
			pw.println("  <tbody>");
			for (int x = 0; x < recs.size(); x++) {
				BaseStringMap rec = recs.get(x);
				pw.println("    <tr>");
				for (String k : keys) {
					String v = rec.getProperty(k);
					if (v == null) {
						pw.println("    <td></td>");
						continue;
					}

					pw.println("    <td>" + StringUtil.escapeHtml(v) + "</td>");
				}
				pw.println("    </tr>");
			}
			pw.println("  </tbody>");
			pw.println("</table>");
		} catch (Exception ex) {
			String errorMessage = ex.getMessage();
			// The cause message is appended only when the outer message is non-null and differs,
			// e.g. "Query failed" with cause "no such table" prints "Query failed: no such table",
			// while an identical cause message prints once.
			if (ex.getCause() != null) {
				String causeMessage = ex.getCause().getMessage();
				if (errorMessage != null && !errorMessage.equals(causeMessage)) {
					errorMessage += ": " + ex.getCause().getMessage();
				}
			}
			pw.println("Error: " + errorMessage);
			AppLogger.error("WebdataConnectorController, Error executing query: " + errorMessage);
		} finally {
			sqlds.close();
		}

		pw.close();

	}

}
