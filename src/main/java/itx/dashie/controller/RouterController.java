/*
 * Routes every request to a controller from the shared object container and turns any failure into
 * a JSON error; doPost simply reuses doGet. The URI without the context path is looked up as a
 * mapped URL, then matched by the /static/ and /uploads/ prefixes, with appIndexController as the
 * fallback. A session code from the jtbauth cookie or parameter is resolved and attached to the
 * request before the controller runs, so mapped URLs marked auth can be refused first.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.WebSession;
import itx.dashie.db.service.WebSessionService;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import belnorix.container.UrlBean;
import belnorix.exception.AuthenticationException;
import belnorix.exception.ContainerException;
import belnorix.exception.JTBException;

public class RouterController extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	protected DashieObjectContainer objectContainer = null;
	protected WebSessionService webSessionService;
	
	/**
	 * Fetches the container singleton and its webSessionService bean up front, so a
	 * ContainerException here stops the servlet from being created.
	 */
	public RouterController() throws ContainerException {
		super();
		objectContainer = DashieObjectContainer.getInstance();
		webSessionService = (WebSessionService) objectContainer.getBean("webSessionService");
	}
	
	public WebSessionService getWebSessionService() {
		return webSessionService;
	}
	
	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// A failure to record the web root's real path in the app config is only printed, so the
		// servlet still starts.
		String r =  config.getServletContext().getRealPath(".");
		try {
			objectContainer.getAppConfig().setServletRoot(r);
		} catch (ContainerException e) {
			e.printStackTrace();
		}
	}

	protected void doGet (HttpServletRequest req,
                 HttpServletResponse resp)
		throws ServletException,
                   IOException
		{
		resp.setHeader("Access-Control-Allow-Origin","*");

		String uri = req.getRequestURI();
		int contextPathLen = req.getContextPath().length();
		// With context path /app, a URI of /app/static/a.css becomes /static/a.css, which is the
		// form the URL table and prefixes expect.
		if(contextPathLen > 0) uri = uri.substring(contextPathLen);
		
		try {
			
			UrlBean b = objectContainer.lookupUrl(uri);
			
			
			BaseController c = null;
			if(b != null) {
				c = objectContainer.getController(b.getRef());
			} else if(uri.startsWith("/static/")) {
				c = objectContainer.getController("staticController");
			} else if(uri.startsWith("/uploads/")) {
				c = objectContainer.getController("uploadsController");
			}

			// Also covers a mapped URL whose ref yields no controller.
			if(c == null) {			
				c = objectContainer.getController("appIndexController");
			}
			


			// load session
			WebRequest webReq = new WebRequest(req, resp);
			String sessionCode = webReq.getCookieValue("jtbauth");
			// A jtbauth request parameter overrides the cookie value.
			if(webReq.hasParameter("jtbauth")) {
				sessionCode = req.getParameter("jtbauth");
				// Only the desktop window keeps a code from the url as its cookie.
				if(webReq.isEmbeddedRequest()) webReq.setCookie("jtbauth", sessionCode);
			}
			if(sessionCode != null) {
				WebSession session = webSessionService.readSession(sessionCode);
				// A code with no matching session still sets a null session, and only a found
				// session has its timestamp refreshed.
				webReq.setWebSession(session);
				if(session != null) {
					webSessionService.updateTimestamp(session);
				}
			}
			
			
			
			
			if(b != null) {
				// Only mapped URLs can demand auth; controllers picked by prefix or fallback run
				// without this check.
				if(b.getPropertyBool("auth")) {
					if(webReq.isAuthenticated() == false) {
						throw new AuthenticationException("Not authenticated");
					}
				}
			}
			

			c.handleRequest(webReq);
			  
			
		} catch (Throwable e) {
			
			Throwable ex = e;
			if(ex instanceof AuthenticationException) {
				System.err.println("belnorix.exception.AuthenticationException: "+ex.getMessage());
			} else if(ex instanceof FileNotFoundException) {
				System.err.println("java.io.FileNotFoundException: "+ex.getMessage());
			} else {
				ex.printStackTrace();
			}
			
			Map<String,Object> err = new HashMap<>();
			err.put("error", true);
			err.put("success", false);
			err.put("exceptionType", ex.getClass().getName());
			
			
			while(ex.getCause() != null) ex = ex.getCause();
			
			if(ex instanceof JTBException) {
				err.put("message", ex.getMessage());
			} else {
				err.put("message", ex.toString());
			}
			
			
			if(ex instanceof AuthenticationException) {
				resp.setStatus(401);
			} else {
				resp.setStatus(500);
			}
			resp.setContentType("application/json");
			ObjectMapper om = new ObjectMapper();
			om.writeValue(resp.getOutputStream(), err);
			
		}
	}
	
	protected void doPost(HttpServletRequest req,
            HttpServletResponse resp)
	throws ServletException, IOException {
		doGet(req, resp);
	}
	
}
