/*
 * Handles authenticated HTTP access to the remote API for one datasource. init copies the bearer
 * token from the stored settings and strips any pasted header prefix. request and postJson send
 * GET and POST calls, and requestJson parses responses and turns JSON error bodies into
 * RemoteApiException. Both sending methods first pass a static rate limit shared by all instances,
 * and each stores its RequestUrl as lastRequest so callers can inspect the response afterwards.
 */
package itx.dashie.datasource.moneybird;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.datasource.BaseDatasource;
import itx.dashie.db.model.Datasource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.exception.RemoteApiException;
import belnorix.util.JsonUtil;
import belnorix.util.RequestUrl;

public class MoneybirdDatasource extends BaseDatasource {

	/**
	 * Set before the call is sent, so it is still available when sending or parsing throws;
	 * requestJson reads it to look for error bodies.
	 */
	protected RequestUrl lastRequest = null;

	protected Datasource datasource;

	/**
	 * Static, so the interval is shared by all instances; -1 means no request has been made yet.
	 */
	public static long timestampLastRequest = -1l;

	public static final String API_URL = "https://moneybird.com/api/v2/";

	@Override
	public void init(Datasource ds) {
		datasource = ds;
		setSetting("apiToken", ds.getSettingValue("apiToken"));
		fixApiToken();
	}

	/**
	 * Keeps only the token itself when a full header was pasted, e.g. "Authorization: Bearer xyz"
	 * becomes "xyz".
	 */
	protected void fixApiToken() {
		String t = (String) getSetting("apiToken", null);
		if (t != null) {
			t = t.replace("Authorization: Bearer", "").trim();
			setSetting("apiToken", t);
		}
	}

	@Override
	public void setSettings(Map<String, String> settings) {
		// Bulk replacement would restore a prefixed token, so normalization runs again.
		super.setSettings(settings);
		fixApiToken();
	}

	public RequestUrl getLastRequest() {
		return lastRequest;
	}

	public void setLastRequest(RequestUrl lastRequest) {
		this.lastRequest = lastRequest;
	}

	@Override
	public boolean testConnection() {
		try {
			requestAdministrations();
			return true;
		} catch (Exception e) {
			setLastMessage(e.getMessage());
			return false;
		}
	}

	public String getApiToken() {
		return (String) getSetting("apiToken", null);
	}

	/**
	 * Keeps at least 2100 ms between request starts, across threads; e.g. if the last request began
	 * 600 ms ago this sleeps 1500 ms before recording the new start time.
	 */
	public static synchronized void handleRequestRateLimit() throws InterruptedException {
		if (timestampLastRequest < 0l) {
			timestampLastRequest = System.currentTimeMillis();
			return;
		}
		long timeBetween = System.currentTimeMillis() - timestampLastRequest;
		if (timeBetween < 2100L) {
			// wait out the rest of the minimum interval between requests
			Thread.sleep(2100L - timeBetween);
		}
		timestampLastRequest = System.currentTimeMillis();
	}

	/**
	 * A url relative to the API base (settings.ini [urls] moneybirdApi, ending in "/"), e.g.
	 * "123/contacts.json"; an absolute url stays as it is.
	 */
	protected String apiUrl(String url) throws IOException {
		try {
			String base = DashieObjectContainer.getInstance().getAppConfig().getServerUrl("moneybirdApi", API_URL);
			return URI.create(base).resolve(url).toString();
		} catch (ContainerException e) {
			throw new IOException(e);
		}
	}

	public synchronized String request(String url) throws IOException, URISyntaxException, InterruptedException {
		handleRequestRateLimit();
		url = apiUrl(url);

		RequestUrl ru = new RequestUrl(url);
		System.out.println("url: " + url);
		lastRequest = ru;
		ru.setRequestHeader("Authorization", "Bearer " + getApiToken());
		ru.setUrl(url);
		ru.get();
		return ru.getResponseData();
	}

	/**
	 * On failure, a last response that parses as JSON with an "error" field becomes a
	 * RemoteApiException carrying that text; any other failure rethrows the original exception.
	 */
	public JsonNode requestJson(String url) throws IOException, URISyntaxException, RemoteApiException, InterruptedException {
		try {
			String u = request(url);

			ObjectMapper om = new ObjectMapper();
			return om.readTree(u);
		} catch (Exception ex) {
			// check for remote api error

			if (lastRequest != null && lastRequest.hasResponseData()) {
				ObjectMapper om = new ObjectMapper();
				JsonNode jn2 = null;
				try {
					jn2 = om.readTree(lastRequest.getResponseData());
				} catch (Exception ex2) {
					throw ex; // distinction between json response and general error from here
				}
				// if jn2 is null, not a json, so throw original exception
				if (jn2 == null) {
					throw ex;
				}

				if (jn2.has("error")) {
					String t = jn2.get("error").asText();
					throw new RemoteApiException("Error: " + t);
				}
			}
			throw ex;
		}
	}

	/**
	 * Refuses any URL other than a synchronization endpoint, then sends obj serialized by Jackson
	 * as a JSON body.
	 */
	public synchronized String postJson(String url, Object obj) throws IOException, URISyntaxException, InterruptedException, InvalidStateException {

		handleRequestRateLimit();

		if (!url.endsWith("/synchronization.json"))
			throw new InvalidStateException("Not allowed to post to non-sync url");
		url = apiUrl(url);

		ObjectMapper om = new ObjectMapper();
		String strjson = om.writeValueAsString(obj);

		RequestUrl ru = new RequestUrl(url);
		lastRequest = ru;
		ru.setRequestHeader("Authorization", "Bearer " + getApiToken());
		System.out.println("strjson: " + strjson);
		ru.setUrl(url);
		ru.setRequestData(strjson);
		ru.setRequestHeader("Content-Type", "application/json");
		ru.post();
		return ru.getResponseData();
	}

	public List<Map<String, String>> requestAdministrations() throws IOException, URISyntaxException, RemoteApiException, InterruptedException {

		String u = "administrations.json";
		JsonNode jn = requestJson(u);
		List<Map<String, String>> recs = new ArrayList<Map<String, String>>();

		// Each element of the returned array becomes a map of its fields as strings.
		for (int x = 0; x < jn.size(); x++) {
			Map<String, String> rec = JsonUtil.toStringMap(jn.get(x));
			recs.add(rec);
		}
		return recs;
	}

	/**
	 * Manual check that reads datasource 5 and prints one page of a listing.
	 */
	public static void main(String[] args) {
		try {

			DashieObjectContainer oc = DashieObjectContainer.getInstance();
			Datasource ds = oc.getDatasourceService().readDatasource(5);

			String u = "https://moneybird.com/api/v2/ADMINISTRATION_ID/contacts.json?per_page=2&page=2";

			MoneybirdDatasource d = new MoneybirdDatasource();
			d.init(ds);
			String data = d.request(u);
			System.out.println("data: " + data);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
