/*
 * Builds or updates a DataAdapter from a web request's parameters; the overload taking an id makes
 * a new adapter and delegates. Filters and postprocessors arrive as JSON arrays, and each entry
 * becomes a child object numbered by its position. Both lists are set on every call and are empty
 * when their parameter is blank.
 */
package itx.dashie.dataadapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.WebRequest;
import itx.dashie.db.model.DataAdapter;
import itx.dashie.db.model.DataAdapterFilter;
import itx.dashie.db.model.DataAdapterProcessor;

/**
 * Fills a DataAdapter from request parameters named as in DataAdapter.asMap: name, group,
 * datasourceId, sql, note; filters as a JSON array of {filterField, filterType, filterVar};
 * postprocessors as a JSON array of class names.
 */
public class DataAdapterMapper {

	public static DataAdapter map(Integer id, WebRequest req) throws IOException {
		DataAdapter da = new DataAdapter();
		da.setDataAdapterId(id);
		map(da, req);
		return da;
	}

	public static void map(DataAdapter da, WebRequest req) throws IOException {
		da.setName(req.getParamTrim("name"));
		da.setGroup(req.getParamTrim("group"));
		da.setDatasourceId(req.getParamInt("datasourceId"));
		da.setSql(req.getParamString("sql"));
		da.setNote(req.getParamString("note"));
		ObjectMapper om = new ObjectMapper();
		List<DataAdapterFilter> filters = new ArrayList<>();
		String f = req.getParamString("filters");
		if (f != null && !f.isBlank()) {
			int sort = 0;
			// Sort follows array position, 0, 1, 2, ..., so the stored order matches the JSON.
			for (JsonNode n : om.readTree(f)) {
				DataAdapterFilter daf = new DataAdapterFilter();
				// asText(null) gives null for a missing field instead of an empty string.
				daf.setFilterField(n.path("filterField").asText(null));
				daf.setFilterType(n.path("filterType").asText(null));
				daf.setFilterVar(n.path("filterVar").asText(null));
				daf.setSort(sort++);
				filters.add(daf);
			}
		}
		da.setFilters(filters);
		List<DataAdapterProcessor> processors = new ArrayList<>();
		String p = req.getParamString("postprocessors");
		if (p != null && !p.isBlank()) {
			int sort = 0;
			for (JsonNode n : om.readTree(p)) {
				DataAdapterProcessor dap = new DataAdapterProcessor();
				// Every processor from this parameter gets type "post".
				dap.setType("post");
				// Each array element is taken as text, so ["a.B"] gives refClass "a.B".
				dap.setRefClass(n.asText());
				dap.setSort(sort++);
				processors.add(dap);
			}
		}
		da.setProcessors(processors);
	}
}
