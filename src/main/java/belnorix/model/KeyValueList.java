/*
 * Holds a tree parsed from JSON in four ordered maps: plain string values, named sub-objects,
 * lists of sub-objects and lists of strings. fromJson reads the text with Jackson, and loadNodes
 * sorts each field into one of these maps recursively. The typed getters parse the stored strings
 * on demand through the util classes. flatList walks the tree back out into one map whose keys are
 * dot-joined paths with list indexes, such as customer.emails.0.email_id. getObject, getList and
 * getArrayList create and store an empty entry when the name is missing, so reading can change the
 * model.
 */
package belnorix.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

/**
 * A simple key/value map list structure
 */
public class KeyValueList {
	/**
	 * Insertion-ordered, so flattened output keeps the JSON field order.
	 */
	protected Map<String,String> keyValues = new LinkedHashMap<>();
	protected Map<String, List<KeyValueList>> lists = new LinkedHashMap<>();
	protected Map<String, List<String>> arrayList = new LinkedHashMap<>();
	protected Map<String, KeyValueList> objects = new LinkedHashMap<>();
	
	public Map<String, String> getKeyValueMap() {
		return keyValues;
	}
	
	public void setValue(String key, String val) {
		keyValues.put(key, val);
	}
	
	public boolean hasValue(String key) {
		return keyValues.containsKey(key);
	}

	public String getValue(String key) {
		return keyValues.get(key);
	}
	
	public String getValueTrim(String key) {
		String s = keyValues.get(key);
		if (s == null) {
			return null;
		}
		return s.trim();
	}

	public Integer getValueInt(String key) {
		return NumberUtil.tryParseInt(keyValues.get(key));
	}

	public Long getValueLong(String key) {
		return NumberUtil.tryParseLong(keyValues.get(key));
	}
	
	public Double getValueDouble(String key) {
		return NumberUtil.tryParseDouble(keyValues.get(key));
	}

	public boolean getValueBool(String key) {
		return BooleanUtil.isTrue(keyValues.get(key));
	}

	public Date getValueDate(String key) {
		return DateUtil.string2date(keyValues.get(key));
	}

	public Date getValueDateTime(String key) {
		return DateUtil.string2datetime(keyValues.get(key));
	}

	public Double getDoubleCurrency(String key) {
		return NumberUtil.tryCurrencyToDouble(keyValues.get(key));
	}
	
	/**
	 * Create a sub item within this keyvaluelist
	 */
	public KeyValueList createObject(String name) {
		KeyValueList kvl = new KeyValueList();
		objects.put(name, kvl);
		return kvl;
	}

	public void setObject(String name, KeyValueList kvl) {
		objects.put(name, kvl);
	}
	
	/**
	 * A missing name is created and stored, so hasObject returns true after this call.
	 */
	public KeyValueList getObject(String name) {
		if (objects.containsKey(name)) {
			return objects.get(name);
		}
		return createObject(name);
	}
	
	public boolean hasObject(String name) {
		return objects.containsKey(name);
	}
	
	public boolean hasObjects() {
		return objects.size() > 0;
	}
	
	/**
	 * Create a sub entity list within this KeyValueList
	 */
	public List<KeyValueList> createList(String name) {
		List<KeyValueList> l = new ArrayList<>();
		lists.put(name, l);
		return l;		
	}

	public boolean hasArrayList(String name) {
		return arrayList.containsKey(name);
	}

	/**
	 * Get or create a sub list of strings (array list) within this KeyValueList
	 */
	public List<String> getArrayList(String name) {
		if (!arrayList.containsKey(name)) {
			arrayList.put(name, new ArrayList<>());
		}
		return arrayList.get(name);
	}
	
	/**
	 * Each stored string goes through NumberUtil.tryParseInt and null results are dropped, so the
	 * returned new list can be shorter than the stored one and is not linked to the model.
	 */
	public List<Integer> getArrayListInt(String name) {
		if (!arrayList.containsKey(name)) {
			arrayList.put(name, new ArrayList<>());
		}
		List<String> l = getArrayList(name);
		List<Integer> r = new ArrayList<>();
		for(String i : l) {
			Integer j = NumberUtil.tryParseInt(i);
			if (j != null) {
				r.add(j);
			}
		}
		return r;
	}
	
