/*
 * Converts between JSON text, Jackson trees and flat string maps, building a new ObjectMapper on
 * each call. Parse or write failures are swallowed: beautifyJson and toJson return null, while
 * toMap returns whatever entries it read before the failure.
 */
package belnorix.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtil {

	public static String beautifyJson(String s) {
		final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
		JsonNode n = null;
		try {
			n = mapper.readTree(s);
			return mapper.writeValueAsString(n);
		} catch (Exception e) {
			return null;
		}
	}
    
	public static String toJson(Object obj) {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Map<String,String> toMap(String s) {
		final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
		JsonNode n = null;
		Map<String,String> r = new HashMap<>();
		try {
			n = mapper.readTree(s);
			
			Iterator<String> fnames = n.fieldNames();
			while (fnames.hasNext()) {
				String fname = fnames.next();
				// asText gives the plain text of scalar values, such as "42" for a number, and an
				// empty string for nested objects or arrays, so nested structure is dropped.
				String v = n.get(fname).asText();
				r.put(fname, v);
			}
		} catch (Exception e) {
		}
		return r;
	}

	public static Map<String,String> toStringMap(JsonNode jn) {
		Map<String,String> r = new HashMap<>();
		
		// fieldNames yields nothing for non-object nodes such as arrays, so the result is then
		// empty; a null jn throws before the loop.
		final Iterator<String> names = jn.fieldNames();
		while (names.hasNext()) {
			String name = names.next();
			String val = null;
			try {
				final JsonNode jnVal = jn.get(name);
				val = jnVal.asText();
			} catch (Exception e) {
			}
			r.put(name, val);
		}
		
		return r;
	}
}
