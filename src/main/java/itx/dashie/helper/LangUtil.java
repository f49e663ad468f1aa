/*
 * Holds a lazily created, shared table of English UI labels keyed by message id; l looks up a key
 * and falls back to the key itself.
 */
package itx.dashie.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LangUtil {

	protected static LangUtil instance = null;
	
	protected Map<String, String> messages = new ConcurrentHashMap<>();

	public LangUtil() {
		initEN();
	}

	public Map<String, String> getMessages() {
		return messages;
	}

	public void setMessages(Map<String, String> messages) {
		this.messages = messages;
	}
	
	
	
	/**
	 * The constructor does not call this, so these entries exist only after an explicit call.
	 */
	public void initNL() {
		messages.put("Master data", "Stamgegevens");
	}
	
	public void initEN() {
		messages.put("widgetGroup.config", "Config");
		messages.put("widgetGroup.container", "Containers");
		messages.put("widgetGroup.text", "Text");
		messages.put("widgetGroup.input", "Input");
		messages.put("widgetGroup.chart", "Charts");
		
	}
	
	/**
	 * For example l("widgetGroup.chart") returns Charts, while an unknown key such as "Save" is
	 * returned unchanged.
	 */
	public String l( String key ) {
		if( messages.containsKey(key) ) {
			return messages.get(key);
		}
		return key;
	}
	
	//singleton
	public synchronized static LangUtil getInstance(){
		if( instance == null ){
			instance = new LangUtil();
		}
		return instance;
	}
	
}
