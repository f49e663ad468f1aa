package itx.dashie.dataadapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;

/**
 * A post-processor of a data adapter: gets the query rows and returns the rows to hand on.
 */
public abstract class BaseProcessor {

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract String getDescription();

	public abstract List<BaseStringMap> processRecords(List<BaseStringMap> records);

	public Map<String, Object> asMap() {
		Map<String, Object> m = new HashMap<>();
		m.put("name", name);
		m.put("description", getDescription());
		return m;
	}
}
