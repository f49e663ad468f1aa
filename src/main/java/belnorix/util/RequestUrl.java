/*
 * Wraps one HTTP exchange: callers set the URL, timeouts, headers and body parts, then call get,
 * post or postMultipart, which store the response body for getResponseData. get and post use
 * HttpURLConnection and keep it in ucon, so getHeadersAsText can read response headers afterwards.
 * postMultipart uses Apache HttpClient and leaves ucon untouched. post sends form-encoded
 * requestParams when any were set, otherwise the raw requestData. Request state persists across
 * calls, so a reused instance still carries earlier params, files and headers.
 */
package belnorix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import lombok.SneakyThrows;

/**
 * Class that is a wrapper around a URL to communicate with webservices
 */
public class RequestUrl {

	protected String url;

	// request
	protected String requestData = null;
	/**
	 * Created by the first setRequestParam; once non-null, post sends these instead of
	 * requestData, and postMultipart adds them as text parts.
	 */
	protected Map<String, String> requestParams = null;
	/**
	 * Files and in-memory byte arrays are read only by postMultipart.
	 */
	protected Map<String, File> requestFiles = null;
	protected Map<String, byte[]> requestBinaries = null;
	protected Map<String, String> requestHeaders = null;

	/**
	 * Connection from the latest get or post; it is null before either runs, so getHeadersAsText
	 * throws if called first.
	 */
	protected HttpURLConnection ucon = null;

	// response
	protected String responseData = null;
	/**
	 * Values are in milliseconds and are applied only by get and post; postMultipart does not use
	 * them.
	 */
	protected Integer connectTimeout = 5000; // 5 seconds default
	protected Integer readTimeout = 5000; // 5 seconds default
	
	public RequestUrl(String url) {
		setUrl(url);
		// Headers are created up front because get and post iterate over them without a null
		// check, while the other request maps stay null until first used.
		requestHeaders = new HashMap<>();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public Integer getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean hasRequestData() {
		return requestData != null && requestData.length() > 0;
	}

	public String getRequestData() {
		return requestData;
	}

	public void setRequestData(String data) {
		this.requestData = data;
	}

	public void setRequestHeader(String k, String v) {
		requestHeaders.put(k, v);
	}

	public void setRequestParam(String k, String v) {
		if (requestParams == null)
			requestParams = new HashMap<>();
		// A null value becomes an empty string, so post sends it as "key=".
		if (v == null)
			v = "";
		requestParams.put(k, v);
	}

	public void setRequestFile(String k, File f) {
		if (requestFiles == null)
			requestFiles = new HashMap<>();
		requestFiles.put(k, f);
	}

	public void setRequestBinary(String filename, byte[] data) {
		if (requestBinaries == null)
			requestBinaries = new HashMap<>();
		requestBinaries.put(filename, data);
	}
	
	/**
	 * @return true if data is available
	 */
	public boolean hasResponseData() {
		if (responseData != null && responseData.length() > 0)
			return true;
		return false;
	}

	/**
	 * @return the response data
	 */
	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}

	public String getHeadersAsText() {
		final StringBuilder buf = new StringBuilder();

		try {
			// The first line is the status message, such as "OK"; if reading it fails, that line
			// is just left out.
			buf.append(getURLConnection().getResponseMessage()).append("\n");
		} catch (IOException e) {
		}

		final Map<String, List<String>> headers = getURLConnection().getHeaderFields();
		for (String headerName : headers.keySet()) {
			final List<String> vals = headers.get(headerName);
			for (String v : vals) {
				// HttpURLConnection reports the status line under a null key, so it is written
				// without a name.
				if (headerName == null) {
					buf.append(v).append("\n");
					continue;

				} else {
					buf.append(headerName).append(": ").append(v).append("\n");
				}
			}

		}

		return buf.toString();
	}

	public HttpURLConnection getURLConnection() {
		return ucon;
	}

