/*
 * Wraps a servlet request and response so controllers read parameters the same way whatever the
 * body format. The constructor classifies the request once and, for JSON or multipart bodies,
 * reads the body up front into json or multiparts; getParameter and the typed getParam helpers
 * then read from the source that matches requestType. It also holds a WebSession set through
 * setWebSession, builds the application base URL, and handles cookies and JSON output.
 */
package itx.core.web;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.dashie.db.model.WebSession;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import belnorix.model.KeyValueList;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class WebRequest {
  public enum RequestType {
    GET, POST, JSON, MULTIPART, OTHER
  };

  /**
   * Built from this request by the first getAppUrl call.
   */
  protected String appUrl = null;
  protected HttpServletRequest request;
  protected HttpServletResponse response;
  protected WebSession webSession;
  /**
   * Filled only for JSON requests; null otherwise.
   */
  protected KeyValueList json = null;
  /**
   * Filled by initMultiparts for multipart requests, mapping each part name to the text of parts
   * up to 1000 bytes.
   */
  protected Map<String, String> multiparts = null;
  public RequestType requestType;

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  public boolean isGet() {
    return "GET".equals(this.getRequest().getMethod());
  }

  public boolean isPost() {
    return "POST".equals(this.getRequest().getMethod());
  }

  public WebSession getWebSession() {
    return webSession;
  }

  public void setWebSession(WebSession webSession) {
    this.webSession = webSession;
  }

  public boolean isAuthenticated() {
    if (webSession != null && webSession.getUserId() != null)
      return true;
    return false;
  }

  public Integer getUserId() {
    if (webSession != null && webSession.getUserId() != null) {
      return webSession.getUserId();
    }
    return null;
  }

  public WebRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    this.request = request;
    this.response = response;
    // The tests run in this order, so a GET stays GET whatever its Content-Type, and JSON needs
    // the header to equal "application/json" exactly; a value with a charset parameter falls
    // through to the later tests.
    if ("GET".equals(request.getMethod())) {
      requestType = RequestType.GET;
    } else if ("application/json".equals(request.getHeader("Content-Type"))) {
      requestType = RequestType.JSON;
    } else if (request.getHeader("Content-Type") != null && request.getHeader("Content-Type").contains("multipart/form-data")) {
      /* multi-part form post */
      requestType = RequestType.MULTIPART;
    } else if ("POST".equals(request.getMethod())) {
      requestType = RequestType.POST;
    } else {
      requestType = RequestType.OTHER;
    }
    if (requestType == RequestType.JSON) {
      // The body is parsed once here; getParameter later reads from the parsed list.
      json = KeyValueList.fromJson(request.getInputStream());
    }
    if (requestType == RequestType.MULTIPART) {
      initMultiparts();
    }
  
  }
  protected void parse() {
  }
  public KeyValueList getKvl() {
    return json;
  }

  public void initMultiparts() throws IOException {
    multiparts = new HashMap<>();
    try {
      Collection<Part> parts = request.getParts();

      for (Part part : parts) {
        // only small parts are read as parameter values
        if (part.getSize() > 1000) {
          continue;
        }
        try (InputStream is = part.getInputStream()) {
          String value = StringUtil.inputStream2String(is);
          multiparts.put(part.getName(), value);
        }
      }
    } catch (IOException | ServletException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the raw part with this name at any size; a null key or no match gives null.
   */
  public Part getMultipart(String key) throws IOException, ServletException {
    if (key == null) {
      return null;
    }
    // multipart form
    Collection<Part> parts = request.getParts();
    for (Part part : parts) {
      if (key.equals(part.getName())) {
        return part;
      }
    }
    return null;

  }

  public String getContextPath() {
    return request.getContextPath();
  }

  public void setStatus(Integer statusCode) {
    response.setStatus(statusCode);
  }

  public Set<String> getParameterNames() {
    return request.getParameterMap().keySet();
  }

  public boolean hasParameter(String name) {
    String v = getParameter(name);
    if (v != null)
      return true;
    return false;
  }

  public String getParamString(String name, String defaultVal) {
    String s = getParameter(name);
    if (s != null) {
      return s;
    }
    return defaultVal;
  }

  public String getParamString(String name) {
    return getParameter(name);
  }

  public String getParamTrim(String name) {
    String value = getParameter(name);
    if (value != null) {
      return value.trim();
    }
    return null;
  }

  public String getParameter(String name) {
    // The source follows requestType: parsed JSON, the small multipart values, or ordinary query
    // and form parameters.
    if (requestType == RequestType.JSON) {
      return json.getValue(name);
    }
    if (requestType == RequestType.MULTIPART) {
      return multiparts.get(name);
    }
    return request.getParameter(name);
  }

  public Date getParamDate(String paramName) {
    String d = getParameter(paramName);
    return DateUtil.string2date(d);
  }

  public Boolean getParamBool(String paramName) {
    String s = getParameter(paramName);
    // Only null, "0", and "false" or "f" in any case give false; every other value, including an
    // empty string or "no", gives true.
    if (s == null || "0".equals(s) || "false".equalsIgnoreCase(s) || "f".equalsIgnoreCase(s)) {
      return false;
    }
    return true;
  }

  public Integer getParamInt(String paramName) {
    return getParamInt(paramName, null);
  }

  public Integer getParamInt(String paramName, Integer defaultValue) {
    String p = getParameter(paramName);
    if (p != null) {
      // A value that tryParseInt cannot turn into a number falls back to defaultValue, just like a
      // missing one.
      Integer i = NumberUtil.tryParseInt(p);
      if (i != null) {
        return i;
      }
    }
    return defaultValue;
  }

  public String getAppUrl() {
    synchronized (WebRequest.class) {
      if (appUrl == null) {
        String url = "";
        url = this.getRequest().isSecure()
            ? "https://" : "http://";
        url += getRequest().getServerName();
        int port = this.getRequest().getServerPort();
        if (getRequest().isSecure() && port != 443 || !getRequest().isSecure() && port != 80) {
          // add port number
          url += ":" + port;
        }
        url += this.getRequest().getContextPath();
        appUrl = url;
      }
    }
    return appUrl;
  }

  public String getRequestUrl() {
    return request.getRequestURL().toString();
  }

  public Map<String, String> stringmap() {
    Map<String, String> m = new HashMap<>();
    if (requestType == RequestType.JSON) {
      // Nested JSON is flattened by flatList, and each value is turned into text with toString.
      Map<String, Object> objs = json.flatList();
      for (String key : objs.keySet()) {
        m.put(key, objs.get(key).toString());
      }
      return m;
    } else if (requestType == RequestType.MULTIPART) {
      for (String k : multiparts.keySet()) {
        String val = multiparts.get(k);
        m.put(k, val);
      }
      return m;
    }

    // For a repeated parameter only its first value is kept, since getParameter returns the first.
    Enumeration<String> els = request.getParameterNames();
    while (els.hasMoreElements()) {
      String pn = els.nextElement();
      String val = request.getParameter(pn);
      m.put(pn, val);
    }
    return m;
  }

  public Cookie getCookie(String name) {
    Cookie[] cookies = getRequest().getCookies();
    if (cookies == null) {
      return null;
    }
    for (int x = 0; x < cookies.length; x++) {
      if (name.equals(cookies[x].getName())) {
        return cookies[x];
      }
    }
    return null;
  }

  /* deze kan leeg/null zijn! */
  public String getCookieValue(String name) {
    Cookie c = getCookie(name);
    if (c != null) {
      return c.getValue();
    }
    return null;
  }

  public void setCookie(String name, String val) {
    // A negative max age makes a session cookie that the browser discards when it exits.
    setCookie(name, val, -1);
  }

  public void setCookie(String name, String val, int maxAge) {
    /* do not add cookie already exists !! */
    Cookie old = getCookie(name);
    // An existing cookie with the same value, both null counting as the same, is not sent again,
    // so no duplicate Set-Cookie header is added.
    if (old != null) {
      if ((val == null && old.getValue() == null)
          || (val != null && val.equals(old.getValue()))) {
        return;
      }
    }
    Cookie c = new Cookie(name, val);
    // Scoping the path to the context root makes the cookie visible to every page of the
    // application.
    c.setPath(request.getContextPath() + "/");
    c.setMaxAge(maxAge);
    response.addCookie(c);
  }

  public void renderJson(Object obj) throws StreamWriteException, DatabindException, IOException {
    response.setContentType("application/json");
    ObjectMapper om = new ObjectMapper();
    // Unlike BaseController.writeJson, this output is pretty-printed.
    om.writerWithDefaultPrettyPrinter().writeValue(response.getOutputStream(), obj);
  }

  public boolean isEmbeddedRequest() {
    // True only when the desktopMode system property, set by StartApp.main, is "true" and the
    // User-Agent contains JavaFX.
    if ("true".equals(System.getProperty("desktopMode"))) {
      String ua = request.getHeader("User-Agent");
      if (ua != null && ua.indexOf("JavaFX") != -1) {
        return true;
      }
    }
    return false;
  }
}
