/*
 * Base class for request handlers that pick one of their own public methods by a request parameter
 * and write objects back as JSON. Subclasses implement handleRequest.
 */
package itx.core.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.dashie.container.DashieObjectContainer;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BaseController {
	public DashieObjectContainer objectContainer;

	public abstract void handleRequest(WebRequest req) throws Exception;

	public void executeAction(WebRequest req) throws NoSuchMethodException, SecurityException, IllegalAccessException,
			InvocationTargetException {
		String action = req.getParameter("a");
		if (action == null || action.trim().length() == 0)
			action = "index";

		// The suffix "Action" is appended, so a=save calls saveAction(WebRequest); getMethod finds
		// only public methods, and an unknown name throws NoSuchMethodException.
		Method m = this.getClass().getMethod(action + "Action", itx.core.web.WebRequest.class);
		m.invoke(this, req);
	}

	protected void writeJson(WebRequest req, Object response) throws IOException {
		HttpServletResponse hr = req.getResponse();
		hr.setContentType("application/json");
		ServletOutputStream os = hr.getOutputStream();
		ObjectMapper om = new ObjectMapper();
		om.writeValue(os, response);
	}
}