	public Map<String, List<String>> getArrayLists() {
		return arrayList;
	}
	
	public List<KeyValueList> getList(String name) {
		if (!lists.containsKey(name)) {
			return createList(name);
		}
		return lists.get(name);
	}

	public boolean hasList(String name) {
		if (lists.containsKey(name)) {
			return true;
		}
		return false;
	}

	public boolean hasLists() {
		return lists.size()>0;
	}

	/**
	 * Return a flat list of this KeyValue model
	 * ALL lowest values in the deeptree are turned into key/value's (no sub lists)
	 */
	public Map<String, Object> flatList() {
		// Top-level strings keep their own keys, and string arrays become key.index entries: tags
		// ["x","y"] gives tags.0 and tags.1. Nested objects and lists come from flatSubList and
		// are combined with m through MapUtil.merge.
		Map<String, Object> m = new LinkedHashMap<>();
		for(String k : keyValues.keySet()) {
			m.put(k, keyValues.get(k));
		}
		for(String k : arrayList.keySet()) {
			List<String> strs = arrayList.get(k);
			for(int x=0; x < strs.size(); x++) {
				m.put(k+"."+x, strs.get(x));
			}
		}
		Map<String, Object> sub = flatSubList();
		MapUtil.merge(sub, m);
		return m; 
	}
	
	public Map<String, Object> flatSubList() {
		Map<String, Object> m = new LinkedHashMap<>();
		for(String listName : lists.keySet()) {
			// Each list is flattened with its name as the prefix, so a top-level list items with
			// two entries gives keys such as items.0.id and items.1.id.
			Map subm = _flatSubList(listName, lists.get(listName));
			MapUtil.merge(subm, m);
		}
		for(String k : objects.keySet()) {
			Object o = objects.get(k);
			Map subm = _flatSubList(k, o);
			MapUtil.merge(subm, m);
		}
		return m;
	}
	
	/**
	 * Recurses by type. A KeyValueList extends the prefix with each field name, a List with each
	 * index and a Map with each key, and any other value, a string included, ends the path as one
	 * entry.
	 */
	protected Map<String, Object> _flatSubList(String prefix, Object listOrMap) {
		Map<String, Object> r = new LinkedHashMap<>();
		if (listOrMap instanceof KeyValueList) {
			KeyValueList kvl = (KeyValueList)listOrMap;
			for(String k : kvl.getKeyValueMap().keySet()) {
				Map subm = _flatSubList(prefix+"."+k, kvl.getValue(k));
				MapUtil.merge(subm, r);
			}
			for(String k : kvl.objects.keySet()) {
				Map subm = _flatSubList(prefix+"."+k, kvl.getObject(k));
				MapUtil.merge(subm, r);
			}
			for(String k : kvl.lists.keySet()) {
				Map subm = _flatSubList(prefix+"."+k, kvl.getList(k));
				MapUtil.merge(subm, r);
			}
			for(String k : kvl.arrayList.keySet()) {
				List<String> strs = kvl.arrayList.get(k);
				for(int x=0; x < strs.size(); x++) {
					r.put(prefix+"."+k+"."+x, strs.get(x));
				}
			}
		} else if (listOrMap instanceof Map) {
			// A dot is added only when the prefix is non-empty. In this branch only null, Map and
			// List values produce entries; other values are skipped.
			if (prefix.length() > 0) {
				prefix = prefix + ".";
			}
			Map<String, Object> m = (Map<String, Object>) listOrMap;
			for(String k : m.keySet()) {
				Object o = m.get(k);
				if (o == null) {
					r.put(prefix+k, o);
				} else if (o instanceof Map) {
					Map subm = _flatSubList(prefix+k, o);
					MapUtil.merge(subm, r);
				} else if (o instanceof List) {
					Map subm = _flatSubList(prefix+k, o);
					MapUtil.merge(subm, r);
				}
			}
		} else if (listOrMap instanceof List) {
			List<Object> l = (List<Object>)listOrMap;
			for(int x=0; x < l.size(); x++) {
				Map subm = _flatSubList(prefix+"."+x, l.get(x));
				MapUtil.merge(subm, r);
			}
		} else {
			r.put(prefix, listOrMap);
		}
		
		return r;
	}
	
