/*
 * A named index for a table model, holding ordered column names and a unique flag;
 * SqlConnection.updateTable puts the table name and an underscore before the name.
 */
package belnorix.db.model;

import java.util.ArrayList;
import java.util.List;

public class IndexModel {

	protected String name;
	protected boolean unique = false;
	protected List<String> fields = new ArrayList<>();

	public IndexModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean getUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public List<String> getFields() {
		return fields;
	}
}