	public void get() throws IOException, URISyntaxException {
		URI uri = new URI(url);
		URL u = uri.toURL();
		
		ucon = (HttpURLConnection) u.openConnection();
		ucon.setConnectTimeout(connectTimeout);
		ucon.setReadTimeout(readTimeout);
		ucon.setRequestMethod("GET");

		// headers
		for (String headerName : requestHeaders.keySet()) {
			ucon.setRequestProperty(headerName, requestHeaders.get(headerName));
		}

		ucon.setUseCaches(false);

		// Send request
		ucon.connect();

		// On an error status getInputStream throws; the error-stream body is then logged and kept
		// in responseData before the connection is closed and the exception rethrown, so callers
		// can still read it.
		try {
			final InputStream is = ucon.getInputStream();
			responseData = StringUtil.inputStream2String(is);
			is.close();
		} catch (IOException ex) {
			// try reading the error stream, otherwise we can't view the reason!
			try (final InputStream is = ucon.getErrorStream()) {
				responseData = StringUtil.inputStream2String(is);
				if (responseData != null && responseData.length() > 0)
					AppLogger.error("Invalid response: " + responseData);
			} catch (Exception e) {
			}
			ucon.disconnect();
			throw ex;
		}

		ucon.disconnect();
	}

	public void post() throws IOException, URISyntaxException {
		URI uri = new URI(url);
		URL u = uri.toURL();
		
		ucon = (HttpURLConnection) u.openConnection();
		ucon.setConnectTimeout(connectTimeout);
		ucon.setReadTimeout(readTimeout);
		ucon.setRequestMethod("POST");

		// headers
		for (String headerName : requestHeaders.keySet()) {
			ucon.setRequestProperty(headerName, requestHeaders.get(headerName));
		}

		ucon.setUseCaches(false);
		ucon.setDoOutput(true);

		// Send request
		ucon.connect();

		// The connection is closed however the exchange ends.
		try {
			final OutputStream os = ucon.getOutputStream();

			// Params take precedence: when any were set, requestData is ignored, and when neither is
			// set the body is empty.
			if (requestParams != null) {
				// key value, write as string
				StringBuilder b = new StringBuilder();
				// Pairs are URL-encoded as UTF-8 and joined by & in HashMap order, for example
				// a=1&b=x+y for the value "x y".
				for (String k : requestParams.keySet()) {
					String val = requestParams.get(k);
					k = URLEncoder.encode(k, "UTF-8");
					if (val!=null)
						val = URLEncoder.encode(val, "UTF-8");

					if (b.length() > 0)
						b.append("&");
					b.append(k);
					b.append("=");
					b.append(val);
				}
				os.write(b.toString().getBytes("UTF-8"));

			} else if (requestData != null) {
				// just data as string
				os.write(requestData.getBytes("UTF-8"));
			}

			// finish sending
			os.close();

			// Reading the input stream completes the exchange; unlike get, an error status throws here
			// without capturing the error stream.
			final InputStream is = ucon.getInputStream();
			responseData = StringUtil.inputStream2String(is);
			is.close();
		} finally {
			ucon.disconnect();
		}
	}

	/** Post a multipart request */
	@SneakyThrows
	public void postMultipart() {
		final CloseableHttpClient client = HttpClients.createDefault();

		HttpPost request = new HttpPost(url);

		final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

		// Each file is streamed under its own file name; a file that cannot be opened is printed
		// and skipped instead of failing the request.
		if (requestFiles != null) {
			for (String s : requestFiles.keySet()) {
				try {
					File f = requestFiles.get(s);
					builder.addBinaryBody(s, new FileInputStream(f), ContentType.APPLICATION_OCTET_STREAM,
							f.getName());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (requestBinaries != null) {
			for (String s : requestBinaries.keySet()) {
				try {
					// In-memory parts use their map key as both the field name and the file name.
					builder.addBinaryBody(s, requestBinaries.get(s), ContentType.APPLICATION_OCTET_STREAM, s);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (requestParams != null) {
			for (String s : requestParams.keySet()) {
				builder.addTextBody(s, requestParams.get(s));
			}
		}

		final HttpEntity multipart = builder.build();
		request.setEntity(multipart);

		// The body is read whatever the status code; an IOException is printed and rethrown. The
		// client is closed with the response.
		try (client; CloseableHttpResponse response = client.execute(request)) {

			// read the response body
			responseData = EntityUtils.toString(response.getEntity());

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void main(String[] args) {
		try {
			// Manual check that posts a raw string body and prints the response.
			final RequestUrl u = new RequestUrl("https://www.sample.example/test123.php");
			u.setRequestData("blalbala");
			
			u.post();
			System.out.println(u.getResponseData());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
