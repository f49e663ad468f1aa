package belnorix.db.model;

/**
 * A column of a table model; type is a model type such as int, bigint, bool, double, float,
 * varchar(n), text, date, datetime or blob.
 */
public class ColumnModel {

	protected String name;
	protected String type = "text";
	protected boolean primaryKey = false;
	protected boolean unique = false;
	protected boolean autoIncrement = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}
}
