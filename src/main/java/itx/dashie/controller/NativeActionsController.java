/*
 * Lets an embedded client ask the host to open a web URL in the system browser. Only embedded
 * requests with an http or https URL are accepted; anything else throws InvalidStateException.
 */
package itx.dashie.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import belnorix.exception.InvalidStateException;
import belnorix.util.ProcUtil;

/**
 * Controller for native-actions
 * 
 */
public class NativeActionsController extends BaseController {

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	/**
	 * Open the url in the browser. Only embedded requests are allowed
	 */
	public void openUrlAction(WebRequest req) throws IOException, InvalidStateException {
		// Non-embedded requests are rejected before the URL is even read.
		if (!req.isEmbeddedRequest()) {
			throw new InvalidStateException("Non-embedded request");
		}
		
		String url = req.getParamTrim("url");
		if (!isWebUrl(url)) {
			throw new InvalidStateException("Invalid url");
		}
		ProcUtil.openUrlInBrowser(url);
	}
	
	/**
	 * Check that the url is a well-formed http(s)-url
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) return false;
		try {
			String scheme = new URI(url).getScheme();
			return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		}
		catch (URISyntaxException e) {
			return false;
		}
	}
	
}
