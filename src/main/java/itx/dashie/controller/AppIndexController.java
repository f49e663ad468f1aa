/*
 * Renders the HTML shell page for a request. It loads a FreeMarker master template from local
 * resources and looks up page metadata by the request URI. It fills a variable map that includes a
 * JSON-serialized DashiePageConfig, renders into memory, and writes the result as text/html. The
 * container, appConfig and pageService are set through setters before handleRequest runs.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.DashiePageConfig;
import itx.dashie.db.model.Page;
import itx.dashie.db.service.PageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * MainController
 * 
 */
public class AppIndexController extends BaseController {

	/**
	 * FreeMarker configuration, built lazily by init and then reused by every request on this
	 * controller.
	 */
	protected Configuration cfg = null;
	
	protected DashieObjectContainer objectContainer;
	
	protected DashieConfig appConfig;

	protected PageService pageService;
	
	/**
	 * Setter for DashieContainer
	 * 
	 * @param objectContainer
	 */
	public void setObjectContainer(DashieObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}
	
	/**
	 * Setter for appConfig
	 * 
	 * @param e
	 */
	public void setAppConfig(DashieConfig e) {
		this.appConfig = e;
	}
	
	

	public PageService getPageService() {
		return pageService;
	}

	/**
	 * @param pageService
	 */
	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	/**
	 * Init method
	 */
	protected void init() throws IOException{
		// Only the first call builds the configuration; here templates are built straight from a
		// reader, not loaded by name.
		if (this.cfg == null) {
			this.cfg = new Configuration();
			this.cfg.setDefaultEncoding("UTF-8");
			this.cfg.setTemplateLoader(new StringTemplateLoader());
		}
	}
	
	@Override
	public void handleRequest(WebRequest req) throws Exception {
		this.init();
		
		// Read the master-template
		Template tpl = null;
		// Example: a mastertemplate1 property of "index.html" gives
		// "src/main/resources/static/index.html", which is resolved through appConfig.
		String relativeTplPath = "src/main/resources/static/" + objectContainer.getProperty("mastertemplate1");
		// try-with-resources closes the stream once the Template has been parsed from the reader.
		try (InputStream inputTemplate = appConfig.getLocalResourceAsInput(relativeTplPath)) {
			tpl = new Template("mytpl", new InputStreamReader(inputTemplate, StandardCharsets.UTF_8));
		}
		
		// Read page-definition
		Page page = pageService.readByUri(req.getRequest().getRequestURI());
		
		// The data model for the template; some values appear both as plain variables and inside
		// the JSON config.
		Map<String, Object> vars = new HashMap<>();
		vars.put("contextPath", req.getContextPath());
		vars.put("servicePath", req.getContextPath() + "/service");
		// Desktop mode goes in as the integer 1 or 0, while embeddedRequest below goes in as the
		// string "1" or "0".
		vars.put("desktopMode", (appConfig.isDesktopMode() ? 1 : 0));
		
		// This object carries the same paths and flags plus the eight graph colors, serialized to
		// JSON for the page's script.
		DashiePageConfig dpc = new DashiePageConfig();
		dpc.contextPath = req.getContextPath();
		dpc.servicePath = req.getContextPath() + "/service";
		dpc.desktopMode = (appConfig.isDesktopMode() ? 1 : 0);
		dpc.embeddedRequest = req.isEmbeddedRequest();
		
		// Add graph-colors
		dpc.graphColors.put("graphColor1", appConfig.getGraphColor1());
		dpc.graphColors.put("graphColor2", appConfig.getGraphColor2());
		dpc.graphColors.put("graphColor3", appConfig.getGraphColor3());
		dpc.graphColors.put("graphColor4", appConfig.getGraphColor4());
		dpc.graphColors.put("graphColor5", appConfig.getGraphColor5());
		dpc.graphColors.put("graphColor6", appConfig.getGraphColor6());
		dpc.graphColors.put("graphColor7", appConfig.getGraphColor7());
		dpc.graphColors.put("graphColor8", appConfig.getGraphColor8());
	
		ObjectMapper mapper = new ObjectMapper();
		vars.put("dashiePageConfig", mapper.writeValueAsString(dpc));
		vars.put("embeddedRequest", (req.isEmbeddedRequest() ? "1" : "0"));

		// Default title, description and image, replaced when a page matches the request URI.
		vars.put("pageTitle", "Dashie4u");		
		vars.put("pageMetaDescription", "Dashie4u - Dashboard en Rapprotages");		
		vars.put("pageOgImage", "");		
		if (page != null) {
			vars.put("pageTitle", page.getTitle());		
			vars.put("pageMetaDescription", page.getMetaDescription());		
			vars.put("pageOgImage", page.getOgImage());		
		}
		
		StringWriter writer = new StringWriter();
		// Rendering goes to a buffer first, so a template error is thrown before any bytes reach
		// the response.
		tpl.process(vars, writer);
		writer.close();
		
		req.getResponse().setContentType("text/html");
		req.getResponse().getOutputStream().write(writer.toString().getBytes(StandardCharsets.UTF_8));
	}

}
