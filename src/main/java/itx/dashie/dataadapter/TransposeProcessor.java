package itx.dashie.dataadapter;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;

/**
 * Turns the rows into columns: one output row per input field, with the field name under
 * "field" and the row values under row1, row2, ...
 */
public class TransposeProcessor extends BaseProcessor {

	@Override
	public String getDescription() {
		return "Transpose rows and columns";
	}

	@Override
	public List<BaseStringMap> processRecords(List<BaseStringMap> records) {
		List<BaseStringMap> out = new ArrayList<>();
		if (records.isEmpty()) {
			return out;
		}
		for (String key : records.get(0).keySet()) {
			BaseStringMap r = new BaseStringMap();
			r.setProperty("field", key);
			for (int x = 0; x < records.size(); x++) {
				r.setProperty("row" + (x + 1), records.get(x).get(key));
			}
			out.add(r);
		}
		return out;
	}
}
