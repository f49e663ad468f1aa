/*
 * Runs the OAuth2 round trip for an Exact Online datasource in two passes through indexAction.
 * Without an eo_code parameter it reads the datasource named by id and answers with a
 * self-submitting HTML form that posts the stored client settings and a return URL to the
 * configured redirect host. When a request carrying eo_code reaches the same action, handleReturn
 * stores the token values on the datasource named by ref and sends the browser to that
 * datasource's edit page.
 */
package itx.dashie.controller.api;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.service.DatasourceService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

import belnorix.util.StringUtil;

/**
 * Handles the OAuth2 return of an Exact Online datasource
 * 
 * /apireturn/exactonline.do?id
 *
 */
public class ExactOnlineReturnController extends BaseController {

	protected DatasourceService datasourceService;

	public ExactOnlineReturnController() {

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
		// Only the presence of eo_code decides the pass; its value is never read, and handleReturn
		// takes everything else from the same request.
		if (req.hasParameter("eo_code")) {
			handleReturn(req);
			return;
		}

		Integer dsid = req.getParamInt("id");
		Datasource ds = datasourceService.readDatasource(dsid);

		HttpServletResponse response = req.getResponse();
		// Each setting is attribute-escaped because it is pasted inside a double-quoted HTML
		// attribute below; for redirectUri the escaping happens before /startauth.php is appended.
		String redirectUrl = StringUtil.escapeAttr(ds.getSettingValue("redirectUri")) + "/startauth.php";
		String clientId = StringUtil.escapeAttr(ds.getSettingValue("clientId"));
		String clientSecret = StringUtil.escapeAttr(ds.getSettingValue("clientSecret"));
		String webhookSecret = StringUtil.escapeAttr(ds.getSettingValue("webhookSecret"));

		String returnUrl = req.getAppUrl() + "/apireturn/exactonline.do";
		PrintWriter pw = response.getWriter();
		pw.println("<html>");
		pw.println("<head><title>Redirecting...</title></head>");
		pw.println("One moment...");
		pw.println("<form id=\"frm\" method=\"post\" action=\"" + redirectUrl + "\">");
		// The datasource id leaves under the name ref, the same name handleReturn reads it back
		// from, so both sides must change together.
		pw.println("    <input type=\"hidden\" name=\"ref\"           value=\"" + dsid + "\" />");
		pw.println("    <input type=\"hidden\" name=\"clientId\"      value=\"" + clientId + "\" />");
		pw.println("    <input type=\"hidden\" name=\"clientSecret\"  value=\"" + clientSecret + "\" />");
		pw.println("    <input type=\"hidden\" name=\"webhookSecret\" value=\"" + webhookSecret + "\" />");
		pw.println("    <input type=\"hidden\" name=\"returnUrl\"     value=\"" + returnUrl + "\" />");
		pw.println("    <input type=\"submit\" />");
		// The script submits the form as soon as it loads; the visible submit button remains as a
		// manual fallback.
		pw.println("    <script>");
		pw.println("    document.getElementById('frm').submit();");
		pw.println("    </script>");
		pw.println("</form>");
		pw.println("</html>");
	}

	public void handleReturn(WebRequest req) throws Exception {
		// access_token=0&token_type=Bearer&expires_in=600&refresh_token=1
		Integer dsid = req.getParamInt("ref");

		String accessToken = req.getParamString("access_token");
		String tokenType = req.getParamString("token_type");
		String expiresIn = req.getParamString("expires_in");
		String refreshToken = req.getParamString("refresh_token");

		Datasource datasource = datasourceService.readDatasource(dsid);
		// An unknown ref ends on the datasource list without storing tokens anywhere.
		if (datasource == null) {
			req.getResponse().sendRedirect(req.getAppUrl() + "/masterdata/datasources/");
			return;
		}

		datasource.setSetting("accessToken", accessToken);
		datasource.setSetting("tokenType", tokenType);
		datasource.setSetting("expiresIn", expiresIn);
		datasource.setSetting("refreshToken", refreshToken);
		// tokenTime records the moment of the grant in epoch milliseconds alongside expiresIn, and
		// retryToken is set back to "0" each time new tokens arrive.
		datasource.setSetting("tokenTime", System.currentTimeMillis());
		datasource.setSetting("retryToken", "0");
		datasourceService.save(datasource);

		String redir = req.getAppUrl() + "/masterdata/datasources/edit/?id=" + dsid;
		req.getResponse().sendRedirect(redir);
	}

}
