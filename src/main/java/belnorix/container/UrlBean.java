package belnorix.container;

import java.util.HashMap;
import java.util.Map;

/**
 * A url entry of beans.xml: the path, the id of the controller bean that serves it, and the
 * other attributes of the entry (such as auth).
 */
public class UrlBean {

	protected String path;
	protected String ref;
	protected Map<String, String> properties = new HashMap<>();

	public UrlBean(String path, String ref) {
		this.path = path;
		this.ref = ref;
	}

	public String getPath() {
		return path;
	}

	public String getRef() {
		return ref;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public boolean getPropertyBool(String name) {
		String v = properties.get(name);
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}
}
