/*
 * Serves a JavaScript function "_" that returns the translation of a text from LangUtil's
 * messages, or the text itself when none exists. The script is built on the first request and
 * cached for every later one.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.helper.LangUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Controller for Language-requests (e.g. translations for specific texts)
 * 
 */
public class LangController extends BaseController {

	/**
	 * Guards the one-time build of jsonLangResponse.
	 */
	protected Object lock = new Object();
	protected String jsonLangResponse = null;
	
	/* (non-Javadoc)
	 * @see itx.core.web.BaseController#handleRequest(itx.core.web.WebRequest)
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	/**
	 * Index-action
	 * 
	 * Return javascript code for translating text
	 * 
	 * @param req
	 */
	public void indexAction(WebRequest req) throws IOException {
		// The outer check skips locking once the cache is filled; the inner check stops two
		// threads that both saw null from building it twice.
		if (jsonLangResponse == null) {
			synchronized(lock) {
				if (jsonLangResponse == null) {
					Map<String, String> messages = LangUtil.getInstance().getMessages();
					ObjectMapper mapper = new ObjectMapper();
					String jsonMessages = mapper.writeValueAsString(messages);
					
					// The messages map is put into the script as a JSON object literal through the
					// %s placeholder.
					jsonLangResponse = """
function _(t) {
	let toks = %s;

	if (typeof toks[t] != 'undefined') {
		return toks[t];
	}
	else {
		return t;
	}
}
""".formatted(jsonMessages);
				}
			}
		}
		
		HttpServletResponse servletResponse = req.getResponse();
		servletResponse.setContentType("application/javascript; charset=UTF-8");
		PrintWriter writer = servletResponse.getWriter();
		writer.write(jsonLangResponse);
		writer.close();
	}

}