	// Load the KeyValueList model from json data, recursive sub lists supported
	protected void loadNodes(JsonNode jn) {
		// Jackson yields field names only for object nodes, so a root array gives an empty model.
		Iterator<String> names = jn.fieldNames();
		while(names.hasNext()) {
			String n = names.next();
			// Value nodes have size 0 and are stored through asText, so the number 42 becomes "42"
			// and a JSON null becomes "null". Empty arrays and objects also have size 0 and take
			// this text path instead of becoming lists.
			JsonNode sub = jn.get(n);
			
			// So if it's not a simple string or value node, but another object or array:
			if (sub.size() > 0) {
				// We have a sub list. Add it to our model recursively
				if (sub.isArray() && sub.fieldNames().hasNext() == false) {
					// Objects become a sub list, other values a simple string array list
					if (sub.size() > 0 && sub.get(0).isObject()) {
						// The first element decides the kind of the whole array. If it is an
						// object, each element is loaded into its own KeyValueList and appended;
						// getList returns any list already stored under this name, so new entries
						// are added to it.
						List<KeyValueList> l = getList(n);
						for(int x=0; x < sub.size(); x++) {
							KeyValueList submodel = new KeyValueList();
							submodel.loadNodes(sub.get(x));
							l.add(submodel);
						}
						lists.put(n, l);
					} else {
						// Arrays that do not start with an object keep each element's asText, so
						// [1,2] is stored as "1" and "2".
						List<String> l = getArrayList(n);
						for(int x=0; x < sub.size(); x++) {
							l.add(sub.get(x).asText());
						}
						arrayList.put(n, l);						
					}
				} else {
					// A single object is added as object instead of list
					KeyValueList submodel = new KeyValueList();
					// A nested object is loaded recursively and stored under its field name, so
					// customer is later read with getObject("customer").
					submodel.loadNodes(sub);
					if (jn.isObject()) {
						setObject(n, submodel);
					} else {
						getList(n).add(submodel);
					}
				}
			} else {
				// simple text value:
				setValue(n, sub.asText());
			}
		}
	}
	
	/**
	 * Both overloads parse with a new ObjectMapper and load the root; malformed JSON throws from
	 * readTree before any model is built.
	 */
	public static KeyValueList fromJson(InputStream is) throws IOException  {
		ObjectMapper om = new ObjectMapper();
		JsonNode jn = om.readTree(is);
		
		KeyValueList m = new KeyValueList();
		m.loadNodes(jn);
		
		return m;
	}

	public static KeyValueList fromJson(String s) throws JsonMappingException, JsonProcessingException  {
		ObjectMapper om = new ObjectMapper();
		JsonNode jn = om.readTree(s);
		
		KeyValueList m = new KeyValueList();
		m.loadNodes(jn);
		
		return m;
	}
	
	
	/**
	 * Parses a sample request and reads the first entry of customer.emails, which goes through the
	 * object, object-list and plain value paths.
	 */
	public static void main(String[] args) {
		String j = "{" + 
				"\"a\":\"save\",\"customer\":{\"addresses\":[],\"phones\":[],\"emails\":[{\"email_id\":null,\"emailAddress\":\"jane.doe@mail.example\",\"description\":\"\"}],\"customerId\":\"1\",\"customerType\":\"personal\",\"customerName\":\"Sample Customer\",\"contactPerson\":\"\",\"iban\":\"\",\"bic\":\"\",\"edited\":1710429041452,\"created\":1710428686453}" + 
				"}\n";
		try {
			KeyValueList kvl = KeyValueList.fromJson(j);
			KeyValueList c = kvl.getObject("customer");
			System.out.println("Test: "+c.getList("emails").get(0).getValue("emailAddress"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
}
