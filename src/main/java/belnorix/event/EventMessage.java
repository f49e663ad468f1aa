/*
 * Holds a message text plus an optional set of named properties; the property map is only created
 * by the first setProp, so every reader treats a null map as empty.
 */
package belnorix.event;

import java.util.HashMap;
import java.util.Map;

public class EventMessage {
	protected String message;
	protected Map<String, Object> props = null;

	public EventMessage() {		
	}

	public EventMessage(String msg) {
		this.message = msg;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean hasProp(String p) {
		if (props == null) {
			return false;
		}
		return props.containsKey(p);
	}
	
	public void setProp(String k, Object v) {
		if (props == null) {
			props = new HashMap<>();
		}
		props.put(k, v);
	}

	/**
	 * Shortcut for the property stored under the key "value"; it is null when that key is absent
	 * or no property was ever set.
	 */
	public Object getValue() {
		if (props != null) {
			return props.get("value");
		}
		return null;
	}
	
	public Object getProp(String p) {
		if (props == null) {
			return null;
		}
		return props.get(p);
	}
	
}
